/*
 * Runs one remote web-service command from start to finish. It checks the service URL and builds
 * an SsoClient from the command's proxy, timeout and certificate settings. When the command is
 * secured and uses SSO, it restores saved cookies, probes the session and logs in if needed. It
 * then sends a DELETE, GET, POST or PUT through one of the private helpers; every helper shares
 * addQueryParametersToUrl and addHeaderParameters. The whole response body is read into memory,
 * converted from CSV to XML if asked, and written to the command's stream or to a file. Failures
 * inside the main try block are logged and reported as result code -1 rather than thrown.
 */
package com.symerix.web.cli.http;

import com.symerix.web.cli.Launcher;
import com.symerix.web.cli.api.CsvToXml;
import com.symerix.web.cli.api.HttpType;
import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.cookie.PersistentCookieJar;
import com.symerix.web.cli.http.ssl.CertificateException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static; the client, the cookie jar and the streams exist only for the length of
 * one execute call.
 */
public class PjmClient {

    private static final Logger LOG = LoggerFactory.getLogger(PjmClient.class);
    public static final String CERTIFICATE = "certificate";
    public static final String SERVICE_URL = "serviceUrl";
    public static final String ACTION = "action";
    public static final String QUERY = "query";
    public static final String HEADER = "header";
    public static final String DIRECTORY = "directory";
    public static final String OUTPUT_FILE = "output";
    public static final String INPUT_FILE = "file";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String LOGGING = "logging";
    public static final String PROXY = "proxy";
    public static final String TIMEOUT = "timeout";
    public static final String CSV_TO_XML = "csvToXml";
    public static final String COOKIES = "cookies";
    public static final String MIME_TYPE = "mimeType";
    public static final String HTTP_TYPE = "httpType";

    /**
     * The body the authenticate endpoint returns for a live session, compared case-insensitively;
     * any other reply leads to a login.
     */
    private static final String AUTH_RESPONSE = "PJM Authenticated";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String MIME_TYPE_OASIS = "text/x-oasis-csv";
    private static final String MIME_TYPE_XML = "application/xml";
    private static final String MIME_TYPE_ZIP = "application/zip";

    /**
     * Prefix checked on the login response; when the response starts with it, the second
     * authenticate check after login is skipped.
     */
    private static final CharSequence OPENAM_COOKIE_PREFIX = "AQI";

