package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.HiddenProcessDefinedOperator;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ProgressListener;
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
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;
import org.xml.sax.SAXException;

/**
 * A class which creates an extension.
 */
class ExtensionCreator {

	/** Path in extension to process operators */
	static final String PROCESS_OPERATORS_LOCATION = "com/solrevex/extension/resources/process_operators/";

	/** Path to hidden repository */
	static final String HIDDEN_REPO_LOCATION = "com/solrevex/extension/resources/repository/";
	/** Entries of the optional jars that are not copied into the fat jar */
	private static final Pattern EXCLUDE_FROM_FAT_JAR = Pattern.compile("(^META-INF/INDEX\\.LIST$|^META-INF/.+?\\.(SF|DSA|RSA)$|^module-info\\.class$)");
	/** The logger */
	private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());

	/** The vendor */
	private final String vendor;
	/** The homepage */
	private final String homepage;
	/** The folder */
	private final Path folder;
	/** The color */
	private final Color color;
	/** The version number string */
	private final String versionNumber;
	/** The ioobjects folder */
	private final Path ioobjectsFolder;
	/** The folder with optional jars */
	private final Path optionalJars;
	/** The icon name */
	private final String iconName;
	/** A folder with icons */
	private final Path additionalIcons;

	/**
	 * Creates the extension creator
	 *
	 * @param vendor  the vendor
	 * @param homepage  the homepage
	 * @param folder  the folder
	 * @param color  the color
	 * @param versionNumber  the version number string
	 * @param ioobjectsFolder  the ioobjects folder
	 * @param optionalJars  a folder with optional jars (can be {@code null})
	 * @param iconName  an icon name
	 * @param additionalIcons  a folder with icons (can be {@code null})
	 */
	ExtensionCreator(String vendor, String homepage, Path folder, Color color, String versionNumber, Path ioobjectsFolder, Path optionalJars, String iconName, Path additionalIcons) {
		this.vendor = vendor;
		this.homepage = homepage;
		this.folder = folder;
		this.color = color;
		this.versionNumber = versionNumber;
		this.ioobjectsFolder = ioobjectsFolder;
		this.optionalJars = optionalJars;
		this.additionalIcons = additionalIcons;
		this.iconName = iconName;
	}

	/**
	 * Creates the extension jar
	 *
	 * @param name  the extension name
	 * @param orderedFiles  the list of preferred file order
	 * @param calculateDependencies  signal if dependencies should be calculated
	 * @param hideProcesses  signal if processes should be hidden
	 * @return the error or {@code null} if successful
	 */
	CreationError createExtension(String name, List<String> orderedFiles, boolean calculateDependencies, boolean hideProcesses, ProgressListener progressListener) {
		CreationError result;
		int totalProgress = 12;
		if (additionalIcons != null) {
			totalProgress++;
		}
		progressListener.setTotal(totalProgress);

		name = name.trim();
		name = WordUtils.capitalizeFully(name);
		String snakeName = ProcessDefinedOperators.toSnakeCase(name);
		Path temp;
		try {
			temp = Files.createTempDirectory("custom_extension");
		} catch (IOException ioException) {
			return new CreationError("Failed to create temporary directory", ioException);
		}
		try {
			progressListener.setCompleted(1);
			Manifest manifest;
			try {
				manifest = createManifest(name, snakeName, hideProcesses);
			} catch (VersionNumber.VersionNumberException versionException) {
				return new CreationError("Unparsable version number: " + versionException.getMessage(), versionException);
			}
			progressListener.setCompleted(2);
			String colorFile = setColor(name, manifest);
			progressListener.setCompleted(3);
			result = calculateDependencies(snakeName, calculateDependencies, manifest, hideProcesses);
			if (result != null) {
				return result;
			}
			progressListener.setCompleted(5);
			String nameInFiles = name.replace(" ", "");
			manifest.getMainAttributes().putValue("Operator-Descriptor", "com/solrevex/extension/resources/Operators" + nameInFiles + ".xml");
			String extensionJarName = snakeName + "-" + versionNumber + "-all.jar";
			Path path = temp.resolve(extensionJarName);
			result = createJar(orderedFiles, progressListener, snakeName, manifest, colorFile, nameInFiles, path, hideProcesses);
			if (result != null) {
				return result;
			}
			result = copyJarFile(snakeName, extensionJarName, path);
			if (result != null) {
				return result;
			}
			progressListener.setCompleted(11);
			return null;
		} catch (InvalidPathException pathException) {
			result = new CreationError("Invalid name", pathException);
		} catch (RuntimeException runtimeException) {
			result = new CreationError("Failed to create extension due to unexpected error.", runtimeException);
		} finally {
			try {
				FileUtils.deleteDirectory(temp.toFile());
			} catch (IOException deleteException) {
				LOGGER.log(Level.WARNING, "Unable to delete temp folder", deleteException);
			}
		}
		return result;
	}

	/**
	 * Copy the jar file over the current file.
	 *
	 * @param snakeName  the extension name in snake case
	 * @param extensionJarName  the extension file name
	 * @param path  the extension file
	 * @return the error or {@code null} if successful
	 */
	private static CreationError copyJarFile(String snakeName, String extensionJarName, Path path) {
		File solrevexDir = FileSystemService.getUserSolreVexDir();
		File extensionsWorkspaceRootFolder = new File(solrevexDir, "extensions");
		Path newPath = extensionsWorkspaceRootFolder.toPath().resolve(extensionJarName);
		if (Files.exists(newPath)) {
			String fullPath = "com/solrevex/extension/resources/process_operators/CONTENTS";
			Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + snakeName);
			if (plugin != null) {
				URL resourceURL = plugin.getClassLoader().getResource(fullPath);
				if (resourceURL != null) {
					try {
						JarURLConnection urlConnection = (JarURLConnection) resourceURL.openConnection();
						JarFile jarFile = urlConnection.getJarFile();
						jarFile.close();
					} catch (IOException ioException) {
						LOGGER.log(Level.WARNING, "Failed to close jar, reloading might fail", ioException);
					}
				}
			}
			try (InputStream inputStream = new FileInputStream(path.toFile()); OutputStream outputStream = new FileOutputStream(newPath.toFile())) {
				IOUtils.copy(inputStream, outputStream);
				FileUtils.touch(newPath.toFile());
			} catch (IOException ioException) {
				return new CreationError("Failed to overwrite existing extension in extensions folder", ioException);
			}
		} else {
			try {
				Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ioException) {
				return new CreationError("Failed to copy extension to extensions folder", ioException);
			}
		}
		return null;
	}

	/**
	 * Creates the jar file
	 *
	 * @param orderedFiles  the ordered files
	 * @param progressListener  a progress listener
	 * @param snakeName  the extension name in snake_case
	 * @param manifest  the manifest
	 * @param colorFile  the color file
	 * @param nameInFiles  the extension name without spaces
	 * @param jarPath  the jar file path
	 * @param hideProcesses  signal if processes should be hidden
	 * @return the error or {@code null} if successful
	 */
	private CreationError createJar(List<String> orderedFiles, ProgressListener progressListener, String snakeName, Manifest manifest, String colorFile, String nameInFiles, Path jarPath, boolean hideProcesses) {
		int completed = 5;
		try (OutputStream fileOut = Files.newOutputStream(jarPath, StandardOpenOption.CREATE_NEW);
			 JarOutputStream jarOut = new JarOutputStream(fileOut, manifest)) {
			addPluginInit(nameInFiles, snakeName, jarOut);
			completed++;
			progressListener.setCompleted(completed);
			addColorFile(colorFile, manifest, jarOut);
			addEmptyOperatorsFile(manifest, jarOut);
			completed++;
			progressListener.setCompleted(completed);
			Path docuFolder = jarPath.getParent().resolve("Doku");
			Path templatesFolder = jarPath.getParent().resolve("Templates");
			DocumentationCreator documentationCreator = new DocumentationCreator(folder, docuFolder, templatesFolder, snakeName);
			CreationError result = documentationCreator.splitFiles();
			if (result != null) {
				return result;
			}
			completed++;
			progressListener.setCompleted(completed);
			result = copyDocuFiles(jarOut, docuFolder);
			if (result != null) {
				return result;
			}
			completed++;
			progressListener.setCompleted(completed);
			result = copyCustomOperators(jarOut, orderedFiles, hideProcesses, templatesFolder);
			if (result != null) {
				return result;
			}
			completed++;
			progressListener.setCompleted(completed);
			result = copyRepoFiles(jarOut);
			if (result != null) {
				return result;
			}
			if (additionalIcons != null) {
				result = IconProcessor.addIcons(additionalIcons, jarOut);
				if (result != null) {
					return result;
				} else {
					completed++;
					progressListener.setCompleted(completed);
				}
			}
			result = copyIcon(jarOut);
			if (result != null) {
				return result;
			}
			completed++;
			progressListener.setCompleted(completed);
			if (optionalJars != null) {
				result = copyOptionalJars(jarOut);
				if (result != null) {
					return result;
				} else {
					completed++;
					progressListener.setCompleted(completed);
				}
			}

		} catch (IOException ioException) {
			return new CreationError("Failed to create the jar", ioException);
		}
		return null;
	}

	/**
	 * Copies documentation files
	 *
	 * @param zipOut  to copy to
	 * @param docuFolder  the docu folder
	 * @return the error or {@code null} if successful
	 */
	private CreationError copyDocuFiles(ZipOutputStream zipOut, Path docuFolder) {
		try (Stream<Path> stream = Files.walk(docuFolder)) {
			for (Path entry : stream.toArray(Path[]::new)) {
				if (!Files.isDirectory(entry)) {
					String name = docuFolder.relativize(entry).toString().replace(File.separatorChar, '/');
					zipOut.putNextEntry(new ZipEntry(name));
					Files.copy(entry, zipOut);
				}
			}
		} catch (IOException ioException) {
			return new CreationError("Failed to copy docu files", ioException);
		}
		return null;
	}

	/**
	 * Copies the extension icon to the jar.
	 *
	 * @param jarOut  the jar
	 * @return {@code null} if successful or an error otherwise
	 */
	private CreationError copyIcon(ZipOutputStream jarOut) {
		if (iconName == null || iconName.isEmpty()) {
			return null;
		}
		return IconProcessor.copyExtensionIcon(iconName, additionalIcons, jarOut);
	}

	/**
	 * Creates the manifest
	 *
	 * @param name  the name of the extension
	 * @param snakeName  the name of the extension in snake_case
	 * @param hideProcesses  {@code true} if processes should be hidden; {@code false} otherwise
	 * @return the manifest
	 * @throws VersionNumber.VersionNumberException
	 * 		if the version number could not be parsed
	 */
	private Manifest createManifest(String name, String snakeName, boolean hideProcesses) throws VersionNumber.VersionNumberException {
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
		man.getMainAttributes().putValue("Extension-ID", "rmx_" + snakeName);
		man.getMainAttributes().putValue("Namespace", snakeName);
		man.getMainAttributes().putValue("Created-By", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Version", versionString);
		man.getMainAttributes().putValue("Implementation-URL", homepage.isEmpty() ? "unknown" : homepage);
		man.getMainAttributes().putValue(
				"Initialization-Class",
				"com.solrevex.extension." + snakeName + ".PluginInit" + name.replace(" ", "")
		);
		if (hideProcesses) {
			man.getMainAttributes().putValue("hide_defining_processes", Boolean.TRUE.toString());
		}
		return man;
	}

	/**
	 * Copies jar contents found in folder
	 *
	 * @param jarOut  to copy to
	 * @return the error or {@code null} if successful
	 */
	private CreationError copyOptionalJars(JarOutputStream jarOut) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(optionalJars, "*.jar")) {
			Set<String> duplicateNameCheck = new HashSet<>();
			for (Path entry : stream) {
				try (InputStream is = Files.newInputStream(entry, StandardOpenOption.READ);
					 JarInputStream jarIn = new JarInputStream(is)) {
					ZipEntry nextEntry;
					while ((nextEntry = jarIn.getNextEntry()) != null) {
						if (!duplicateNameCheck.contains(nextEntry.getName())) {
							Matcher matcher = EXCLUDE_FROM_FAT_JAR.matcher(nextEntry.getName());
							if (!matcher.matches()) {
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
		} catch (IOException ioException) {
			return new CreationError("Failed to copy from folder additional jars", ioException);
		}
		return null;
	}

	/**
	 * Adds the empty operators file
	 *
	 * @param manifest the manifest
	 * @param jarOut  to write to
	 * @throws IOException  if creation failed
	 */
	private static void addEmptyOperatorsFile(Manifest manifest, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Operator-Descriptor")));
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
				"<operators name=\"" + manifest.getMainAttributes().getValue("Namespace") +"\" version=\"6.0\">\n" +
				"</operators>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adds the color file if present
	 *
	 * @param colorFile  the color content
	 * @param manifest  the manifest
	 * @param jarOut  to write to
	 * @throws IOException  if creation failed
	 */
	private static void addColorFile(String colorFile, Manifest manifest, JarOutputStream jarOut) throws IOException {
		if (colorFile != null) {
			jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Group-Descriptor")));
			jarOut.write(colorFile.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds the plugin init class into the jar
	 *
	 * @param name  the extension name
	 * @param namespace  the extension namespace
	 * @param jarOut  the jar
	 * @throws IOException   if creating failed
	 */
	private static void addPluginInit(String name, String namespace, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry("com/solrevex/extension/" + namespace + "/PluginInit" + name + ".class"));
		jarOut.write(PluginInitDump.dump(name, namespace));
	}

	/**
	 * Calculates the dependencies and sets them in manifest
	 *
	 * @param extensionName  the name of the custom extension
	 * @param calculateDependencies  signal if dependencies should be calculated
	 * @param manifest  the manifest
	 * @param hasHiddenProcesses {@code true} if the defining processes should be hidden
	 * @return the error or {@code null} if successful
	 */
	private CreationError calculateDependencies(String extensionName, boolean calculateDependencies, Manifest manifest, boolean hasHiddenProcesses) {
		String dependencies;
		try {
			if (calculateDependencies) {
				dependencies = DependencyCalculator.calculate(folder, ioobjectsFolder != null, hasHiddenProcesses, extensionName);
			} else {
				dependencies = DependencyCalculator.calculateVersion(folder, ioobjectsFolder != null, hasHiddenProcesses);
			}
		} catch (IOException ioException) {
			return new CreationError("Failed to access defining processes", ioException);
		} catch (XMLException | SAXException parseException) {
			return new CreationError("Failed to parse defining processes", parseException);
		} catch (DependencyCalculator.DataStructureNotAvailableException typeException) {
			return new CreationError("The type of the custom operator is " + typeException.getCustomOperatorType() + " but the data-structure extension is not available.", typeException);
		}
		manifest.getMainAttributes().putValue("Plugin-Dependencies", dependencies == null ? "rmx_process_defined_operators[0.9.3]" : dependencies);
		return null;
	}

	/**
	 * Sets the color in the manifest and creates the color file if necessary.
	 *
	 * @param name  the extension name
	 * @param manifest  the manifest
	 * @return the file containing the color or {@code null} if no color was picked
	 */
	private String setColor(String name, Manifest manifest) {
		if (color == null) {
			return null;
		}
		String nameInClasses = name.replace(" ", "");
		String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		manifest.getMainAttributes().putValue("Group-Descriptor", "com/solrevex/extension/resources/groups" + nameInClasses + ".properties");
		return "group..color = " + hex;
	}

	/**
	 * Copies the custom operator files to the extension
	 *
	 * @param zipOut  to copy to
	 * @param orderedFiles  the order the files should be written in
	 * @param hideProcesses  signal if processes should be hidden
	 * @param templateFolder  the folder where the templates are in
	 * @return the error or {@code null} if successful
	 */
	private CreationError copyCustomOperators(ZipOutputStream zipOut, List<String> orderedFiles, boolean hideProcesses, Path templateFolder) {
		List<String> cusOpFiles = new ArrayList<>(orderedFiles);
		try {
			List<Path> pathList = ExtensionCreationHelper.getAllContent(templateFolder);
			CreationError schemaError = handleSchemaObjects(pathList, zipOut);
			if (schemaError != null) {
				return schemaError;
			}

			if (hideProcesses) {
				copyObfuscated(zipOut, cusOpFiles, pathList, templateFolder);
			} else {
				copyUnchanged(zipOut, cusOpFiles, pathList, templateFolder);
			}
		} catch (IOException ioException) {
			return new CreationError("Failed to copy from folder " + templateFolder.toAbsolutePath().toString(), ioException);
		}
		CreationError contentsError = setupContents(cusOpFiles, zipOut);
		if (contentsError != null) {
			return contentsError;
		}
		if (cusOpFiles.isEmpty()) {
			LOGGER.warning(() -> "No .cusop files found in the specified folder " + folder.toAbsolutePath().toString());
		} else {
			LOGGER.info(() -> "Successfully copied " + cusOpFiles.size() + " custom operator files.");
		}
		return null;
	}

	/**
	 * Copy over the contents without modification, i.e. not obfuscate them
	 *
	 * @param zipOut  the output file
	 * @param cusOpFiles  the list of custom operators
	 * @param list  the list of currently present files
	 * @param relativeTo  the folder to which the files are relative
	 * @throws IOException  in case file access fails
	 */
	private void copyUnchanged(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
		List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
		for (Path entry : list) {
			String nameWithExtension = relativeTo.relativize(entry).toString().replace(File.separatorChar, '/');
			String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
			zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
			Files.copy(entry, zipOut);
			if (!cusOpFiles.contains(nameWithoutExtension)) {
				cusOpFiles.add(nameWithoutExtension);
			} else {
				cusOpFilesCopy.remove(nameWithoutExtension);
			}
		}
		if (!cusOpFilesCopy.isEmpty()) {
			cusOpFiles.removeAll(cusOpFilesCopy);
		}
	}

	/**
	 * Obfuscate .cusop files.
	 *
	 * @param zipOut  the output file
	 * @param cusOpFiles  the list of custom operators
	 * @param list  the list of currently present files
	 * @param relativeTo  the folder to which the files are relative
	 * @throws IOException  in case file access fails
	 */
	private void copyObfuscated(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
		byte[] keyBytes = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
		SecretKey obfuscator = new SecretKeySpec(keyBytes, 0, 16, "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, obfuscator);
			List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
			for (Path entry : list) {
				String nameWithExtension = relativeTo.relativize(entry).toString().replace(File.separatorChar, '/');
				String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
				zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
				try (InputStream fileStream = Files.newInputStream(entry);
					 InputStream cipherStream = new CipherInputStream(fileStream, cipher)) {
					IOUtils.copy(cipherStream, zipOut);
				}
				if (!cusOpFiles.contains(nameWithoutExtension)) {
					cusOpFiles.add(nameWithoutExtension);
				} else {
					cusOpFilesCopy.remove(nameWithoutExtension);
				}
			}
			if (!cusOpFilesCopy.isEmpty()) {
				cusOpFiles.removeAll(cusOpFilesCopy);
			}

		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException exception) {
			throw new IOException("Failed to obfuscate: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Copy schema objects files to extension if process defined operator is of data-structure type.
	 * also reference the files with relative directory path.
	 *
	 * @param list the list of found cusop files
	 * @param jarOut  the output file
	 * @return the error or {@code null} if successful
	 */
	private CreationError handleSchemaObjects(List<Path> list, ZipOutputStream jarOut) {
		Map<Path, String> schemaObjects = new LinkedHashMap<>();
		try {
			for (Path cusOpPath : list) {
				CustomOperatorTemplate template;
				try (InputStream cusOpStream = new FileInputStream(cusOpPath.toString())) {
					template = new CustomOperatorTemplate(cusOpStream);
				}
				if (!template.getCustomOperatorType().equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
					if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
						return new CreationError("The type of the custom operator is " + template.getCustomOperatorType() + " but the data-structure extension is not available.", new Exception());
					}
					for (Map.Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {

						schemaObjects.put(RepositoryUtils.locationToCusopPath(entry.getValue() + ".ioo"), CustomModuleUtils.makeRelative(entry.getValue() + ".ioo"));
					}
				}
			}
		} catch (IOException e) {
			return new CreationError("Unable to open cusop file.", e);
		} catch (SAXException e) {
			return new CreationError("Unable to parse cusop file.", e);
		}
		if (schemaObjects.isEmpty()) {
			return null;
		}
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "schema"));
		} catch (IOException e) {
			return new CreationError("Unable to create repository file", e);
		}
		ZipOutputStream zos = new ZipOutputStream(jarOut);
		try {
			for (Map.Entry<Path, String> entry : schemaObjects.entrySet()) {
				if (!Files.exists(entry.getKey())) {
					return new CreationError("Schema object file: " + entry.getKey().toString() + " does not exist", null);
				}
				zos.putNextEntry(new ZipEntry(entry.getValue()));
				Files.copy(entry.getKey(), zos);
				zos.closeEntry();
			}
		} catch (IOException copyException) {
			return new CreationError("Failed to copy file.", copyException);
		} finally {
			try {
				zos.finish();
			} catch (IOException ioException) {
				return new CreationError("Failed finish creating repo zip", ioException);
			}
		}
		return null;
	}

	/**
	 * Copies the additional file to the main jar, if present
	 *
	 * @param jarOut  to copy to
	 * @return the error or {@code null} if successful
	 */
	private CreationError copyRepoFiles(ZipOutputStream jarOut) {
		if (ioobjectsFolder == null) {
			return null;
		}
		if (!Files.exists(ioobjectsFolder) || !Files.isDirectory(ioobjectsFolder)) {
			return new CreationError("Folder " + ioobjectsFolder.toAbsolutePath().toString() + " does not exist", null);
		}
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "data"));
		} catch (IOException e) {
			return new CreationError("Unable to create repository file", e);
		}
		ZipOutputStream zos = new ZipOutputStream(jarOut);
		try {
			try (Stream<Path> stream = Files.walk(ioobjectsFolder)) {
				for (Path entry : stream.toArray(Path[]::new)) {
					if (!Files.isDirectory(entry)) {
						zos.putNextEntry(new ZipEntry(ioobjectsFolder.relativize(entry).toString().replace(File.separatorChar, '/')));
						Files.copy(entry, zos);
						zos.closeEntry();
					}
				}
			} catch (IOException copyException) {
				return new CreationError("Failed to copy from folder " + ioobjectsFolder.toAbsolutePath().toString(), copyException);
			}
		} finally {
			try {
				zos.finish();
			} catch (IOException ioException) {
				return new CreationError("Failed finish creating repo zip", ioException);
			}
		}
		byte[] bytes = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "timestamp"));
			jarOut.write(bytes);
		} catch (IOException ioException) {
			return new CreationError("Failed to create timestamp file", ioException);
		}
		return null;
	}

	/**
	 * Creates the contents file
	 *
	 * @param cusOpFiles  the names not including the file extension
	 * @param zipOut  the jar
	 * @return the error or {@code null} if successful
	 */
	private static CreationError setupContents(List<String> cusOpFiles, ZipOutputStream zipOut) {
		try {
			zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + "CONTENTS"));
			zipOut.write(cusOpFiles.stream()
					.map(name -> "ENTRY " + name)
					.collect(Collectors.joining("\n"))
					.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ioException) {
			return new CreationError("Failed to write contents file", ioException);
		}
		return null;
	}

	/**
	 * Removes the last occurrence from the string provided in the other string.
	 *
	 * @param string  the string in which the last occurrence of the second string should be removed
	 * @param toReplace  the second string of which the last occurrence should be removed
	 * @return the first string without the last occurrence of the second string if present; otherwise the first string only
	 */
	private static String removeLast(String string, String toReplace) {
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos) + string.substring(pos + toReplace.length());
		} else {
			return string;
		}
	}

	/**
	 * A class for storing errors
	 */
	static class CreationError {

		/** The message */
		private final String message;
		/** The exception */
		private final Exception exception;

		/**Creates the error
		 *
		 * @param message  the message
		 * @param exception  the exception if present, can be {@code null}
		 */
		CreationError(String message, Exception exception) {
			this.message = message;
			this.exception = exception;
		}

		/**
		 * Gets the exception
		 *
		 * @return the exception or {@code null} if none.
		 */
		Exception getException() {
			return exception;
		}

		/**
		 * Getter for the message
		 *
		 * @return the message
		 */
		String getMessage() {
			return message;
		}
	}
}
