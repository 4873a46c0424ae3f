package com.solrevex.extension.composescripting.operator.scripting.compose;

import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.TempFileTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Singleton class to start, stop and communicate with the Compose bridge
 *
 */
public class ComposeProcessManager {
    /**
     * Launcher file name without extension; getLauncherExtension adds ".bat" on Windows and
     * nothing elsewhere.
     */
    private static final String BRIDGE_NAME = "omlrmbridge_launcher";

    /**
     * Prefix of the evaluation marker file names.
     */
    public static final String BRIDGE_EVAL_MARKER_PREFIX = "omlrmbridge_eval_";

    /**
     * The marker file pattern for existing evaluation result files to be checked.
     * Default pattern is "omlrmbridge_eval_*.log".
     */
    private static final String BRIDGE_EVAL_MARKER_PATTERN = BRIDGE_EVAL_MARKER_PREFIX + "*.log";

    /**
     * File name of the marker file to indicate that the bridge is exiting.
     */
    private static final String BRIDGE_EXIT_MARKER = "omlrmbridge_exit.log";

    /**
     * The time duration between checking of the existing files
     */
    private static final int BRIDGE_SLEEP_INTERVAL = 500;


    /**
     * Inner class to store bridge server info in a data map.
     * Contains the pid, marker_dir, path, and process for the bridge.
     *
     */
    private class BridgeInfo implements Runnable {
        /**
         * Stays 0 until a started process is seen alive; markerDir stays null until
         * createMarkerDirectory runs.
         */
        public long pid = 0;
        public Path markerDir = null;
        public Path path = null;
        public Process process = null;

        /**
         * Constructor.
         * Only the launcher path is set; there is no pid or marker_dir yet.
         */
        public BridgeInfo(Path bridgePath) {
            this.path = bridgePath;
        }

        /**
         * Constructor.
         * Sets the pid, launcher path and marker_dir.
         */
        private BridgeInfo(long pid, Path path, Path markerDir) {
            this.pid = pid;
            this.path = path;
            this.markerDir = markerDir;
        }