    /**
     * Given an command, execute the PJM remote web service.
     *
     * @return PjmResult
     */
    public static PjmResult execute(final PjmRemoteCommand cmd)
            throws PjmClientException {
        // This check runs before the try block, so a null command is thrown to the caller instead
        // of becoming a -1 result.
        if (cmd == null) {
            throw new PjmClientException(
                    "Remote Command is required for execute method.");
        }
        // The timer covers validation, authentication and transfer; it is stopped in finally so
        // the closing SUCCESS or FAILURE line reports the total.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        cmd.initialize();
        PjmResult result = new PjmResult();
        // Starts at 500 so that a failure before any response arrives still fails the final check
        // of status <= 202.
        int httpStatusCode = 500;
        // Declared outside the try so that finally can close whichever stream was opened here or
        // taken from the command.
        OutputStream outputStream = null;
        Response response = null;

        try {
            // Validate URL string
            try {
                // new URL rejects an unknown protocol and toURI rejects a string that is not a
                // valid URI; either failure becomes an IllegalArgumentException, which the outer
                // catch turns into result -1.
                URL u = new URL(cmd.getServiceUrl());
                u.toURI();
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format(
                        "Service URL '%s' is not a valid URL.",
                        cmd.getServiceUrl()));
            }

            // Names the cookie store per user and environment so that saved sessions for different
            // servers stay apart.
            String storeName = createStoreName(cmd);
            // Plain concatenation with no separator added: a service URL ending in '/' plus the
            // action 'a/b' gives '.../a/b'.
            String actionUrl = cmd.getServiceUrl() + cmd.getAction();
            Map<String, Object> clientOptions = new HashMap<>();
            clientOptions.put(SsoClient.URL_SERVICE, cmd.getServiceUrl());
            clientOptions.put(SsoClient.PROXY_HOST, cmd.getProxyHost());
            clientOptions.put(SsoClient.PROXY_PORT, cmd.getProxyPort());
            clientOptions.put(SsoClient.PROXY_PORT_SSL, cmd.getProxyPortSsl());
            clientOptions.put(SsoClient.PROXY_USER, cmd.getProxyUser());
            clientOptions.put(SsoClient.PROXY_PASS, cmd.getProxyPassword());
            clientOptions.put(SsoClient.TIMEOUT, cmd.getTimeout());
            clientOptions.put(SsoClient.USER_AGENT, Launcher.getUserAgent());

            // The certificate is handed to the client only together with a non-blank password;
            // otherwise neither option is set.
            if (StringUtils.isNotBlank(cmd.getCertificatePassword())) {
                clientOptions.put(SsoClient.CERTIFICATE, cmd.getCertificate());
                clientOptions.put(SsoClient.CERTIFICATE_PASSWORD,
                        cmd.getCertificatePassword());
            }
            SsoClient client = new SsoClient(clientOptions);

            // Check for an existing SSO session, log in if there is none
            if (cmd.isSecured() && cmd.isUseSSO()) {

                // If the client's jar is not a PersistentCookieJar, this cast throws
                // ClassCastException, which the outer catch reports as a failure.
                PersistentCookieJar cookieJar = (PersistentCookieJar) client
                        .getHttpClient().cookieJar();

                if (cmd.isCookiesEnabled()) {
                    // Loading before the probe lets a saved session pass the authenticate check
                    // without a new login.
                    cookieJar.load(storeName);
                }

                String authUrl = cmd.getServiceUrl()
                        + "rest/secure/authenticate";
                // Probes the current session; a reply equal to AUTH_RESPONSE means the restored
                // cookies are still valid, and the login block is skipped.
                String authenticated = client.authenticate(authUrl);

                if (!StringUtils.equalsIgnoreCase(authenticated,
                        AUTH_RESPONSE)) {
                    LOG.info("Authenticating with PJM...");
                    // Decrypt the password
                    String decrypted = PasswordCryptor
                            .decrypt(cmd.getPassword());

                    // Login with credentials to PJM...
                    String authResponse = client.login(cmd.getUsername(), decrypted);

                    if (cmd.isCookiesEnabled()) {
                        // Saved right after login and before the re-check, so the new session
                        // cookies are stored even if the re-check below fails.
                        cookieJar.persist(storeName);
                    }

                    // startsWith returns false for a null response, so a null or unprefixed login
                    // reply leads to a second authenticate call to confirm the login.
                    if (BooleanUtils.isFalse(StringUtils.startsWith(
                            authResponse, OPENAM_COOKIE_PREFIX))) {
                        authenticated = client.authenticate(authUrl);
                        LOG.info("Authenticate Response: {}", authenticated);
                        if (!StringUtils.equalsIgnoreCase(authenticated,
                                AUTH_RESPONSE)) {
                            // A 'Certificate Required' reply raises the certificate exception and
                            // any other reply raises SecurityException; both end in the catch
                            // block as result -1.
                            if (StringUtils.equalsIgnoreCase(authenticated,
                                    "Certificate Required")) {
                                throw CertificateException
                                        .certificateRequiedException();
                            } else {
                                throw new SecurityException(
                                        "Could not authenticate with PJM!");
                            }
                        }
                    }
                }
            }

            if (cmd.isSecured()) {
                // The timer is paused around the log call and then resumed.
                stopWatch.suspend();
                LOG.info("Authenticate steps completed ({}).", stopWatch
                        .toString());
                stopWatch.resume();
            }

            // Commands marked as uploads, and the OASIS CSV MIME type, always go through the PUT
            // upload; only other commands consult the HTTP type.
            if (!cmd.isUpload() && !MIME_TYPE_OASIS.equalsIgnoreCase(cmd
                    .getMimeType())) {
                // With no type set, it is inferred from the action and stored on the command: the
                // action 'rest/upload' gives PUT and 'rest/report' gives GET.
                if (cmd.getHttpType() == null) {
                    cmd.setHttpType(StringUtils.containsIgnoreCase(cmd.getAction(),
                            "upload") ? HttpType.PUT : HttpType.GET);
                }

                switch (cmd.getHttpType()) {
                    case DELETE:
                        response = delete(client, actionUrl, cmd);
                        break;
                    case GET:
                        response = download(client, actionUrl, cmd);
                        break;
                    case POST:
                        response = post(client, actionUrl, cmd);
                        break;
                    case PUT:
                        response = upload(client, actionUrl, cmd);
                        break;
                    default:
                        throw new PjmClientException(
                                "Unsupported httpType option is specified");
                }
            } else {
                response = upload(client, actionUrl, cmd);
            }

            httpStatusCode = response.code();
            stopWatch.suspend();

            LOG.info("Finished = {} {} ({})", httpStatusCode, response
                    .message(), stopWatch.toString());
            stopWatch.resume();

            // A missing Content-Length counts as '0'; a non-numeric value makes BigInteger throw
            // NumberFormatException, which the catch reports as a failure.
            String headerLength = StringUtils.defaultString(response.header(
                    "Content-Length"), "0");
            BigInteger contentLength = new BigInteger(headerLength);
            LOG.info("Output Size: {}",
                    FileUtils.byteCountToDisplaySize(contentLength));
            CliUtils.spacerInfo();

            // This default file name depends on the status: 404 gives 'error.html' and 200 gives
            // 'output.txt'.
            String outputName = (httpStatusCode > 202) ? "error.html"
                    : "output.txt";

            Map<String, String> headerMap = new HashMap<>();
            // Headers are copied into a map keyed by name; when a name repeats, put overwrites, so
            // only the last value is kept.
            for (Pair<? extends String, ? extends String> header : response
                    .headers()) {
                headerMap.put(header.component1(), header.component2());
            }
            result.setHeaderMap(headerMap);

            // parseFileName returns the name from Content-Disposition, or outputName when the
            // header is missing or yields a blank name.
            String incomingFileName = CliUtils.parseFileName(
                    response.header(CliUtils.CONTENT_DISPOSITION), outputName);

            File directory = cmd.getOutputDirectory();

            // Without a directory the caller's stream receives the body, and the result keeps the
            // status-based default name, not the server's file name.
            if (directory == null) {
                outputStream = cmd.getOutputStream();
            } else {// If a directory was specified, then we must save it to a
                    // file.
                // Check if message has attachment information, as that will
                // override the default.
                outputName = StringUtils.defaultIfBlank(
                        cmd.getOutputFileName(), incomingFileName);

                // Only the first '.csv' is replaced: 'prices.csv' becomes 'prices.xml'.
                if (cmd.isCsvToXml()) {
                    outputName = StringUtils.replaceOnce(outputName, ".csv",
                            ".xml");
                }
                File outputFile = new File(directory, outputName);
                CliUtils.spacerInfo();
                LOG.info("Output File: {}", outputFile.getAbsolutePath());
                // Commons IO creates any missing parent directories and overwrites an existing
                // file.
                outputStream = new BufferedOutputStream(FileUtils
                        .openOutputStream(outputFile));
            }

            // With no body, nothing is written, but finally still closes the output stream.
            ResponseBody body = response.body();
            if (body != null) {
                // Read the whole entity into memory
                ByteArrayInputStream inputStream = new ByteArrayInputStream(body
                        .bytes());
                // body.bytes() already loads the whole body; streamBytes copies it into out, which
                // is kept for the CSV conversion and for the size-limited log.
                byte[] out = CliUtils.streamBytes(inputStream);
                inputStream = new ByteArrayInputStream(out);

                // The converter reads a fresh stream over the same bytes and is given the server's
                // file name, not the local output name.
                if (cmd.isCsvToXml()) {
                    inputStream = CsvToXml
                            .convertCsvToXml(incomingFileName,
                                    new ByteArrayInputStream(out));
                }
                // reset goes back to the stream's mark, which is position 0 unless the stream was
                // marked, so the copy below starts from the beginning.
                inputStream.reset();
                IOUtils.copy(inputStream, outputStream);
                inputStream.close();
                // Closed here so the data is flushed before the result is built; the finally block
                // also calls close on it.
                outputStream.close();
                // Only log the contents if they are less than 512 bytes
                // and not a zip file....
                if (contentLength.intValue() > 0 && contentLength.intValue() < 512) {
                    // The body is logged as UTF-8 text only when Content-Length is between 1 and
                    // 511 and the Content-Type is not zip; isZipFile reads the header map set
                    // above, so that must come first.
                    if (!isZipFile(result)) {
                        LOG.info("Output Contents: {}", StringUtils
                                .toEncodedString(out, StandardCharsets.UTF_8));
                        CliUtils.spacerInfo();
                    }
                }

            }

            // Update Output Stream and FileName
            result.setFileName(outputName);
            // By the time execute returns, this stream has been closed, so callers can inspect it
            // but not write to it.
            result.setOutputStream(outputStream);

            // If we didn't use cookies, then logout.
            if (cmd.isSecured() && !cmd.isCookiesEnabled()) {
                // With cookies enabled the session is kept for later runs through the saved store;
                // otherwise it is ended here.
                client.logout();
            }
        } catch (Throwable ex) {
            // Throwable also catches Errors; every failure is reduced to status 500, so the result
            // code becomes -1.
            httpStatusCode = 500;
            LOG.error("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
            if (LOG.isDebugEnabled()) {
                LOG.debug("ERROR with stacktrace: ", ex);
            }
        } finally {
            // Close streams and connections
            try {
                // outputStream is null when the failure happened before a stream was chosen.
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                LOG.trace("Failed closing output stream.");
            }

            if (response != null) {
                // Closing the response releases its connection on both success and failure paths.
                response.close();
            }
            stopWatch.stop();
        }

        CliUtils.spacerInfo();
        // Statuses 200, 201 and 202 give result code 0; 203 and above, including the forced 500,
        // give -1.
        if (httpStatusCode <= 202) {
            LOG.info("SUCCESS ({})", stopWatch.toString());
            result.setResultCode(0);
        } else {
            LOG.error("FAILURE ({})", stopWatch.toString());
            result.setResultCode(-1);
        }

        return result;
    }

