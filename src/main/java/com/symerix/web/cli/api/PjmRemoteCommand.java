package com.symerix.web.cli.api;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.CliUtils;
import com.symerix.web.cli.http.PjmClient;
import com.symerix.web.cli.http.PjmClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * One remote command for {@link PjmClient#execute(PjmRemoteCommand)}: where to call, how to log
 * in, what to send and where the response goes.
 */
public class PjmRemoteCommand {

    private static final String CERTIFICATE_SEPARATOR = "|";

    private String serviceUrl;
    private String action;
    private File outputDirectory;
    private String outputFileName;
    private File inputFile;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String uploadFileName = "";
    private String username;
    private String password;
    private File certificate;
    private String certificatePassword;
    private final Map<String, List<String>> queryParams = new LinkedHashMap<>();
    private final Map<String, String> headerParams = new LinkedHashMap<>();
    private String proxyHost;
    private int proxyPort;
    private int proxyPortSsl;
    private String proxyUser;
    private String proxyPassword;
    private int timeout = 60000;
    private String logLevel = "INFO";
    private boolean csvToXml;
    private boolean cookiesEnabled = true;
    private String mimeType = "text/plain";
    private HttpType httpType;

    /**
     * Creates an empty command with the default settings, to be filled through its setters.
     */
    public PjmRemoteCommand() {
        super();
    }

    /**
     * Creates a command from the options that CLI defines.
     *
     * @param cmd parsed command line
     * @throws IllegalArgumentException if an option holds a bad value, such as a non-numeric
     *         timeout or an unknown HTTP type
     */
    public PjmRemoteCommand(CommandLine cmd) {
        serviceUrl = cmd.getOptionValue(PjmClient.SERVICE_URL);
        action = cmd.getOptionValue(PjmClient.ACTION);
        outputDirectory = new File(cmd.getOptionValue(PjmClient.DIRECTORY));
        outputFileName = cmd.getOptionValue(PjmClient.OUTPUT_FILE);
        if (cmd.hasOption(PjmClient.INPUT_FILE)) {
            inputFile = new File(cmd.getOptionValue(PjmClient.INPUT_FILE));
        }
        username = cmd.getOptionValue(PjmClient.USERNAME);
        password = cmd.getOptionValue(PjmClient.PASSWORD);
        if (cmd.hasOption(PjmClient.CERTIFICATE)) {
            String value = cmd.getOptionValue(PjmClient.CERTIFICATE);
            certificate = new File(StringUtils.substringBefore(value, CERTIFICATE_SEPARATOR));
            certificatePassword = StringUtils.substringAfter(value, CERTIFICATE_SEPARATOR);
        }
        for (Option option : cmd.getOptions()) {
            if (PjmClient.QUERY.equals(option.getLongOpt())) {
                queryParams.computeIfAbsent(option.getValue(0), key -> new ArrayList<>()).add(option.getValue(1));
            }
        }
        Properties headers = cmd.getOptionProperties(PjmClient.HEADER);
        for (String name : headers.stringPropertyNames()) {
            headerParams.put(name, headers.getProperty(name));
        }
        Properties proxy = cmd.getOptionProperties(PjmClient.PROXY);
        proxyHost = proxy.getProperty("proxyHost");
        proxyPort = Integer.parseInt(proxy.getProperty("proxyPort", "0"));
        proxyPortSsl = Integer.parseInt(proxy.getProperty("proxyPortSsl", "0"));
        proxyUser = proxy.getProperty("proxyUser");
        proxyPassword = proxy.getProperty("proxyPassword");
        timeout = Integer.parseInt(cmd.getOptionValue(PjmClient.TIMEOUT, String.valueOf(timeout)));
        logLevel = cmd.getOptionValue(PjmClient.LOGGING, logLevel);
        csvToXml = cmd.hasOption(PjmClient.CSV_TO_XML);
        cookiesEnabled = !cmd.hasOption(PjmClient.COOKIES);
        mimeType = cmd.getOptionValue(PjmClient.MIME_TYPE, mimeType);
        if (cmd.hasOption(PjmClient.HTTP_TYPE)) {
            httpType = HttpType.valueOf(StringUtils.upperCase(cmd.getOptionValue(PjmClient.HTTP_TYPE)));
        }
    }

    /**
     * Readies the command to run: ends the service URL in "/", decrypts the certificate password,
     * opens the input file and sets the com.symerix log level.
     *
     * @throws PjmClientException if the input file cannot be opened
     */
    public void initialize() throws PjmClientException {
        serviceUrl = CliUtils.appendSeparator(serviceUrl);
        certificatePassword = PasswordCryptor.decrypt(certificatePassword);
        if (inputFile != null) {
            try {
                inputStream = FileUtils.openInputStream(inputFile);
            } catch (IOException e) {
                throw new PjmClientException("Could not open input file " + inputFile, e);
            }
            uploadFileName = StringUtils.defaultIfEmpty(uploadFileName, inputFile.getName());
        }
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.getLogger("com.symerix").setLevel(Level.valueOf(logLevel));
    }

    /**
     * @return true when a username is given, so the command logs in before the call
     */
    public boolean isSecured() {
        return StringUtils.isNotBlank(username);
    }

    /**
     * @return true: logins go through the SSO
     */
    public boolean isUseSSO() {
        return true;
    }

    /**
     * @return true when the action names an upload
     */
    public boolean isUpload() {
        return StringUtils.containsIgnoreCase(action, "upload");
    }

    /**
     * @return the service URL, ending in "/" once initialized
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @param serviceUrl the service URL
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * @return the action, a path relative to the service URL
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action a path relative to the service URL
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the folder the response is saved in, or null to write to the output stream
     */
    public File getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * @return the name of the saved response, or null for the name the service sends
     */
    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * @return the stream the upload is read from
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @param inputStream the stream the upload is read from
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @return the stream the response is written to when no output directory is set
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * @param outputStream the stream the response is written to
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * @return the upload's file name, "" when there is none
     */
    public String getUploadFileName() {
        return uploadFileName;
    }

    /**
     * @param uploadFileName the upload's file name, appended to the upload URL
     */
    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password, plain or ENC(...)
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password, plain or ENC(...)
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the PKCS12 certificate file
     */
    public File getCertificate() {
        return certificate;
    }

    /**
     * @param certificate the PKCS12 certificate file
     */
    public void setCertificate(File certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the certificate password, plain once initialized
     */
    public String getCertificatePassword() {
        return certificatePassword;
    }

    /**
     * @param certificatePassword the certificate password, plain or ENC(...)
     */
    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    /**
     * @return the query parameters; a name may have several values
     */
    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    /**
     * @return the header parameters, open to put()
     */
    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    /**
     * @return the proxy host, or null for no proxy
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * @return the proxy port, 0 when not given
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * @return the proxy's SSL port, 0 when not given
     */
    public int getProxyPortSsl() {
        return proxyPortSsl;
    }

    /**
     * @return the proxy user
     */
    public String getProxyUser() {
        return proxyUser;
    }

    /**
     * @return the proxy password, plain or ENC(...)
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * @return the socket and connect timeout in milliseconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the socket and connect timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param logLevel the com.symerix log level, set by initialize
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return true to convert a CSV download to XML
     */
    public boolean isCsvToXml() {
        return csvToXml;
    }

    /**
     * @param csvToXml true to convert a CSV download to XML
     */
    public void setCsvToXml(boolean csvToXml) {
        this.csvToXml = csvToXml;
    }

    /**
     * @return true to keep the SSO session in a cookie file between runs
     */
    public boolean isCookiesEnabled() {
        return cookiesEnabled;
    }

    /**
     * @return the mime type of the upload
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param mimeType the mime type of the upload
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the HTTP verb, or null to choose it from the action
     */
    public HttpType getHttpType() {
        return httpType;
    }

    /**
     * @param httpType the HTTP verb
     */
    public void setHttpType(HttpType httpType) {
        this.httpType = httpType;
    }
}
