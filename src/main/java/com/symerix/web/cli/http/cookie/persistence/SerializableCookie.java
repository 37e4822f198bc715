package com.symerix.web.cli.http.cookie.persistence;

import okhttp3.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a cookie into one line of tab separated fields and back, for the session file.
 */
public class SerializableCookie {

    private static final Logger LOG = LoggerFactory.getLogger(SerializableCookie.class);
    private static final char SEPARATOR = '\t';

    /**
     * Encodes a cookie as one line.
     *
     * @param cookie cookie to encode
     * @return name, value, expiresAt, domain, path, secure, httpOnly, hostOnly and persistent,
     *         separated by tabs
     */
    public String encode(Cookie cookie) {
        return StringUtils.join(new Object[]{cookie.name(), cookie.value(), cookie.expiresAt(), cookie.domain(),
            cookie.path(), cookie.secure(), cookie.httpOnly(), cookie.hostOnly(), cookie.persistent()}, SEPARATOR);
    }

    /**
     * Decodes a line written by {@link #encode(Cookie)}.
     *
     * @param line encoded cookie
     * @return the cookie, or null if the line cannot be decoded
     */
    public Cookie decode(String line) {
        String[] fields = StringUtils.splitPreserveAllTokens(line, SEPARATOR);
        if (fields == null || fields.length != 9) {
            return null;
        }
        try {
            Cookie.Builder builder = new Cookie.Builder().name(fields[0]).value(fields[1]).path(fields[4]);
            if (Boolean.parseBoolean(fields[8])) {
                builder.expiresAt(Long.parseLong(fields[2]));
            }
            if (Boolean.parseBoolean(fields[7])) {
                builder.hostOnlyDomain(fields[3]);
            } else {
                builder.domain(fields[3]);
            }
            if (Boolean.parseBoolean(fields[5])) {
                builder.secure();
            }
            if (Boolean.parseBoolean(fields[6])) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (RuntimeException ex) {
            LOG.debug("Could not decode cookie: {}", ex.getMessage());
            return null;
        }
    }
}