    /**
     * Sends the command's input as a PUT body. The MIME type is switched to application/xml when
     * the upload name ends in 'xml', ignoring case. For any type other than OASIS CSV the file
     * name is appended as a path segment: '.../up' plus 'a.xml' gives '.../up/a.xml'. The whole
     * input is read into memory before sending.
     */
    private static Response upload(SsoClient client, String serviceUrl,
                                   PjmRemoteCommand cmd) throws PjmClientException, IOException {
        LOG.info("Upload executing...");
        InputStream inputStream = cmd.getInputStream();
        if (inputStream == null) {
            throw new PjmClientException(
                    "Input File Stream parameter is missing and is a required parameter for file uploads");
        }

        String newUrl = serviceUrl;
        // defaultString turns a null MIME type into "", so equalsIgnoreCase below never sees null;
        // MediaType.parse returns null for "", and the body then has no content type.
        String mimeType = StringUtils.defaultString(cmd.getMimeType());
        // endsWithIgnoreCase returns false for a null upload name, so the command's MIME type is
        // kept.
        if (StringUtils.endsWithIgnoreCase(cmd.getUploadFileName(), "xml")) {
            mimeType = MIME_TYPE_XML;
        }

        // Append file name if mime type is not CSV and truncated URL
        if (!mimeType.equalsIgnoreCase(MIME_TYPE_OASIS)) {
            newUrl = CliUtils.appendSeparator(serviceUrl) + cmd
                    .getUploadFileName();
        }

        // Add Query parameters to the action, if any
        newUrl = addQueryParametersToUrl(cmd, newUrl);

        RequestBody body = RequestBody.create(CliUtils.streamBytes(
                inputStream), MediaType.parse(mimeType));
        Request.Builder builder = new Request.Builder().url(newUrl)
                .put(body);

        addHeaderParameters(cmd, builder);
        return client.execute(builder.build());
    }