        /**
         * Keeps reading until the stream ends. Each line goes to the root log at INFO. A read
         * failure is logged and reading stops, since the stream is then closed.
         */
        public void run() {
            if (process != null && process.isAlive()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LogService.getRoot().info(line);
                    }
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot read output from omlrmbridge", e);
                }
            }
        }
    }


    /**
     * Singleton instance of the ComposeProcessManager class.
     */
    private static ComposeProcessManager instance;


    // Map to store bridge information for each installation directory (ie Compose executable directory)
    private Map<Path, BridgeInfo> installDirBridgeInfoMap = new HashMap<>();


    /**
     * Private constructor to enforce singleton pattern.
     */
    private ComposeProcessManager() {
    }

    /**
     * Returns the singleton instance of ComposeProcessManager.
     * If the instance is null, a new instance is created and a shutdown hook is added
     * to delete the bridge processes.
     *
     * @return the singleton instance of ComposeProcessManager
     */
    public static synchronized ComposeProcessManager getInstance() {
        if (instance == null) {
            instance = new ComposeProcessManager();
            // The hook stops every bridge still in the map when the JVM exits, including bridges
            // started after this call.
            ShutdownHooks.addShutdownHook(() -> instance.deleteBridgeProcesses());
        }
        return instance;
    }


    /**
     * Gets the bridge arguments as a list of strings to be used to build the process for execution.
     *
     *
     * @return a list of strings containing bridge arguments
     *
     */
    public List<String> getBridgeArgs(Path installationRoot) {
        // An empty list comes back when there is no entry for the root or the marker directory
        // could not be created.
        List<String> args = new ArrayList<>();
        Path markerDir = createMarkerDirectory(installationRoot);
        if (markerDir != null) {

            // Row in installDirBridgeInfoMap corresponding to installationRoot has to be updated
            // with the marker directory before adding to command args
            BridgeInfo bridgeInfo = installDirBridgeInfoMap.get(installationRoot);
            bridgeInfo.markerDir = markerDir;
            installDirBridgeInfoMap.replace(installationRoot, bridgeInfo);

            // Compared by identity, so any level other than FINEST, including a finer one or an
            // unset one, gives -quiet.
            if (LogService.getRoot().getLevel() == Level.FINEST) {
                args.add("-verbose");
            } else {
                args.add("-quiet");
            }
            // add the parent process pid
            args.add(String.valueOf(ProcessHandle.current().pid()));
            // add the marker dir path
            args.add(ComposeUtils.quotePath(markerDir.toString()));
            // add the file pattern to watch
            args.add(BRIDGE_EVAL_MARKER_PATTERN);
            // add the file polling interval
            args.add(String.valueOf(BRIDGE_SLEEP_INTERVAL));
            // add the exit file marker (empty file) to trigger bridge exit
            args.add(BRIDGE_EXIT_MARKER);
        }
        return args;
    }

    /**
     * Retrieves the path to the bridge launcher for the given installation directory.
     * If the bridge launcher path is already cached, it returns the cached path.
     * Otherwise, it constructs the path based on the installation root and checks for its existence.
     * If the path does not exist, it returns null.
     *
     * @param installRoot The root directory of the installation.
     * @return The path to the bridge launcher, or null if it doesn't exist.
     */
    public Path getBridgePath(Path installRoot) {
        // A cached path is not checked again, even if the launcher file disappears later.
        if (installDirBridgeInfoMap.containsKey(installRoot)) {
            return installDirBridgeInfoMap.get(installRoot).path;
        } else {
            Path scriptsDir = ComposeUtils.getComposeScriptsDir(installRoot);
            Path bridgePath = scriptsDir == null ? null : Paths.get(scriptsDir.toString(), BRIDGE_NAME + getLauncherExtension());
            if (bridgePath != null && bridgePath.toFile().exists()) {
                installDirBridgeInfoMap.put(installRoot, new BridgeInfo(bridgePath));
                return bridgePath;
            } else {
                return null;
            }
        }
    }

    private static final String EXE_NAME_WINDOWS = "Compose_batch.bat";
    private static final String EXE_NAME_LINUX = "Compose_Batch";



    // Map to store exe path for each installation directory (ie Compose executable directory)
    private Map<Path, Path> installDirExePathMap = new HashMap<>();

    /**
     * Retrieves the path to the executable for the given installation directory.
     * If the executable path is already cached, it returns the cached path.
     * Otherwise, it constructs the path based on the operating system and installation root,
     * checks for its existence.
     * If the path does not exist, it returns null.
     *
     * @param installDir The root directory of the installation.
     * @return The path to the executable file, or null if it does not exist.
     */
    public Path getExePath(Path installDir) {
        // Only found executables are cached, so a missing one is looked up again on each call.
        if (installDirExePathMap.containsKey(installDir)) {
            return installDirExePathMap.get(installDir);
        } else {
            Path path;
            Path scriptsDir = ComposeUtils.getComposeScriptsDir(installDir);
            if (scriptsDir == null) {
                return null;
            }
            if (ComposeUtils.isWindowsOS()) {
                path = Paths.get(scriptsDir.toString(),
                        EXE_NAME_WINDOWS);
            } else {
                path = Paths.get(scriptsDir.toString(),
                        EXE_NAME_LINUX);
            }

            if (path.toFile().exists()) {
                installDirExePathMap.putIfAbsent(installDir, path);
            } else {
                path = null;
            }
            return path;
        }
    }

    /**
     * Retrieves the marker directory associated with the given Compose installation path.
     * If the specified Compose installation path exists in the bridge information map,
     * the corresponding marker directory is returned. Otherwise, null is returned.
     *
     * @param composeInstallationPath the path to the Compose installation directory
     * @return the marker directory associated with the given Compose installation path,
     *                                 or null if the installation path does not exist in the map
     */
    public Path getMarkerDir(Path composeInstallationPath) {
        if (installDirBridgeInfoMap.containsKey(composeInstallationPath)) {
            return installDirBridgeInfoMap.get(composeInstallationPath).markerDir;
        } else {
            return null;
        }
    }

    /**
     * Retrieves the process associated with the given installation path.
     * If the specified installation path exists in the bridge information map
     * and the associated process is alive, the process is returned. Otherwise, null is returned.
     *
     * @param installationPath the path to the installation directory
     * @return the process associated with the given installation path, or null if the process is not alive or the path does not exist in the map
     */
    public Process getProcess(Path installationPath) {
        if (installDirBridgeInfoMap.containsKey(installationPath)) {
            Process process = installDirBridgeInfoMap.get(installationPath).process;
            if (process != null && process.isAlive()) {
                return process;
            }
        }
        return null;
    }

    /**
     * Checks if the bridge for the given installation directory is enabled.
     * If the bridge launcher path is already cached in the installDirBridgeInfoMap, it returns true.
     * Otherwise, it constructs the path based on the installation root and checks for its existence.
     * If the path exists, the bridge launcher path is added to the installDirBridgeInfoMap, and it returns true.
     * If the path does not exist, it returns false.
     *
     * @param installRoot The root directory of the installation.
     * @return True if the bridge is enabled, false otherwise.
     */
    public boolean isBridgeEnabled(Path installRoot) {
        // Same lookup as getBridgePath; either method may create the entry first, and a found
        // launcher is never checked again.
        if (installDirBridgeInfoMap.containsKey(installRoot)) {
            return true;
        }
        boolean ret = false;
        Path scriptsDir = ComposeUtils.getComposeScriptsDir(installRoot);
        if (scriptsDir == null) {
            return false;
        }
        Path omlrmbridgepath = Paths.get(scriptsDir.toString(), BRIDGE_NAME + getLauncherExtension());
        if (omlrmbridgepath.toFile().exists()) {
            BridgeInfo bridgeInfo = new BridgeInfo(0L, omlrmbridgepath, null);
            installDirBridgeInfoMap.putIfAbsent(installRoot, bridgeInfo);
            ret = true;
        }
        return ret;
    }

    /**
     * Checks if the bridge process for the given installation directory is running.
     * If the bridge information for the given installation directory exists in the
     * `installDirBridgeInfoMap` and the associated process is alive, it returns true.
     * Otherwise, it logs a message and returns false.
     *
     * @param installRoot the root directory of the installation
     * @return true if the bridge process is running, false otherwise
     */
    public boolean isBridgeRunning(Path installRoot) {
        boolean isAlive = false;
        if (installDirBridgeInfoMap.containsKey(installRoot)) {
            Process process = installDirBridgeInfoMap.get(installRoot).process;
            if (process != null && process.isAlive()) {
                isAlive = true;
            } else {
                LogService.getRoot().finest("Bridge at installation root is not alive" + ComposeUtils.formatString(installRoot.toString()));
            }
        }
        return isAlive;
    }

    /**
     * Starts the bridge process for the given installation directory.
     * If the bridge is not enabled for the given installation directory, returns false.
     * Starts the process using the provided ProcessBuilder and updates the bridge information.
     * If the process fails to start, logs a warning and returns false.
     * If the process starts successfully, updates the bridge information and starts
     * a thread to read the process output.
     *
     * @param processBuilder The ProcessBuilder used to start the bridge process.
     * @param installationRoot The root directory of the installation.
     * @return True if the bridge process starts successfully, false otherwise.
     */
    public boolean startBridge(ProcessBuilder processBuilder, Path installationRoot) {
        // Returns true whenever start() succeeds. If the process has already exited by the check
        // below, pid stays 0 and no reader thread is started.
        boolean ret = false;
        if (isBridgeEnabled(installationRoot)) {
            Path bridgePath = getBridgePath(installationRoot);
            if (bridgePath == null) {
                LogService.getRoot().log(Level.WARNING, "Cannot find omlrmbridge path" + ComposeUtils.formatString(installationRoot.toString()));
                return false;
            }
            BridgeInfo bridgeInfo = installDirBridgeInfoMap.get(installationRoot);

            try {
                // The command comes entirely from the caller's builder. Any process reference
                // already in the entry is overwritten without being stopped.
                bridgeInfo.process = processBuilder.start();
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to start bridge server", e);
                return false;
            }
            ret = true;
            if (bridgeInfo.process.isAlive()) {
                bridgeInfo.pid = bridgeInfo.process.pid();
                // Row in installDirBridgeInfoMap corresponding to installationRoot has to be updated
                installDirBridgeInfoMap.replace(installationRoot, bridgeInfo);
                // The reader thread must run so that the bridge's output is drained while it runs.
                Thread bridgeOutputReaderThread = new Thread(bridgeInfo);
                bridgeOutputReaderThread.start();
                LogService.getRoot().finest("Launched omlrmbridge" + ComposeUtils.formatString(installationRoot.toString()));
            }
        }
        return ret;
    }


    /**
     * Creates a temporary directory for the bridge server with a specified prefix and registers it for cleanup.
     * If a marker directory already exists, it returns the existing directory.
     *
     * @param installationPath The root directory of the installation.
     * @return The path to the newly created or existing temporary directory, or null if there is no bridge
     *         for the installation or an error occured.
     */
    private Path createMarkerDirectory(Path installationPath) {
        // One temp directory per installation root, reused on later calls. It is deleted both by
        // TempFileTools cleanup and by deleteBridgeProcesses.
        if (installDirBridgeInfoMap.containsKey(installationPath)) {
            BridgeInfo bridgeInfo = installDirBridgeInfoMap.get(installationPath);
            if (bridgeInfo.markerDir == null) {
                try {
                    bridgeInfo.markerDir = Files.createTempDirectory("omlrmbridgeeval");
                    // Row in installDirBridgeInfoMap corresponding to installationPath has to be updated
                    installDirBridgeInfoMap.replace(installationPath, bridgeInfo);
                    TempFileTools.registerCleanup(bridgeInfo.markerDir);
                    return bridgeInfo.markerDir;

                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Could not create marker" + ComposeUtils.formatString(installationPath.toString()), e);
                    return null;
                }
            } else {
                return bridgeInfo.markerDir;
            }
        } else {
            LogService.getRoot().finest("Compose bridge does not exist" + ComposeUtils.formatString(installationPath.toString()));
            return null;
        }
    }


    /**
     * Deletes bridge processes for all installation directories. It involves:
     * <ul>
     *     <li>Creating an exit marker file to signal the bridge to exit.</li>
     *     <li>Waiting for the bridge process to exit.</li>
     *     <li>Deleting the temporary directory storing the .OML evaluation files.</li>
     * </ul>
     */
    private void deleteBridgeProcesses() {
        // Runs from the shutdown hook. For each bridge it signals exit, waits, deletes the marker
        // directory and drops the entry.
        LogService.getRoot().finest("Deleting omlrmbridge ...");
        // The explicit iterator allows iterator.remove() during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Path, BridgeInfo>> iterator = installDirBridgeInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Path, BridgeInfo> entry = iterator.next();
            BridgeInfo info = entry.getValue();
            if (info.markerDir == null) {
                // a bridge found but never started has nothing to stop
                iterator.remove();
                continue;
            }

            // signal the bridge to exit
            Path exitMarker = Paths.get(info.markerDir.toString(), BRIDGE_EXIT_MARKER);
            try {
                // createFile fails if the marker already exists, and that failure also leads to
                // the kill fallback.
                Files.createFile(exitMarker);
                LogService.getRoot().log(Level.FINEST, "Created exit marker: " + exitMarker);
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Could not create exit marker " + exitMarker, e);
                // as a backup, kill the process if the bridge cannot be signalled
                ComposeUtils.killProcess(info.pid);
            }
            // wait for bridge to exit
            LogService.getRoot().finest("Waiting for omlrmbridge to exit [" + info.pid + "]...");
            // No timeout: this blocks until the pid is gone. An interrupt is only logged and the
            // wait continues.
            while (ComposeUtils.isProcessAlive(info.pid)) {
                try {
                    Thread.sleep(BRIDGE_SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    LogService.getRoot().log(Level.WARNING, "Error while waiting for omlrmbridge to exit " + exitMarker, e);
                }
            }
            LogService.getRoot().info("Compose bridge stopped [" + info.pid + "].");

            FileUtils.deleteQuietly(info.markerDir);
            info.process = null;
            info = null;
            iterator.remove();
        }
    }


    /**
     * Returns the file extension for the launcher based on the operating system.
     * If the operating system is Windows, it returns the ".bat" extension.
     * Otherwise, it returns an empty string.
     *
     * @return the file extension for the launcher
     */
    private String getLauncherExtension() {
        return ComposeUtils.isWindowsOS() ? ".bat" : "";
    }
}
