/*
 * Builds and launches the external process that runs Compose scripts for one installation. It
 * chooses between a batch executable and a long-lived bridge process that ComposeProcessManager
 * tracks per installation root. The constructor picks the executable and assembles the command for
 * a version query or an initialize run, and it may hand the builder to the manager to start the
 * bridge. start() then either reuses the manager's live process or starts the wrapped
 * ProcessBuilder. The other methods adjust that builder before start(), or find the executable's
 * directory by searching PATH and cache the result in currentDir.
 */
package com.solrevex.extension.composescripting.operator.scripting.compose;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ComposeProcessBuilder {

    /**
     * VERSION builds a short version-query command and never touches the bridge process;
     * INITIALIZE may reuse or start the bridge.
     */
    public enum ACTION_TYPE {
        INITIALIZE,
        VERSION
    } ;

    /**
     * BRIDGE marks a process held by ComposeProcessManager that start() can reuse; BATCH always
     * gets a fresh process from the builder.
     */
    public enum EXE_TYPE {
        BATCH,
        BRIDGE,
    } ;

    /**
     * Accepts an entry only when its whole name equals the command, ignoring case, so "compose"
     * matches "Compose" but not "compose.bat".
     */
    private static class CommandFileNameFilter implements FilenameFilter {
        private final String command;

        public CommandFileNameFilter(String command) {
            this.command = command;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.equalsIgnoreCase(command);
        }
    }

    /**
     * Checked, so the PATH lookups must handle it; getFullExecutablePath turns it into an
     * unchecked InvalidPathException.
     */
    private static class NoCurrentDirFoundError extends Exception {
        public NoCurrentDirFoundError(String msg) {
            super(msg);
        }
    }

    private Path executablePath = null;
    private Path executableInstallRoot = null;
    /**
     * Public and replaceable through setProcessBuilder; the redirect, directory and argument
     * methods below write into whatever builder is held here at the time, and start() launches it.
     */
    public ProcessBuilder processBuilder;

    /**
     * When set, searchForCurrentDir looks for this name on PATH instead of the executable path
     * text.
     */
    private String actualCommand = null;
    /**
     * Cached result of the PATH search; it stays null until a search succeeds, so a failed search
     * is repeated on the next call.
     */
    private Path currentDir = null;
    private ACTION_TYPE actionType = ACTION_TYPE.VERSION;
    private EXE_TYPE exeType = EXE_TYPE.BATCH;
    private Logger logger;

    public ProcessBuilder getProcessBuilder() {
        return processBuilder;
    }

    public void setProcessBuilder(ProcessBuilder pb) {
        processBuilder = pb;
    }

    /**
     * installationPath must be non-null and parseable, since Paths.get throws on null or invalid
     * path text.
     */
    public ComposeProcessBuilder(ACTION_TYPE type, String installationPath, String... arguments) {

        this.actionType = type;
        this.exeType = EXE_TYPE.BATCH;

        executableInstallRoot = Paths.get(installationPath);

        ComposeProcessManager composeProcessManager = ComposeProcessManager.getInstance();

        // A bridge is used only when the manager both reports it enabled and returns a path for
        // it.
        Path bridgePath = composeProcessManager.isBridgeEnabled(executableInstallRoot) ? composeProcessManager.getBridgePath(executableInstallRoot) : null;

        if (bridgePath == null) {
            // Without a batch program the executable is the empty path, which no test takes for an installation.
            executablePath = Objects.requireNonNullElse(composeProcessManager.getExePath(executableInstallRoot), Paths.get(""));
        } else {
            this.exeType = EXE_TYPE.BRIDGE;
            executablePath = bridgePath;
        }

        boolean isBridgeRunning = false;

        List<String> args = new ArrayList<>();
        List<String> bridgeArgs = new ArrayList<>();

        // With a batch executable the command becomes exe -rmversioncommand -f
        // rmversioncommand_dummy.oml, while a bridge gets only the flag; the early return skips
        // the debug output and never starts the bridge.
        if (type == ACTION_TYPE.VERSION) {

            args.add(ComposeUtils.quotePath(executablePath.toString()));

            args.add("-rmversioncommand");
            if (!isBridgeExecutable()) {
                args.add("-f");
                args.add("rmversioncommand_dummy.oml");
            }

            processBuilder = new ProcessBuilder(args);

            return;
        }

        if (isBridgeExecutable()) {
            isBridgeRunning = composeProcessManager.isBridgeRunning(executableInstallRoot);
            if (isBridgeRunning) {
                // The bridge is already running, so processBuilder is prepared but not started. start()
                // then returns the manager's live process instead of building a new one.
                args.add(ComposeUtils.quotePath(executablePath.toString()));
                args.addAll(composeProcessManager.getBridgeArgs(executableInstallRoot));
                processBuilder = new ProcessBuilder(args);
                return;
            } else {
                // The bridge is not running yet, so its arguments come from the manager, and the
                // caller's arguments are ignored whenever this list is non-empty.
                bridgeArgs = composeProcessManager.getBridgeArgs(executableInstallRoot);
                if (bridgeArgs.isEmpty()) {
                    // no bridge arguments available, so fall back to the batch executable
                    executablePath = Objects.requireNonNullElse(composeProcessManager.getExePath(executableInstallRoot), Paths.get(""));
                    this.exeType = EXE_TYPE.BATCH;
                }
            }
        }

        // Either the bridge arguments or the caller's arguments follow the executable, never both.
        args.add(ComposeUtils.quotePath(executablePath.toString()));
        if (!bridgeArgs.isEmpty()) {
            args.addAll(bridgeArgs);
        } else {
            List<String> inputargs = Arrays.asList(arguments);
            args.addAll(inputargs);
        }

        ComposeUtils.debugMsg(args);

        processBuilder = new ProcessBuilder(args);

        // The type is still BRIDGE only when bridge arguments were found; the builder, with stderr
        // merged into stdout, goes to the manager during construction, before any call to start().
        if (isBridgeExecutable()) {
            processBuilder.redirectErrorStream(true);
            composeProcessManager.startBridge(processBuilder, executableInstallRoot);
        }
    }

    public Process start() throws IOException {


        // Only INITIALIZE runs on the bridge reach the manager; a live process registered for this
        // root is returned as is, so the builder and any later changes to it are ignored in that
        // case.
        if (actionType != ACTION_TYPE.VERSION && exeType != EXE_TYPE.BATCH) {
            ComposeProcessManager composeProcessManager = ComposeProcessManager.getInstance();

            Process process = composeProcessManager.getProcess(executableInstallRoot);

            if (process != null && process.isAlive()) {
                return process;
            } else {
                // The logged line is the unquoted executable path followed by every command
                // element after the first, joined with single spaces.
                ComposeUtils.dbgPrintMsg(String.format("Command: %s %s",executablePath.toString(), processBuilder.command().stream().skip(1).reduce((s1, s2) -> { return s1 + " "+s2;}).orElse("")));
                return processBuilder.start();
            }
        } else {
            ComposeUtils.dbgPrintMsg(String.format("Command: %s %s",executablePath.toString(), processBuilder.command().stream().skip(1).reduce((s1,s2) -> { return s1+ " " + s2;}).orElse("")));
            return processBuilder.start();
        }

    }

    /**
     * These setters affect only the next processBuilder.start(); a bridge process that start()
     * reuses is left as it is.
     */
    public void redirectErrorStream(boolean redirectErrorStream) {
        processBuilder.redirectErrorStream(redirectErrorStream);
    }

    public void redirectError(ProcessBuilder.Redirect stream) {
        processBuilder.redirectError(stream);
    }

    public void directory(File directory) {
        processBuilder.directory(directory);
    }

    /**
     * Replaces the whole command, bridge arguments included, with the executable and the given
     * arguments; the executable is quoted by this class's quotePath, which adds quotes only on
     * Windows.
     */
    public void setArguments(String... arguments) {
        LogService.getRoot().finest("Compose arguments: " + Arrays.asList(arguments));

        List<String> args = new ArrayList<>();
        args.add(quotePath(executablePath.toString()));

        args.addAll(Arrays.asList(arguments));

        processBuilder.command(args);
    }

    /**
     * This is the empty path text when neither a bridge nor a batch executable was found.
     */
    public String getExecutableName(){
        return executablePath.toString();
    }

    // Returns the full path of the executable.
    public String getFullExecutablePath(){
        // A relative executable such as "compose" is resolved against the first PATH directory
        // holding a file of that name, giving "/opt/tool/compose" when it is found in /opt/tool.
        if(executablePath.isAbsolute()) {
            return executablePath.toString();
        }

        try {
            return getCurrentDir().resolve(executablePath.toString()).toString();
        } catch (NoCurrentDirFoundError noCurrentDirFoundError) {
            // A failed PATH search is rethrown unchecked, carrying the search's message.
            throw new InvalidPathException(executablePath.toString(), noCurrentDirFoundError.getMessage());
        }
    }

    /**
     * Resolves each entry of a path-separator list against dir, so dir /opt/env with "lib:bin" on
     * Unix gives "/opt/env/lib:/opt/env/bin"; an empty input yields "" rather than dir itself.
     */
    private String makePathsAbsolute(Path dir, String relativeOsPaths) {
        if(relativeOsPaths.length() == 0){
            return "";
        }

        return Arrays.stream(relativeOsPaths.split(File.pathSeparator))
                .map(relativePath -> Paths.get(relativePath))
                .map(dir::resolve)
                .map(p -> p.toAbsolutePath().toString())
                .reduce((s1, s2) -> s1 + File.pathSeparator + s2)
                .orElse("");
    }

    private Path searchForCurrentDir() throws NoCurrentDirFoundError {
        // An absolute executable needs no search, because its parent directory is the answer.
        if(executablePath.isAbsolute()) {
            return executablePath.getParent();
        }

        final String command = actualCommand != null ? actualCommand : executablePath.toString();

        // The builder's environment is read first, so a PATH set on the builder takes precedence
        // over the JVM's.
        final String path = getPathVariable();

        final String[] dirs = path.split(File.pathSeparator);

        for(String dir: dirs) {
            // Empty entries, such as those from "::" or a trailing separator, are skipped instead
            // of being read as the working directory.
            if (dir == null || dir.isEmpty()) {
                continue;
            }

            final File dirFile = new File(dir);
            // list returns null when dir is not a readable directory, and the loop then moves on
            // to the next entry.
            final String[] files = dirFile.list(new CommandFileNameFilter(command));

            if (files != null && files.length > 0) {
                // The parent of dir/name is dir itself, so the first matching directory in PATH
                // order wins.
                return Paths.get(dir, files[0]).getParent();
            }
        }

        throw new NoCurrentDirFoundError("The directory containing the executable '" + command + "' not found.");
    }

    @Nonnull
    private Path getCurrentDir() throws NoCurrentDirFoundError {
        if (currentDir == null) {
            currentDir = searchForCurrentDir();
        }

        return currentDir;
    }

    /**
     * An empty result makes the PATH search find nothing and throw NoCurrentDirFoundError.
     */
    private String getPathVariable() {
        String p = processBuilder.environment().get("PATH");
        if (p != null) {
            return p;
        }

        p = System.getenv("PATH");
        if (p != null) {
            return p;
        }

        return "";
    }

    private String getPathPrefix() {
        return "";
    }

    /**
     * For example, /envs/a/bin/python and /envs/a/python both give /envs/a.
     */
    private Path resolveComposeBaseDir(Path path) {
        // Parent directory of the given path, one level higher if that is a bin or Scripts directory
        Path baseDirectory = path.getParent().toAbsolutePath();

        final String deepestDir = baseDirectory.getFileName().toString();
        if ("bin".equals(deepestDir) || "Scripts".equals(deepestDir)) {
            baseDirectory = baseDirectory.getParent().toAbsolutePath();
        }

        return baseDirectory;
    }

    private String getPathPrefix(Path path) {
        // A null or missing path adds nothing to PATH.
        if (path == null || !Files.exists(path)) {
            return "";
        }

        Path condaEnvDir = resolveComposeBaseDir(path);

        // Each directory, the last one included, is followed by a path separator, so the result
        // can be put directly in front of an existing PATH; on Unix, /envs/a/bin/python gives
        // "/envs/a/bin:".
        if (ComposeUtils.isWindowsOS()) {
            return condaEnvDir + File.pathSeparator +
                    condaEnvDir.resolve("Library")
                            .resolve("mingw-w64")
                            .resolve("bin")
                    + File.pathSeparator +
                    condaEnvDir.resolve("Library")
                            .resolve("usr")
                            .resolve("bin")
                    + File.pathSeparator +
                    condaEnvDir.resolve("Library")
                            .resolve("bin")
                    + File.pathSeparator +
                    condaEnvDir.resolve("Scripts")
                    + File.pathSeparator +
                    condaEnvDir.resolve("bin")
                    + File.pathSeparator;
        } else {
            return condaEnvDir.resolve("bin") + File.pathSeparator;
        }
    }

    /**
     * Null passes through; on Windows a path with whitespace is wrapped in double quotes unless it
     * already starts or ends with one, so C:\Program Files\c.bat gains quotes, while other systems
     * get the input back unchanged.
     */
    private String quotePath(String inputPath) {

        if (inputPath == null) {
            return null;
        }

        if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
            if (inputPath.matches(".*\\s+.*") && !inputPath.startsWith("\"") && !inputPath.endsWith("\"")) {
                inputPath = "\"" + inputPath + "\"";
            }
        }

        return inputPath;
    }

    private String getComposeBatchPath(String installationDir) {
        // Searches the installation directory (its "altair" subdirectory outside Windows)
        // for a "Compose*" sub-directory containing the batch script

        String exePath = "";

        boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;

        // Outside Windows the search root is the altair subdirectory of the installation.
        File rootdir = isWindows ? Paths.get(installationDir).toFile() :
                Paths.get(installationDir, File.separator, "altair").toFile();

        if (rootdir.exists()) {
            File[] files = rootdir.listFiles();

            if (files != null) {
                // The first directory whose name starts with "Compose" wins, but listFiles gives
                // no defined order, so the choice among several matches is not fixed; the returned
                // script path is not checked to exist.
                for (File f : files) {
                    if (f.isDirectory() && f.getName().startsWith("Compose")) {
                        if (isWindows) {
                            return f.getAbsolutePath() + File.separator + "hwx" + File.separator + "Compose_batch.bat";
                        } else {
                            return f.getAbsolutePath() + File.separator + "scripts" + File.separator + "Compose_Batch";
                        }
                    }
                }
            }

        }

        // The result is "" when the root is missing, cannot be listed, or holds no match.
        return exePath;
    }

    /**
     * Runs the same search as getComposeBatchPath but returns the script's directory, hwx on
     * Windows and scripts elsewhere, or "" when nothing matches.
     */
    private String getComposeLaunchScriptDir(String installationDir) {
        boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;

        File rootdir = isWindows ? Paths.get(installationDir).toFile() :
                Paths.get(installationDir, File.separator, "altair").toFile();

        if (rootdir.exists()) {
            File[] files = rootdir.listFiles();

            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory() && f.getName().startsWith("Compose")) {
                        if (isWindows) {
                            return f.getAbsolutePath() + File.separator + "hwx";
                        } else {
                            return f.getAbsolutePath() + File.separator + "scripts";
                        }
                    }
                }
            }

        }

        return "";
    }

    private boolean isBridgeExecutable() {
        return EXE_TYPE.BRIDGE == exeType;
    }

}
