/*
 * Drives an OkHttp client through an OpenAM single sign-on exchange. The constructor builds the
 * client from the options map. authenticate posts to a protected URL and, on a 302, records the
 * SSO server's base URL from the Location header. login then posts credentials to that server's
 * authenticate endpoint and returns the token id, and logout posts to the logout endpoint. Every
 * request goes through execute, which afterwards scans the shared cookie jar and keeps the last
 * cookie named with the pjmauth prefix in ssoCookie, so login works only after authenticate has
 * set ssoAuthUrl.
 */
package com.symerix.web.cli.http;

import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.cookie.PersistentCookieJar;
import com.symerix.web.cli.http.cookie.cache.SetCookieCache;
import com.symerix.web.cli.http.ssl.CertificateException;
import com.symerix.web.cli.http.ssl.KeyStoreLoader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple client for OpenAM.
 */
//CHECKSTYLE:OFF
public class SsoClient {
    /**
     * Keys into the options map handed to the constructor. The timeout, proxy, certificate and
     * certificate password entries are read by the configure methods below, and the timeout and
     * proxy port values must be Integers because they are unboxed with an int cast.
     */
    public static final String URL_SERVICE = "serviceURL";

    public static final String CERTIFICATE = "certificate";

    public static final String CERTIFICATE_PASSWORD = "certificatePassword";

    public static final String CERTIFICATE_NAME = "certificateName";

    public static final String PROXY_HOST = "proxyHost";

    public static final String PROXY_PORT = "proxyPort";

    public static final String PROXY_PORT_SSL = "proxyPortSsl";

    public static final String PROXY_USER = "proxyUser";

    public static final String PROXY_PASS = "proxyPassword";

    public static final String TIMEOUT = "timeout";

    public static final String USER_AGENT = "userAgent";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String APPLICATION_JSON = "application/json";

    private static final String REDIRECT_HEADER = "Location";

    /**
     * Paths appended to ssoAuthUrl, which holds only scheme, host and port; the certificate path
     * replaces the plain one whenever the options contain the certificate key.
     */
    private static final String OPENAM_URL_AUTHENTICATE = "/access/authenticate/";

    private static final String OPENAM_URL_AUTHENTICATE_CERT = "/access/authenticate/pjmauthcert";

    private static final String OPENAM_URL_LOGOUT = "/access/logout/";

    /**
     * Request headers carrying the login name and credential; the password header is redacted in
     * the HTTP log.
     */
    private static final String OPENAM_USERNAME = "X-OpenAM-Username";

    private static final String OPENAM_PASSWORD = "X-OpenAM-Password";

    /**
     * A prefix, not a full name: evaluateCookies matches any cookie whose name starts with it.
     */
    private static final String OPENAM_COOKIE = "pjmauth";

    private static final Logger LOG = LoggerFactory.getLogger(SsoClient.class);

    /**
     * Built once in the constructor and set to null after a successful logout, after which execute
     * fails and wraps the resulting exception.
     */
    private OkHttpClient httpClient;

    private final Map<String, Object> options;

    /**
     * Last SSO cookie seen by evaluateCookies; login re-seeds the emptied cookie jar with it.
     */
    private Cookie ssoCookie;

    /**
     * Base URL of the SSO server, set only by authenticate when it sees a redirect; login rejects
     * a null or blank value.
     */
    private String ssoAuthUrl;

