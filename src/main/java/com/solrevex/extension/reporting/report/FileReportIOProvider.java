package com.solrevex.extension.reporting.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Maps report output names onto files: an empty name writes the root file itself, any other name
 * a file inside the root folder (made when missing).
 */
public class FileReportIOProvider implements ReportIOProvider {

    private final File root;

    public FileReportIOProvider(File root) {
        this.root = root;
    }

    @Override
    public OutputStream createOutputStream(String filename, String mimeType) throws IOException {
        if (filename.isEmpty()) {
            return new FileOutputStream(root);
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create the folder " + root);
        }
        return new FileOutputStream(new File(root, filename));
    }
}