    /**
     * Works like upload but sends POST. Input is optional, and the file name is not appended when
     * it parses as a UUID, so a URL built around an id stays as it is.
     */
    private static Response post(SsoClient client, String serviceUrl,
                                 PjmRemoteCommand cmd) throws PjmClientException, IOException {
        LOG.info("HTTP POST executing...");
        InputStream inputStream = cmd.getInputStream();
        String newUrl = serviceUrl;
        String mimeType = StringUtils.defaultString(cmd.getMimeType());
        if (StringUtils.endsWithIgnoreCase(cmd.getUploadFileName(), "xml")) {
            mimeType = MIME_TYPE_XML;
        }

        // Append file name if mime type is not CSV and truncated URL, and if we
        // aren't using an id
        if (!mimeType.equalsIgnoreCase(MIME_TYPE_OASIS)
                && !CliUtils.isUUID(cmd.getUploadFileName())) {
            newUrl = CliUtils.appendSeparator(serviceUrl) + cmd
                    .getUploadFileName();
        }

        // Add Query parameters to the action, if any
        newUrl = addQueryParametersToUrl(cmd, newUrl);

        Request.Builder builder = new Request.Builder().url(newUrl);
        RequestBody body = null;
        if (inputStream == null) {
            // With no input, a zero-length body with no media type is posted.
            body = RequestBody.create("", null);
        } else {
            body = RequestBody.create(CliUtils.streamBytes(
                    inputStream), MediaType.parse(mimeType));
        }

        builder.post(body);
        addHeaderParameters(cmd, builder);
        return client.execute(builder.build());
    }

