/*
 * Each test keystore is a real PKCS12 file made by the JDK's keytool in a temporary folder.
 * SsoClient is then built from an options map that points at it. The tests check the text of the
 * CertificateException it throws for a wrong password, an expired certificate and a file that does
 * not exist.
 */
package com.symerix.web.cli.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symerix.web.cli.http.ssl.CertificateException;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificate errors that SsoClient reports when it loads a PKCS12 file.
 */
class SsoClientCertificateTest {

    /**
     * JUnit makes this folder fresh for the test and removes it afterwards.
     */
    @TempDir
    Path dir;

    private File keystore(String name, String... validity) throws Exception {
        File file = dir.resolve(name).toFile();
        // keytool is taken from java.home, so the same JDK that runs the test makes the keys. The
        // store password "rightpass" is the one that later calls must use to open the file.
        String[] base = {System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=me", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "rightpass"};
        String[] command = new String[base.length + validity.length];
        System.arraycopy(base, 0, command, 0, base.length);
        System.arraycopy(validity, 0, command, base.length, validity.length);
        // Error output is merged into standard output. An exit code of 0 confirms the keystore was
        // written before the test relies on it.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
        return file;
    }

    /**
     * The other options are fixed, so only the certificate file and the password vary between
     * cases. The assertion fails unless the constructor throws CertificateException.
     */
    private static String failure(File certificate, String password) {
        Map<String, Object> options = new HashMap<>();
        options.put(SsoClient.URL_SERVICE, "https://localhost/");
        options.put(SsoClient.TIMEOUT, 1000);
        options.put(SsoClient.PROXY_PORT, 0);
        options.put(SsoClient.CERTIFICATE, certificate);
        options.put(SsoClient.CERTIFICATE_PASSWORD, password);
        return assertThrows(CertificateException.class, () -> new SsoClient(options)).getMessage();
    }

    @Test
    void certificateProblemsAreReported() throws Exception {
        File valid = keystore("valid.p12", "-validity", "30");
        // Start 10 days ago with 2 days of validity means the certificate ran out 8 days before
        // the test runs.
        File expired = keystore("expired.p12", "-startdate", "-10d", "-validity", "2");

        assertTrue(failure(valid, "wrongpass").contains("password was incorrect"));
        assertTrue(failure(expired, "rightpass").contains("'expired.p12' expired on"));
        // This file is never created.
        assertTrue(failure(new File(dir.toFile(), "missing.p12"), "rightpass").contains("Certificate file is required!"));
    }
}
