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

import javax.annotation.Nonnull;

/**
 * Wrapper class for calling OML batch functionality.
 */
public class ComposeProcessBuilder {

    private final String executableName;
    private final Path executablePath;
    private final ProcessBuilder processBuilder;

    /**
     * Indicates that the directory containing the Compose script could not be found.
     */
    private static class NoCurrentDirFoundError extends Exception{
        private static final long serialVersionUID = -1320764480366571501L;

        public NoCurrentDirFoundError(String msg){
            super(msg);
        }
    }

    /**
     * Name of the command to search for on the PATH, if it differs from {@code executableName}.
     */
    private String actualCommand = null;

    /**
     * The directory containing the OML executable.
     */
    private Path currentDir = null;

    /**
     * A FilenameFilter that accepts case-insensitive matches.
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
     * Create a ProcessBuilder for running Compose Script with the given arguments.
     * @param installationPath The Altair installation directory containing the Compose installation.
     * @param arguments One or more arguments to supply to the Compose Script executable.
     */
    public ComposeProcessBuilder(String installationPath, String... arguments){
        // executableName is "" when no Compose* directory is found under the installation root.
        // That empty name then fails ComposeSetupTester.COMPOSESCRIPT_NAME_REGEX, which is how
        // callers detect a missing installation.
        executableName = getComposeBatchPath(installationPath);
        executablePath = Paths.get(executableName);
        List<String> args = new ArrayList<>();
        // The executable is always command element 0. start() skips element 0 when logging, and
        // setArguments and setComposeArguments rebuild the list the same way.
        args.add(quotePath(executableName));
        args.addAll(Arrays.asList(arguments));
        processBuilder = new ProcessBuilder(args);
    }

    /**
     * Start Compose Script script with the configured arguments.
     * @throws IOException If the script cannot be started.
     */
    public Process start() throws IOException {

        // The prefix is prepended to the PATH the child process sees. The no-argument
        // getPathPrefix() returns "", so PATH currently passes through unchanged.
        String oldPath = getPathVariable();
        String newPath = getPathPrefix() + oldPath;
        processBuilder.environment().put("PATH", newPath);

        // The executable is logged unquoted, followed by the remaining elements joined by spaces.
        // skip(1) keeps the executable from appearing twice.
        String logMessage = String.format("Command: %s %s", executableName,
                processBuilder.command().stream().skip(1).reduce((s1, s2) -> s1 + " " + s2).orElse(""));
        LogService.getRoot().finest(logMessage);
        return processBuilder.start();
    }

    /**
     * @see ProcessBuilder#redirectErrorStream
     * @param redirectErrorStream
     */
    public void redirectErrorStream(boolean redirectErrorStream) {
        processBuilder.redirectErrorStream(redirectErrorStream);
    }

    /**
     * @see ProcessBuilder#redirectError
     * @param stream
     */
    public void redirectError(ProcessBuilder.Redirect stream) {
        processBuilder.redirectError(stream);
    }

    /**
     * @see ProcessBuilder#directory()
     * @param directory
     */
    public void directory(File directory) {
        processBuilder.directory(directory);
    }

    /**
     * Set the runner to execute in "version" mode.
     */
    public void setVersionArguments() {
        setArguments("-withgui", "-e", "version");
    }

    /**
     * Set arguments for OML.
     * @param arguments
     */
    public void setArguments(String... arguments){
        // This replaces the whole command list, so arguments given to the constructor or to an
        // earlier call are discarded.
        LogService.getRoot().finest("Compose arguments: " + Arrays.asList(arguments));
        List<String> args = new ArrayList<>();
        args.add(quotePath(executableName));
        args.addAll(Arrays.asList(arguments));
        processBuilder.command(args);
    }

    /**
     * Set arguments for OML. 
     * It allows for multiple input files at the end.
     * 
     * @param inputfiles List of one or more input files.
     * @param arguments
     */
    public void setComposeArguments(List<String> inputfiles, String... arguments){
        // The order is executable, then options, then all input files after the last option.
        List<String> args = new ArrayList<>();
        args.add(quotePath(executableName));
        args.addAll(Arrays.asList(arguments));
        args.addAll(inputfiles);
        processBuilder.command(args);
    }

    /**
     * Returns the name of the OML executable.
     * @return
     */
    public String getExecutableName() {
        return executableName;
    }

