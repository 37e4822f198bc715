package com.symerix.web.cli.http.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for dealing with client certificates.
 */
public final class KeyStoreLoader {
    private static final Logger log = LoggerFactory.getLogger(KeyStoreLoader.class);
    
    /**
     * Gets a KeyStore object based on input key location and password
     *
     * @param keyStoreUrl The URL of the key file
     * @param password The password protecting the key
     * @return A KeyStore object based on input key location and password
     * @throws Exception if there was a problem reading in the password protected key file
     */
    //@formatter:off
    public static KeyStore getKeyStore(final URL keyStoreUrl, final String password) throws Exception {
    //@formatter:on
        log.info("Loading Certificate: {}", keyStoreUrl);
        Validate.notNull(keyStoreUrl, "Certificate URL location may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");
        // Only the URL path is used, so only file locations work. URL.getPath() does not decode
        // percent escapes, so a path written with "%20" fails the exists check.
        File keystoreFile = new File(keyStoreUrl.getPath());
        if (!keystoreFile.exists()) {
            throw new CertificateException("PKI certificate does not exist: " + keystoreFile.getAbsolutePath());
        }
        // The stream is passed to the overload below, which closes it after a successful load.
        final FileInputStream fileInputStream = new FileInputStream(keystoreFile.getAbsolutePath());
        return getKeyStore(fileInputStream, password);
    }
    
    /**
     * Gets a KeyStore object based on input key location and password
     *
     * @param inputStream The KeyStore input Stream.
     * @param password The KeyStore password.
     * @return A KeyStore object based on input key location and password
     * @throws Exception If there was a problem reading the certificate or the password.
     */
    public static KeyStore getKeyStore(final InputStream inputStream, final String password) throws Exception {
        log.info("Loading PKI Certificate...");
        Validate.notNull(inputStream, "Certificate InputStream may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");
        // Registers BouncyCastle at most once per JVM. KeyStore.getInstance with provider "BC"
        // throws NoSuchProviderException if it is missing.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        final KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
        // A wrong password makes load throw, typically an IOException.
        keystore.load(inputStream, password.toCharArray());
        // The stream is closed here for the caller, so callers must not reuse it.
        inputStream.close();
        return keystore;
    }
    
    /**
     * Gets array of KeyManager objects based on input key location and
     * password
     *
     * @param keyStore KeyStore object.
     * @param password The password protecting the key
     * @return KeyManager[] array of KeyManager objects based on input key
     *         location and password
     * @throws Exception if there was a problem reading in the password
     *         protected key file
     */
    //@formatter:off
    public static KeyManager[] getKeyManagers(final KeyStore keyStore, final String password) throws Exception {
    //@formatter:on
        log.trace("Getting KeyManager[] collection from store {}.", keyStore);
        Validate.notNull(keyStore, "Certificate KeyStore may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and the private key, so a PKCS12 whose key
        // password differs from its store password fails here.
        keyManagerFactory.init(keyStore, password.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }
    
    public static X509Certificate getX509Certificate(final InputStream inputStream, final String password) throws Exception {
        KeyStore keyStore = getKeyStore(inputStream, password);
        return getX509Certificate(keyStore);
    }
    
    public static X509Certificate getX509Certificate(final KeyStore keyStore) throws Exception {
        // Returns only the first alias's certificate, in enumeration order. The result is null for
        // an empty store or an alias with no certificate.
        X509Certificate result = null;
        final Enumeration<String> e = keyStore.aliases();
        if (e.hasMoreElements()) {
            final String alias = e.nextElement();
            // A non-X.509 certificate makes this cast throw ClassCastException.
            result = (X509Certificate) keyStore.getCertificate(alias);
        }
        return result;
    }
    
    public static String toString(final InputStream inputStream, final String password) {
        X509Certificate x509Certificate = null;
        try {
            // Failures are logged, not thrown. x509Certificate stays null and is still passed on,
            // so the overload's fallback text is returned.
            x509Certificate = getX509Certificate(inputStream, password);
        } catch (Exception ex) {
            log.error("Exception: {}", ExceptionUtils.getRootCauseMessage(ex), ex);
        }
        
        return toString(x509Certificate);
    }
    
    public static String toString(final X509Certificate x509Certificate) {
        StringBuilder result = new StringBuilder(1024);
        try {
            String sep = "\r\n";
            result.append("--------------------------------------------------------------------------------------").append(sep);
            result.append("Version: V" + x509Certificate.getVersion()).append(sep);
            result.append("Serial Number: " + x509Certificate.getSerialNumber()).append(sep);
            result.append("Subject: " + x509Certificate.getSubjectDN().toString()).append(sep);
            result.append("Issuer: " + x509Certificate.getIssuerDN().toString()).append(sep);
            result.append("Validity: " + x509Certificate.getNotBefore() + " - " + x509Certificate.getNotAfter()).append(sep);
            result.append("--------------------------------------------------------------------------------------").append(sep);
        } catch (Exception ex) {
            log.error("Could not convert certificate to string: {}", ExceptionUtils.getRootCauseMessage(ex), ex);
            // Partial output is discarded, so callers get either the full block or only the fixed
            // message.
            result = new StringBuilder(1024);
            result.append("Could not convert certificate to a string.");
        }
        
        return result.toString();
    }
    
    /**
     * Uninstantiable utility class
     */
    private KeyStoreLoader() {
        // Throwing, and not just hiding the constructor, also blocks instantiation through
        // reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
