package com.symerix.web.cli.api;

import java.io.OutputStream;
import java.util.Map;

/**
 * Outcome of one remote command: the result code (0 for success, -1 for failure), the response
 * headers and where the response went.
 */
public class PjmResult {

    private int resultCode;
    private Map<String, String> headerMap;
    private String fileName;
    private OutputStream outputStream;

    /**
     * @return 0 for success, -1 for failure
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @param resultCode 0 for success, -1 for failure
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * @return the response headers, one value per name
     */
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    /**
     * @param headerMap the response headers, one value per name
     */
    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    /**
     * @param fileName name of the file the response was written to
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param outputStream stream the response was written to
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
