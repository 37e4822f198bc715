package com.symerix.web.cli.http;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; the private constructor below blocks instantiation.
 */
public final class CliUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CliUtils.class);

    public static final String CONTENT_DISPOSITION = "content-disposition";

    /**
     * Parses the file name from a content-disposition header value if one
     * exists, otherwise returns the specified default file name.
     *
     * @param header Content-Disposition Header contents
     * @param defaultFileName Default File Name
     * @return Incoming File name
     */
    public static String parseFileName(String header, String defaultFileName) {
        String result = null;
        LOG.debug("CONTENT_DISPOSITION Header = {}", header);

        try {
            // Valid Examples:
            // Content-Disposition: attachment; filename="filename.jpg"
            // Content-Disposition: attachment;filename="file:name.jpg"
            if (!StringUtils.isBlank(header)) {
                // Quotes are dropped first, so filename="a.jpg" and filename=a.jpg parse the same
                // way.
                header = StringUtils.remove(header, '\"');
                // Handles a filename followed by another parameter: "attachment; filename=a.csv;
                // size=10" gives "a.csv". When filename is the last parameter there is no closing
                // ";", so this yields null and the fallback below runs.
                String name = StringUtils.substringBetween(header, "filename=", ";");
                if (StringUtils.isBlank(name)) {
                    name = StringUtils.substringAfterLast(header, "filename=");
                }
                // getName drops any leading path with either separator, so "../../x.csv" becomes
                // "x.csv" and the name cannot point outside the target directory.
                result = FilenameUtils.getName(name);
            }
        } catch (Exception ex) {
            // Any parse failure is only logged; the default name is then used.
            LOG.warn("Error getting content-disposition filename: {} ", ExceptionUtils.getRootCauseMessage(ex));
        }

        // A null result, or a name made only of dots and spaces such as "." or "..", falls back to
        // the default name.
        if (StringUtils.isBlank(StringUtils.strip(result, ". "))) {
            result = defaultFileName;
        }
        return result;
    }

    /**
     * Given an inputStream, return the contents as a byte array.
     */
    public static byte[] streamBytes(InputStream inputStream)
            throws PjmClientException {
        try {
            // Reads the whole stream into memory. The caller still owns the stream; it is not
            // closed here.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, out);
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException is wrapped so callers see only PjmClientException, which is itself
            // an IOException.
            throw new PjmClientException(e);
        }
    }

    /**
     * Checks to see if the specified fileName is a valid java.util.UUID.
     */
    public static boolean isUUID(String fileName) {
        try {
            UUID.fromString(fileName);
            return true;
        } catch (IllegalArgumentException exception) {
            // handle the case where string is not valid UUID
        }
        return false;
    }

    /**
     * Appends a trailing separator (/) to the URL string if one isn't present.
     */
    public static final String appendSeparator(String url) {
        // A URL that already ends in "/" is returned unchanged, so at most one separator is added.
        if (!StringUtils.endsWith(url, "/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Returns true when the collection is null or of zero length.
     *
     * @param coll the collection to check, null returns true
     * @return true if empty or null
     */
    public static boolean isEmpty(final Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    /**
     * The empty message is meant to print a blank separator line at this level. The annotation
     * silences the static-analysis rule that flags that format string.
     */
    @SuppressFBWarnings({"SLF4J_SIGN_ONLY_FORMAT"})
    public static final void spacerInfo() {
        LOG.info("");
    }

    @SuppressFBWarnings({"SLF4J_SIGN_ONLY_FORMAT"})
    public static final void spacerDebug() {
        LOG.debug("");
    }

    @SuppressFBWarnings({"SLF4J_SIGN_ONLY_FORMAT"})
    public static final void spacerTrace() {
        LOG.trace("");
    }

    private CliUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
