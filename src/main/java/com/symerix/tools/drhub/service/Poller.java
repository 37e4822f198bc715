package com.symerix.tools.drhub.service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.http.PjmClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poller class downloads and acknowledges events at a configured interval
 */
public class Poller {

   private final static Logger LOG = LoggerFactory.getLogger(Poller.class);

   private static final String EXTENSION_XML = ".xml";

   private static final String LOAD_MANAGEMENT_EVENT = "LOAD_MANAGEMENT_EVENT";
   private static final String REAL_TIME_DISPATCH_EVENT = "REAL_TIME_DISPATCH_EVENT";
   private static final String SYNCHRONIZED_RESERVE_EVENT = "SYNCHRONIZED_RESERVE_EVENT";
   private static final String TEST_LOAD_MANAGEMENT = "TEST_LOAD_MANAGEMENT";
   private static final String TEST_PRICE_RESPONSIVE_DEMAND = "TEST_PRICE_RESPONSIVE_DEMAND";
   private static final String ZONAL_EMERGENCY_ENERGY_EVENT = "ZONAL_EMERGENCY_ENERGY_EVENT";

   private static final Map<String, String> DOWNLOAD_EVENT_ENDPOINT_MAP = Poller.initializeEventEndpointMap(
         "rest/secure/download/event/{eventType}/acknowledgeable", "{eventType}");

   private static final Map<String, String> ACKNOWLEDGE_EVENT_ENDPOINT_MAP = Poller.initializeEventEndpointMap(
         "rest/secure/upload/event/{eventType}/acknowledge/", "{eventType}");

   /**
    * Builds one path per event type from a template. Example: the download template gives
    * "rest/secure/download/event/loadmanagement/acknowledgeable". Both maps hold the same keys,
    * and the unmodifiable wrapper makes any later put throw.
    */
   private static Map<String, String> initializeEventEndpointMap(final String endPointTemplate,
         final String eventTypePlaceholder) {
      final Map<String, String> endpointMap = new HashMap<>();
      endpointMap.put(LOAD_MANAGEMENT_EVENT, StringUtils.replace(endPointTemplate, eventTypePlaceholder, "loadmanagement"));
      endpointMap.put(REAL_TIME_DISPATCH_EVENT, StringUtils.replace(endPointTemplate, eventTypePlaceholder, "realtimedispatch"));
      endpointMap.put(SYNCHRONIZED_RESERVE_EVENT, StringUtils.replace(endPointTemplate, eventTypePlaceholder, "synchronizedreserve"));
      endpointMap.put(TEST_LOAD_MANAGEMENT, StringUtils.replace(endPointTemplate, eventTypePlaceholder, "testloadmanagementevent"));
      endpointMap.put(TEST_PRICE_RESPONSIVE_DEMAND, StringUtils.replace(endPointTemplate, eventTypePlaceholder,
            "testpriceresponsivedemandevent"));
      endpointMap.put(ZONAL_EMERGENCY_ENERGY_EVENT, StringUtils.replace(endPointTemplate, eventTypePlaceholder,
            "zonalemergencyenergy"));
      LOG.debug("initializeEventEndpointMap() endPointTemplate={}, eventTypePlaceholder={}, endpointMap={}", endPointTemplate,
            eventTypePlaceholder, endpointMap);
      return Collections.unmodifiableMap(endpointMap);
   }

   //download filename format
   public static final FastDateFormat FILE_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd'T'HHmmss");
   //downloadDirectory directory name format
   public static final FastDateFormat DIRECTORY_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd");
   //download directory
   public static final String DOWNLOAD_DIRECTORY = "download";

   private static final String PROPERTY_FILE_NAME = "config.properties";
   /**
    * One thread serves both tasks, so a download pass and a purge never run at the same time. A
    * long pass delays the other task. The pool thread is non-daemon, which keeps the JVM running
    * after main returns.
    */
   private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

