/*
 * parseFileName takes a Content-Disposition value and a default name. It must read quoted or
 * unquoted names, drop later parameters, keep only the last path segment, and fall back for "..",
 * a missing filename or null.
 */
package com.symerix.web.cli.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CliUtilsTest {

    @Test
    void parseFileNameReadsTheHeaderOrFallsBack() {
        assertEquals("a.csv", CliUtils.parseFileName("attachment; filename=\"a.csv\"", "d.txt"));
        assertEquals("a.csv", CliUtils.parseFileName("attachment; filename=a.csv; size=10", "d.txt"));
        assertEquals("x.csv", CliUtils.parseFileName("attachment; filename=\"../../x.csv\"", "d.txt"));
        assertEquals("d.txt", CliUtils.parseFileName("attachment; filename=\"..\"", "d.txt"));
        assertEquals("d.txt", CliUtils.parseFileName("attachment", "d.txt"));
        assertEquals("d.txt", CliUtils.parseFileName(null, "d.txt"));
    }
}
