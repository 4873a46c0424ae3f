package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;

/**
 * This class supplies methods to create an extension using a local template.
 */
enum ExtensionCreator {
    /**
     * The enum has no constants, so it cannot be instantiated and only holds static helpers.
     */
    ;

    private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());

    static final String VERSION_1_0_0 = new VersionNumber(1, 0, 0).toString();

    private static final String EXTENSION_TEMPLATE_NAME = "extension-template.tempzip";

    static final String PROCESS_OPERATORS_LOCATION = "src/main/resources/com/solrevex/extension/resources/process_operators/";

    static final String HIDDEN_REPO_LOCATION = "src/main/resources/com/solrevex/extension/resources/repository/";

    /**
     * Creates an extension with the given properties and installs it via gradle. The extension template is taken
     * from the {@link ProcessDefinedOperators}' jar resource {@value #EXTENSION_TEMPLATE_NAME}.
     *
     * @param name                The name for the extension and its final jar.
     * @param vendor              The vendor of the extension
     * @param homepage            The homepage of the extension
     * @param folder              The folder with the custom operator files.
     * @param additionalData      Data to be delivered with the extension
     * @param color               The color of the operator group or {@code null} if no color should be set.
     * @param versionNumber       The version
     * @param optionalJars        The folder containing jars to be packaged with the extension.
     * @param calculateDependency if true, the needed dependencies will be calculated
     * @param progressListener    The progress listener of this thread.
     * @return The error which happened in case of an error or null.
     */
    public static CreationError createExtension(String name, String vendor, String homepage, Path folder, Path additionalData,
                                                Color color, String versionNumber, Path optionalJars, boolean calculateDependency, ProgressListener progressListener) {
        progressListener.setTotal(12);
        name = name.trim();
        // fix name
        name = WordUtils.capitalizeFully(name);
        String snakeName = ProcessDefinedOperators.toSnakeCase(name);
        final Plugin plugin = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);
        Path temp;
        try {
            temp = Files.createTempDirectory("custom_extension");
        } catch (IOException e) {
            return new CreationError("Failed to create temporary directory", e);
        }
        // Resolving the snake-case name can throw InvalidPathException, which is reported below as
        // "Invalid name".
        try {
            Path insideTemp = temp.resolve(snakeName);
            progressListener.setCompleted(1);
            CreationError creationError = handleExtraction(plugin, insideTemp);
            if (creationError != null) return creationError;
            progressListener.setCompleted(2);
            try {
                replaceInBuildGradle(name, vendor, homepage, versionNumber, optionalJars, insideTemp);
            } catch (IOException e) {
                return new CreationError("Failed to set extension name and information", e);
            } catch (VersionNumber.VersionNumberException e) {
                return new CreationError("Unparsable version number: " + e.getMessage(), null);
            }
            progressListener.setCompleted(3);
            // Selects the wrapper script name that is passed to every later process call.
            boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
            String gradleExtension = isWindows ? "gradlew.bat" : "gradlew";
            CreationError setupError = gradleSetup(insideTemp, gradleExtension, isWindows);
            if (setupError != null) return setupError;
            progressListener.setCompleted(4);
            // This runs before setColor and copyCustomOperators. The files that adjustPluginInit
            // and setColor edit carry the extension name in their path, and both are touched only
            // after the initialization task has completed.
            CreationError initializationError = initializeExtensionProject(name, insideTemp, gradleExtension);
            if (initializationError != null) return initializationError;
            progressListener.setCompleted(6);
            try {
                setColor(name, color, insideTemp);
            } catch (IOException e) {
                return new CreationError("Failed to set the color", e);
            }
            progressListener.setCompleted(7);
            CreationError error = copyCustomOperators(insideTemp, folder);
            if (error != null) return error;
            progressListener.setCompleted(8);
            error = copyOtherFiles(insideTemp, additionalData);
            if (error != null) return error;
            progressListener.setCompleted(9);
            // Runs after operators and data are copied, because the dependency calculation reads
            // the project folder. A non-null additionalData counts as delivering IO objects.
            error = calculateManifest(calculateDependency, insideTemp, additionalData != null);
            if (error != null) return error;
            progressListener.setCompleted(10);

            int success;
            try {
                // let Gradle install the extension
                success = executeGradleTask(insideTemp, gradleExtension, "installExtension", null);
            } catch (IOException e) {
                return new CreationError("Failed to install the extension", e);
            }
            if (success != 0) {
                return new CreationError("Failed to install the extension. Please look at the Log Panel for more details.", null);
            }
        } catch (InvalidPathException e) {
            return new CreationError("Invalid name", e);
        } catch( RuntimeException e) {
            return new CreationError("Failed to create extension due to unexpected error.", e);
        } finally {
            // Runs on every exit path, including early error returns, so the project folder exists
            // only for the duration of this call.
            try {
                FileUtils.deleteDirectory(temp.toFile());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to delete temp folder", e);
            }
        }
        // null signals success. Every failure returns a CreationError instead.
        return null;
    }

    /**
     * Adds proper dependencies to manifest
     * @param calculateDependency should the dependencies be calculated
     * @param insideTemp target
     * @param hastIOObjects whether additional data is delivered with the extension
     * @return The error which happened in case of an error or null.
     */
    private static CreationError calculateManifest(boolean calculateDependency, Path insideTemp, boolean hastIOObjects) {
        String dependencies;
        try {
            if (calculateDependency) {
                dependencies = DependencyCalculator.calculate(insideTemp, hastIOObjects);
            } else {
                dependencies = DependencyCalculator.calculateVersion(insideTemp, hastIOObjects);
            }
        } catch (IOException e) {
            return new CreationError("Failed to access defining processes", e);
        } catch (XMLException e) {
            return new CreationError("Failed to parse defining processes", e);
        }

        // With null dependencies the "// manifest changes" placeholder stays in build.gradle
        // untouched.
        if (dependencies != null) {
            Path buildGradlePath = insideTemp.resolve("build.gradle");
            try {
                replaceInFile(buildGradlePath, "// manifest changes",
                        "afterEvaluate{\n" +
                                "\tjar {\n" +
                                "\t\tmanifest.attributes(\"Plugin-Dependencies\": \"" + dependencies + "\")\n" +
                                "\t}\n" +
                                "}");
            } catch (IOException e) {
                return new CreationError("Failed to write the extension dependencies", e);
            }
        }
        return null;
    }

    /**
     * Runs the gradle initialization task of the project and adjusts the PluginInit class.
     *
     * @param name The name of the extension
     * @param insideTemp The extension project
     * @param gradleExtension The gradle wrapper executable
     * @return CreationError if failed
     */
    private static CreationError initializeExtensionProject(String name, Path insideTemp, String gradleExtension) {
        try {
            // --noInput lets the initialization task run without waiting for answers on the
            // console.
            int code = executeGradleTask(insideTemp, gradleExtension, "initializeExtensionProject", "--noInput");

            if (code != 0) {
                return new CreationError("Failed to initialize the extension project. Please look at the Log Panel for more details.", null);
            }
        } catch (IOException e) {
            return new CreationError("Failed to initialize the extension project", e);
        }
        LOGGER.info("Initialization task completed");
        // adjust PluginInit so that the operators are registered
        try {
            adjustPluginInit(name, insideTemp);
        } catch (IOException e) {
            return new CreationError("Failed to adjust PluginInit class", e);
        }
        LOGGER.info("Initialization completed");
        return null;
    }

    /**
     * Makes the gradlew executable for Unix environments and tests the gradle setup
     *
     * @param insideTemp The extension project
     * @param gradleExtension The gradle wrapper executable
     * @param isWindows Is a windows environment
     * @return CreationError if failed
     */
    private static CreationError gradleSetup(Path insideTemp, String gradleExtension, boolean isWindows) {
        // chmod a+x is used only on non-Windows systems, where gradlew must be executable. Windows
        // runs gradlew.bat directly.
        if(!isWindows) {
            try {
                int code = makeExecutable(insideTemp, gradleExtension);
                if (code != 0) {
                    return new CreationError("Cannot make gradlew executable. Please look at the Log Panel for more details", null);
                }
                LOGGER.info("Made gradlew executable");
            } catch (IOException e) {
                return new CreationError("Cannot make gradlew executable", e);
            }
        }

        // test gradle
        int returnCode;
        try {
            // Running "--version" checks that the wrapper and JDK work before any real task runs.
            // A non-zero exit code is reported as a setup problem.
            returnCode = executeGradleTask(insideTemp, gradleExtension, "--version", null);
        } catch (IOException e) {
            return new CreationError("Failed to test gradle setup", e);
        }
        if (returnCode != 0) {
            return new CreationError("Gradle setup failed. Do you have a JDK installed and JAVA_HOME set correctly? " +
                "Please look at the Log Panel for more details", null);
        }
        LOGGER.info("Gradle setup test successful");
        return null;
    }

    /**
     * Extracts the extension template
     *
     * @param plugin The plugin that contains the template
     * @param insideTemp The target of the extraction
     * @return CreationError if failed
     */
    private static CreationError handleExtraction(Plugin plugin, Path insideTemp) {
        InputStream resourceStreamFullName;
        try {
            // The stream is not closed here. extract closes it through the enclosing
            // ZipInputStream.
            resourceStreamFullName = ProcessDefinedOperators.getResourceStreamFullName(plugin, EXTENSION_TEMPLATE_NAME);
        } catch (IOException e) {
            return new CreationError("Failed to open bundled extension template", e);
        }
        try {
            ExtensionCreator.extract(resourceStreamFullName, insideTemp.toFile());
        } catch (IOException e) {
            return new CreationError("Failed to unpack extension template", e);
        }
        return null;
    }

    /**
     * Adds custom code to PluginInit so that our operators are registered.
     *
     * @param name the pretty name of the extension
     * @param insideTemp the extension project
     * @throws IOException if writing in target file went wrong
     */
    private static void adjustPluginInit(String name, Path insideTemp) throws IOException {
        String nameInClasses = name.replace(" ", "");
        // For "My Extension" this resolves to
        // src/main/java/com/solrevex/extension/my_extension/PluginInitMyExtension.java.
        Path pluginInitLocation = insideTemp.resolve("src/main/java/com/solrevex/extension/" + name.toLowerCase().replace(" ", "_") + "/PluginInit" + nameInClasses + ".java");
        // The replacement keeps the original import line and appends the new one after it.
        replaceInFile(pluginInitLocation, "import com.solrevex.gui.MainFrame;",
            "import com.solrevex.gui.MainFrame;\n" +
                "import com.solrevex.extension.processdefined.ProcessDefinedOperators;");
        // The empty initPlugin body is replaced by a call that registers the process defined
        // operators for this plugin class.
        replaceInFile(pluginInitLocation, "public static void initPlugin() {}",
            "public static void initPlugin() {\n" +
                "\t\t\tProcessDefinedOperators.registerAll(PluginInit" + nameInClasses + ".class);\n" +
                "\t\t}");
    }

    /**
     * Sets the color of the process defined group folder.
     *
     * @param name       The extension name
     * @param color      The color to set the folder to.
     * @param insideTemp path to the extension's root folder
     */
    private static void setColor(String name, Color color, Path insideTemp) throws IOException {
        if (color != null) {
            String nameInClasses = name.replace(" ", "");
            // Red, green and blue as two-digit lowercase hex, for example Color(255, 128, 0) gives
            // "#ff8000". Alpha is ignored.
            String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
            Path groupsNamePropertiesLocation = insideTemp.resolve("src/main/resources/com/solrevex/extension/resources/groups" + nameInClasses + ".properties");
            replaceInFile(groupsNamePropertiesLocation, "#group.example_group.color = #ffffff", "group..color = " + hex);
        }
    }

    /**
     * Replaces some values in the future build.gradle file
     *
     * @param name The name of the extension
     * @param vendor The extension vendor
     * @param homepage The extension homepage
     * @param versionNumber The target version of the extension
     * @param optionalJars Location of optional jars as a Path
     * @param insideTemp The extension project
     * @throws IOException if writing in target file went wrong
     * @throws VersionNumber.VersionNumberException if the version number could not be parsed.
     */
    private static void replaceInBuildGradle(String name, String vendor, String homepage, String versionNumber, Path optionalJars, Path insideTemp) throws IOException {
        String buildGradleName = "build.gradle";
        Path buildGradlePath = insideTemp.resolve(buildGradleName);
        replaceInFile(buildGradlePath, "name 'Template'", "name '" + name + "'");
        if (vendor != null && !vendor.isEmpty()) {
            replaceInFile(buildGradlePath, "//vendor = \"SolreVex GmbH\"", "vendor = \"" + vendor + "\"");
        }
        if (homepage != null && !homepage.isEmpty()) {
            replaceInFile(buildGradlePath, "//homepage = \"www.solrevex.com\"", "homepage = \"" + homepage + "\"");
        }
        // An empty value or exactly "1.0.0" keeps the template's version line. Only other values
        // are parsed, and a parse failure surfaces to the caller as VersionNumberException.
        if (versionNumber != null && !versionNumber.isEmpty() && !VERSION_1_0_0.equals(versionNumber)) {
            VersionNumber number = new VersionNumber(versionNumber);
            String sureVersionString = number.getShortLongVersion();
            replaceInFile(insideTemp.resolve("gradle.properties"), "version=1.0.0", "version=" + sureVersionString);
        }
        if(optionalJars != null){
            // Backslashes become forward slashes so a Windows path such as C:\jars is written as
            // C:/jars inside the quoted Gradle string. Only *.jar files directly in that folder
            // are matched.
            replaceInFile(buildGradlePath, "//compile 'com.google.guava:guava:26.0'", "compile fileTree(dir: '" + optionalJars.toAbsolutePath().toString().replace("\\", "/") + "', include: '*.jar')");
        }
    }

    /**
     * Copies custom operator files from the given folder into the project. Creates directories as needed.
     *
     * @param location The extension project
     * @param folder The folder which has all custom operators
     * @return The error which happened in case of an error or null.
     */
    private static CreationError copyCustomOperators(Path location, Path folder) {
        if (!Files.exists(folder) || !Files.isDirectory(folder)) {
            return new CreationError("Folder " + folder.toAbsolutePath().toString() + " does not exist", null);
        }
        List<String> cusOpFiles = new ArrayList<>();
        Path newDir = location.resolve(PROCESS_OPERATORS_LOCATION);
        try {
            // Only the last folder level is created. Its parents must already exist in the
            // extracted template, otherwise this fails with an IOException.
            Files.createDirectory(newDir);
        } catch (FileAlreadyExistsException fe) {
            // Directory already exists, thus nothing to do
        } catch (IOException e) {
            return new CreationError("Unable to create custom operator directory", e);
        }
        // Only *.cusop files directly in the folder are copied. Subfolders and other files are
        // ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.cusop")) {
            for (Path entry : stream) {
                String nameWithExtension = entry.getFileName().toString();
                // Only the last ".cusop" is cut off, so "a.cusop" gives "a" and "x.cusop.cusop"
                // gives "x.cusop".
                String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
                Path dest = newDir.resolve(nameWithExtension);
                Files.copy(entry, dest);
                cusOpFiles.add(nameWithoutExtension);
            }
        } catch (IOException e) {
            return new CreationError("Failed to copy from folder " + folder.toAbsolutePath().toString(), e);
        }
        // CONTENTS is written even when no operator was found; in that case it receives no
        // entries.
        CreationError contentsError = setupContents(cusOpFiles, newDir);
        if (contentsError != null) {
            return contentsError;
        }
        if (cusOpFiles.isEmpty()) {
            LOGGER.warning("No .cusop files found in the specified folder " + folder.toAbsolutePath().toString());
        } else {
            LOGGER.info("Successfully copied " + cusOpFiles.size() + " custom operator files.");
        }
        return null;
    }

    /**
     * Zips up all files from the given folder and adds it to the extension. Uses the location to either create the
     * needed directory or to place the zip file.
     *
     * @param location The extension project
     * @param folder The folder to copy
     * @return The error which happened in case of an error or null.
     */
    private static CreationError copyOtherFiles(Path location, Path folder) {
        // Additional data is optional. Without a folder, no data archive and no timestamp file are
        // created.
        if (folder == null) return null;
        if (!Files.exists(folder) || !Files.isDirectory(folder)) {
            return new CreationError("Folder " + folder.toAbsolutePath().toString() + " does not exist", null);
        }
        Path newDir = location.resolve(HIDDEN_REPO_LOCATION);
        // "data" is a zip archive despite having no file extension.
        Path zipFile = newDir.resolve("data");
        try {
            // create necessary directories and file
            Files.createDirectories(newDir);
            Files.createFile(zipFile);
        } catch (FileAlreadyExistsException fe) {
            // File already exists, thus nothing to do
        } catch (IOException e) {
            return new CreationError("Unable to create directory or file", e);
        }
        // copy all files in folder into one zip file (data)
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (Path entry : stream) {
                zos.putNextEntry(new ZipEntry(folder.relativize(entry).toString()));
                Files.copy(entry, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            return new CreationError("Failed to copy from folder " + folder.toAbsolutePath().toString(), e);
        }
        // add a time stamp of the creation next to the data
        Path timestamp = newDir.resolve("timestamp");
        // Eight bytes holding the current epoch milliseconds in ByteBuffer's default big-endian
        // order.
        byte[] bytes = ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).array();
        try {
            Files.write(timestamp, bytes);
        } catch (IOException e) {
            return new CreationError("Failed to create timestamp file", e);
        }
        return null;
    }

    /**
     * Sets up the contents
     * @param cusOpFiles The filenames
     * @param newDir Where to save the contents-file
     * @return The error which happened in case of an error or null.
     */
    private static CreationError setupContents(List<String> cusOpFiles, Path newDir) {
        Path contents = newDir.resolve("CONTENTS");
        try {
            Files.createFile(contents);
        } catch (FileAlreadyExistsException fe) {
            // contents already exists, thus nothing to do
        } catch (IOException e) {
            return new CreationError("Unable to create contents file", e);
        }
        try {
            // Entries are joined with "\n" and no trailing newline, for example ["a", "b"] gives
            // "ENTRY a\nENTRY b". The text is appended, so a CONTENTS file that already exists
            // keeps its previous content.
            writeLine(contents, cusOpFiles.stream().map(name -> "ENTRY " + name).collect(Collectors.joining("\n")));
        } catch (IOException e) {
            return new CreationError("Failed to write contents file", e);
        }
        return null;
    }

    /**
     * Helper method to remove last occurrence of a string
     *
     * @param string The string to convert
     * @param toReplace The string to remove
     * @return The string without the last occurrence
     */
    private static String removeLast(String string, String toReplace) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos)
                + string.substring(pos + toReplace.length());
        } else {
            return string;
        }
    }

    private static void writeLine(Path path, String newLine) throws IOException {
        try {
            Files.write(path, newLine.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException ioe) {
            throw new IOException("Failed add custom operator to operator list.", ioe);
        }
    }

    /**
     * Replaces all occurrences of a string in the given file
     *
     * @param where File to change
     * @param what String to change
     * @param by New value
     * @throws IOException if reading or writing the file went wrong
     */
    private static void replaceInFile(Path where, String what, String by) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        // The whole file is read into memory and decoded as UTF-8, and it is written back in the
        // same charset.
        String content = new String(Files.readAllBytes(where), charset);
        // String.replace swaps every literal occurrence with no regex handling; if the anchor text
        // is absent the file is rewritten unchanged and no error is raised, so a template that
        // lacks an anchor is silently left as it is.
        content = content.replace(what, by);
        Files.write(where, content.getBytes(charset));
    }

    /**
     * Executes a gradle task in the given directory
     *
     * @param pathToGradleProject The gradle project to run the task in
     * @param gradlewExecutable The gradle wrapper executable
     * @param gradleTask The gradle task
     * @param parameter A parameter of the gradle task
     * @return exit code of gradle process or -1 if it could not be retrieved
     * @throws IOException if writing/reading went wrong
     */
    private static int executeGradleTask(Path pathToGradleProject, String gradlewExecutable, String gradleTask, String parameter) throws IOException {
        ProcessBuilder processBuilder;
        if(parameter == null){
            processBuilder = new ProcessBuilder(
                    pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString(),
                    "-u",
                    gradleTask);
        }else{
            processBuilder = new ProcessBuilder(
                    pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString(),
                    "-u",
                    gradleTask,
                    parameter);
        }
        return executeProcess(pathToGradleProject, processBuilder);
    }

    /**
     * Makes the gradle wrapper executable
     *
     * @param pathToGradleProject The gradle project to run the task in
     * @param gradlewExecutable The gradle wrapper executable
     * @return exit code of the chmod process or -1 if it could not be retrieved
     * @throws IOException if writing/reading went wrong
     */
    private static int makeExecutable(Path pathToGradleProject, String gradlewExecutable) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(
                "chmod",
                "a+x",
                pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString()
        );
        return executeProcess(pathToGradleProject, processBuilder);
    }

    /**
     * Executes a process.
     *
     * @param pathToGradleProject The directory to run the process in
     * @param processBuilder which contains the process definition
     * @return exit code of the process or -1 if it could not be retrieved
     * @throws IOException if writing/reading went wrong
     */
    private static int executeProcess(Path pathToGradleProject, ProcessBuilder processBuilder) throws IOException {
        processBuilder.directory(pathToGradleProject.toFile());
        // Standard error is merged into standard output, so the single stream handed to
        // InputStreamLogger carries both.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectError(ProcessBuilder.Redirect.PIPE);
        Process process = processBuilder.start();
        InputStreamLogger.log(process.getInputStream(), LOGGER);

        // ensure that we are done
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as -1, which every caller treats as a failed step.
            return -1;
        }

    }

    /**
     * Extracts the given zip stream into the target folder.
     *
     * @param stream the stream to extract.
     * @param target the place to put the content of the stream into.
     * @throws IOException If something goes wrong.
     */
    private static void extract(InputStream stream, File target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            // iterates over entries in the zip file
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // we do not allow paths outside the target directory
                File file = new File(target, entry.getName());
                // Zip-slip guard: each entry path, once normalized, must stay inside the target
                // folder, so an entry such as "../x" is rejected and aborts the whole extraction
                // before anything is written for it.
                if (!file.toPath().normalize().startsWith(target.toPath())) {
                    throw new IOException("Not allowed to start with " + target.toPath());
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // FileUtils.openOutputStream creates missing parent folders, so file entries
                    // unpack even when the archive has no explicit directory entry for their
                    // folder.
                    try (OutputStream out = FileUtils.openOutputStream(file)) {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this copies exactly one entry's data; only the output is closed here and
                        // the zip stream stays open for the next entry.
                        IOUtils.copy(zip, out);
                    }
                }
            }
        }
    }

    /**
     * A creation error with a message (for the dialog).
     */
    static class CreationError {
        private final String message;
        private final Exception exception;

        CreationError(String message, Exception exception) {
            this.message = message;
            this.exception = exception;
        }

        Exception getException() {
            return exception;
        }

        String getMessage() {
            return message;
        }
    }
}
