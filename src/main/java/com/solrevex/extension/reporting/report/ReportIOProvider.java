/*
 * Opens a named output stream, tagged with a MIME type, for each report file.
 */
package com.solrevex.extension.reporting.report;

import java.io.IOException;
import java.io.OutputStream;

public interface ReportIOProvider {

    OutputStream createOutputStream(String filename, String mimeType) throws IOException;
}
