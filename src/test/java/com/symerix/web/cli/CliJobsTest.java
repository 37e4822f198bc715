/*
 * Runs each pjm-cli job end to end through PjmClient.execute against two MockWebServers, one
 * standing for the service and one for the sign-in. Every job goes through run, which prepends the
 * service URL and the temporary output directory, so each test passes only the options under test.
 * Responses are queued per server in the order the client is expected to ask for them. Afterwards,
 * takeRequest hands back the recorded requests in that same order, and the files written to the
 * directory are read back to check what was saved.
 */
package com.symerix.web.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.encrypt.Encryptor;
import com.symerix.web.cli.encrypt.PasswordCryptor;
import com.symerix.web.cli.http.PjmClient;
import com.symerix.web.cli.http.cookie.PersistentCookieJar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of pjm-cli, run through PjmClient.execute with a command parsed as CLI parses it.
 */
class CliJobsTest {

    /**
     * Two servers are needed because the login is redirected to a different host than the service.
     */
    private final MockWebServer service = new MockWebServer();
    private final MockWebServer signIn = new MockWebServer();

    /**
     * JUnit supplies a fresh directory for each test, so file names such as output.txt never
     * collide between tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        service.start();
        signIn.start();
    }

    @AfterEach
    void stop() throws Exception {
        service.shutdown();
        signIn.shutdown();
    }

    /**
     * The result is the command's result code, 0 for success and -1 for failure.
     */
    private int run(String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "-s";
        all[1] = service.url("/").toString();
        all[2] = "-d";
        all[3] = dir.toString();
        System.arraycopy(args, 0, all, 4, args.length);
        // Parsing with CLI's own options makes the command match what a real command line would
        // produce.
        PjmRemoteCommand command = new PjmRemoteCommand(new DefaultParser().parse(CLI.createOptions(), all));
        return PjmClient.execute(command).getResultCode();
    }

    private String read(String name) throws Exception {
        return FileUtils.readFileToString(dir.resolve(name).toFile(), StandardCharsets.UTF_8);
    }

    /** The service sends the caller to the sign-in, which opens a session with this token. */
    private void expectLogin(String token) {
        // The first answer from the service is this redirect, and it is what starts the login.
        service.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", signIn.url("/access/UI/Login")));
        // The token comes back both in the JSON body and as the pjmauth cookie, which later
        // requests are checked to carry.
        signIn.enqueue(new MockResponse().setBody("{\"tokenId\":\"" + token + "\",\"successUrl\":\"/\"}")
            .setHeader("Set-Cookie", "pjmauth=" + token + "; Path=/"));
    }

    /**
     * The client takes the saved file's name from the Content-Disposition filename.
     */
    private static MockResponse attachment(String name, String body) {
        return new MockResponse().setBody(body).setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
    }

    @Test
    void downloadIsSavedUnderTheSentNameOrTheOutputName() throws Exception {
        service.enqueue(attachment("report.txt", "data"));
        service.enqueue(attachment("report.txt", "more"));

        assertEquals(0, run("-a", "rest/report"));
        // With -o, the output name overrides the name the service sends, so the second body lands
        // in mine.txt.
        assertEquals(0, run("-a", "rest/report", "-o", "mine.txt"));

        RecordedRequest request = service.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/rest/report", request.getPath());
        assertEquals("data", read("report.txt"));
        assertEquals("more", read("mine.txt"));
    }

    @Test
    void uploadPutsTheFileUnderItsName() throws Exception {
        File file = dir.resolve("bids.xml").toFile();
        FileUtils.writeStringToFile(file, "<bids/>", StandardCharsets.UTF_8);
        service.enqueue(new MockResponse().setBody("stored"));

        assertEquals(0, run("-a", "rest/upload", "-f", file.getPath()));

        RecordedRequest request = service.takeRequest();
        // An action containing upload becomes a PUT with the file name appended to the path, sent
        // as application/xml here although the default mime type is text/plain.
        assertEquals("PUT", request.getMethod());
        assertEquals("/rest/upload/bids.xml", request.getPath());
        assertEquals("application/xml", request.getHeader("Content-Type"));
        assertEquals("<bids/>", request.getBody().readUtf8());
    }

    @Test
    void postAndDeleteFollowTheHttpType() throws Exception {
        File file = dir.resolve("note.txt").toFile();
        FileUtils.writeStringToFile(file, "hello", StandardCharsets.UTF_8);
        service.enqueue(new MockResponse());
        service.enqueue(new MockResponse());

        // The lowercase post is accepted, and the POST path also gets the file name appended.
        assertEquals(0, run("-a", "rest/notes", "-t", "post", "-f", file.getPath()));
        assertEquals(0, run("-a", "rest/notes/note.txt", "-t", "DELETE"));

        RecordedRequest post = service.takeRequest();
        assertEquals("POST /rest/notes/note.txt", post.getMethod() + " " + post.getPath());
        assertEquals("text/plain", post.getHeader("Content-Type"));
        assertEquals("hello", post.getBody().readUtf8());
        RecordedRequest delete = service.takeRequest();
        assertEquals("DELETE /rest/notes/note.txt", delete.getMethod() + " " + delete.getPath());
    }

    @Test
    void queryAndHeaderParametersReachTheRequest() throws Exception {
        service.enqueue(new MockResponse());

        assertEquals(0, run("-a", "rest/data", "-q", "day=1", "-q", "day=2", "-q", "name=a b", "-h", "Suma-Account=42"));

        RecordedRequest request = service.takeRequest();
        // Both values of the repeated day parameter are kept in order, and the space in a b is
        // encoded as a plus sign.
        assertEquals("/rest/data?day=1&day=2&name=a+b", request.getPath());
        assertEquals("42", request.getHeader("Suma-Account"));
    }

