/*
 * Tests three Poller helpers: a download followed by its acknowledgement against a local
 * MockWebServer, the choice of enabled event types from a Properties object, and the purge of old
 * day folders. All three use the same download folder, which is emptied around each test so one
 * test's files never reach another.
 */
package com.symerix.tools.drhub.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Poller writes under download/ in the working directory, which the build sets to target/.
 */
class PollerTest {

   /**
    * The path is relative, so it resolves against the working directory, and deleting it removes
    * everything the Poller wrote.
    */
   private final File downloads = new File(Poller.DOWNLOAD_DIRECTORY);

   /**
    * Cleaning before as well as after each test also clears what an aborted earlier run left,
    * which the purge test's folder listing would otherwise see.
    */
   @BeforeEach
   @AfterEach
   void cleanUp() throws Exception {
      FileUtils.deleteDirectory(downloads);
   }

   @Test
   void downloadEventsDownloadsThenAcknowledges() throws Exception {
      MockWebServer server = new MockWebServer();
      // MockWebServer answers requests in the order responses are queued, so the first goes to the
      // download and the second to the acknowledgement.
      server.enqueue(new MockResponse().setBody("<events/>"));
      server.enqueue(new MockResponse().setBody("<acknowledged/>"));
      server.start();
      // The day folder is named from the current time with the Poller's own date format.
      File day = new File(downloads, Poller.DIRECTORY_DATE_FORMAT.format(DateTime.now().toDate()));
      try {
         Poller.downloadEvents("LOAD_MANAGEMENT_EVENT", null, null, "1234", server.url("/").toString(), "INFO", null, null);

         RecordedRequest download = server.takeRequest();
         assertEquals("GET /rest/secure/download/event/loadmanagement/acknowledgeable", download.getMethod() + " " + download.getPath());
         assertEquals("1234", download.getHeader("Suma-Account"));
         RecordedRequest acknowledge = server.takeRequest();
         assertEquals("PUT", acknowledge.getMethod());
         // The name holds the event type, UNACKNOWLEDGED and an eight-digit date plus a six-digit
         // time, so only its shape can be checked.
         assertTrue(acknowledge.getPath().matches("/rest/secure/upload/event/loadmanagement/acknowledge/"
               + "LOAD_MANAGEMENT_EVENT-UNACKNOWLEDGED-\\d{8}T\\d{6}\\.xml"), acknowledge.getPath());
         assertEquals("1234", acknowledge.getHeader("Suma-Account"));
         assertEquals("application/xml", acknowledge.getHeader("Content-Type"));
         assertEquals("<events/>", acknowledge.getBody().readUtf8());

         // The saved file's name is known only from the last segment of the acknowledgement path.
         String name = acknowledge.getPath().substring(acknowledge.getPath().lastIndexOf('/') + 1);
         assertEquals("<events/>", FileUtils.readFileToString(new File(day, name), StandardCharsets.UTF_8));
         File acknowledged = new File(day, name.replace("-UNACKNOWLEDGED-", "-ACKNOWLEDGED-"));
         assertEquals("<acknowledged/>", FileUtils.readFileToString(acknowledged, StandardCharsets.UTF_8));
      } finally {
         server.shutdown();
      }
   }

   @Test
   void enabledEventTypesAreReadByTheirKeys() {
      Properties properties = new Properties();
      properties.setProperty("ZONAL_EMERGENCY_ENERGY_EVENT", "true");
      properties.setProperty("SYNCHRONIZED_RESERVE_EVENT", "TRUE");
      properties.setProperty("LOAD_MANAGEMENT_EVENT", "true");
      properties.setProperty("REAL_TIME_DISPATCH_EVENT", "yes");

      // TRUE counts as enabled but yes does not, and the expected list is alphabetical although
      // Properties keeps no order.
      assertEquals(Arrays.asList("LOAD_MANAGEMENT_EVENT", "SYNCHRONIZED_RESERVE_EVENT", "ZONAL_EMERGENCY_ENERGY_EVENT"),
            Poller.getEventTypes(properties));
   }

   @Test
   void purgeDeletesDayFoldersOlderThanTheRetainedDays() throws Exception {
      for (String name : new String[]{"20240101", "20231231", "notadate"}) {
         assertTrue(new File(downloads, name).mkdirs());
      }

      // With seven days kept and a reference time late on the eighth day, the folder seven days
      // back stays, the one eight days back goes, and a name that is not a date is left alone.
      Poller.purgeDownloadsPastThreshold(new DateTime(2024, 1, 8, 23, 59), 7);

      String[] left = downloads.list();
      Arrays.sort(left);
      assertArrayEquals(new String[]{"20240101", "notadate"}, left);
   }
}
