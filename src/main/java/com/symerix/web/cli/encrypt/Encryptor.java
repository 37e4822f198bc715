/*
 * Command-line tool that encrypts one password given as -p or --password by handing it to
 * PasswordCryptor.encrypt, which logs the wrapped encrypted form. It reuses CLI's Java version
 * check and banner. A parse failure logs the cause, prints usage under the name cli-encryptor and
 * exits with -1, while success exits with 0.
 */
package com.symerix.web.cli.encrypt;

import com.symerix.web.cli.CLI;
import com.symerix.web.cli.http.CliUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLI Password encrypter
 *
 */
public class Encryptor {

    private static final Logger LOG = LoggerFactory.getLogger(Encryptor.class);
    /**
     * Looked up by long name, so it must match the longOpt given to the password option below.
     */
    private static final String ARG = "password";

    /**
     * Encrypts the given plain text password
     */
    public static void main(String[] args) {

        // Exits with -1 before parsing when the runtime is older than Java 1.8.
        CLI.checkJavaVersion();
        CLI.printVersionSummary("CLI Password Encryptor");

        // Options
        Options options = new Options();

        // Password
        Option password = Option.builder("p").hasArg().required(true).desc("Password to encrypt (required)").longOpt("password").argName("password").build();
        options.addOption(password);

        // Parsers and objects
        HelpFormatter helpFormatter = new HelpFormatter();
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;

        // Parse command line args
        try {

            // Fails when -p is missing or has no value, since the option is required and takes an
            // argument.
            cmd = parser.parse(options, args);

        } catch (Exception ex) {

            LOG.warn("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
            CliUtils.spacerInfo();
            helpFormatter.printHelp("cli-encryptor", options);
            // Does not return, so cmd is never dereferenced while still null.
            System.exit(-1);
        }

        // Encrypt
        PasswordCryptor.encrypt(cmd.getOptionValue(ARG));

        // Exits explicitly with 0 so callers get a definite success status.
        System.exit(0);
    }
}