    @Test
    void csvDownloadIsConvertedToAnXmlFile() throws Exception {
        service.enqueue(attachment("prices.csv", "Zone Name,Price\nEAST,12.5\n"));

        assertEquals(0, run("-a", "rest/prices", "-c"));

        // A CSV download is saved under the same base name with .xml, and the column heading Zone
        // Name becomes the element zone_name.
        String xml = read("prices.xml");
        assertTrue(xml.contains("<csvtoxml file=\"prices.csv\""), xml);
        assertTrue(xml.contains("<zone_name>EAST</zone_name>"), xml);
        assertTrue(xml.contains("<price>12.5</price>"), xml);
    }

    @Test
    void serverErrorFailsAndKeepsTheErrorPage() throws Exception {
        service.enqueue(new MockResponse().setResponseCode(500).setBody("<h1>broken</h1>"));

        assertEquals(-1, run("-a", "rest/report"));
        // A 500 response fails the run but still writes the service's error page to error.html.
        assertEquals("<h1>broken</h1>", read("error.html"));
    }

    @Test
    void ssoLoginIsSavedAndReusedByTheNextRun() throws Exception {
        File session = new File(SystemUtils.JAVA_IO_TMPDIR, String.format(PersistentCookieJar.FILE_SESSION, "jobtest-prd"));
        // The session file is deleted first, so the first run has to log in.
        Files.deleteIfExists(session.toPath());
        expectLogin("AQIC42");
        service.enqueue(new MockResponse().setBody("first"));
        service.enqueue(new MockResponse().setBody("PJM Authenticated"));
        service.enqueue(new MockResponse().setBody("second"));
        try {
            // The sign-in later receives the plain secret, which shows the ENC(...) password is
            // decrypted before use.
            String password = PasswordCryptor.encrypt("secret");
            assertEquals(0, run("-a", "rest/secure/data", "-u", "jobtest", "-p", password));
            assertTrue(session.exists());
            assertEquals(0, run("-a", "rest/secure/data", "-u", "jobtest", "-p", password));
        } finally {
            Files.deleteIfExists(session.toPath());
        }

        RecordedRequest login = signIn.takeRequest();
        assertEquals("/access/authenticate/", login.getPath());
        assertEquals("jobtest", login.getHeader("X-OpenAM-Username"));
        assertEquals("secret", login.getHeader("X-OpenAM-Password"));
        // Only one login happens across both runs, because the second run reuses the saved
        // session.
        assertEquals(1, signIn.getRequestCount());
        // The first run checks /rest/secure/authenticate before fetching data, and every later
        // request carries the cookie, including the second run's authenticate check, which is
        // answered with the body PJM Authenticated.
        assertEquals("/rest/secure/authenticate", service.takeRequest().getPath());
        assertEquals("pjmauth=AQIC42", service.takeRequest().getHeader("Cookie"));
        assertEquals("pjmauth=AQIC42", service.takeRequest().getHeader("Cookie"));
        assertEquals("pjmauth=AQIC42", service.takeRequest().getHeader("Cookie"));
        // output.txt holds the body of the second run, which overwrote the first.
        assertEquals("second", read("output.txt"));
    }

    @Test
    void withoutCookiesTheRunLogsOutAndSavesNoSession() throws Exception {
        File session = new File(SystemUtils.JAVA_IO_TMPDIR, String.format(PersistentCookieJar.FILE_SESSION, "jobtest2-prd"));
        expectLogin("AQIC7");
        service.enqueue(new MockResponse().setBody("data"));
        signIn.enqueue(new MockResponse());

        // With -k, the run logs out with the session cookie after the call and leaves no session
        // file behind.
        assertEquals(0, run("-a", "rest/secure/data", "-u", "jobtest2", "-p", "secret", "-k"));

        assertEquals("/access/authenticate/", signIn.takeRequest().getPath());
        RecordedRequest logout = signIn.takeRequest();
        assertEquals("/access/logout/", logout.getPath());
        assertEquals("pjmauth=AQIC7", logout.getHeader("Cookie"));
        assertFalse(session.exists());
    }

    @Test
    void encryptedPasswordDecryptsToItsInput() {
        String encrypted = PasswordCryptor.encrypt("s3cret!");

        assertTrue(encrypted.startsWith("ENC("), encrypted);
        assertFalse(encrypted.contains("s3cret!"));
        assertEquals("s3cret!", PasswordCryptor.decrypt(encrypted));
        // The ciphertext is hard-coded, so this fails if the key or algorithm this process
        // decrypts with changes.
        assertEquals("secret", PasswordCryptor.decrypt("ENC(MENCWpqUMZOKmiVl9rLU+w==)"));
    }

    @Test
    void encryptorTakesItsKeyFromTheEnvironment() throws Exception {
        // The encryptor runs in a child JVM because that is the only way to give it a different
        // environment variable, and merging its error stream puts any failure into the assertion
        // message.
        ProcessBuilder encryptor = new ProcessBuilder(SystemUtils.JAVA_HOME + "/bin/java", "-cp", SystemUtils.JAVA_CLASS_PATH,
            Encryptor.class.getName(), "-p", "s3cret!").redirectErrorStream(true);
        encryptor.environment().put("PJMCLI_ENCRYPTION_KEY", "a key of our own");
        Process process = encryptor.start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);

        String encrypted = "ENC(" + StringUtils.substringBetween(output, "Encrypted string: ENC(", ")") + ")";
        // A value encrypted under a different key cannot be decrypted by this process.
        assertThrows(EncryptionOperationNotPossibleException.class, () -> PasswordCryptor.decrypt(encrypted), output);
    }
}
