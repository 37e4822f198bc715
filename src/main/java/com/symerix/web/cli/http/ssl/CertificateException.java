/*
 * Reports client-certificate failures to the user. Besides the plain constructors, each static
 * factory starts from createStringBuilder, writes a banner of asterisk rules around several lines
 * of guidance, and wraps the text in a new instance. The factories only build and return the
 * exception, so the caller must throw it. Every line ends in CRLF whatever the platform.
 */
package com.symerix.web.cli.http.ssl;

import com.symerix.web.cli.http.PjmClientException;

import java.util.Date;

/**
 * A certificate exception.
 */
public class CertificateException extends PjmClientException {
    /**
     * Fixed because exceptions are Serializable; changing it breaks reading instances serialized
     * with the old value.
     */
    private static final long serialVersionUID = 1L;
    
    public CertificateException() {
        super();
    }
    
    public CertificateException(final String msg) {
        super(msg);
    }
    
    public CertificateException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Built when the site demands certificate authentication; the steps point the user to the '-r'
     * or '--certificate' option.
     */
    public final static CertificateException certificateRequiedException() {
        final StringBuilder sb = createStringBuilder();
        // CRLF is written directly rather than the system line separator, so the text is the same
        // on every platform.
        sb.append("**********************************************************************************").append("\r\n");
        sb.append("This site now requires PKI Certificate authentication.").append("\r\n");
        sb.append("Please read the CLI manual for instructions on using certificates.").append("\r\n");
        sb.append("\r\n");
        sb.append("Please make sure of the following:").append("\r\n");
        sb.append("   1. You have attached a certificate using the '-r' or '--certificate' option.").append("\r\n");
        sb.append("   2. This certificate is attached to your account in Account Manager.").append("\r\n");
        sb.append("**********************************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
    
    /**
     * The Date is appended through its toString, so it shows in Date's default format and the
     * JVM's time zone; for example, cert "client.p12" gives "The certificate 'client.p12' expired
     * on " followed by that date.
     */
    public static CertificateException expiredException(final String cert, Date expired) {
        final StringBuilder sb = createStringBuilder();
        sb.append("********************************************************************").append("\r\n");
        sb.append("The certificate '").append(cert).append("' expired on ").append(expired).append(".").append("\r\n");
        sb.append("********************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
    
    /**
     * Built for an access-denied result; the message lists three possible causes, since the one
     * result can mean any of them.
     */
    public static CertificateException notAssociatedException() {
        final StringBuilder sb = createStringBuilder();
        sb.append("******************************************************************************").append("\r\n");
        sb.append("Access Denied. There could be these possible reasons: ").append("\r\n");
        sb.append("1. The PKI certificate is not associated with this account in Account Manager.").append("\r\n");
        sb.append("2. Your Account Manager username/password is not correct.").append("\r\n");
        sb.append("3. Your Account Manager account is locked.").append("\r\n");
        sb.append("Please contact your CAM for further instructions and help.").append("\r\n");
        sb.append("******************************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
    
    /**
     * The certificate name sits alone on the line after "The certificate", and the text covers a
     * 4096-bit key that Java 8 refuses.
     */
    public static CertificateException algorithmException(final String cert) {
        final StringBuilder sb = createStringBuilder();
        sb.append("*********************************************************************************************************").append("\r\n");
        sb.append("The certificate '").append(cert).append("'").append("\r\n");
        sb.append("is encrypted with RSA 4096 encryption and Java 8 can only accept 2048 Bit private key encryption.").append("\r\n");
        sb.append("\r\n");
        sb.append("Please downgrade the encryption of your PFX/P12 certificate to 2048 bits or upgrade to Java 11 or higher.").append("\r\n");
        sb.append("**********************************************************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
    
    /**
     * Built for a keystore that holds a certificate but no private key; the message asks for a
     * PKCS12 file containing both.
     */
    public static CertificateException missingPrivateKeyException(final String cert) {
        final StringBuilder sb = createStringBuilder();
        sb.append("*************************************************************************").append("\r\n");
        sb.append("The certificate '").append(cert).append("'").append("\r\n");
        sb.append("is missing a private key. This looks like a .cert file only.").append("\r\n");
        sb.append("Please create a PKCS12 certificate containing private key and cert.").append("\r\n");
        sb.append("*************************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
    
    /**
     * Built when the password given for the keystore's private key is wrong.
     */
    public static CertificateException invalidPasswordException(final String cert) {
        final StringBuilder sb = createStringBuilder();
        sb.append("*************************************************************************").append("\r\n");
        sb.append("Certificate private key password was incorrect for keystore.").append("\r\n");
        sb.append("*************************************************************************").append("\r\n");
        
        return new CertificateException(sb.toString());
    }
}