    /**
     * Sends DELETE with only query parameters and headers; the command's input and MIME type are
     * not used.
     */
    private static Response delete(SsoClient client, String serviceUrl,
                                   PjmRemoteCommand cmd) throws PjmClientException, IOException {
        LOG.info("HTTP DELETE executing...");
        // Add Query parameters to the action, if any
        String newUrl = addQueryParametersToUrl(cmd, serviceUrl);

        Request.Builder builder = new Request.Builder().url(newUrl).delete();
        addHeaderParameters(cmd, builder);
        return client.execute(builder.build());
    }

    /**
     * Sends GET with only query parameters and headers; the response body is handled by execute.
     */
    private static Response download(SsoClient client, String serviceUrl,
                                     PjmRemoteCommand cmd) throws PjmClientException, IOException {
        LOG.info("Download executing...");
        // Add Query parameters to the action, if any
        String newUrl = addQueryParametersToUrl(cmd, serviceUrl);

        Request.Builder builder = new Request.Builder().url(newUrl).get();
        addHeaderParameters(cmd, builder);
        return client.execute(builder.build());
    }

    /**
     * Joins key=value pairs with '&'. Values are URL-encoded as UTF-8, while keys go in as given.
     * A key with several values repeats: {a:[1,2], b:["x y"]} gives url + '?a=1&a=2&b=x+y'. Empty
     * lists leave the URL unchanged.
     */
    private static String addQueryParametersToUrl(PjmRemoteCommand cmd,
                                                  String url) throws UnsupportedEncodingException {
        Map<String, List<String>> queryParams = cmd.getQueryParams();
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            for (String value : entry.getValue()) {
                String encodedValue = URLEncoder.encode(value, StandardCharsets
                        .UTF_8.toString());
                stringBuilder.append(entry.getKey()).append("=").append(
                        encodedValue).append("&");
            }
        }
        // Drops the final '&' left by the loop before adding the '?'.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1); // Trim last
                                                                    // ampersand
            return url + "?" + stringBuilder.toString();
        } else {
            return url;
        }
    }

    /**
     * The User-Agent goes first; addHeader appends rather than replaces, so a User-Agent in the
     * header params is sent as a second value.
     */
    private static void addHeaderParameters(PjmRemoteCommand cmd,
                                            Request.Builder request) {
        request.addHeader("User-Agent", Launcher.getUserAgent());
        Map<String, String> headerParams = cmd.getHeaderParams();
        for (Map.Entry<String, String> entry : headerParams.entrySet()) {
            // Header values may carry credentials, so only the name is logged
            LOG.info("Header Param: {}", entry.getKey());
            request.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Matches the header name case-insensitively and needs the value to equal application/zip
     * exactly, so 'application/zip; charset=x' is not counted as zip.
     */
    private static boolean isZipFile(PjmResult result) {
        Set<Map.Entry<String, String>> headers = result.getHeaderMap()
                .entrySet();

        for (Map.Entry<String, String> header : headers) {
            String name = header.getKey();
            String value = header.getValue();

            if (StringUtils.equalsIgnoreCase(name, HEADER_CONTENT_TYPE)) {
                if (StringUtils.equalsIgnoreCase(value, MIME_TYPE_ZIP)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first matching URL substring picks the suffix, checked in the order 'test.', 'stage.',
     * 'train.', and '-PRD' otherwise; user 'u1' with a URL containing 'stage.' gives 'u1-STG'.
     */
    private static String createStoreName(PjmRemoteCommand cmd) {
        String url = cmd.getServiceUrl();
        String user = cmd.getUsername();
        String result = user + "-PRD";

        if (StringUtils.containsIgnoreCase(url, "test.")) {
            result = user + "-TST";
        } else if (StringUtils.containsIgnoreCase(url, "stage.")) {
            result = user + "-STG";
        } else if (StringUtils.containsIgnoreCase(url, "train.")) {
            result = user + "-TRN";
        }
        return result;
    }

}
