package com.solrevex.extension.splunk.operator.splunk;

import com.splunk.ResultsReaderXml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link Closeable} {@link ResultsReaderXml} implementation.
 */
public class CloseableResultsReaderXml extends ResultsReaderXml implements Closeable {

    /**
     * Creates a new instance.
     *
     * @param inputStream
     *         the input stream to process
     * @throws IOException
     *         if an I/O error occurs
     */
    public CloseableResultsReaderXml(InputStream inputStream) throws IOException {
        // No close method is declared here, so Closeable is met by the inherited close, and the
        // reader can be used in try-with-resources.
        super(inputStream);
    }

}
