// Stand-in for com.tableau.hyperapi, which no registry serves: the database server process. No hyperd runs here: the process is its working folder, and each
// connection reads and writes its database file itself.
package com.tableau.hyperapi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class HyperProcess implements AutoCloseable {

    private Path workingDirectory;

    public HyperProcess(Path workingDirectory, Telemetry telemetry, String userAgent, Map<String, String> parameters) {
        if (workingDirectory == null || !Files.isDirectory(workingDirectory)) {
            throw new HyperException("58030", "The Hyper process folder does not exist: " + workingDirectory);
        }
        this.workingDirectory = workingDirectory;
    }

    public String getEndpoint() {
        if (workingDirectory == null) {
            throw new HyperException("08006", "The Hyper process is closed.");
        }
        return "local:" + workingDirectory;
    }

    public boolean isOpen() {
        return workingDirectory != null;
    }

    @Override
    public void close() {
        workingDirectory = null;
    }
}
