package com.solrevex.extension.processdefined.extension;

import com.solrevex.SolreVex;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.HiddenProcessDefinedOperator;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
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
import org.apache.commons.text.WordUtils;
import org.xml.sax.SAXException;

/**
 * This class allows to create new extensions using pre-defined operators.
 *
 */
public class ExtensionCreator {

	static final String PROCESS_OPERATORS_LOCATION = "com/solrevex/extension/resources/process_operators/";
	static final String HIDDEN_REPO_LOCATION = "com/solrevex/extension/resources/repository/";
	private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());

	private static final Pattern EXCLUDE_FROM_FAT_JAR =
			Pattern.compile("(^META-INF/INDEX\\.LIST$|^META-INF/.+?\\.(SF|DSA|RSA)$|^module-info\\.class$)");

	private final String vendor;
	private final String homepage;
	private final Path folder;
	private final Color color;
	private final String versionNumber;
	private final Path ioobjectsFolder;
	private final Path optionalJars;
	private final String iconName;
	private final Path additionalIcons;


	/**
	 * Constructor to create an ExtensionCreator.
	 *
	 * @param vendor         name of the vendor that should be displayed
	 * @param homepage       path to homepage, can be empty
	 * @param folder         folder under which the custom operator files are stored
	 * @param color          color of the extension
	 * @param versionNumber  the version number string
	 * @param ioobjectsFolder folder to read ioobjects from (e.g. your process input)
	 * @param optionalJars   folder to read optional jars from (e.g. database driver)
	 * @param iconName       the name or location of the icon or {@code null} for using the default one
	 * @param additionalIcons folder of additional icons that will be included in the extension. Can be {@code null}.
	 */
	public ExtensionCreator(String vendor, String homepage, Path folder, Color color, String versionNumber, Path ioobjectsFolder, Path optionalJars, String iconName, Path additionalIcons) {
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
	 * Creates the extension in the default location using a name, a folder of pre-defined operators as well as
	 * additional settings.
	 *
	 * @param name                  name of the extension
	 * @param orderedFiles          ordered list of all valid custom operator files
	 * @param calculateDependencies {@code true} if dependencies should be calculated; {@code false} if the required
	 *                              version should be set to
	 *                              the solrevex version
	 * @param hideProcesses         Should the source be hidden.
	 * @param progressListener      the progress listener for this creation process; must not be {@code null}
	 *
	 * @return null, if no error occurred, otherwise the error
	 */
	public CreationError createExtension(String name, List<String> orderedFiles, boolean calculateDependencies, boolean hideProcesses, ProgressListener progressListener) {
		int totalProgress = 13;
		if (additionalIcons != null) {
			totalProgress++;
		}
		if (optionalJars != null) {
			totalProgress++;
		}
		progressListener.setTotal(totalProgress);
		name = name.trim();
		String originalName = name;
		name = WordUtils.capitalizeFully(name);
		String snakeName = ProcessDefinedOperators.toSnakeCase(name);
		Path temp;
		try {
			temp = Files.createTempDirectory("custom_extension");
		} catch (IOException e) {
			return new CreationError("Failed to create temporary directory", e);
		}
		try {
			progressListener.setCompleted(1);
			Manifest manifest;
			try {
				manifest = createManifest(originalName, name, snakeName, hideProcesses);
			} catch (VersionNumber.VersionNumberException e) {
				return new CreationError("Unparsable version number: " + e.getMessage(), e);
			}
			progressListener.setCompleted(2);
			StringJoiner joiner = new StringJoiner("\n");
			CreationError error = new ColorPropertiesCreator(folder, name).addColorContent(joiner, color, manifest);
			if (error != null) {
				return error;
			}
			String colorFile = joiner.length() > 0 ? joiner.toString() : null;
			progressListener.setCompleted(3);
			error = calculateDependencies(snakeName, calculateDependencies, manifest);
			if (error != null) {
				return error;
			}

			progressListener.setCompleted(5);
			String nameInFiles = name.replace(" ", "");
			manifest.getMainAttributes().putValue("Operator-Descriptor", "com/solrevex/extension/resources/Operators" + nameInFiles + ".xml");
			String extensionJarName = snakeName + "-" + versionNumber + "-all.jar";
			Path path = temp.resolve(extensionJarName);
			error = createJar(orderedFiles, progressListener, snakeName, manifest, colorFile, nameInFiles, path, hideProcesses);
			if (error != null) {
				return error;
			}

			error = copyJarFile(snakeName, extensionJarName, path);

			return error;
		} catch (InvalidPathException e) {
			return new CreationError("Invalid name", e);
		} catch (RuntimeException e) {
			return new CreationError("Failed to create extension due to unexpected error.", e);
		} finally {
			progressListener.complete();
			try {
				FileUtils.deleteDirectory(temp.toFile());
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to delete temp folder", e);
			}
		}
	}

	/**
	 * This method copies the jar file for the extension in the appropriate folder for it to be used.
	 *
	 * @param snakeName          the snake case name of this extension
	 * @param extensionJarName   the name of the extension jar
	 * @param path               the path to the jar
	 *
	 * @return null if no problem occurred, otherwise a CreationError with a message for the user
	 */
	private static CreationError copyJarFile(String snakeName, String extensionJarName, Path path) {
		Path newPath = ExtensionCreationHelper.getExtensionsDir().resolve(extensionJarName);
		if (Files.exists(newPath)) { //overwrite
			String fullPath = PROCESS_OPERATORS_LOCATION + "CONTENTS";
			Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + snakeName);
			if (plugin != null) {
				URL resourceURL = plugin.getClassLoader().getResource(fullPath);
				if (resourceURL != null) {
					try {
						JarURLConnection urlConnection = (JarURLConnection) resourceURL.openConnection();
						JarFile jarFile = urlConnection.getJarFile();
						jarFile.close();
					} catch (IOException e) {
						LOGGER.log(Level.WARNING, "Failed to close jar, reloading might fail", e);
					}
				}
			}
			try (InputStream is = new FileInputStream(path.toFile());
				 OutputStream os = new FileOutputStream(newPath.toFile())) {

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
	 * Creates the jar containing all the files of this extension
	 *
	 * @param orderedFiles a list of all enabled cusop files, in their actual order
	 * @param progressListener listener for the progress
	 * @param snakeName the snake case of the names
	 * @param manifest the Jar Manifest
	 * @param colorFile the color properties in the correct file format, {@code null} if no color properties exist
	 * @param nameInFiles the name without whitespace
	 * @param jarPath the path to where the jar should be stored
	 * @param hideProcesses if the source should be hidden
	 *
	 * @return null, or the error while creating the jar.
	 */
	@SuppressWarnings("squid:S2095")
	private CreationError createJar(List<String> orderedFiles, ProgressListener progressListener, String snakeName, Manifest manifest, String colorFile, String nameInFiles, Path jarPath, boolean hideProcesses) {
		int completed = 5;
		try (
				OutputStream fileOut = Files.newOutputStream(jarPath, StandardOpenOption.CREATE_NEW);
				JarOutputStream jarOut = new JarOutputStream(fileOut, manifest)) {
			addPluginInit(nameInFiles, snakeName, jarOut);
			progressListener.setCompleted(++completed);
			addColorFile(colorFile, manifest, jarOut);
			addOperatorsFile(manifest, jarOut);
			progressListener.setCompleted(++completed);

			Path docuFolder = jarPath.getParent().resolve("Doku");
			Path templatesFolder = jarPath.getParent().resolve("Templates");
			CreationError error;
			if (folder != null) {
				DocumentationCreator documentationCreator = new DocumentationCreator(folder, docuFolder, templatesFolder, snakeName);
				error = documentationCreator.splitFiles();
				if (error != null) {
					return error;
				}
			}
			progressListener.setCompleted(++completed);
			if (folder != null) {
				error = copyDocuFiles(jarOut, docuFolder);
				if (error != null) {
					return error;
				}
			}
			progressListener.setCompleted(++completed);
			if (folder != null) {
				error = copyCustomOperators(jarOut, orderedFiles, hideProcesses, templatesFolder);
				if (error != null) {
					return error;
				}
			}
			progressListener.setCompleted(++completed);
			error = copyRepoFiles(jarOut);
			if (error != null) {
				return error;
			}
			if (additionalIcons != null) {
				error = IconProcessor.addIcons(additionalIcons, jarOut);
				if (error != null) {
					return error;
				}
				progressListener.setCompleted(++completed);
			}
			error = copyIcon(jarOut);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(++completed);
			if (optionalJars != null) {
				error = copyOptionalJars(jarOut);
				if (error != null) {
					return error;
				}
				progressListener.setCompleted(++completed);
			}
			error = ProcessSuggestionsCalculator.calculate(folder, jarOut);
			if (error != null) {
				return error;
			}
			progressListener.setCompleted(++completed);
		} catch (IOException e) {
			return new CreationError("Failed to create the jar", e);
		}
		return null;
	}

	/**
	 * Copies all files of the documentation folder into the zip, relative to that folder.
	 *
	 * @param zipOut the zip file stream
	 * @param docuFolder the documentation folder path
	 * @return null, or the error while copying the documentation files
	 */
	private CreationError copyDocuFiles(ZipOutputStream zipOut, Path docuFolder) {
		if (Files.exists(docuFolder)) {
			try (Stream<Path> stream = Files.walk(docuFolder)){
				for (Path entry : stream.toArray(Path[]::new)) {
					if (!Files.isDirectory(entry)) {
						String name = docuFolder.relativize(entry).toString().replace(File.separatorChar, '/');
						zipOut.putNextEntry(new ZipEntry(name));
						Files.copy(entry, zipOut);
					}
				}
			} catch (IOException e) {
				return new CreationError("Failed to copy docu files", e);
			}
		}
		return null;
	}

	/**
	 * Copies the extension icon if it exists.
	 *
	 * @param jarOut the jar stream
	 *
	 * @return null, or the error while copying the icon
	 */
	private CreationError copyIcon(ZipOutputStream jarOut) {
		if (iconName == null || iconName.isEmpty()) {
			return null;
		}
		return IconProcessor.copyExtensionIcon(iconName, additionalIcons, jarOut);
	}

	/**
	 * Creates the manifest for this extension, given by the various names and the flag if the source is hidden
	 *
	 * @param originalName the raw inserted name
	 * @param name the capitalized name
	 * @param snakeName the snake case of the name
	 * @param hideProcesses if the source is hidden
	 * @return the newly created {@link Manifest}
	 */
	private Manifest createManifest(String originalName, String name, String snakeName, boolean hideProcesses) {
		VersionNumber number = new VersionNumber(versionNumber);

		String versionString = number.getShortLongVersion();
		Manifest man = new Manifest();
		man.getMainAttributes().putValue("Manifest-Version", "1.0");
		man.getMainAttributes().putValue("SolreVex-Version", SolreVex.getVersion().getShortLongVersion());
		man.getMainAttributes().putValue("Implementation-Title", originalName);
		man.getMainAttributes().putValue("Implementation-Version", versionString);
		man.getMainAttributes().putValue("Specification-Vendor", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Title", originalName);
		man.getMainAttributes().putValue("SolreVex-Type", "SolreVex_Extension");
		man.getMainAttributes().putValue("Implementation-Vendor", this.vendor);
		man.getMainAttributes().putValue("Extension-ID", "rmx_" + snakeName);
		man.getMainAttributes().putValue("Namespace", snakeName);
		man.getMainAttributes().putValue("Created-By", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Version", versionString);
		man.getMainAttributes().putValue("Implementation-URL", (this.homepage.isEmpty()) ? "unknown" : this.homepage);
		man.getMainAttributes().putValue("Initialization-Class", "com.solrevex.extension." + snakeName + ".PluginInit" + name.replace(" ", ""));
		if (hideProcesses) {
			man.getMainAttributes().putValue("hide_defining_processes", Boolean.TRUE.toString());
		}
		return man;
	}

	/**
	 * Copies optional jars into the extension jar to provide libraries for extra features.
	 *
	 * @param jarOut path to the jar
	 *
	 * @return null, if successful, otherwise the error.
	 */
	@SuppressWarnings("squid:S2095")
	private CreationError copyOptionalJars(JarOutputStream jarOut) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.optionalJars, "*.jar")) {
			Set<String> duplicateNameCheck = new HashSet<>();
			Map<String, Set<String>> servicesMap = new HashMap<>();
			for (Path entry : stream) {
				try (
						InputStream is = Files.newInputStream(entry, StandardOpenOption.READ);
						JarInputStream jarIn = new JarInputStream(is)) {
					ZipEntry nextEntry;
					while ((nextEntry = jarIn.getNextEntry()) != null) {
						if (nextEntry.getName().startsWith("META-INF/services/") && !nextEntry.getName().equals("META-INF/services/")) {
							Set<String> lines = servicesMap.computeIfAbsent(nextEntry.getName(), k -> new LinkedHashSet<>());
							BufferedReader reader = new BufferedReader(new InputStreamReader(jarIn, StandardCharsets.UTF_8));
							String line;
							while ((line = reader.readLine()) != null) {
								lines.add(line);
							}
							jarIn.closeEntry();
							continue;
						}
						if (!duplicateNameCheck.contains(nextEntry.getName())) {
							Matcher matcher = EXCLUDE_FROM_FAT_JAR.matcher(nextEntry.getName());
							if (!matcher.matches()) {
								ZipEntry outEntry = new ZipEntry(nextEntry);
								outEntry.setCompressedSize(-1);
								jarOut.putNextEntry(outEntry);
								IOUtils.copy(jarIn, jarOut);
								duplicateNameCheck.add(nextEntry.getName());
								jarIn.closeEntry();
								jarOut.closeEntry();
							}
						}
					}
				}
			}
			for (Map.Entry<String, Set<String>> entry : servicesMap.entrySet()) {
				jarOut.putNextEntry(new ZipEntry(entry.getKey()));
				for (String line : entry.getValue()) {
					jarOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				}
				jarOut.closeEntry();
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder additional jars", e);
		}
		return null;
	}

	/**
	 * Adds the operator descriptor xml operator and operator help xml for the documentation
	 *
	 * @param manifest the manifest, it must already contain the operators location
	 * @param jarOut the jarOutputStream
	 */
	private static void addOperatorsFile(Manifest manifest, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Operator-Descriptor")));
		String title = manifest.getMainAttributes().getValue("Implementation-Title");
		String docBundle = "com/solrevex/extension/resources/OperatorsDoc" + title.replace(" ", "");
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
				"<operators name=\"" + manifest.getMainAttributes().getValue("Namespace") +
				"\" version=\"6.0\" docbundle=\"" + docBundle + "\">\n" +
				"        <factory>\n" +
				"            com.solrevex.extension.processdefined.CustomOperatorFactory\n" +
				"        </factory>\n" +
				"</operators>").getBytes(StandardCharsets.UTF_8));
		jarOut.putNextEntry(new ZipEntry(docBundle + ".xml"));
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><operatorHelp lang=\"en_EN\">\n" +
				"</operatorHelp>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adds the color file if needed.
	 *
	 * @param colorFile the color file content in the correct format
	 * @param manifest the manifest, it must already contain the group descriptor location
	 * @param jarOut the jarOutputStream
	 */
	private static void addColorFile(String colorFile, Manifest manifest, JarOutputStream jarOut) throws IOException {
		if (colorFile != null) {
			jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Group-Descriptor")));
			jarOut.write(colorFile.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds the plugin file.
	 *
	 * @param name the capitalized name without spaces
	 * @param namespace the snake namespace
	 * @param jarOut the jarOutputStream
	 */
	private static void addPluginInit(String name, String namespace, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry("com/solrevex/extension/" + namespace + "/PluginInit" + name + ".class"));
		jarOut.write(PluginInitDump.dump(name, namespace));
	}

	/**
	 * This method calculates the dependencies of this extension.
	 *
	 * @param extensionKey the snake case name of the extension itself
	 * @param calculateDependencies if the dependencies should be calculated.
	 * @param manifest the manifest to which the dependencies should be stored
	 *
	 * @return null if the dependencies could successfully be calculated, otherwise the error
	 */
	@SuppressWarnings("squid:S2142")
	private CreationError calculateDependencies(String extensionKey, boolean calculateDependencies, Manifest manifest) {
		String dependencies;
		try {
			if (calculateDependencies && folder != null) {
				dependencies = DependencyCalculator.calculate(folder, extensionKey);
			} else {
				dependencies = DependencyCalculator.calculateVersion();
			}
		} catch (IOException e) {
			return new CreationError("Failed to access defining processes", e);
		} catch (XMLException | SAXException e) {
			return new CreationError("Failed to parse defining processes", e);
		} catch (DependencyCalculator.DataStructureNotAvailableException e) {
			return new CreationError("The type of the custom operator is " + e.getCustomOperatorType() + " but the data-structure extension is not available.", e);
		}

		manifest.getMainAttributes().putValue("Plugin-Dependencies", dependencies);
		return null;
	}

	private CreationError copyCustomOperators(ZipOutputStream zipOut, List<String> orderedFiles, boolean hideProcesses, Path templateFolder) {
		List<String> cusOpFiles = new ArrayList<>(orderedFiles);
		List<Path> pathList;
		try {
			pathList = ExtensionCreationHelper.getAllContent(templateFolder);
			CreationError e = handleDataStructureObjects(pathList, zipOut);
			if (e != null) {
				return e;
			}
			if (hideProcesses) {
				//copy over all contents with encryption
				copyObfuscated(zipOut, cusOpFiles, pathList, templateFolder);
			} else {
				//copy over all contents unchanged
				copyUnchanged(zipOut, cusOpFiles, pathList, templateFolder);
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder " + templateFolder.toAbsolutePath().toString(), e);
		}
		CreationError e = setupContents(cusOpFiles, zipOut);
		if (e != null) {
			return e;
		}
		if (cusOpFiles.isEmpty()) {
			LOGGER.warning(() -> "No .cusop files found in the specified folder " + (folder == null ? "[empty]" : folder.toAbsolutePath().toString()));
		} else {
			LOGGER.info(() -> "Successfully copied " + cusOpFiles.size() + " custom operator files.");
		}
		return null;
	}

	/**
	 * Copies over all files without any modifications.
	 *
	 * @param zipOut           the zip stream
	 * @param cusOpFiles       the list of all encountered file names without extension
	 * @param list the list of all files within the root of rootDir including the extension
	 * @param relativeTo the root for the paths
	 * @throws IOException if data could not be copied or read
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
			cusOpFiles.removeAll(cusOpFilesCopy); //fix selected
		}
	}

	/**
	 * Copies over all files encrypted.
	 *
	 * @param zipOut           the zip stream
	 * @param cusOpFiles       the list of all encountered file names without extension
	 * @param list the list of all files within the root of rootDir including the extension
	 * @param relativeTo the root for the paths
	 * @throws IOException if data could not be copied or read
	 */
	private void copyObfuscated(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
		byte[] arr = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
		SecretKey obfuscator = new SecretKeySpec(arr, 0, 16, "AES");
		Cipher ob;
		try {
			ob = Cipher.getInstance("AES");
			ob.init(Cipher.ENCRYPT_MODE, obfuscator);
			List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
			for (Path entry : list) {
				String nameWithExtension = relativeTo.relativize(entry).toString().replace(File.separatorChar, '/');
				String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
				zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
				try (
						InputStream fis = Files.newInputStream(entry);
						InputStream is = new CipherInputStream(fis, ob)) {
					IOUtils.copy(is, zipOut);
				}
				if (!cusOpFiles.contains(nameWithoutExtension)) {
					cusOpFiles.add(nameWithoutExtension);
				} else {
					cusOpFilesCopy.remove(nameWithoutExtension);
				}
			}
			if (!cusOpFilesCopy.isEmpty()) {
				cusOpFiles.removeAll(cusOpFilesCopy); //fix selected
			}
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IOException("Failed to obfuscate: " + e.getMessage(), e);
		}
	}

	/**
	 * This method copies the schema and visualization config files referenced by custom operators that have a
	 * non-standard {@link CustomModuleUtils.CustomOperatorType}.
	 *
	 * @param pathList   the list of the custom operator files
	 * @param jarOut     the output stream to create the zip
	 *
	 * @return null, or the {@link CreationError} for the user.
	 */
	@SuppressWarnings("squid:S2095") //resources are closed accurately
	private CreationError handleDataStructureObjects(List<Path> pathList, ZipOutputStream jarOut) {

		boolean foundNonStandard = false;

		Map<Path, String> schemaObjects = new LinkedHashMap<>();
		Map<Path, String> visConfigObjects = new LinkedHashMap<>();

		//check for missing dependencies and all other folders
		try {
			for (Path cusOpPath : pathList) {
				CustomOperatorTemplate template;
				try (InputStream cusOpStream = new FileInputStream(cusOpPath.toString())) {
					template = new CustomOperatorTemplate(cusOpStream);
				}
				if (!template.getCustomOperatorType().equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
					foundNonStandard = true;
					if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
						return new CreationError("The type of the custom operator is " + template.getCustomOperatorType() + " but the data-structure extension is not available.", new Exception());
					}

					// schema files
					for (Map.Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {
						schemaObjects.put(RepositoryUtils.locationToCusopPath(entry.getValue() + "." + "data_schema_json"), CustomModuleUtils.makeRelative(entry.getValue() + "." + "data_schema_json"));
					}

					// vis config files
					for (Map.Entry<String, String> entry : template.getOutputPortVisConfigMap().entrySet()) {
						visConfigObjects.put(RepositoryUtils.locationToCusopPath(entry.getValue()), CustomModuleUtils.makeRelative(entry.getValue()));
					}
				}
			}
		} catch (IOException e) {
			return new CreationError("Unable to open cusop file.", e);
		} catch (SAXException e) {
			return new CreationError("Unable to parse cusop file.", e);
		}

		CreationError e = null;

		// only schema objects
		if (!schemaObjects.isEmpty()) {
			//create repository zip file
			try {
				jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "schema"));
			} catch (IOException e2) {
				return new CreationError("Unable to create repository file", e2);
			}

			ZipOutputStream zos = new ZipOutputStream(jarOut);
			try {
				for (Map.Entry<Path, String> entry : schemaObjects.entrySet()) {
					if (!Files.exists(entry.getKey())) {
						return new CreationError("Schema object file: " + entry.getKey().toString() + " does not exist", null);
					}
					//copy as is
					zos.putNextEntry(new ZipEntry(entry.getValue()));
					Files.copy(entry.getKey(), zos);
					zos.closeEntry();
				}
			} catch (IOException e2) {
				e = new CreationError("Failed to copy file.", e2);
			} finally {
				try {
					zos.finish();
				} catch (IOException e2) {
					return new CreationError("Failed finish creating repo zip", e2);
				}
			}
			if (e != null) {
				return e;
			}

		}
		if (foundNonStandard) {
			// visualization config files
			//create repository zip file
			try {
				jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "visualizationConfigs"));
			} catch (IOException e2) {
				return new CreationError("Unable to create repository file", e2);
			}
		}

		if (!visConfigObjects.isEmpty()) {
			ZipOutputStream zos = new ZipOutputStream(jarOut);
			try {
				for (Map.Entry<Path, String> entry : visConfigObjects.entrySet()) {
					if (!Files.exists(entry.getKey())) {
						return new CreationError("Visualization Config file: " + entry.getKey().toString() + " does not exist", null);
					}
					// copy as is
					zos.putNextEntry(new ZipEntry(entry.getValue()));
					Files.copy(entry.getKey(), zos);
					zos.closeEntry();
				}
			} catch (IOException e2) {
				e = new CreationError("Failed to copy file.", e2);
			} finally {
				try {
					zos.finish();
				} catch (IOException e2) {
					return new CreationError("Failed finish creating repo zip", e2);
				}
			}
		}

		return e;
	}

	/**
	 * This method copies the files of the ioobjects folder into a zip stored at {@link #HIDDEN_REPO_LOCATION} and
	 * adds a timestamp file next to it.
	 *
	 * @param jarOut     the output stream to create the zip
	 *
	 * @return null, or the {@link CreationError} for the user.
	 */
	@SuppressWarnings("squid:S2095") //resources are closed accurately
	private CreationError copyRepoFiles(ZipOutputStream jarOut) {
		if (ioobjectsFolder == null) {
			return null;
		} else if (!Files.exists(ioobjectsFolder) || !Files.isDirectory(ioobjectsFolder)) {
			return new CreationError("Folder " + ioobjectsFolder.toAbsolutePath().toString() + " does not exist", null);
		}

		//create repository zip file
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "data"));
		} catch (IOException e) {
			return new CreationError("Unable to create repository file", e);
		}

		ZipOutputStream zos = new ZipOutputStream(jarOut);

		try (Stream<Path> stream = Files.walk(ioobjectsFolder)){
			for (Path entry : stream.toArray(Path[]::new)) {
				if (!Files.isDirectory(entry)) {
					zos.putNextEntry(new ZipEntry(ioobjectsFolder.relativize(entry).toString().replace(File.separatorChar, '/')));
					Files.copy(entry, zos);
					zos.closeEntry();
				}
			}
		} catch (IOException e) {
			return new CreationError("Failed to copy from folder " + ioobjectsFolder.toAbsolutePath().toString(), e);
		} finally {
			try {
				zos.finish();
			} catch (IOException e) {
				return new CreationError("Failed finish creating repo zip", e);
			}
		}
		byte[] bytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(System.currentTimeMillis()).array();
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "timestamp"));
			jarOut.write(bytes);
		} catch (IOException e) {
			return new CreationError("Failed to create timestamp file", e);
		}
		return null;
	}

	/**
	 * Constructs the contents from all file names of the copied cusop files.
	 *
	 * @param cusOpFiles     list of all cusop file names without prefix or suffix.
	 * @param zipOut         the jar to write to.
	 *
	 * @return null, if successful, otherwise the error
	 */
	private static CreationError setupContents(List<String> cusOpFiles, ZipOutputStream zipOut) {
		try {
			zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + "CONTENTS"));
			zipOut.write(cusOpFiles.stream().map(name -> "ENTRY " + name).collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new CreationError("Failed to write contents file", e);
		}
		return null;
	}

	/**
	 * Removes the last substring from the string that is the given substring "toReplace" and returns the new string,
	 * if
	 * no such substring exists, the result is unmodified.
	 *
	 * @param string     the text to change.
	 * @param toReplace  the text to replace.
	 *
	 * @return string without the last occurrence of toReplace
	 */
	private static String removeLast(String string, String toReplace) {
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos) + string.substring(pos + toReplace.length());
		}
		return string;
	}



	// CLASSES


	/**
	 * An error created during the extension packaging.
	 *
	 */
	public static class CreationError {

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
