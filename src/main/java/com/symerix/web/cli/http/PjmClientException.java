/*
 * A checked exception for client failures. Because it extends IOException, it can be thrown from
 * methods that declare only IOException and is caught by IOException handlers. notAuthorized
 * builds a banner message on top of the two leading CRLF lines from createStringBuilder.
 */
package com.symerix.web.cli.http;

import java.io.IOException;

public class PjmClientException extends IOException {

    /**
     * CRLF line break used between the banner lines.
     */
    public static final String SEPARATOR = "\r\n";

    /**
     * Generated serial version ID
     */
    private static final long serialVersionUID = 1L;

    public PjmClientException() {
        super();
    }

    public PjmClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public PjmClientException(String msg) {
        super(msg);
    }

    public PjmClientException(Throwable cause) {
        super(cause);
    }

    public static PjmClientException notAuthorized() {
        StringBuilder sb = createStringBuilder();
        sb.append(
                "*************************************************************************")
                .append(SEPARATOR);
        sb.append("You are not authorized to use this application!").append(
                SEPARATOR);
        sb.append(
                "*************************************************************************")
                .append(SEPARATOR);
        return new PjmClientException(sb.toString());
    }

    /**
     * The builder is sized for 1024 characters and starts with two CRLF separators, so the message
     * text begins two lines down.
     */
    public static StringBuilder createStringBuilder() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(SEPARATOR);
        sb.append(SEPARATOR);
        return sb;
    }

}