    /**
     * Builds the client immediately, so any option or certificate error surfaces from the
     * constructor.
     */
    public SsoClient(Map<String, Object> options) throws PjmClientException {
        this.options = options;

        createHttpClient();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Callers own the returned response and must close it; the methods below use
     * try-with-resources. PjmClientException passes through unchanged, and any other failure,
     * including I/O errors, is wrapped. Cookies are evaluated before the response is returned, so
     * ssoCookie reflects the Set-Cookie headers of this call.
     */
    public Response execute(Request request) throws PjmClientException {
        try {
            Response response = httpClient.newCall(request).execute();
            evaluateCookies(response);
            return response;
        } catch (PjmClientException pjmex) {
            throw pjmex;
        } catch (final Exception ex) {
            throw new PjmClientException(ex);
        }
    }

    public String login(String username, Object credential) throws PjmClientException {
        String tokenId = null;
        LOG.debug("Authenticating with OpenAM ...");

        // ssoAuthUrl is only known after authenticate has seen a redirect, so login cannot come
        // first.
        Validate.notBlank(ssoAuthUrl, "SSO login URL could not be determined!");

        String authenticateURL = ssoAuthUrl + OPENAM_URL_AUTHENTICATE;

        // Only key presence is tested, so a certificate entry with any value selects the
        // certificate endpoint.
        if (options.containsKey(CERTIFICATE)) {
            authenticateURL = ssoAuthUrl + OPENAM_URL_AUTHENTICATE_CERT;
        }

        Request request = new Request.Builder()
            .url(authenticateURL)
            .post(RequestBody.create("", MediaType.parse(APPLICATION_JSON)))
            .header(CONTENT_TYPE, APPLICATION_JSON)
            .header(OPENAM_USERNAME, username)
            .header(OPENAM_PASSWORD, credential.toString())
            .build();

        try (Response response = execute(request)) {
            // Both rejection codes are reported as the certificate not being associated with the
            // user; any other non-200 status becomes an IllegalStateException that the catch below
            // wraps.
            if (response.code() == 401 || response.code() == 403) {
                throw CertificateException.notAssociatedException();
            } else if (response.code() != 200) {
                throw new IllegalStateException("Unexpected error attempting to login to the SSO. HTTP Status = " + response.code());
            }

            ResponseBody body = response.body();
            // Without a body no token is parsed and the method returns null rather than failing.
            if (body != null) {
                // The body is parsed by hand rather than as JSON: with quotes removed,
                // {"tokenId":"abc","successUrl":"/x"} becomes {tokenId:abc,successUrl:/x},
                // splitting on colons gives tokens[1] = abc,successUrl, and the text before the
                // first comma, abc, is the token id. Fewer than two tokens is rejected below.
                String json = StringUtils.remove(body.string(), '"');
                String[] tokens = StringUtils.split(json, ':');
                if (tokens.length > 1) {
                    tokenId = StringUtils.substringBefore(tokens[1], ",");

                    // The jar is emptied so later calls carry only the SSO cookie captured during
                    // this exchange; the cast relies on the jar installed in createHttpClient.
                    PersistentCookieJar cookieJar = (PersistentCookieJar) httpClient.cookieJar();
                    cookieJar.clear();
                    cookieJar.addCookie(ssoCookie);

                    LOG.info("Authentication with OpenAM successful.");
                } else {
                    throw new IllegalStateException("OpenAM JSON login payload did not contain 'tokenId'.");
                }
            }
        } catch (PjmClientException ce) {
            throw ce;
        } catch (final Exception ioex) {
            throw new PjmClientException(ioex);
        }

        return tokenId;
    }

    public void logout() {
        LOG.info("Logging out...");

        // Failures are logged and swallowed, so logout never throws; httpClient is cleared only
        // when the logout call itself returned a response.
        try {
            Request request = new Request.Builder()
                .url(ssoAuthUrl + OPENAM_URL_LOGOUT)
                .post(RequestBody.create("", MediaType.parse(APPLICATION_JSON)))
                .build();

            try (Response response = execute(request)) {
                httpClient = null;
            }
        } catch (final Exception e) {
            LOG.error("Error Logging out: {}", ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Posts an empty, untyped body to a protected URL. The body is read before the status is
     * checked, so a 200 returns the page text. A 403 becomes notAuthorized, and a 302 is handled
     * here because redirects are not followed.
     */
    public String authenticate(String url) throws PjmClientException {
        String result = null;

        Request request = new Request.Builder()
            .url(url)
            .post(RequestBody.create("", null))
            .build();

        try (Response authResponse = execute(request)) {

            ResponseBody body = authResponse.body();
            if (body != null) {
                result = body.string();

                if (authResponse.code() == 403) {
                    throw PjmClientException.notAuthorized();
                } else if (authResponse.code() == 302) {
                    String redirectLocation = authResponse.header(REDIRECT_HEADER);
                    if (StringUtils.isNotBlank(redirectLocation)) {
                        URL redirectUrl = new URL(redirectLocation);
                        LOG.debug("Redirecting to {}", redirectUrl);

                        ssoAuthUrl = new URL(redirectUrl.getProtocol(), redirectUrl.getHost(), redirectUrl.getPort(), "").toString();
                        LOG.debug("OpenAm SSO Auth URL: {}", ssoAuthUrl);

                        // Replaces the page text so callers can tell a login is now required; a
                        // 302 without a Location header returns the body unchanged and leaves
                        // ssoAuthUrl as it was.
                        result = "Certificate Required";
                    }
                }
            }
        } catch (PjmClientException pjmex) {
            throw pjmex;
        } catch (final Exception e) {
            LOG.debug("Authentication Error: {}", ExceptionUtils.getRootCauseMessage(e));
            throw new PjmClientException("Authentication Falure: " + e, e);
        }

        return result;
    }

    private void createHttpClient() throws PjmClientException {
        LOG.debug("Connecting ...");

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // One value, in milliseconds, serves as both read and connect timeout; a missing or
        // non-Integer entry fails here.
        int timeout = (int) options.get(TIMEOUT);
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);

        // Redirects must reach authenticate, which derives the SSO URL from the 302's Location
        // header.
        builder.followRedirects(false);
        // Later code casts cookieJar() to PersistentCookieJar, so this jar type must stay.
        builder.cookieJar(new PersistentCookieJar(new SetCookieCache()));

        configureLogging(builder);
        configureProxy(builder);
        // configureSSL may throw, in which case no client is built.
        configureSSL(builder);

        httpClient = builder.build();
    }

    private void configureLogging(OkHttpClient.Builder builder) {
        HttpLoggingInterceptor.Logger httpLogger = new HttpLoggingInterceptor.Logger() {
            @Override
            @SuppressFBWarnings("SLF4J_SIGN_ONLY_FORMAT")
            public void log(String message) {
                LOG.info("{}", message);
            }
        };

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(httpLogger);
        // keep credentials out of the header log
        logging.redactHeader(OPENAM_PASSWORD);
        logging.redactHeader("Proxy-Authorization");
        // HEADERS level prints request and response headers, hence the redactions above; BASIC
        // logs only request and response lines.
        if (LOG.isDebugEnabled()) {
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }
        builder.addInterceptor(logging);
    }

    private void configureProxy(OkHttpClient.Builder builder) {
        String proxyHost = (String) options.get(PROXY_HOST);
        // Read and unboxed even when no proxy host is set, so the port entry must always be
        // present.
        int proxyPort = (int) options.get(PROXY_PORT);
        final String proxyUser = (String) options.get(PROXY_USER);
        final String proxyPass = PasswordCryptor.decrypt((String) options.get(PROXY_PASS));

        if (StringUtils.isNotBlank(proxyHost)) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            LOG.info("Proxy = {}", proxy);
            builder.proxy(proxy);

            // Without a user name the proxy is used without authentication.
            if (StringUtils.isNotBlank(proxyUser)) {
                Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(proxyUser, proxyPass);
                        return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                    }
                };
                builder.proxyAuthenticator(proxyAuthenticator);
            }
        }
    }