    /**
     * Returns the absolute path to the OML executable.
     * @return
     */
    public String getFullExecutablePath() {
        // An absolute path is returned as-is, without checking that the file exists. A failed PATH
        // lookup is rethrown as the unchecked InvalidPathException, which convertToAbsolutePath
        // catches.
        if (executablePath.isAbsolute()) {
            return executablePath.toString();
        }

        try {
            return getCurrentDir().resolve(executableName).toString();
        }
        catch (NoCurrentDirFoundError noCurrentDirFoundError)
        {
            throw new InvalidPathException(executableName,
                    noCurrentDirFoundError.getMessage());
        }
    }

    /**
     * Take a sequence of relative paths, e.g., "dir1:dir2:blah/x/y", and
     * an absolute directory, e.g. "/abs/path", and
     * return a sequence of absolute paths, e.g., "/abs/path/dir1:/abs/path/dir2:/abs/path/blah/x/y".
     * @param dir The directory from which the absolute paths should begin.
     * @param relativeOsPaths A sequence of paths, separated by OS-specific delimiters.
     * @return A sequence of absolute paths with OS-specific delimiters.
     */
    private String makePathsAbsolute(Path dir, String relativeOsPaths) {
        // Without this guard, "" would split into [""] and resolve to dir itself.
        if (relativeOsPaths.length() == 0)
            return "";

        return Arrays.stream(relativeOsPaths.split(File.pathSeparator))
                .map(relativePath -> Paths.get(relativePath))
                .map(dir::resolve)
                .map(p -> p.toAbsolutePath().toString())
                .reduce((s1, s2) -> s1 + File.pathSeparator + s2)
                .orElse("");
    }

    /**
     * Searches the PATH to see if the executable is on the PATH.
     * @return The directory containing the OML executable
     * @throws NoCurrentDirFoundError If the executable is not found,
     * or the directory containing the named executable is not found.
     */
    private Path searchForCurrentDir() throws NoCurrentDirFoundError {

        // For an absolute executable the PATH is never consulted. The parent is returned even if
        // it does not exist.
        if (executablePath.isAbsolute()) {
            return executablePath.getParent();
        }

        String command = actualCommand != null ?
                actualCommand : executableName;

        String path = getPathVariable();

        // Search each PATH directory for the executable.
        String[] dirs = path.split(File.pathSeparator);
        for (String dir : dirs) {
            // Empty entries, as in "a::b" or a trailing separator, are skipped, so the working
            // directory is not searched implicitly.
            if (dir != null && !dir.isEmpty()) {
                File dirFile = new File(dir);
                // The filter ignores case, so "compose_batch.bat" in a PATH directory matches the
                // name "Compose_batch.bat".
                String[] files = dirFile.list(new CommandFileNameFilter(command));

                // Could happen if PATH directory does not exist.
                if (files != null && files.length > 0) {
                    // The first PATH entry holding a match wins, following PATH order. The parent
                    // of dir/file is dir itself.
                    return Paths.get(dir, files[0]).getParent();
                }
            }
        }

        throw new NoCurrentDirFoundError(
                  "The directory containing the executable '" + command + "' not found.");
    }

    /**
     * Returns the directory containing the OML executable.  Caches the result.
     * @return
     */
    @Nonnull
    private Path getCurrentDir() throws NoCurrentDirFoundError {
        // Only a successful search is cached. After a NoCurrentDirFoundError, currentDir stays
        // null and the next call searches again.
        if (currentDir == null) {
            currentDir = searchForCurrentDir();
        }
        return currentDir;
    }

    private boolean isCondaDistribution()
    {
        Path dir;
        try {
            dir = getCurrentDir();
            // An absolute executable bypasses the PATH search, so its directory's existence must
            // be checked here.
            if(!dir.toFile().exists()) {
                throw new NoCurrentDirFoundError("Directory not found.");
            }
        }
        catch (NoCurrentDirFoundError noCurrentDirFoundError) {
            String cmd = actualCommand == null ? executableName : actualCommand;
            LogService.getRoot().finest(String.format("Cannot find command '%s'.", cmd));
            return false;
        }

        // Path.endsWith compares whole name elements, so ".../bin" matches but ".../mybin" does
        // not.
        if (dir.endsWith("bin"))
            dir  = dir.getParent();

        return Objects.requireNonNull(
                dir.toFile().list((containingDir, name) -> "conda-meta".equalsIgnoreCase(name)))
                    .length > 0;
    }

    /**
     * Tests if the current OS is Windows.
     * @return
     */
    private static boolean isWindowsOS() {
        return SystemInfoUtilities.getOperatingSystem() ==
                SystemInfoUtilities.OperatingSystem.WINDOWS;
    }

