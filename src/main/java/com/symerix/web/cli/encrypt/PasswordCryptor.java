package com.symerix.web.cli.encrypt;

import com.symerix.web.cli.http.CliUtils;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.util.text.BasicTextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Using Jasypt framework, encrypts and decrypts passwords.
 *
 */
public class PasswordCryptor {

    private static final Logger LOG = LoggerFactory.getLogger(PasswordCryptor.class);
    public static final String WRAPPER = "ENC"; //Never change this
    //Do not change this default, the key of passwords already encrypted; the environment
    //variable PJMCLI_ENCRYPTION_KEY replaces it
    private static final String ENCRYPTION_KEY = StringUtils.defaultIfEmpty(System.getenv("PJMCLI_ENCRYPTION_KEY"), "CHANGE_ME_PASSWORD");

    /**
     * Encrypts the given plain text string
     *
     * @param plainText to encrypt
     * @return encrypted ENC(encrypted string)
     */
    public static String encrypt(String plainText) {

        CliUtils.spacerInfo();
        LOG.info("Encrypting string...");

        // Encrypt        
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(ENCRYPTION_KEY);
        String encrypted = WRAPPER + "(" + encryptor.encrypt(plainText) + ")";

        LOG.info("Encrypted string: {}", encrypted);

        return encrypted;
    }

    /**
     * Decrypts an encrypted string to plain text
     *
     * @param encryptedText to decrypt. If not in ENC(encrypted) format returns
     * plain text.
     * @return plain text
     */
    public static String decrypt(String encryptedText) {

        String result = encryptedText;

        // Decrypt
        if (StringUtils.startsWith(encryptedText, WRAPPER)) {

            String encrypted = StringUtils.replaceEach(StringUtils.removeStart(encryptedText, WRAPPER), new String[]{"(", ")"}, new String[]{"", ""});
            BasicTextEncryptor encryptor = new BasicTextEncryptor();
            encryptor.setPassword(ENCRYPTION_KEY);
            result = encryptor.decrypt(encrypted);
        }

        return result;
    }
}
