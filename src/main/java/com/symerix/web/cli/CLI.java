/*
 * Runs one remote command from the command line: it checks the Java runtime, logs a banner, builds
 * the option set, parses the arguments into a PjmRemoteCommand and hands that to
 * PjmClient.execute. The process always ends through System.exit. It exits with the result's code
 * on success, and with -1 on a bad runtime, a parse failure or a client failure. Only parse
 * failures print the usage text, because only they mean the arguments themselves were wrong. The
 * version check and banner are public static so other entry points, such as Encryptor, can reuse
 * them.
 */
package com.symerix.web.cli;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.http.CliUtils;
import com.symerix.web.cli.http.PjmClient;
import com.symerix.web.cli.http.PjmClientException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line interface that executes a remote command against the
 * application
 *
 */
public class CLI {

    private static final Logger LOG = LoggerFactory.getLogger(CLI.class);

    public static void main(String[] args) {

        // Runs first so an older runtime exits with -1 before any option parsing or network work
        // is attempted.
        checkJavaVersion();
        printVersionSummary("Command Line Interface");

        // Create options
        Options options = createOptions();

        //Parsers and objects
        HelpFormatter helpFormatter = new HelpFormatter();
        CommandLineParser parser = new DefaultParser();
        // Starts as null because it is assigned inside the try block below.
        CommandLine cmd = null;

        // Stays null only when the catch block runs, and that block exits, so execute below never
        // receives null.
        PjmRemoteCommand remoteCommand = null;

        // Parse command line args
        try {

            // Throws a ParseException when the required -s, -a or -d option is absent, an unknown
            // option is given or an argument is missing.
            cmd = parser.parse(options, args);
            // Built inside the same try so any exception from the command's constructor also leads
            // to the usage text and exit -1.
            remoteCommand = new PjmRemoteCommand(cmd);

        } catch (Exception ex) {

            // Logs only the innermost cause's message, so a wrapped failure shows its underlying
            // reason rather than the wrapper's text.
            LOG.warn("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
            CliUtils.spacerInfo();
            // Prints the full option list under the name pjm-cli so the user can see which
            // arguments were expected.
            helpFormatter.printHelp("pjm-cli", options);
            System.exit(-1);
        }

        // Connect and execute
        try {

            PjmResult result = PjmClient.execute(remoteCommand);
            // Passes the server-side result code through as the process exit status so scripts can
            // test success.
            System.exit(result.getResultCode());

        } catch (PjmClientException ex) {

            // Usage is not printed here because the arguments parsed successfully and the failure
            // came from the connection or execution.
            LOG.warn("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
            CliUtils.spacerInfo();
            System.exit(-1);
        }

    }

    /**
     * Create CLI options 
     * 
     * @return command line options
     */
    protected static Options createOptions() {
        LOG.trace("Creating command line options...");
        // A fresh Options instance is built on each call, so callers may add to or change it
        // without affecting later calls.
        Options options = new Options();

        //Username
        Option username = Option.builder("u").hasArg().required(false).desc("Username").longOpt("username").argName("String").build();
        options.addOption(username);

        //Password
        Option password = Option.builder("p").hasArg().required(false).desc("Password (either encrypted or clear text)").longOpt("password").argName("String").build();
        options.addOption(password);

        //Certificate
        Option certificate = Option.builder("r").hasArg().required(false).desc("PKI certificate location | PKI certificate password (either encrypted or clear text)").longOpt("certificate").argName("certificate|password").build();
        options.addOption(certificate);

        //URL
        Option serviceUrl = Option.builder("s").hasArg().required(true).desc("PJM Application URL (required)").longOpt("serviceUrl").argName("URL").build();
        // Marked required, so parsing fails when the service URL is missing.
        options.addOption(serviceUrl);

        //Action
        Option action = Option.builder("a").hasArg().required(true).desc("Action to execute (required)").longOpt("action").argName("String").build();
        options.addOption(action);

        //Destination location
        Option download = Option.builder("d").hasArg().required(true).desc("Directory location of destination output (required)").longOpt("directory").argName("Directory").build();
        // Marked required, so the destination directory must be given even for commands that only
        // upload.
        options.addOption(download);

        //Upload File
        Option upload = Option.builder("f").hasArg().required(false).desc("File location of upload file (required if this is an upload operation)").longOpt("file").argName("File").build();
        options.addOption(upload);

        //Output result file
        Option output = Option.builder("o").hasArg().required(false).desc("Output result file or downloaded file (optional - will use name sent from application)").longOpt("output").argName("File").build();
        options.addOption(output);

        //Query parameters
        Option queryParams = Option.builder("q").hasArgs().numberOfArgs(2).valueSeparator().required(false).desc("Query parameters to append to URL (optional)").longOpt("query").argName("param=value").build();
        // Two arguments plus a value separator make "-q name=value" split at the equals sign into
        // a key and a value, so repeated -q options collect into a properties set rather than a
        // flat list.
        options.addOption(queryParams);
        
        //Header parameters
        Option headerParams = Option.builder("h").hasArgs().numberOfArgs(2).valueSeparator().required(false).desc("Header parameters to attach (optional)").longOpt("header").argName("param=value").build();
        // Uses the same name=value form as the query option, so several headers can be given by
        // repeating -h.
        options.addOption(headerParams);

        //Loglevel
        Option loglevel = Option.builder("l").hasArg().required(false).desc("Log level of output TRACE, DEBUG, INFO, WARN, ERROR (default INFO)").longOpt("logging").argName("String").build();
        options.addOption(loglevel);

        //Proxy Parameters
        Option proxyParams = Option.builder("x").hasArgs().numberOfArgs(2).valueSeparator().required(false).desc("Proxy parameters for internet proxy in form of proxyPort=8000 for proxyHost, proxyPort, proxyPortSsl, proxyUser, proxyPassword, proxySSL (optional)").longOpt("proxy").argName("param=value").build();
        // Each -x gives one proxy setting as name=value, for example proxyPort=8000, collected the
        // same way as the query and header options.
        options.addOption(proxyParams);
        
        // Timeout
        Option timeoutParam = Option.builder("z").hasArg().required(false).desc("Socket and connect timeout in milliseconds, defaults to 60000 (optional)").longOpt("timeout").argName("milliseconds").build();
        options.addOption(timeoutParam);
        
        //CSV to XML
        Option csvToXmlParam = Option.builder("c").required(false).desc("Convert CSV download to XML format (optional)").longOpt("csvToXml").build();
        // No argument is declared, so only the presence of -c is meaningful.
        options.addOption(csvToXmlParam);
        
        //Cookie Storage
        Option cookies = Option.builder("k").required(false).desc("Disables cookie storage reducing performance and requiring SSO login on every call.").longOpt("cookies").build();
        // Also a presence-only flag with no value.
        options.addOption(cookies);
        
        //Mime Type
        Option mimeTypeParam = Option.builder("m").hasArg().required(false).desc("Specify mimeType, defaults to text/plain").longOpt("mimeType").argName("String").build();
        options.addOption(mimeTypeParam);

        //HTTP Type
        Option httpTypeOption = Option.builder("t").hasArg().required(false).desc("Specify HTTP Type, options are GET, PUT, POST and DELETE. Defaults to GET or PUT based on action").longOpt("httpType").argName("String").build();
        options.addOption(httpTypeOption);
        
        return options;
    }

    /**
     * Check if running in correct version of Java
     */
    public final static void checkJavaVersion() {
        JavaVersion required = JavaVersion.JAVA_1_8;
        // Compares against the running runtime's specification version, so 1.8 and any later
        // version pass.
        if (!SystemUtils.isJavaVersionAtLeast(required)) {
            LOG.info("ERROR: This application requires {} or higher to execute.", required);
            // Exits rather than throwing so both entry points that call this stop before doing any
            // work.
            System.exit(-1);
        }
    }
    
    /**
     * Print version, copyright and runtime summary
     */
    @SuppressFBWarnings(value = "SLF4J_SIGN_ONLY_FORMAT")
    public final static void printVersionSummary(String application) {
        CliUtils.spacerInfo();
        LOG.info("{}", Launcher.getUserAgent());
        // The end year of the notice is read from the current calendar at run time rather than
        // fixed in the code.
        LOG.info("Copyright 2011-{}, Example Grid Co.  All rights reserved", Calendar.getInstance().get(Calendar.YEAR));
        CliUtils.spacerInfo();
        // Runtime and operating system details are logged to help diagnose environment-specific
        // problems from captured output.
        LOG.info("Java: {} {} {}", SystemUtils.JAVA_RUNTIME_NAME, SystemUtils.JAVA_RUNTIME_VERSION, SystemUtils.JAVA_SPECIFICATION_VENDOR);
        LOG.info("OS: {} {} {}", SystemUtils.OS_NAME, SystemUtils.OS_VERSION, SystemUtils.OS_ARCH);
        CliUtils.spacerInfo();
    }

}