   /**
    * Entry point of application
    *
    * @param args not used
    */
   public static void main(String[] args) {
      LOG.info("Starting process");

      //attempting to load properties from config.properties file in the working directory
      final Properties properties = new Properties();

      // This is a relative path, resolved against the working directory.
      try (final InputStream propertyFileStream = new FileInputStream(PROPERTY_FILE_NAME)) {
         properties.load(propertyFileStream);
      } catch (final IOException e) {
         LOG.error("Error: unable to locate properties file {}. Please make sure your properties file is located "
               + "in the assembly folder.", PROPERTY_FILE_NAME, e);
         return;
      }

      LOG.info("Getting properties from /assembly/config.properties");
      final String username = properties.getProperty("username");
      final String password = properties.getProperty("password");
      //Suma account is optional (only used if configured)
      final String sumaAccount = properties.getProperty("suma_account");
      final String url = properties.getProperty("url");
      LOG.info("url is {}", url);
      // A missing certificate_file_path makes the File constructor below throw
      // NullPointerException.
      final String certificateFilePath = properties.getProperty("certificate_file_path");
      LOG.info("certificateFilePath is {}", certificateFilePath);

      //Check certificate path for valid file
      final File certificateFile = new File(certificateFilePath);

      //Check to see if supplied certFile file exists
      if (certificateFile.exists()) {

         LOG.info("Found PKI certificate file {}, canRead={}, absolute path={}, file name={}", certificateFile,
               certificateFile.canRead(), certificateFile.getAbsolutePath(), certificateFile.getName());

         final String certificatePassword = properties.getProperty("certificate_password");
         final String logging = properties.getProperty("logging");
         final String intervalMinsStr = properties.getProperty("intervalmins");
         // A missing or non-numeric intervalmins throws here, out of main, before anything is
         // scheduled. retaindays below behaves the same way. An interval of zero or less is
         // rejected when scheduling.
         final Long intervalMins = Long.parseLong(intervalMinsStr);
         LOG.info("interval minute is {}", intervalMins);

         //Retain period is configurable
         final Integer retainDays = Integer.parseInt(properties.getProperty("retaindays"));
         LOG.info("Retain days is {}", retainDays);

         //Retrieve event types from config.properties
         final List<String> eventTypes = getEventTypes(properties);
         LOG.info("Event types are {}", eventTypes);
         Poller.setLogLevel(logging);

         // *******************************************************************
         // This runnable checks each event type for unacknowledged events.
         // Seeing results in the request for unacknowledged messages will generate a timestamped file and acknowledge the
         // events retrieved from the unacknowledged request.
         // *******************************************************************
         final Runnable downloadEvents = new Runnable() {
            public void run() {
               final DateTime now = DateTime.now();
               for (final String eventType : eventTypes) {
                  //Download and acknowledge each configured event type
                  Poller.downloadEvents(eventType, username, password, sumaAccount, url, logging, certificateFile,
                        certificatePassword);
               }

               // now is taken before the downloads, so the logged time is this run's start plus
               // the interval. That matches when the next fixed-rate run is due.
               Poller.LOG.info("Next execution at {}", now.plusMinutes(intervalMins.intValue()));
            }
         };

         // *******************************************************************
         // This runnable checks the directories under the download folder and purges any past the configured threshold
         // *******************************************************************
         final Runnable purgeDownloadsPastThreshold = new Runnable() {
            // This task is scheduled with no initial delay, so a purge runs at startup and then
            // once a day from that start.
            public void run() {
               //Executed by the daily schedule below
               Poller.purgeDownloadsPastThreshold(DateTime.now(), retainDays);
            }
         };

         //This line runs the downloadEvents at an interval specified in config.properties
         scheduler.scheduleAtFixedRate(downloadEvents, 0L, intervalMins, TimeUnit.MINUTES);

         //This line schedules the purgeDownloadsPastThreshold to run every day
         scheduler.scheduleAtFixedRate(purgeDownloadsPastThreshold, 0, 1, TimeUnit.DAYS);

      } else {
         //From original check of certificateFilePath above
         LOG.error("Error: Cannot find PKI certificate file at {}", certificateFilePath);
      }
   }