    private void configureSSL(OkHttpClient.Builder builder) throws CertificateException {
        SSLContext sslContext = null;
        X509TrustManager x509TrustManager = null;
        String certPassword = (String) options.get(CERTIFICATE_PASSWORD);
        // A blank password means no client certificate, and the builder keeps OkHttp's default TLS
        // setup.
        if (StringUtils.isBlank(certPassword)) {
            LOG.trace("No certificate loaded");
            return;
        }

        String certName = "unknown";
        try {
            File certFile = (File) options.get(CERTIFICATE);
            // Once a password is given, the certificate file is mandatory; a missing entry or
            // nonexistent file raises the "required" error.
            if (certFile != null && certFile.exists()) {
                certName = certFile.getName();

                InputStream certStream = new BufferedInputStream(FileUtils.openInputStream(certFile));

                KeyStore keyStore = KeyStoreLoader.getKeyStore(certStream, certPassword);
                X509Certificate x509 = KeyStoreLoader.getX509Certificate(keyStore);

                // Rejects a certificate whose notAfter date has already passed, before any TLS
                // context is built.
                if (x509.getNotAfter().before(new Date())) {
                    throw CertificateException.expiredException(certName, x509.getNotAfter());
                }

                LOG.info("Certificate:\r\n {}", KeyStoreLoader.toString(x509));

                // Trust comes from the JVM default trust store, while the key managers present the
                // loaded certificate as the client identity.
                TrustManager[] trustManagers = getTrustManagers();
                x509TrustManager = findX509TrustManager(trustManagers);
                KeyManager[] keyManagers = KeyStoreLoader.getKeyManagers(keyStore, certPassword);
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(keyManagers, trustManagers, new SecureRandom());
            } else {
                throw new CertificateException("Certificate file is required!");
            }
        } catch (CertificateException ce) {
            throw ce;
        } catch (Exception e) {
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            String error = "Certificate file could not be loaded. Reason: " + rootCauseMessage;
            CertificateException certException = new CertificateException(error, e);

            // Maps known root-cause texts from key store loading to specific errors; unmatched
            // causes keep the generic "could not be loaded" message with the original cause
            // attached.
            if (StringUtils.contains(rootCauseMessage, "object ID (tag =")) {
                certException = CertificateException.algorithmException(certName);
            } else if (StringUtils.contains(rootCauseMessage, "rejects tag type 45")
                || StringUtils.contains(rootCauseMessage, "DER input, Integer tag error")) {
                certException = CertificateException.missingPrivateKeyException(certName);
            } else if (StringUtils.contains(rootCauseMessage, "Such issues can arise if a bad key is used during decryption.")
                || StringUtils.contains(rootCauseMessage, "wrong password")) {
                certException = CertificateException.invalidPasswordException(certName);
            }

            LOG.debug("Certification Error: {}", ExceptionUtils.getRootCauseMessage(e), certException);
            throw certException;
        }

        // Reached only after a successful load, so sslContext and the trust manager are set;
        // OkHttp takes the trust manager alongside the socket factory.
        builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    /**
     * Returns the first X509 trust manager in array order.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Scans the whole jar, not just this response, so a pjmauth cookie from an earlier call still
     * counts. When several names match, the last in the jar's order wins, and when none match
     * ssoCookie keeps its previous value.
     */
    private void evaluateCookies(Response response) {
        PersistentCookieJar cookieJar = (PersistentCookieJar) httpClient.cookieJar();
        List<Cookie> cookies = cookieJar.getCookies();

        LOG.trace("COOKIES:");
        for (Cookie cookie : cookies) {
            LOG.trace("   Cookie: {}", cookie);

            if (cookie.name().startsWith(OPENAM_COOKIE)) {
                ssoCookie = cookie;
            }
        }

        CliUtils.spacerTrace();
    }

    private TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising the factory with a null key store makes it use the JVM's default trusted
        // certificates.
        tmFactory.init((KeyStore) null);
        return tmFactory.getTrustManagers();
    }
}
