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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Creates an extension based on exported operators in a folder
 *
 */
enum ExtensionCreator {
	/**
	 * An enum without constants is a holder of static methods that cannot be instantiated.
	 */
	;

	static final String VERSION_1_0_0 = new VersionNumber(1, 0, 0).toString();

	static final String PROCESS_OPERATORS_LOCATION = "src/main/resources/com/solrevex/extension/resources/process_operators/";
	private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());
	private static final String EXTENSION_TEMPLATE_NAME = "extension-template.tempzip";

	/**
	 * Creates a custom SolreVex extension based on the template in \resources\com\rapidminer\extension\resources\extension-template.tempzip
	 *  @param name         of the extension
	 * @param vendor       vendor of the extension
	 * @param homepage     homepage of the extension
	 * @param folder       where the .cusop files of exported operators reside
	 * @param color        color to paint nameless operators
	 * @param versionNumber string for the version number of the extension, can also be {@code null}
	 * @param optionalJars path to a folder with JARs that contain the operator implementations; or {@code null} if those operators are part of the same extension
	 * @param calculateDependencies if set to {@code true}, will calculate the dependencies of the processes used by the operators and include that information in the extension file
	 * @param progressListener the progressListener for this task
	 * @return {@code null} if the extension could be created, otherwise the error that occurred
	 */
	public static CreationError createExtension(String name, String vendor, String homepage, Path folder, Color color, String versionNumber, Path optionalJars, boolean calculateDependencies, ProgressListener progressListener) {
		// Progress uses fixed checkpoints. 10 is reached only when dependencies are calculated,
		// otherwise the last reported value is 8.
		progressListener.setTotal(calculateDependencies ? 12 : 10);
		// strip and uppercase where needed
		name = name.trim();
		// capitalizeFully lowercases then capitalizes each word, e.g. "my EXT" gives "My Ext".
		// Class and file names derived later depend on this form.
		name = WordUtils.capitalizeFully(name);

		String snakeName = ProcessDefinedOperators.toSnakeCase(name);

		final Plugin plugin = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);

		// The directory is created outside the try, so the finally block always has a folder to
		// delete and an early failure needs no cleanup.
		Path temp;
		try {
			temp = Files.createTempDirectory("custom_extension");
		} catch (IOException e) {
			return new CreationError("Failed to create temporary directory", e);
		}
		try {
			Path insideTemp = temp.resolve(snakeName);

			//unzip extension template
			progressListener.setCompleted(1);
			// Every later step edits or runs files from the template, so extraction comes first.
			CreationError extractionError = handleExtraction(plugin, insideTemp);
			if (extractionError != null) {
				return extractionError;
			}

			//replace gradle configuration
			progressListener.setCompleted(2);
			try {
				// The configuration edits are in place before any Gradle task runs.
				replaceInBuildGradle(name, vendor, homepage, versionNumber, optionalJars, insideTemp);
			} catch (IOException e) {
				return new CreationError("Failed to set extension name and information", e);
			} catch (VersionNumber.VersionNumberException e) {
				return new CreationError("Unparsable version number: " + e.getMessage(), null);
			}

			// figure out gradle stuff
			// check execution rights
			progressListener.setCompleted(3);
			boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
			String executable = isWindows ? "gradlew.bat" : "gradlew";
			// ZipInputStream extraction does not keep Unix file permissions. So on non-Windows
			// systems gradlew must be made executable before any Gradle call.
			CreationError setupError = gradleSetup(insideTemp, executable, isWindows);
			if (setupError != null) {
				return setupError;
			}
			progressListener.setCompleted(4);
			// call task initializeExtensionProject
			CreationError initializationError = initializeExtensionProject(name, insideTemp, executable);
			if (initializationError != null) {
				return initializationError;
			}
			progressListener.setCompleted(6);
			try {
				// Edits a file whose name is derived from the extension name, so it runs after
				// initializeExtensionProject.
				setColor(name, color, insideTemp);
			} catch (IOException e) {
				return new CreationError("Failed to set the color", e);
			}

			// copy custom operator files
			progressListener.setCompleted(7);
			CreationError copyError = copyCustomOperators(insideTemp, folder);
			if (copyError != null) {
				return copyError;
			}

			progressListener.setCompleted(8);
			// calculate process dependencies
			if (calculateDependencies) {
				CreationError calcError = calculateDependencies(insideTemp);
				if (calcError != null) {
					return calcError;
				}
				progressListener.setCompleted(10);
			}

			try {
				// Any nonzero exit code, including -1 from an interrupt, counts as failure.
				int successful = executeGradleTask(insideTemp, executable, "installExtension", null);
				if (successful != 0) {
					return new CreationError("Failed to install the extension. Please look at the Log Panel for more details.", null);
				}
			} catch (IOException e) {
				return new CreationError("Failed to install the extension", e);
			}
			// A null result means the extension was created and installed.
			return null;
		} catch (final InvalidPathException e) {
			return new CreationError("Invalid name", e);
		} catch (final RuntimeException e) {
			return new CreationError("Failed to create extension due to unexpected error.", e);
		} finally {
			try {
				FileUtils.deleteDirectory(temp.toFile());
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to delete temp folder", e);
			}
		}
	}

	private static CreationError calculateDependencies(Path insideTemp) {
		String dependencies;
		try {
			dependencies = DependencyCalculator.calculate(insideTemp);
		} catch (IOException e) {
			return new CreationError("Failed to access defining processes", e);
		} catch (XMLException e) {
			return new CreationError("Failed to parse defining processes", e);
		}

		//append dependencies
		Path buildGradlePath = insideTemp.resolve("build.gradle");
		try {
			// Expands the "// manifest changes" marker into a block that sets the
			// Plugin-Dependencies jar manifest attribute after project evaluation.
			replaceInFile(buildGradlePath, "// manifest changes", "afterEvaluate{\n" +
					"\tjar {\n" +
					"\t\tmanifest.attributes(\"Plugin-Dependencies\": \""+dependencies+"\")\n" +
					"\t}\n" +
					"}");
		} catch (IOException e) {
			return new CreationError("Failed to write the extension dependencies", e);
		}
		return null;
	}

	private static CreationError initializeExtensionProject(String name, Path insideTemp, String executable) {
		try {
			// --noInput is passed so the task does not ask for console input.
			int code = executeGradleTask(insideTemp, executable, "initializeExtensionProject", "--noInput");
			if (code != 0) {
				return new CreationError("Failed to initialize the extension project. Please look at the Log Panel for more details.", null);
			}
		} catch (IOException e) {
			return new CreationError("Failed to initialize the extension project", e);
		}
		LOGGER.info("Initialization task completed");
		// adjust PluginInit
		try {
			adjustPluginInit(name, insideTemp);
		} catch (IOException e) {
			return new CreationError("Failed to adjust PluginInit class", e);
		}
		LOGGER.info("Initialization completed");
		return null;
	}

	private static CreationError gradleSetup(Path insideTemp, String executable, boolean isWindows) {
		if (!isWindows) {
			try {
				int code = makeExecutable(insideTemp, executable);
				if (code != 0) {
					return new CreationError("Cannot make gradlew executable. Please look at the Log Panel for more details", null);
				}
				LOGGER.info("Made gradlew executable");
			} catch (IOException e) {
				return new CreationError("Cannot make gradlew executable", e);
			}
		}

		int returnCode;
		try {
			// Running --version checks that the wrapper works at all before any real task is run.
			returnCode = executeGradleTask(insideTemp, executable, "--version", null);
		} catch (IOException e) {
			return new CreationError("Failed to test gradle setup", e);
		}
		if (returnCode != 0) {
			return new CreationError("Gradle setup failed. Do you have a JDK installed and JAVA_HOME set correctly? Please look at the Log Panel for more details", null);
		}
		LOGGER.info("Gradle setup test successful");
		return null;
	}

	private static CreationError handleExtraction(Plugin plugin, Path insideTemp) {
		InputStream resourceStreamFullName;
		try {
			resourceStreamFullName = ProcessDefinedOperators.getResourceStreamFullName(plugin, EXTENSION_TEMPLATE_NAME);
		} catch (IOException e) {
			return new CreationError("Failed to open bundled extension template", e);
		}
		try {
			// Closing the ZipInputStream in extract also closes this resource stream.
			extract(resourceStreamFullName, insideTemp.toFile());
		} catch (IOException e) {
			return new CreationError("Failed to unpack extension template", e);
		}
		return null;
	}

	private static void adjustPluginInit(String name, Path insideTemp) throws IOException {
		String nameInClasses = name.replace(" ", "");
		// The paths follow the capitalized name, e.g. "My Ext" gives package folder my_ext and
		// class PluginInitMyExt.
		Path pluginInitLocation = insideTemp.resolve("src/main/java/com/solrevex/extension/" + name.toLowerCase().replace(" ", "_") + "/PluginInit" + nameInClasses + ".java");

		replaceInFile(pluginInitLocation, "import com.solrevex.gui.MainFrame;", "import com.solrevex.gui.MainFrame;\nimport com.solrevex.extension.processdefined.ProcessDefinedOperators;");
		// This is an exact-text match on the template's empty initPlugin. Without the match,
		// registerAll is never added and nothing is written to warn about it.
		replaceInFile(pluginInitLocation, "public static void initPlugin() {}", "public static void initPlugin() {\n" +
				"\t\t\tProcessDefinedOperators.registerAll(PluginInit" + nameInClasses + ".class);\n" +
				"\t\t}");
	}

	private static void setColor(String name, Color color, Path insideTemp) throws IOException {
		// A null color leaves the groups properties file untouched.
		if (color != null) {
			String nameInClasses = name.replace(" ", "");
			// Two lowercase hex digits per channel and alpha is dropped, e.g. Color(255, 128, 0)
			// gives "#ff8000".
			String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
			Path groupsNamePropertiesLocation = insideTemp.resolve("src/main/resources/com/solrevex/extension/resources/groups" + nameInClasses + ".properties");

			replaceInFile(groupsNamePropertiesLocation, "#group.example_group.color = #ffffff", "group..color = " + hex);
		}
	}

	/**
	 * Applies the following replacements to the {@code build.gradle} file in the extension:
	 * <ul>
	 *     <li>{@code name 'Template'} to name {@code name}</li>
	 *     <li>the commented-out vendor line to vendor {@code vendor}</li>
	 *     <li>the commented-out homepage line to homepage {@code homepage}</li>
	 * </ul>
	 * @param name of the extension, must not be {@code null}
	 * @param vendor of the extension, can be {@code null}
	 * @param homepage of the extension, can be {@code null}
	 * @param versionNumber of the extension, can be {@code null}
	 * @param optionalJars path to a folder with JARs that contain the operator implementations; or {@code null} if those operators are part of the same extension
	 * @param insideTemp build.gradle location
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
		// Parsing through VersionNumber throws VersionNumberException on bad input, which the
		// caller reports. Writing number.toString() stores the normalized form. 1.0.0 is skipped
		// because it matches the text being searched for.
		if (versionNumber != null && !versionNumber.isEmpty() && !VERSION_1_0_0.equals(versionNumber)) {
			VersionNumber number = new VersionNumber(versionNumber);
			String sureVersionString = number.toString();
			replaceInFile(insideTemp.resolve("gradle.properties"), "version=1.0.0", "version=" + sureVersionString);
		}
		if (optionalJars != null) {
			// Backslashes are escape characters inside a Groovy string, so Windows paths are
			// converted, e.g. C:\jars becomes C:/jars.
			replaceInFile(buildGradlePath, "//compile 'com.google.guava:guava:26.0'", "compile fileTree(dir: '" + optionalJars.toAbsolutePath().toString().replace("\\", "/") + "'"
					+ ", include: '*.jar')");
		}
	}

	private static CreationError copyCustomOperators(Path location, Path folder) {
		// The folder argument must point at the directory holding the exported .cusop files.
		if (!Files.exists(folder) || !Files.isDirectory(folder)) {
			return new CreationError("Folder " + folder.toAbsolutePath().toString() + " does not exist", null);
		}

		List<String> cusOpFiles = new ArrayList<>();
		final Path newDir = location.resolve("src/main/resources/com/solrevex/extension/resources/process_operators/");
		try {
			// Only the last directory level is created, so its parents must already exist from the
			// template. An existing folder is reused.
			Files.createDirectory(newDir);
		} catch (FileAlreadyExistsException e) {
			// nothing to do
		} catch (IOException e) {
			return new CreationError("Unable to custom operator directory", e);
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.cusop")) {
			for (Path entry : stream) {
				String nameWithExtension = entry.getFileName().toString();
				// Strips the last ".cusop", e.g. "filter.cusop" gives "filter". The glob
				// guarantees the suffix is present.
				String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
				final Path dest = newDir.resolve(nameWithExtension);
				// Files.copy without REPLACE_EXISTING throws if a file of that name is already in
				// the destination. That IOException fails the whole copy step.
				Files.copy(entry, dest);
				cusOpFiles.add(nameWithoutExtension);
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder " + folder.toAbsolutePath().toString(), e);
		}
		// A folder with no .cusop files counts as an error, not as an empty extension.
		if (cusOpFiles.isEmpty()) {
			return new CreationError("No .cusop files found in the specified folder " + folder.toAbsolutePath().toString(), null);
		}

		CreationError contentsError = setupContents(cusOpFiles, newDir);
		if (contentsError != null) {
			return contentsError;
		}

		LOGGER.info("Sucessfully copied "+cusOpFiles.size() + " custom operator files.");
		return null;
	}

	private static CreationError setupContents(List<String> cusOpFiles, Path newDir) {
		final Path contents = newDir.resolve("CONTENTS");

		// create contents file
		try {
			Files.createFile(contents);
		} catch (FileAlreadyExistsException e) {
			//nothing to do
		} catch (IOException e) {
			return new CreationError("Unable to create contents file", e);
		}
		try {
			// One "ENTRY <name>" line per operator, joined without a trailing newline and appended
			// after any existing content, e.g. [a, b] gives "ENTRY a\nENTRY b".
			writeLine(contents, cusOpFiles.stream().map(name -> "ENTRY " + name).collect(Collectors.joining("\n")));
		} catch (IOException e) {
			return new CreationError("Failed to write contents file", e);
		}
		return null;
	}

	private static String removeLast(String string, String toReplace) {
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos) + string.substring(pos + toReplace.length());
		} else {
			return string;
		}
	}

	private static void writeLine(Path path, String newLine) throws IOException {
		try {
			Files.write(path, newLine.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new IOException("Failed add custom operator to operator list.", e);
		}
	}

	/**
	 * Replaces every literal occurrence, not a regex. If the text is absent the file is rewritten
	 * unchanged and no error is raised. The whole file is read into memory as UTF-8.
	 */
	private static void replaceInFile(Path where, String what, String by) throws IOException {
		Charset charset = StandardCharsets.UTF_8;
		String content = new String(Files.readAllBytes(where), charset);
		content = content.replace(what, by);
		Files.write(where, content.getBytes(charset));
	}

	/**
	 * Executes a custom gradle task, printing the output to the logs
	 *
	 * @param pathToGradleProject location of the project with a gradlew executable
	 * @param gradlewExecutable   the name of the gradle executable
	 * @param gradleTask          the gradle task to execute
	 * @param parameter           an additional parameter for the task, or {@code null}
	 * @return the return value of the execution
	 * @throws IOException the execution failed
	 */
	private static int executeGradleTask(Path pathToGradleProject, String gradlewExecutable, String gradleTask, String parameter) throws IOException {
		ProcessBuilder processBuilder;
		if (parameter == null) {
			processBuilder = new ProcessBuilder(pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString(), "-u", gradleTask);
		} else {
			processBuilder = new ProcessBuilder(pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString(), "-u", gradleTask, parameter);
		}
		return executeProcess(pathToGradleProject, processBuilder);
	}

	private static int makeExecutable(Path pathToGradleProject, String gradlewExecutable) throws IOException {
		ProcessBuilder processBuilder = new ProcessBuilder("chmod", "a+x", pathToGradleProject.resolve(gradlewExecutable).toAbsolutePath().toString());
		return executeProcess(pathToGradleProject, processBuilder);
	}

	private static int executeProcess(Path pathToGradleProject, ProcessBuilder processBuilder) throws IOException {
		processBuilder.directory(pathToGradleProject.toFile());
		// Merging stderr into stdout means one stream carries all Gradle output, and that stream
		// is handed to the logger before waitFor.
		processBuilder.redirectErrorStream(true);
		processBuilder.redirectError(ProcessBuilder.Redirect.PIPE);

		Process process = processBuilder.start();
		InputStreamLogger.log(process.getInputStream(), LOGGER);

		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			// An interrupt is reported as -1, which every caller treats like any other nonzero
			// exit code, that is, as failure.
			return -1;
		}
	}

	private static void extract(InputStream stream, File target) throws IOException {
		ZipEntry entry;
		try (ZipInputStream zip = new ZipInputStream(stream)) {
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				// An entry whose normalized path would leave the target folder, such as "../x",
				// aborts the whole extraction with an IOException. Nothing after it is written.
				if (!file.toPath().normalize().startsWith(target.toPath())) {
					throw new IOException("Not allowed to start with " + target.toPath());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					try (OutputStream out = FileUtils.openOutputStream(file)) {
						IOUtils.copy(zip, out);
					}
				}
			}
		}
	}

	/**
	 * Carries a user-facing message and the cause, which is null when the failure came from an
	 * exit code or a validation rather than an exception.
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