   //This method is executed by the scheduled task for each configured event type
   static void downloadEvents(String eventType, String username, String password, String sumaAccount, String url,
         String logging, File certificateFile, String certificatePassword) {
      LOG.info("----------------------------------------");
      // Log stopwatch times for download and acknowledgement to evaluate performance.
      final StopWatch stopWatch = new StopWatch();
      stopWatch.start();

      // This check runs before the try block, so the exception leaves the scheduled task. A
      // fixed-rate task that throws gets no later runs. getEventTypes only returns mapped types,
      // so main never hits this.
      if (!DOWNLOAD_EVENT_ENDPOINT_MAP.containsKey(eventType)) {
         throw new UnsupportedOperationException("Unknown or unsupported event type");
      }

      if (!ACKNOWLEDGE_EVENT_ENDPOINT_MAP.containsKey(eventType)) {
         throw new UnsupportedOperationException("Unknown or unsupported event type");
      }
      OutputStream outputStream = null;

      try {
         //Create get request to download unacknowledged events
         final PjmRemoteCommand getEventCommand = new PjmRemoteCommand();
         getEventCommand.setServiceUrl(url);
         getEventCommand.setUsername(username);
         getEventCommand.setPassword(password);
         // isNotEmpty skips the header for both a missing and an empty suma_account.
         if (StringUtils.isNotEmpty(sumaAccount)) {
            getEventCommand.getHeaderParams().put("Suma-Account", sumaAccount);

         }

         getEventCommand.setCertificate(certificateFile);
         getEventCommand.setCertificatePassword(certificatePassword);
         getEventCommand.setLogLevel(logging);
         //Explicitly set csvToXml to false
         getEventCommand.setCsvToXml(false);

         // Use event specific endpoint mapping
         getEventCommand.setAction(DOWNLOAD_EVENT_ENDPOINT_MAP.get(eventType));

         //Create the necessary download directory
         final DateTime now = DateTime.now();
         // The directory and both file names use this one now. The two files of a pass share a
         // timestamp and land in the same day directory.
         final File downloadDirectory = Poller.getCurrentDirectory(now);
         final File unacknowledgedEventResponse = Poller.getFileForDownload(eventType, "UNACKNOWLEDGED", now, downloadDirectory);

         //Set getEventCommand to send response to the file that was just created above
         outputStream = new BufferedOutputStream(new FileOutputStream(unacknowledgedEventResponse));
         getEventCommand.setOutputStream(outputStream);

         LOG.info("Attempting to download unacknowledged events for event type {} URL+endpoint is {}", eventType,
               getEventCommand.getServiceUrl() + getEventCommand.getAction());

         //Make the get request to download unacknowledged events
         final PjmResult downloadResult = PjmClient.execute(getEventCommand);

         //Stop stop watch and log results of download
         stopWatch.stop();
         if (downloadResult.getResultCode() == 0) {
            LOG.info("Download succeeded. Event type={} Stopwatch {}. " + "Result stored to {}", eventType,
                  stopWatch.toString(), unacknowledgedEventResponse.getAbsolutePath());
         } else {
            LOG.error("Download failed. Event type={} Stopwatch {}.", eventType, stopWatch.toString());
         }
         LOG.info("----------------------------------------");
         stopWatch.reset();
         stopWatch.start();

         //Now that unacknowledged events have been downloaded, we can now acknowledge the list.
         final PjmRemoteCommand acknowledgeCommand = new PjmRemoteCommand();
         // The acknowledge request is sent whatever the download result code was. It uploads the
         // UNACKNOWLEDGED file as written.
         acknowledgeCommand.setServiceUrl(url);
         acknowledgeCommand.setUsername(username);
         acknowledgeCommand.setPassword(password);

         if (StringUtils.isNotEmpty(sumaAccount)) {
            acknowledgeCommand.getHeaderParams().put("Suma-Account", sumaAccount);
         }

         acknowledgeCommand.setCertificate(certificateFile);
         acknowledgeCommand.setCertificatePassword(certificatePassword);
         acknowledgeCommand.setLogLevel(logging);
         //Explicitly set csvToXml to false
         acknowledgeCommand.setCsvToXml(false);
         // This timeout is set on the acknowledge command only. The download command keeps the
         // client default.
         acknowledgeCommand.setTimeout(180000);

         // Use event specific endpoint mapping
         acknowledgeCommand.setAction(ACKNOWLEDGE_EVENT_ENDPOINT_MAP.get(eventType));
         acknowledgeCommand.setUploadFileName(unacknowledgedEventResponse.getName());
         acknowledgeCommand.setMimeType("application/xml");

         // The upload reads back the file the download just wrote. Both requests therefore depend
         // on the name returned by getFileForDownload.
         acknowledgeCommand.setInputStream(new FileInputStream(unacknowledgedEventResponse));

         final File acknowledgedEventResponse = Poller.getFileForDownload(eventType, "ACKNOWLEDGED", now, downloadDirectory);

         //Set PjmRemoteCommand to send response to the file that was just created above
         outputStream = new BufferedOutputStream(new FileOutputStream(acknowledgedEventResponse));
         acknowledgeCommand.setOutputStream(outputStream);

         LOG.info("Attempting to acknowledge {} events from filename {} URL+endpoint is {}", eventType,
               acknowledgeCommand.getUploadFileName(), acknowledgeCommand.getServiceUrl() + acknowledgeCommand.getAction());

         //Make the upload request to acknowledge the downloaded events
         final PjmResult uploadResult = PjmClient.execute(acknowledgeCommand);

         //Stop stop watch and log results of acknowledgement
         stopWatch.stop();
         if (uploadResult.getResultCode() == 0) {
            LOG.info("Acknowledgement succeeded. Event type={} Stopwatch {}. " + "Results stored to {}", eventType,
                  stopWatch.toString(), acknowledgedEventResponse.getAbsolutePath());
         } else {
            LOG.error("Acknowledgement failed. Event type={} Stopwatch {}.", eventType, stopWatch.toString());
         }
      } catch (Exception ex) {
         LOG.error("Unexpected exception occured", ex);
      } finally {
         IOUtils.closeQuietly(outputStream);
      }

   }