    /**
     * Looks for PATH variable in the processBuilder, then
     * checks the OS environment variables.
     * @return The PATH variable; "" if not found.
     */
    private String getPathVariable() {
        // ProcessBuilder.environment() starts as a copy of the JVM environment, so this normally
        // finds PATH, including any value already stored by start().
        String p = processBuilder.environment().get("PATH");
        if (p != null)
            return p;

        p = System.getenv("PATH");
        if (p != null)
            return p;

        return "";
    }

    /**
     * Get extra paths to add to the PATH variable.  Currently,
     * no extra paths are added.
     * @return
     */
    private String getPathPrefix() {
        return "";
    }

    /**
     * Returns the base directory containing the Compose Script files.
     * @param path Absolute path to the Compose executable.
     * @return
     */
    private Path resolveComposeBaseDir(Path path) {
        // Example: /opt/env/bin/Compose_batch gives /opt/env, and /opt/env/tools/Compose_batch
        // gives /opt/env/tools. The match on "bin" and "Scripts" is case-sensitive.
        Path baseDirectory = path.getParent().toAbsolutePath();
        String deepestDir = baseDirectory.getFileName().toString();
        if ("bin".equals(deepestDir) || "Scripts".equals(deepestDir)) {
            baseDirectory = baseDirectory.getParent().toAbsolutePath();
        }

        return baseDirectory;
    }

    /**
     * For a given absolute executable path, return the folder paths to prefix to the PATH.
     * For Windows, the following directories are prefixed:
     *      .:Library/mingw-w64/bin:Library/usr/bin:Library/bin:Scripts:bin:
     * For other OS, the following directories are prefixed:
     *      bin:
     * @param path Absolute path to the Compose executable.
     * @return String of path to prefix.  An empty string if not found.
     */
    private String getPathPrefix(Path path) {

        // A missing file yields "", so no directories derived from a nonexistent path reach PATH.
        if (path == null || !Files.exists(path)) {
            return "";
        }
        Path condaEnvDir = resolveComposeBaseDir(path);

        if (isWindowsOS()) {
            // Example: with base C:\env the result starts "C:\env;C:\env\Library\mingw-w64\bin;"
            // and ends "C:\env\bin;". The trailing separator lets the string be placed directly
            // before the old PATH.
            return condaEnvDir + File.pathSeparator +
                    condaEnvDir             .resolve("Library").resolve("mingw-w64").resolve("bin") + File.pathSeparator +
                    condaEnvDir             .resolve("Library").resolve("usr")       .resolve("bin") + File.pathSeparator +
                    condaEnvDir             .resolve("Library").resolve("bin")                       + File.pathSeparator +
                    condaEnvDir             .resolve("Scripts")                                      + File.pathSeparator +
                    condaEnvDir             .resolve("bin")                                          + File.pathSeparator;
        }
        else {
            return condaEnvDir             .resolve("bin")                                           + File.pathSeparator;
        }
    }

    /**
     * Add quotes if a path string has whitespace and on Windows.
     * @param inputPath
     * @return
     */
    private String quotePath(String inputPath) {
        if(inputPath == null)
            return null;
        // Example: C:\Program Files\x.bat becomes "C:\Program Files\x.bat" in quotes. A value
        // already quoted at either end, or with no whitespace, is left as is. Other operating
        // systems never quote.
        if(SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
            if(inputPath.matches(".*\\s+.*") && !inputPath.startsWith("\"") && !inputPath.endsWith("\""))
                inputPath = "\"" + inputPath + "\"";
        }
        return inputPath;
    }

    /**
     * Builds the OML batch path from the given installationDir path.
     * @param installationDir
     * @return
     */
    private String getComposeBatchPath(String installationDir){
        String exePath = "";
        boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.
                                               OperatingSystem.WINDOWS;
        // On Windows the installation directory is scanned directly. Elsewhere its "altair"
        // subdirectory is scanned, e.g. /usr/local/altair/2024 becomes
        // /usr/local/altair/2024/altair.
        File rootdir = isWindows ? Paths.get(installationDir).toFile() :
                                   Paths.get(installationDir, File.separator, "altair").toFile();
        if (rootdir.exists()) {
            // listFiles() gives no guaranteed order, so when several Compose* directories exist,
            // any one of them may be picked.
            File[] files = rootdir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory() && f.getName().startsWith("Compose") ) {
                        if (isWindows) {
                            return f.getAbsolutePath() + File.separator + "hwx" + File.separator + "Compose_batch.bat";
                        } else {
                            return f.getAbsolutePath() + File.separator + "scripts" + File.separator + "Compose_Batch";
                        }
                    }
                }
            }
        }
        // "" is returned when the root is missing, cannot be listed, or has no Compose* directory.
        return exePath;
    }

}
