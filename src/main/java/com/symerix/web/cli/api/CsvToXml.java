package com.symerix.web.cli.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert a stream of CSV into a stream of XML
 *
 */
public class CsvToXml {

    private static final Logger LOG = LoggerFactory.getLogger(CsvToXml.class);

    // Date formats
    private static final String[] DATE_PATTERNS = {"dd-MMM-yy", "yyyy-MM-dd", "MM-dd-yyyy", "MM/dd/yy", "MM/dd/yyyy"};
    private static final String[] TIME_PATTERNS = {"dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yyyy HH:mm:ss"};
    private static final String DATE_XML_FORMAT = "yyyy-MM-dd";
    private static final String TIME_XML_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Convert CSV output into simple XML output
     *
     * @param filename written to the file attribute of the root element
     * @param inputStream original CSV contents
     * @return byte output stream containing entire XML document
     * @throws IOException
     */
    public static ByteArrayInputStream convertCsvToXml(String filename, ByteArrayInputStream inputStream) throws IOException {

        LOG.info("Converting CSV to XML...");
        CharSequenceTranslator xmltranslator = StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE));
        LOG.trace("XML Translator: {}", xmltranslator);

        List<String> lines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8.name());
        StringBuilder xml = new StringBuilder();

        List<String> headers = new ArrayList<>();
        boolean isHeader = true;
        int count = 0;

        // Header
        xml.append("<?xml version='1.0' encoding='UTF-8'?>");
        xml.append(System.lineSeparator());
        xml.append("<csvtoxml file=\"").append(StringEscapeUtils.escapeXml10(filename)).append("\" lines=\"").append(lines.size()).append("\">");
        xml.append(System.lineSeparator());

        // Process CSV
        LOG.info("LINES {} ...", lines);
        for (String line : lines) {

            LOG.info("LINE {} CSV to XML...", line);

            // Skip lines without a comma
            if (!StringUtils.contains(line, ",")) {

                continue;
            }

            StringTokenizer tokenizer = StringTokenizer.getCSVInstance(line);

            // Headers
            if (isHeader) {

                isHeader = false;

                while (tokenizer.hasNext()) {

                    headers.add(formatHeader(tokenizer.nextToken()));
                }

                continue;
            }

            // Data
            count = 0;
            xml.append("\t<record>");
            xml.append(System.lineSeparator());

            while (tokenizer.hasNext() && count < headers.size()) {

                String header = headers.get(count);
                xml.append("\t\t<").append(header).append(">").append(formatData(header, tokenizer.nextToken())).append("</").append(header).append(">");
                xml.append(System.lineSeparator());
                count++;
            }

            xml.append("\t</record>");
            xml.append(System.lineSeparator());
        }

        // Footer
        xml.append("</csvtoxml>");
        LOG.trace("XML: {}", xml.toString());
        LOG.info("Finished converting CSV to XML");

        return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Formats and escapes the CSV data to XML standard
     *
     * @return escaped data
     */
    private static String formatData(String header, String data) {

        String result = StringUtils.trim(data);
        if (StringUtils.isBlank(result)) {

            return result;
        }

        // Format date items
        if (StringUtils.containsIgnoreCase(header, "_date")) {

            result = convertDate(DATE_PATTERNS, DATE_XML_FORMAT, result);
        } else if (StringUtils.containsIgnoreCase(header, "_time")) {

            result = convertDate(TIME_PATTERNS, TIME_XML_FORMAT, result);
        }
        
        return StringEscapeUtils.escapeXml10(result);
    }

    /**
     * Format header to XML element name: lower case, spaces and punctuation
     * replaced by underscore, and an underscore before a blank name or one that
     * does not start with a letter
     *
     * @return formatted header
     */
    private static String formatHeader(String header) {

        String result = StringUtils.normalizeSpace(header);
        result = StringUtils.lowerCase(result);
        result = StringUtils.replace(result, " ", "_");
        result = result.replaceAll("\\p{Punct}", "_"); // replace all punctuation
        if (!result.matches("[\\p{L}_].*")) {

            result = "_" + result; // an XML name starts with a letter or underscore
        }

        return result;
    }

    /**
     * Attempts to format the date into XML format
     *
     * @param convertedFormat - output format the date should be
     * @return converted date, or the original value if it could not be parsed
     */
    private static String convertDate(String[] patterns, String convertedFormat, String value) {

        String result = value;
        try {

            Date date = DateUtils.parseDateStrictly(value, patterns);
            result = FastDateFormat.getInstance(convertedFormat).format(date);

        } catch (Exception ex) {

            LOG.error("Could not convert date: {}", value, ex);
        }

        return result;
    }

}