   /**
    * Boolean.parseBoolean means only a case-insensitive "true" enables a type, and a missing key
    * disables it. The order of the list is fixed here, not by the properties file. A new type
    * needs an entry here and in initializeEventEndpointMap.
    */
   static List<String> getEventTypes(final Properties properties) {
      final List<String> eventTypes = new ArrayList<>();
      if (Boolean.parseBoolean(properties.getProperty(LOAD_MANAGEMENT_EVENT))) {
         eventTypes.add(LOAD_MANAGEMENT_EVENT);
      }
      if (Boolean.parseBoolean(properties.getProperty(REAL_TIME_DISPATCH_EVENT))) {
         eventTypes.add(REAL_TIME_DISPATCH_EVENT);
      }
      if (Boolean.parseBoolean(properties.getProperty(SYNCHRONIZED_RESERVE_EVENT))) {
         eventTypes.add(SYNCHRONIZED_RESERVE_EVENT);
      }
      if (Boolean.parseBoolean(properties.getProperty(TEST_LOAD_MANAGEMENT))) {
         eventTypes.add(TEST_LOAD_MANAGEMENT);
      }
      if (Boolean.parseBoolean(properties.getProperty(TEST_PRICE_RESPONSIVE_DEMAND))) {
         eventTypes.add(TEST_PRICE_RESPONSIVE_DEMAND);
      }
      if (Boolean.parseBoolean(properties.getProperty(ZONAL_EMERGENCY_ENERGY_EVENT))) {
         eventTypes.add(ZONAL_EMERGENCY_ENERGY_EVENT);
      }
      return eventTypes;
   }

