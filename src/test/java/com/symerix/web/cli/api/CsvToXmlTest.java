/*
 * These tests feed small CSV texts to CsvToXml.convertCsvToXml and search the returned XML text.
 * They check that header names turn into lower-case element names with spaces and hyphens replaced
 * by underscores, that dates are rewritten in year-month-day order, and that text needing escapes
 * is escaped. They also check that odd or empty headers and extra fields still give XML that
 * parses.
 */
package com.symerix.web.cli.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class CsvToXmlTest {

    /**
     * Encodes the CSV as UTF-8, passes a fixed file name, and reads the returned stream back as
     * UTF-8 text so assertions can search it.
     */
    private static String convert(String csv) throws Exception {
        ByteArrayInputStream in = CsvToXml.convertCsvToXml("f.csv", new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    @Test
    void headersBecomeElementNamesAndDatesAreConverted() throws Exception {
        // The leading space in " Event-Time" is dropped and the hyphen becomes an underscore.
        // "03/04/2024" must come out as 2024-03-04, so the first number is read as the month. The
        // dash form and the two-digit year "24" are read as 2024. "bad" and "never" are kept
        // unchanged.
        String xml = convert("Start Date, Event-Time,Note\n03/04/2024,01/05/2024 06:07:08,a&b\n05-06-2024,07/08/24 10:00:00,y\nbad,never,x\n");

        assertTrue(xml.contains("<start_date>2024-03-04</start_date>"), xml);
        assertTrue(xml.contains("<event_time>2024-01-05 06:07:08</event_time>"), xml);
        assertTrue(xml.contains("<start_date>2024-05-06</start_date>"), xml);
        assertTrue(xml.contains("<event_time>2024-07-08 10:00:00</event_time>"), xml);
        assertTrue(xml.contains("<note>a&amp;b</note>"), xml);
        assertTrue(xml.contains("<start_date>bad</start_date>"), xml);
        assertTrue(xml.contains("<event_time>never</event_time>"), xml);
    }

    @Test
    void oddHeadersAndExtraFieldsStillGiveWellFormedXml() throws Exception {
        // The empty second header must become "_" and "1st Hour" gains a leading underscore. The
        // fourth field "extra" has no header.
        String xml = convert("Zone,,1st Hour\nEAST,x,5,extra\n");

        // Parsing throws if the XML is not well-formed, so this line is the check for the extra
        // field.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertTrue(xml.contains("<zone>EAST</zone>"), xml);
        assertTrue(xml.contains("<_>x</_>"), xml);
        assertTrue(xml.contains("<_1st_hour>5</_1st_hour>"), xml);
    }
}
