package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Class for creating extensions from {@code .cusop} files
 *
 */
enum ExtensionCreator {;

	static final String PROCESS_OPERATORS_LOCATION = "com/solrevex/extension/resources/process_operators/";
	static final String HIDDEN_REPO_LOCATION = "com/solrevex/extension/resources/repository/";
	private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());
	/**
	 * Signature files, the jar index and module-info from merged jars are dropped. Signatures
	 * would not match the merged content, and the index and module descriptor describe only their
	 * source jar.
	 */
	private static final Pattern EXCLUDE_FROM_FAT_JAR = Pattern.compile("(^META-INF/INDEX\\.LIST$|^META-INF/.+?\\.(SF|DSA|RSA)$|^module-info\\.class$)");

	/**
	 * Creates an extension jar from .cusop files in the {@code folder}
	 *  @param name               the name of the extension
	 * @param vendor             the vendor
	 * @param homepage           the home page
	 * @param folder             the folder the .cusop files are in
	 * @param ioobjectsFolder    optional files to be put in the repository
	 * @param color              the color of the operator group
	 * @param versionNumber      the version of the extension
	 * @param optionalJars       optional dependencies
	 * @param calculateDependencies calculate minimum version dependencies for processes calling each other
	 * @param iconName icon name
	 * @param progressListener   the progress of the creation
	 * @return any error that might have occurred
	 */
	public static CreationError createExtension(String name, String vendor, String homepage, Path folder, Path ioobjectsFolder, Color color, String versionNumber, Path optionalJars, boolean calculateDependencies, String iconName, ProgressListener progressListener) {
		// There are 11 progress steps in total. Step 4 is never reported, and step 10 is reported
		// only when optional jars are given.
		progressListener.setTotal(11);
		name = name.trim();
		// For example, "my  ext " trims and capitalizes to "My  Ext". nameInFiles later removes
		// the spaces, giving "MyExt".
		name = WordUtils.capitalizeFully(name);
		final String snakeName = ProcessDefinedOperators.toSnakeCase(name);

		Path temp;
		// The directory is created before the try block, so the finally block always has a
		// directory to delete.
		try {temp = Files.createTempDirectory("custom_extension");} catch (IOException e) { return new CreationError("Failed to create temporary directory", e); }

		try {
			progressListener.setCompleted(1);
			Manifest manifest;
			try {
				manifest = createManifest(name, snakeName, vendor, homepage, versionNumber);
			} catch(VersionNumber.VersionNumberException ve) {
				return new CreationError("Unparsable version number: " + ve.getMessage(), null);
			}
			progressListener.setCompleted(2);
			// setColor also stores the Group-Descriptor attribute, which addColorFile later reads.
			// It must therefore run before the jar is created.
			String colorFile = setColor(color, name, manifest);
			progressListener.setCompleted(3);
			// The flag only tells the calculator whether repository files will be packed. The
			// folder itself is not passed.
			CreationError error = calculateDependencies(calculateDependencies, folder, ioobjectsFolder != null, manifest);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(5);
			String nameInFiles = name.replace(" ", "");
			// This must be set before createJar. The manifest is written when the JarOutputStream
			// is constructed, and addEmptyOperatorsFile reads this attribute to name its entry.
			manifest.getMainAttributes().putValue("Operator-Descriptor",
					"com/solrevex/extension/resources/Operators" + nameInFiles + ".xml");
			// For snakeName "my_ext" and version "1.0.0", this gives "my_ext-1.0.0-all.jar".
			String extensionJarName = snakeName + "-" + versionNumber + "-all.jar";
			Path path = temp.resolve(extensionJarName);
			error = createJar(folder, ioobjectsFolder, optionalJars, progressListener, snakeName, manifest, colorFile, nameInFiles, path, iconName);
			if (error != null) {
				return error;
			}
			error = copyJarFile(snakeName, extensionJarName, path);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(11);
			return null;
		} catch (InvalidPathException e) {
			return new CreationError("Invalid name", e);
		} catch (RuntimeException e) {
			return new CreationError("Failed to create extension due to unexpected error.", e);
		} finally {
			try {
				FileUtils.deleteDirectory(temp.toFile());
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to delete temp folder", e);
			}
		}
	}

	/**
	 * Copies Jar file to extensions folder, handling error cases
	 * @param snakeName name of extension
	 * @param extensionJarName name of jar file
	 * @param path current location of jar
	 * @return any error that might have occurred in copying
	 */
	private static CreationError copyJarFile(String snakeName, String extensionJarName, Path path) {
		File solrevexDir = FileSystemService.getUserSolreVexDir();
		File extensionsWorkspaceRootFolder = new File(solrevexDir, "extensions");
		Path newPath = extensionsWorkspaceRootFolder.toPath().resolve(extensionJarName);
		// If the file is absent, it is a plain copy. REPLACE_EXISTING covers a file that appears
		// after the check.
		if (Files.exists(newPath)) {
			String fullPath = PROCESS_OPERATORS_LOCATION + "CONTENTS";
			Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + snakeName);
			if (plugin != null) {
				URL resourceURL = plugin.getClassLoader().getResource(fullPath);
				if (resourceURL != null) {
					try {
						JarURLConnection urlConnection = (JarURLConnection) resourceURL.openConnection();
						JarFile jarFile = urlConnection.getJarFile();
						// This closes the jar held open by the already loaded plugin of the same
						// id, so that its file can be overwritten. If closing fails, the copy is
						// still attempted and only a warning is logged.
						jarFile.close();
					} catch (IOException e) {
						LOGGER.log(Level.WARNING, "Failed to close jar, reloading might fail", e);
					}
				}
			}
			// The existing file is written into in place rather than replaced. Touching it
			// afterwards updates its modification time.
			try (InputStream is = new FileInputStream(path.toFile()); OutputStream os = new FileOutputStream(newPath.toFile())) {
				IOUtils.copy(is, os);
				FileUtils.touch(newPath.toFile());
			} catch (IOException e) {
				return new CreationError("Failed to overwrite existing extension in extensions folder", e);
			}
		} else {
			try {
				Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				return new CreationError("Failed to copy extension to extensions folder", e);
			}
		}
		return null;
	}

	/**
	 * Creates the jar file
	 * @param operatorsFolder custom operator files
	 * @param ioobjectsFolder ioobjects
	 * @param optionalJars optional jars
	 * @param progressListener progress listener
	 * @param snakeName extension name in snake case
	 * @param manifest manifest
	 * @param colorFile content of the color file
	 * @param nameInFiles extension name for the files
	 * @param jarPath the location of the jar file
	 * @param iconName icon name
	 * @return any error that might have occurred
	 */
	private static CreationError createJar(Path operatorsFolder, Path ioobjectsFolder, Path optionalJars, ProgressListener progressListener, String snakeName, Manifest manifest, String colorFile, String nameInFiles, Path jarPath, String iconName) {
		// CREATE_NEW fails if the file already exists. The temp directory is fresh, so the jar is
		// always new.
		try (OutputStream fileOut = Files.newOutputStream(jarPath, StandardOpenOption.CREATE_NEW);
			 JarOutputStream jarOut = new JarOutputStream(fileOut, manifest)) {
			addPluginInit(nameInFiles, snakeName, jarOut);
			progressListener.setCompleted(6);
			addColorFile(colorFile, manifest, jarOut);
			addEmptyOperatorsFile(manifest, jarOut);
			progressListener.setCompleted(7);
			CreationError error = copyCustomOperators(jarOut, operatorsFolder);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(8);
			error = copyOtherFiles(jarOut, ioobjectsFolder);
			if (error != null) {
				return error;
			}
			error = copyIcon(jarOut, iconName);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(9);
			// Optional jars are merged last, after all generated entries, so generated names take
			// their places in the jar first.
			if (optionalJars != null) {
				error = copyOptionalJars(jarOut, optionalJars);
				if (error != null) {
					return error;
				}
				progressListener.setCompleted(10);
			}
			return null;
		} catch (IOException e) {
			return new CreationError("Failed to create the jar", e);
		}
	}

	/**
	 * Copies an icon to the icon file of the jar.
	 * @param jarOut jar output
	 * @param iconName name of an icon in icon internal folder
	 * @return any error that might have occurred
	 */
	private static CreationError copyIcon(ZipOutputStream jarOut, String iconName) {
		// A null or empty icon name means no icon is added, and it is not an error.
		if (iconName == null || iconName.isEmpty()) {
			return null;
		}
		String adjustedIconName = iconName;
		if (!adjustedIconName.endsWith(".png")) {
			adjustedIconName = adjustedIconName + ".png";
		}
		// For example, "gear" becomes "icons/24/@2x/gear.png". The resource is stored as
		// META-INF/icon.png.
		adjustedIconName = "icons/24/@2x/" + adjustedIconName;
		URL resource = Tools.getResource(adjustedIconName);
		if (resource == null) {
			return new CreationError("Icon " + iconName + " not found", null);
		}
		try (InputStream inputStream = resource.openStream()) {
			jarOut.putNextEntry(new ZipEntry("META-INF/icon.png"));
			IOUtils.copy(inputStream, jarOut);
		} catch (IOException e) {
			return new CreationError("Failed to copy extension icon", e);
		}
		return null;
	}

	/**
	 * Creates the manifest describing the extension
	 */
	private static Manifest createManifest(String name, String snakeName, String vendor, String homepage, String versionNumber) {
		VersionNumber number = new VersionNumber(versionNumber);
		String versionString = number.getShortLongVersion();
		Manifest man = new Manifest();
		man.getMainAttributes().putValue("Manifest-Version", "1.0");
		man.getMainAttributes().putValue("SolreVex-Version", "9.3.0");
		man.getMainAttributes().putValue("Implementation-Title", name);
		man.getMainAttributes().putValue("Implementation-Version", versionString);
		man.getMainAttributes().putValue("Specification-Vendor", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Title", name);
		man.getMainAttributes().putValue("SolreVex-Type", "SolreVex_Extension");
		man.getMainAttributes().putValue("Implementation-Vendor", vendor);
		// copyJarFile looks up the loaded plugin by this same "rmx_" + snakeName id.
		man.getMainAttributes().putValue("Extension-ID", "rmx_" + snakeName);
		man.getMainAttributes().putValue("Namespace", snakeName);
		man.getMainAttributes().putValue("Created-By", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Version", versionString);
		man.getMainAttributes().putValue("Implementation-URL", homepage);
		man.getMainAttributes().putValue("Initialization-Class",
				"com.solrevex.extension." + snakeName + ".PluginInit" + name.replace(" ", ""));
		return man;
	}

	/**
	 * Copies the contents of the jars from the {@code optionalJars} to the {@code jarOut}
	 *
	 * @param jarOut         the output jar
	 * @param optionalJars   the folder with additional optionalJars
	 * @return any error that might have occurred
	 */
	private static CreationError copyOptionalJars(JarOutputStream jarOut, Path optionalJars) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(optionalJars, "*.jar")) {
			Set<String> duplicateNameCheck = new HashSet<>();
			for (Path entry : stream) {
				try (InputStream is = Files.newInputStream(entry, StandardOpenOption.READ)) {
					try (JarInputStream jarIn = new JarInputStream(is)) {
						ZipEntry nextEntry;
						while ((nextEntry = jarIn.getNextEntry()) != null) {
							// The first jar that provides a name wins, and later entries with the
							// same name are skipped. The directory stream gives no fixed order, so
							// which jar wins is not defined. Excluded names are never recorded.
							if (!duplicateNameCheck.contains(nextEntry.getName())) {
								Matcher matcher = EXCLUDE_FROM_FAT_JAR.matcher(nextEntry.getName());
								if (!matcher.matches()) {
									// A copy of the source entry is written without its compressed
									// size, which recompression may change; jarIn still checks the
									// source entry while its bytes are streamed from its current
									// position.
									ZipEntry outEntry = new ZipEntry(nextEntry);
									outEntry.setCompressedSize(-1);
									jarOut.putNextEntry(outEntry);
									IOUtils.copy(jarIn, jarOut);
									duplicateNameCheck.add(nextEntry.getName());
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder additional jars", e);
		}
		return null;
	}

	/**
	 * Copies custom operators from the folder to the zip file
	 *
	 * @param zipOut the output zip
	 * @param folder   the folder with custom operators
	 * @return any error that might have occurred
	 */
	private static CreationError copyCustomOperators(ZipOutputStream zipOut, Path folder) {
		if (!Files.exists(folder) || !Files.isDirectory(folder)) {
			return new CreationError("Folder " + folder.toAbsolutePath().toString() + " does not exist", null);
		}

		List<String> cusOpFiles = new ArrayList<>();

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.cusop")) {
			for (Path entry : stream) {
				String nameWithExtension = entry.getFileName().toString();
				// For example, "churn.cusop" becomes "churn".
				String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
				zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
				Files.copy(entry, zipOut);
				cusOpFiles.add(nameWithoutExtension);
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder " + folder.toAbsolutePath().toString(), e);
		}
		// CONTENTS is written even when no .cusop file was found. In that case it is an empty
		// entry.
		CreationError e = setupContents(cusOpFiles, zipOut);
		if (e != null) {
			return e;
		}

		if (cusOpFiles.isEmpty()) {
			LOGGER.warning("No .cusop files found in the specified folder " + folder.toAbsolutePath().toString());
		} else {
			LOGGER.info("Successfully copied " + cusOpFiles.size() + " custom operator files.");
		}

		return null;
	}

	/**
	 * copy other process data to the jar so that they match the process operators
	 * @param jarOut the jar output stream
	 * @param folder the folder to copy from
	 * @return any error that might have occurred
	 */
	private static CreationError copyOtherFiles(ZipOutputStream jarOut, Path folder) {
		if (folder == null) {
			return null;
		}
		if (!Files.exists(folder) || !Files.isDirectory(folder)) {
			return new CreationError("Folder " + folder.toAbsolutePath().toString() + " does not exist", null);
		}

		try {
			// This entry stays open while the nested zip writes into it.
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "data"));
		} catch (IOException e) {
			return new CreationError("Unable to create repository file", e);
		}
		// The repository files become a nested zip, written as the body of the single "data" entry
		// of the extension jar.
		ZipOutputStream zos = new ZipOutputStream(jarOut);
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			for (Path entry : stream) {
				// Entry names are relative to the folder. The directory stream lists only the
				// folder's direct children.
				zos.putNextEntry(new ZipEntry(folder.relativize(entry).toString()));
				Files.copy(entry, zos);
				zos.closeEntry();
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder " + folder.toAbsolutePath().toString(), e);
		} finally {
			try {
				// This finishes rather than closes, because closing this stream would also close
				// jarOut, which still needs the timestamp entry and later entries.
				zos.finish();
			} catch (IOException e) {
				return new CreationError("Failed finish creating repo zip", e);
			}
		}
		// The current time in milliseconds is stored as 8 big-endian bytes, which is ByteBuffer's
		// default order.
		byte[] bytes = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "timestamp"));
			jarOut.write(bytes);
		} catch (IOException e) {
			return new CreationError("Failed to create timestamp file", e);
		}
		return null;
	}

	/**
	 * Adds the contents file to process_operators
	 * @param cusOpFiles list of operator names
	 * @param zipOut the output stream
	 * @return any error that might have occurred
	 */
	private static CreationError setupContents(List<String> cusOpFiles, ZipOutputStream zipOut) {
		try {
			zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + "CONTENTS"));
			// For operators a and b this writes "ENTRY a\nENTRY b", with no trailing newline.
			zipOut.write(cusOpFiles.stream().map(name -> "ENTRY " + name).collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new CreationError("Failed to write contents file", e);
		}
		return null;
	}

	/**
	 * Add empty operators file for the extension
	 * @param manifest the manifest
	 * @param jarOut the jar output stream
	 * @throws IOException if the file could not be written
	 */
	private static void addEmptyOperatorsFile(Manifest manifest, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Operator-Descriptor")));
		// This is an operators document with no operators, named after the Namespace attribute.
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<operators name=\"" + manifest.getMainAttributes().getValue("Namespace") + "\" version=\"6.0\">\n</operators>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adds the color file to the {@code jarOut} if the {@code colorFile} is not null
	 * @param colorFile the contents of the color file, or null if no color is selected
	 * @param manifest the manifest
	 * @param jarOut the jar output stream
	 * @throws IOException if the file could not be added
	 */
	private static void addColorFile(String colorFile, Manifest manifest, JarOutputStream jarOut) throws IOException {
		// A null colorFile leaves the jar without a group entry. Group-Descriptor is only set in
		// that same non-null case.
		if (colorFile != null) {
			jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Group-Descriptor")));
			jarOut.write(colorFile.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Dumps an automatically generated plugin init class
	 * @param name name of the plugin
	 * @param namespace namespace of the plugin
	 * @param jarOut the jar output stream to add the init to
	 * @throws IOException if the file could not be added
	 */
	private static void addPluginInit(String name, String namespace, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry("com/solrevex/extension/" + namespace + "/PluginInit" + name + ".class"));
		jarOut.write(PluginInitDump.dump(name, namespace));
	}

	/**
	 * Adds dependencies for all processes to the manifest
	 * @param calculateDependencies whether to calculate fine grain dependencies
	 * @param customOpsFolder location of custom operators
	 * @param hasIOObjectsFolder whether ioobjects are copied
	 * @param manifest the manifest
	 * @return any error that might have occurred
	 */
	private static CreationError calculateDependencies(boolean calculateDependencies, Path customOpsFolder, boolean hasIOObjectsFolder, Manifest manifest) {
		String dependencies;
		try {
			if (calculateDependencies) {
			    dependencies = DependencyCalculator.calculate(customOpsFolder, hasIOObjectsFolder);
            } else {
			    dependencies = DependencyCalculator.calculateVersion(customOpsFolder, hasIOObjectsFolder);
            }
		} catch (IOException e) {
			return new CreationError("Failed to access defining processes", e);
		} catch (XMLException e) {
			return new CreationError("Failed to parse defining processes", e);
		}
		manifest.getMainAttributes().putValue("Plugin-Dependencies",
				dependencies == null ? "rmx_process_defined_operators[0.9.3]" : dependencies);
		return null;
	}

	/**
	 * Set the color of the extension, removing spaces from the name. Returns the content of the color file or null
	 * if none should be added
	 * @param color color selected
	 * @param name name of the extension
	 * @param manifest the manifest
	 * @return content of the color file or null
	 */
	private static String setColor(Color color, String name, Manifest manifest) {
		// A null color means no Group-Descriptor attribute and no color file.
		if (color == null) {
			return null;
		}
		String nameInClasses = name.replace(" ", "");
		// For example, Color(255, 128, 0) gives "#ff8000". Alpha is ignored.
		String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		manifest.getMainAttributes().putValue("Group-Descriptor",
				"com/solrevex/extension/resources/groups" + nameInClasses + ".properties");
		return "group..color = " + hex;
	}

	/** Returns a string created from given string by removing last occurrence of String specified by the second argument.
	 *
	 * @param string String to modify
	 * @param toReplace String to remove
	 * @return String without the last occurrence of the second String in the first String.
	 */
	private static String removeLast(String string, String toReplace) {
		// Only the last occurrence is removed. For "a.cusop.cusop" this gives "a.cusop".
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos) + string.substring(pos + toReplace.length());
		} else {
			return string;
		}
	}

	/**
	 * The result of each creation step. A null CreationError means success. The exception may be
	 * null when the error comes from a check rather than a thrown exception.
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