   /**
    * Will create a file in provided directory with the provided timestamp and eventType (timestamp and eventType included in filename)
    *
    * @param eventType    event type
    * @param type         type of filename
    * @param date         dateTime to include in file name
    * @param downloadDirectory directory where file will be created
    * @return File now present on file system, named eventType-type-timestamp.xml
    * @throws IOException if the file cannot be created
    */
   static File getFileForDownload(final String eventType, final String type, final DateTime date, final File downloadDirectory)
         throws IOException {
      // Example: LOAD_MANAGEMENT_EVENT-UNACKNOWLEDGED-<yyyyMMdd>T<HHmmss>.xml. The timestamp has
      // one-second resolution, so two calls with the same event type, type and second get the same
      // file.
      final String filename = eventType + "-" + type + "-" + Poller.FILE_DATE_FORMAT.format(date.toDate()) + EXTENSION_XML;

      final File file = new File(downloadDirectory, filename);

      // The boolean result is ignored, so an existing file is reused. The FileOutputStream opened
      // on it later truncates it.
      file.createNewFile();
      return file;
   }

   /**
    * Will create directory from provided timestamp date if it doesn't already exist
    *
    * @param date dateTime representing file download timestamp
    * @return File pointer to directory
    */
   static File getCurrentDirectory(final DateTime date) {

      // This is relative to the working directory, the same base the purge uses.
      final File downloadDirectory = new File(DOWNLOAD_DIRECTORY);
      final File currentDirectory = new File(downloadDirectory, Poller.DIRECTORY_DATE_FORMAT.format(date.toDate()));

      // mkdirs also creates the parent download directory. The RuntimeException below is caught by
      // downloadEvents.
      if (!currentDirectory.exists()) {
         if (!currentDirectory.mkdirs()) {
            throw new RuntimeException("Could not create directory for downloads");
         }
      }

      return currentDirectory;
   }

   /**
    * Purges downloadDirectory directories that are past age of retainDays.
    *
    * @param now        DateTime designating now
    * @param retainDays number of days the file system should store event files
    */
   static void purgeDownloadsPastThreshold(final DateTime now, final Integer retainDays) {
      final StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      LOG.info("Purging directories for date: {}, with retainDays: {}", now, retainDays);
      // Example: with retainDays 7, a run at any time on day D gives a threshold of midnight on
      // D-7. isBefore is strict, so the D-7 directory stays and D-8 and older are deleted. With
      // retainDays 0, only today's directory is kept.
      final File downloadDirectory = new File(DOWNLOAD_DIRECTORY);

      //calculate threshold date in the past based on retainDays removing notion of time from provided DateTime
      final DateTime thresholdDate = now.withTime(0, 0, 0, 0).minusDays(retainDays);

      //listFiles returns null when the download directory does not exist yet
      final File[] files = downloadDirectory.listFiles();
      // With no download directory yet, the purge does nothing but log.
      if (files != null) {
         for (final File file : files) {
            try {
               LOG.info("Processing file: {}", file.getAbsolutePath());
               //skip any found files within download directory that aren't directories... should only working on known directory naming scheme
               if (file.isDirectory()) {
                  // A name that does not parse as a date throws and is skipped, so that directory
                  // is left in place. The exception is logged only at debug.
                  final String directoryName = file.getName();
                  //Get directory date from directory name
                  final DateTime directoryDate = new DateTime(Poller.DIRECTORY_DATE_FORMAT.parse(directoryName));

                  //If directoryDate is before threshold date, delete the directory and files within it.
                  if (directoryDate.isBefore(thresholdDate)) {
                     LOG.info("Purging directory: {}", file.getAbsolutePath());
                     FileUtils.deleteDirectory(file);
                  }
               }
            } catch (Exception e) {
               LOG.debug("Unexpected exception occured", e);
            }
         }
      }
      stopWatch.stop();

      LOG.info("Purging completed. Stopwatch {}", stopWatch.toString());
   }

   /**
    * This requires SLF4J to be bound to Logback classic, otherwise the cast throws
    * ClassCastException. Only the com.symerix logger changes; other loggers keep their configured
    * level.
    */
   private static void setLogLevel(String logging) {
      // Cast to a Logback classic LoggerContext rather than a generic LoggerContext obtained via LoggerFactory
      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      ch.qos.logback.classic.Logger symerixLogger = loggerContext.getLogger("com.symerix");

      // Logback's Level.valueOf maps a null or unrecognised name to DEBUG.
      symerixLogger.setLevel(Level.valueOf(logging));
   }
}
