/*
 * Checks how PjmRemoteCommand reads the options CLI defines: bad values, default values and their
 * overrides, and how the certificate option is split. Each parse adds the three options that every
 * case needs, so each test passes only the options it checks.
 */
package com.symerix.web.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symerix.web.cli.api.HttpType;
import com.symerix.web.cli.api.PjmRemoteCommand;

import java.io.File;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;

/**
 * The options that CLI defines, as the command reads them.
 */
class CliOptionsTest {

    /**
     * The first six slots hold the service URL, action and directory, and the caller's arguments
     * follow them.
     */
    private static PjmRemoteCommand parse(String... args) throws Exception {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[]{"-s", "http://localhost/", "-a", "rest/x", "-d", "out"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return new PjmRemoteCommand(new DefaultParser().parse(CLI.createOptions(), all));
    }

    @Test
    void badOptionValuesThrow() {
        // An unknown HTTP type fails in HttpType.valueOf, and non-numeric timeouts or proxy ports
        // fail in Integer.parseInt.
        assertThrows(IllegalArgumentException.class, () -> parse("-t", "FOO"));
        assertThrows(NumberFormatException.class, () -> parse("-z", "abc"));
        assertThrows(NumberFormatException.class, () -> parse("-x", "proxyPort=abc"));
        // Leaving out -s fails in the parser itself, before any command is created.
        assertThrows(MissingOptionException.class,
            () -> new DefaultParser().parse(CLI.createOptions(), new String[]{"-a", "rest/x", "-d", "out"}));
    }

    @Test
    void optionsOverrideTheDefaults() throws Exception {
        PjmRemoteCommand defaults = parse();
        assertEquals(60000, defaults.getTimeout());
        assertEquals("text/plain", defaults.getMimeType());
        assertTrue(defaults.isCookiesEnabled());
        assertNull(defaults.getHttpType());
        assertEquals("", defaults.getUploadFileName());

        // The lowercase delete works because the value is upper-cased first, and the proxy port
        // that is not given falls back to 0.
        PjmRemoteCommand command = parse("-t", "delete", "-z", "5", "-k", "-x", "proxyHost=proxy", "-x", "proxyPort=8080");
        assertEquals(HttpType.DELETE, command.getHttpType());
        assertEquals(5, command.getTimeout());
        assertFalse(command.isCookiesEnabled());
        assertEquals("proxy", command.getProxyHost());
        assertEquals(8080, command.getProxyPort());
        assertEquals(0, command.getProxyPortSsl());
    }

    @Test
    void certificateOptionSplitsFileAndPassword() throws Exception {
        // The value is split at the first bar only, so the password may contain bars, and it stays
        // undecrypted until initialize runs.
        PjmRemoteCommand command = parse("-r", "certs/me.p12|pa|ss");

        assertEquals(new File("certs/me.p12"), command.getCertificate());
        assertEquals("pa|ss", command.getCertificatePassword());
    }
}
