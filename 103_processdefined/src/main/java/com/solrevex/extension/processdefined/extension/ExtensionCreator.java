/*
 * Builds an installable extension jar from user settings and installs it. createExtension
 * normalizes the name, builds a manifest, adds group colors and dependencies to it, and has
 * createJar write every entry into a jar inside a temporary directory. copyJarFile then copies
 * that jar into the extensions directory. The manifest has to be complete before createJar runs,
 * because the jar stream writes it when it is opened. Each step reports failure by returning a
 * CreationError (null means success), and the caller stops at the first error, reports progress
 * and deletes the temporary directory.
 */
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
 * Creates an extension jar based on the given parameters
 */
public class ExtensionCreator {

	/**
	 * Entry prefix for template files and for the CONTENTS index inside the jar; copyJarFile looks
	 * up this same CONTENTS path through an installed plugin's class loader.
	 */
	static final String PROCESS_OPERATORS_LOCATION = "com/solrevex/extension/resources/process_operators/";
	/**
	 * Prefix for the schema, visualizationConfigs and data entries, each holding a nested zip, and
	 * for the timestamp entry.
	 */
	static final String HIDDEN_REPO_LOCATION = "com/solrevex/extension/resources/repository/";

	private static final Logger LOGGER = Logger.getLogger(ExtensionCreator.class.getName());

	/**
	 * Matched against whole entry names from optional jars. It excludes META-INF/INDEX.LIST, any
	 * file under META-INF ending in .SF, .DSA or .RSA, and module-info.class, because index and
	 * signature data of one source jar would not describe the merged jar. For example,
	 * "META-INF/A.RSA" is skipped and "org/x/A.class" is kept.
	 */
	private static final Pattern EXCLUDE_FROM_FAT_JAR = Pattern.compile
			("(^META-INF/INDEX\\.LIST$|^META-INF/.+?\\.(SF|DSA|RSA)$|^module-info\\.class$)");
	private final String vendor;
	private final String homepage;
	/**
	 * Template folder. When it is null, splitting, documentation, template copying and full
	 * dependency calculation are all skipped.
	 */
	private final Path folder;

	private final Color color;
	private final String versionNumber;
	private final Path ioobjectsFolder;
	private final Path optionalJars;
	private final String iconName;
	private final Path additionalIcons;

	/**
	 * Creates an extension jar based on the given parameters
	 * @param vendor
	 * 		a string for vendor
	 * @param homepage
	 * 		a string for homepage
	 * @param folder
	 * 		Folder with templates
	 * @param color
	 * 		color for the extension
	 * @param versionNumber
	 * 		the version number of the extension
	 * @param ioobjectsFolder
	 * 		folder with static objects
	 * @param optionalJars
	 * 		folder with optional jars
	 * @param iconName
	 * 		filename of the icon
	 * @param additionalIcons
	 * 		folder with icons
	 */
	public ExtensionCreator(final String vendor, final String homepage, final Path folder, final Color color,
							final String versionNumber, final Path ioobjectsFolder, final Path optionalJars,
							final String iconName, final Path additionalIcons) {
		// The null checks elsewhere show that folder, ioobjectsFolder, optionalJars,
		// additionalIcons and iconName may each be null, which skips their step. vendor and
		// homepage are copied straight into the manifest.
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
	 * Creates the actual extension
	 *
	 * @param name
	 * 		the name of the extension
	 * @param orderedFiles
	 * 		the files in the desired order
	 * @param calculateDependencies
	 * 		should the dependencies be calculated?
	 * @param hideProcesses
	 *        if all contained processes should be hidden
	 * @param progressListener
	 * 		the progress listener
	 * @return null if everything went fine, an error otherwise
	 */
	public CreationError createExtension(String name, List<String> orderedFiles, boolean calculateDependencies,
										 boolean hideProcesses, ProgressListener
												 progressListener) {
		// There are 12 base steps, plus one each for icons and optional jars. With neither, the
		// calls below reach 11 (1, 2, 3 and 5 here, then 6 to 11 in createJar), and complete() in
		// the finally block accounts for the last step.
		int totalProgress = 12;
		if (additionalIcons != null) {
			totalProgress += 1;
		}
		if (optionalJars != null) {
			totalProgress += 1;
		}
		progressListener.setTotal(totalProgress);
		// Example: " my cool ext " becomes originalName "my cool ext", used for the manifest
		// titles, then name "My Cool Ext", and later nameInFiles "MyCoolExt".
		name = name.trim();
		String originalName = name;
		name = WordUtils.capitalizeFully(name);
		String snakeName = ProcessDefinedOperators.toSnakeCase(name);

		// create temp
		final Path temp;
		try {
			// The temp folder holds the jar and the Doku and Templates folders. It is removed in
			// the finally block whatever the outcome, so the jar survives only as its copy in the
			// extensions folder.
			temp = Files.createTempDirectory("custom_extension");
		} catch (IOException ex) {
			return new CreationError("Failed to create temporary directory", ex);
		}

		try {
			progressListener.setCompleted(1);
			// create manifest
			final Manifest manifest;
			try {
				// createManifest declares no checked exception, so VersionNumberException is
				// unchecked. Catching it here gives a specific message before the generic
				// RuntimeException handler below would.
				manifest = createManifest(originalName, name, snakeName, hideProcesses);
			} catch (VersionNumber.VersionNumberException ex) {
				return new CreationError("Unparsable version number: " + ex.getMessage(), ex);
			}
			progressListener.setCompleted(2);

			// create group_properties
			StringJoiner joiner = new StringJoiner("\n");
			// The manifest is passed along with the joiner. An empty joiner gives a null
			// colorFile, and then addColorFile writes no entry.
			CreationError error = new ColorPropertiesCreator(folder, name).addColorContent(joiner, color, manifest);
			if (error != null) {
				return error;
			}
			String colorFile = joiner.length() > 0 ? joiner.toString() : null;

			progressListener.setCompleted(3);

			// calculate dependencies
			error = calculateDependencies(snakeName, calculateDependencies, manifest);
			if (error != null) {
				return error;
			}
			// Dependency calculation counts as two progress steps, so progress goes from 3 to 5.
			progressListener.setCompleted(5);

			String nameInFiles = name.replace(" ", "");
			// This is set here rather than in createManifest. addOperatorsFile reads it back as
			// its entry name, so it has to be in place before createJar opens the jar.
			manifest.getMainAttributes().putValue("Operator-Descriptor", "com/solrevex/extension/resources/Operators" + nameInFiles + ".xml");

			// The jar is named <snakeName>-<versionNumber>-all.jar, and copyJarFile uses the same
			// name, so rebuilding the same name and version overwrites the installed jar.
			String extensionJarName = snakeName + "-" + versionNumber + "-all.jar";

			Path path = temp.resolve(extensionJarName);

			// create jar
			error = createJar(orderedFiles, progressListener, snakeName, manifest, colorFile, nameInFiles, path,
					hideProcesses);
			if (error != null) {
				return error;
			}

			// copy to extensions folder
			error = copyJarFile(snakeName, extensionJarName, path);

			return error;
		} catch (InvalidPathException ex) {
			// InvalidPathException is a RuntimeException, so it has to be caught before the
			// generic handler. It comes from resolving the derived jar name into a path.
			return new CreationError("Invalid name", ex);
		} catch (RuntimeException ex) {
			//sanity check
			return new CreationError("Failed to create extension due to unexpected error.", ex);
		} finally {
			// cleanup
			progressListener.complete();
			try {
				// This runs after complete(). A failure to delete is only logged and does not
				// change the returned result.
				FileUtils.deleteDirectory(temp.toFile());
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Unable to delete temp folder", ex);
			}
		}
	}

	/**
	 * Puts the built jar into the extensions directory. The plugin lookup uses "rmx_" plus
	 * snakeName, which is the Extension-ID that createManifest writes.
	 */
	private static CreationError copyJarFile(String snakeName, String extensionJarName, Path path) {
		Path newPath = ExtensionCreationHelper.getExtensionsDir().resolve(extensionJarName);
		if (Files.exists(newPath)) {
			String fullPath = PROCESS_OPERATORS_LOCATION + "CONTENTS";
			Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + snakeName);
			if (plugin != null) {
				URL resourceURL = plugin.getClassLoader().getResource(fullPath);
				if (resourceURL != null) {
					try {
						JarURLConnection urlConnection = (JarURLConnection) resourceURL.openConnection();
						JarFile jarFile = urlConnection.getJarFile();
						// Closes the JarFile that a loaded plugin's jar URL connection holds for
						// the same file before the file is overwritten. A failure here is logged
						// and the copy still goes ahead.
						jarFile.close();
					} catch (IOException ex) {
						LOGGER.log(Level.WARNING, "Failed to close jar, reloading might fail", ex);
					}
				}
			}
			// Writes over the existing file's contents through streams instead of replacing the
			// file; touch then sets its modification time to now.
			try (InputStream is = new FileInputStream(path.toFile());
				 OutputStream os = new FileOutputStream(newPath.toFile())) {
				IOUtils.copy(is, os);
				FileUtils.touch(newPath.toFile());
			} catch (IOException ex) {
				return new CreationError("Failed to overwrite existing extension in extensions folder", ex);
			}
		} else {
			try {
				Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				return new CreationError("Failed to copy extension to extensions folder", ex);
			}
		}
		return null;
	}

	/**
	 * Writes entries in a fixed order: plugin init class, colors, operator descriptors, docs,
	 * templates, repository data, icons, then optional jars. An early return closes the streams
	 * and leaves a partial jar in the temp folder, which the caller deletes.
	 */
	private CreationError createJar(List<String> orderedFiles, ProgressListener progressListener, String snakeName,
									Manifest manifest, String colorFile, String nameInFiles, Path jarPath,
									boolean hideProcesses) {
		// Continues from step 5, the value createExtension last reported.
		int completed = 5;

		// create jar
		try (OutputStream fileOut = Files.newOutputStream(jarPath, StandardOpenOption.CREATE_NEW);
			 JarOutputStream jarOut = new JarOutputStream(fileOut, manifest)) {

			// add plugin init
			addPluginInit(nameInFiles, snakeName, jarOut);
			completed++;
			progressListener.setCompleted(completed);

			// add groups.properties/color file
			addColorFile(colorFile, manifest, jarOut);

			// create and add the operators files
			addOperatorsFile(manifest, jarOut);
			completed++;
			progressListener.setCompleted(completed);

			// Both folders sit next to the jar in the temp directory.
			// DocumentationCreator.splitFiles fills them, and copyDocuFiles and
			// copyCustomOperators read them.
			Path docuFolder = jarPath.getParent().resolve("Doku");
			Path templatesFolder = jarPath.getParent().resolve("Templates");

			// split files
			if (folder != null) {
				DocumentationCreator documentationCreator = new DocumentationCreator(folder, docuFolder,
						templatesFolder, snakeName);
				CreationError error = documentationCreator.splitFiles();
				if (error != null) {
					return error;
				}
			}
			// Progress advances even when folder is null, so the count still matches
			// totalProgress.
			completed++;
			progressListener.setCompleted(completed);

			// copy doc files
			if (folder != null) {
				CreationError error = copyDocuFiles(jarOut, docuFolder);
				if (error != null) {
					return error;
				}
			}
			completed++;
			progressListener.setCompleted(completed);

			// copy custom operators
			if (folder != null) {
				CreationError error = copyCustomOperators(jarOut, orderedFiles, hideProcesses, templatesFolder);
				if (error != null) {
					return error;
				}
			}
			completed++;
			progressListener.setCompleted(completed);

			// copy repository data
			CreationError error = copyRepoFiles(jarOut);
			// Repository data does not depend on folder and is added whenever ioobjectsFolder is
			// set.
			if (error != null) {
				return error;
			}

			// add icons
			if (additionalIcons != null) {
				error = IconProcessor.addIcons(additionalIcons, jarOut);
				if (error != null) {
					return error;
				}
				// This step is counted only when icons are present, matching the extra step added
				// to totalProgress.
				completed++;
				progressListener.setCompleted(completed);
			}

			// add extension icon
			error = copyIcon(jarOut);
			if (error != null) {
				return error;
			}
			completed++;
			progressListener.setCompleted(completed);


			// copy optional jar files
			if (optionalJars != null) {
				// Optional jars go last. Any entry name already written by an earlier step makes
				// putNextEntry throw ZipException, which is reported as a copy failure.
				error = copyOptionalJars(jarOut);
				if (error != null) {
					return error;
				}
				completed++;
				progressListener.setCompleted(completed);
			}
		} catch (IOException ex) {
			return new CreationError("Failed to create the jar", ex);
		}
		return null;
	}

	/**
	 * Copies every regular file under docuFolder into the jar, named relative to that folder; a
	 * missing folder adds nothing.
	 */
	private CreationError copyDocuFiles(ZipOutputStream zipOut, Path docuFolder) {
		if (Files.exists(docuFolder)) {
			try (Stream<Path> stream = Files.walk(docuFolder)) {
				for (Path entry : stream.toArray(Path[]::new)) {
					if (!Files.isDirectory(entry)) {
						// Separators are turned into '/', so a Windows path "sub\a.html" becomes
						// the entry "sub/a.html".
						String name = docuFolder.relativize(entry).toString().replace(File.separatorChar, '/');
						zipOut.putNextEntry(new ZipEntry(name));
						Files.copy(entry, zipOut);
					}
				}

			} catch (IOException ex) {
				return new CreationError("Failed to copy docu files", ex);
			}
		}
		return null;
	}

	private CreationError copyIcon(ZipOutputStream jarOut) {
		// Nothing is added when no icon name is given. additionalIcons is passed on and may be
		// null.
		if (iconName != null && !iconName.isEmpty()) {
			return IconProcessor.copyExtensionIcon(iconName, additionalIcons, jarOut);
		}
		return null;
	}

	/**
	 * Implementation- and Specification-Version both use the parsed version's getShortLongVersion.
	 * The required platform version comes from the running platform.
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
		man.getMainAttributes().putValue("Implementation-Vendor", vendor);
		man.getMainAttributes().putValue("Extension-ID", "rmx_" + snakeName);
		man.getMainAttributes().putValue("Namespace", snakeName);
		man.getMainAttributes().putValue("Created-By", "SolreVex GmbH");
		man.getMainAttributes().putValue("Specification-Version", versionString);
		// An empty homepage becomes "unknown". A null homepage throws NullPointerException, which
		// createExtension reports as an unexpected error.
		man.getMainAttributes().putValue("Implementation-URL", homepage.isEmpty() ? "unknown" : homepage);
		// This has to match the class entry written by addPluginInit. For "My Cool Ext", the class
		// com.solrevex.extension.<snake>.PluginInitMyCoolExt is stored at
		// com/solrevex/extension/<snake>/PluginInitMyCoolExt.class.
		man.getMainAttributes().putValue("Initialization-Class", "com.solrevex.extension." + snakeName +
				".PluginInit" + name.replace(" ", ""));
		if (hideProcesses) {
			man.getMainAttributes().putValue("hide_defining_processes", Boolean.TRUE.toString());
		}
		return man;
	}

	/**
	 * Merges every *.jar directly in optionalJars into the output. The first jar to provide an
	 * entry name wins and later copies of that name are skipped. Service files are merged line by
	 * line, without duplicates, and written after all jar contents.
	 */
	private CreationError copyOptionalJars(JarOutputStream jarOut) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(optionalJars, "*.jar")) {
			Set<String> duplicateNameCheck = new HashSet<>();
			// LinkedHashSet to preserve order
			Map<String, Set<String>> servicesMap = new HashMap<>();

			for (Path entry : stream) {
				try (InputStream is = Files.newInputStream(entry, StandardOpenOption.READ);
					 JarInputStream jarIn = new JarInputStream(is)) {
					ZipEntry nextEntry;
					while ((nextEntry = jarIn.getNextEntry()) != null) {
						//add services entries, duplicates may occur!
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
						// Excluded names are never added to the set, so they are matched again
						// each time and always skipped. JarInputStream reads the source manifest
						// itself, so it never reaches this point.
						if (!duplicateNameCheck.contains(nextEntry.getName())) {
							Matcher matcher = EXCLUDE_FROM_FAT_JAR.matcher(nextEntry.getName());
							if (!matcher.matches()) {
								ZipEntry outEntry = new ZipEntry(nextEntry);
								// The compressed size copied from the source entry may not match
								// the new compression, and -1 lets the output stream compute it.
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

			// add accumulated services entries
			for (Map.Entry<String, Set<String>> entry : servicesMap.entrySet()) {
				// Each merged service file becomes a single entry, with lines in first-seen order
				// and each ending in a newline.
				jarOut.putNextEntry(new ZipEntry(entry.getKey()));
				for (String line : entry.getValue()) {
					jarOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				}
				jarOut.closeEntry();
			}
		} catch (IOException ex) {
			return new CreationError("Failed to copy from folder additional jars", ex);
		}
		return null;
	}

	/**
	 * Writes the operators descriptor, which names the Namespace and the factory class, and then
	 * an empty help document. The next putNextEntry closes each entry.
	 */
	private static void addOperatorsFile(Manifest manifest, JarOutputStream jarOut) throws IOException {
		jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Operator-Descriptor")));

		String title = manifest.getMainAttributes().getValue("Implementation-Title");
		// Implementation-Title is the trimmed original name with its case kept. For "my cool ext",
		// the bundle is ".../OperatorsDocmycoolext", unlike the capitalized
		// "OperatorsMyCoolExt.xml" descriptor.
		String docBundle = "com/solrevex/extension/resources/OperatorsDoc" + title.replace(" ", "");
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
				"<operators name=\"" + manifest.getMainAttributes().getValue("Namespace") + "\" version=\"6.0\" " +
				"docbundle=\"" + docBundle + "\">\n" +
				"        <factory>\n" +
				"            com.solrevex.extension.processdefined.CustomOperatorFactory\n" +
				"        </factory>\n" +
				"</operators>").getBytes(StandardCharsets.UTF_8));

		jarOut.putNextEntry(new ZipEntry(docBundle + ".xml"));
		jarOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><operatorHelp lang=\"en_EN\">\n" +
				"</operatorHelp>").getBytes(StandardCharsets.UTF_8));
	}

	private static void addColorFile(String colorFile, Manifest manifest, JarOutputStream jarOut) throws IOException {
		if (colorFile != null) {
			// The entry name is read from the manifest's Group-Descriptor attribute, so that
			// attribute has to be set whenever colorFile is non-null.
			jarOut.putNextEntry(new ZipEntry(manifest.getMainAttributes().getValue("Group-Descriptor")));
			jarOut.write(colorFile.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void addPluginInit(String name, String namespace, JarOutputStream jarOut) throws IOException {
		// The class bytes are generated by PluginInitDump from the same name and namespace that
		// form the entry path.
		jarOut.putNextEntry(new ZipEntry("com/solrevex/extension/" + namespace + "/PluginInit" + name + ".class"));

		jarOut.write(PluginInitDump.dump(name, namespace));
	}

	private CreationError calculateDependencies(String extensionName, boolean calculateDependencies, Manifest
			manifest) {
		String dependencies;
		try {
			// Full calculation needs the template folder; otherwise only calculateVersion's result
			// is stored. Either way the Plugin-Dependencies attribute is set on success.
			if (calculateDependencies && folder != null) {
				dependencies = DependencyCalculator.calculate(folder, extensionName);
			} else {
				dependencies = DependencyCalculator.calculateVersion();
			}
		} catch (IOException ex) {
			return new CreationError("Failed to access defining processes", ex);
		} catch (XMLException | SAXException ex) {
			return new CreationError("Failed to parse defining processes", ex);
		} catch (DependencyCalculator.DataStructureNotAvailableException ex) {
			return new CreationError("The type of the custom operator is " + ex.getCustomOperatorType() +
					" but the data-structure extension is not available.", ex);
		}
		manifest.getMainAttributes().putValue("Plugin-Dependencies", dependencies);
		return null;
	}

	private CreationError copyCustomOperators(ZipOutputStream zipOut, List<String> orderedFiles,
											  boolean hideProcesses, Path templateFolder) {
		// Works on a copy, so the caller's orderedFiles is left unchanged. The copy is reconciled
		// with the files actually found and then written as CONTENTS.
		List<String> cusOpFiles = new ArrayList<>(orderedFiles);
		try {
			List<Path> pathList = ExtensionCreationHelper.getAllContent(templateFolder);
			// Data-structure objects are written before the templates, and a failure there stops
			// the method before any template is copied.
			CreationError dataError = handleDataStructureObjects(pathList, zipOut);
			if (dataError != null) {
				return dataError;
			}
			if (hideProcesses) {
				// Encryption errors are rethrown as IOException, so they end up in the "Failed to
				// copy from folder" error below.
				copyObfuscated(zipOut, cusOpFiles, pathList, templateFolder);
			} else {
				copyUnchanged(zipOut, cusOpFiles, pathList, templateFolder);
			}

		} catch (IOException ex) {
			return new CreationError("Failed to copy from folder " + templateFolder.toAbsolutePath().toString(), ex);
		}
		// Runs only after the copy step has added found files and dropped missing names, so
		// CONTENTS lists exactly the copied templates.
		CreationError contentsError = setupContents(cusOpFiles, zipOut);
		if (contentsError != null) {
			return contentsError;
		}

		// log some info
		if (cusOpFiles.isEmpty()) {
			LOGGER.warning(() -> "No .cusop files found in the specified folder " +
					(folder == null ? "[empty]" : folder.toAbsolutePath().toString()));
		} else {
			LOGGER.info(() -> "Successfully copied " + cusOpFiles.size() + " custom operator files.");
		}
		return null;
	}

	/**
	 * Copies each file as is and reconciles cusOpFiles. Names with no file are dropped, and files
	 * not already listed are added at the end. Example: ordered [b, a, x] with files a, b and c
	 * gives [b, a, c].
	 */
	private void copyUnchanged(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
		List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
		//loop
		for (Path entry : list) {
			String nameWithExtension = relativeTo.relativize(entry).toString().replace(File.separatorChar, '/');
			String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
			zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
			Files.copy(entry, zipOut);

			// A name that is already listed is struck from cusOpFilesCopy. Whatever remains there
			// after the loop is a requested name with no file.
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
	 * Same reconciliation as copyUnchanged, but each file is written AES-encrypted with a key made
	 * from the first 16 UTF-8 bytes of a class's simple name. Readers of these entries need the
	 * same key.
	 */
	private void copyObfuscated(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
		byte[] arr = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
		SecretKey obfuscator = new SecretKeySpec(arr, 0, 16, "AES");
		// obfuscate and add to jar
		final Cipher ob;
		try {
			ob = Cipher.getInstance("AES");
			ob.init(Cipher.ENCRYPT_MODE, obfuscator);
			List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
			//loop
			for (Path entry : list) {
				String nameWithExtension = relativeTo.relativize(entry).toString().replace(File.separatorChar, '/');
				String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
				zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
				try (InputStream fis = Files.newInputStream(entry)) {
					// Encrypts while copying. After the final block the cipher returns to its
					// initialized state, so one Cipher instance serves every file in turn.
					try (InputStream is = new CipherInputStream(fis, ob)) {
						IOUtils.copy(is, zipOut);
					}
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
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ex) {
			throw new IOException("Failed to obfuscate: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Parses every template and checks that non-STANDARD types have the data-structure extension.
	 * It collects their schema and visualization config files and writes each set as a nested zip
	 * entry.
	 */
	private CreationError handleDataStructureObjects(List<Path> pathList, ZipOutputStream jarOut) {
		boolean foundNonStandard = false;
		Map<Path, String> schemaObjects = new LinkedHashMap<>();
		Map<Path, String> visConfigObjects = new LinkedHashMap<>();
		try {
			for (Path cusOpPath : pathList) {
				CustomOperatorTemplate template;
				try (InputStream cusOpStream = new FileInputStream(cusOpPath.toString())) {
					template = new CustomOperatorTemplate(cusOpStream);
				}
				if (!template.getCustomOperatorType().equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
					foundNonStandard = true;
					if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
						return new CreationError("The type of the custom operator is "+template.getCustomOperatorType()+
								" but the data-structure extension is not available.", new Exception());
					}

					for (Map.Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {
						// Key is the schema file path from location + ".data_schema_json"; value
						// is its relative name inside the nested zip. The LinkedHashMap keeps
						// first-seen order and merges repeated files.
						schemaObjects.put(RepositoryUtils.locationToCusopPath(entry.getValue()+"."+
										"data_schema_json"),
								CustomModuleUtils.makeRelative(entry.getValue()+"."+"data_schema_json"));
					}
					for (Map.Entry<String, String> entry : template.getOutputPortVisConfigMap().entrySet()) {
						visConfigObjects.put(RepositoryUtils.locationToCusopPath(entry.getValue()),
								CustomModuleUtils.makeRelative(entry.getValue()));
					}
				}
			}
		} catch (IOException ex) {
			return new CreationError("Unable to open cusop file.", ex);
		} catch (SAXException ex) {
			return new CreationError("Unable to parse cusop file.", ex);
		}

		if (!schemaObjects.isEmpty()) {
			try {
				jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "schema"));
			} catch (IOException ex) {
				return new CreationError("Unable to create repository file", ex);
			}
			// the nested zip is only finished, closing it would close the jar stream
			ZipOutputStream zos = new ZipOutputStream(jarOut);
			try {
				for (Map.Entry<Path, String> entry : schemaObjects.entrySet()) {
					// A missing file stops creation. Its error carries no exception.
					if (!Files.exists(entry.getKey())) {
						return new CreationError("Schema object file: "+entry.getKey().toString()+" does not exist",
								null);
					}
					zos.putNextEntry(new ZipEntry(entry.getValue()));
					Files.copy(entry.getKey(), zos);
					zos.closeEntry();
				}
			} catch (IOException ex) {
				return new CreationError("Failed to copy file.", ex);
			}finally {
				try {
					// Finishing writes the nested zip's central directory, so the outer entry
					// holds a complete zip even after an early return.
					zos.finish();
				} catch (IOException ex) {
					return new CreationError("Failed finish creating repo zip", ex);
				}
			}
		}
		// The entry is opened for any non-STANDARD template, even when there are no configs; in
		// that case it stays empty.
		if (foundNonStandard) {
			try {
				jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "visualizationConfigs"));
			} catch (IOException ex) {
				return new CreationError("Unable to create repository file", ex);
			}
		}
		if (!visConfigObjects.isEmpty()) {
			// Writes into the visualizationConfigs entry opened above. A non-empty map implies
			// foundNonStandard, so that entry always exists here.
			ZipOutputStream zos = new ZipOutputStream(jarOut);
			try {
				for (Map.Entry<Path, String> entry : visConfigObjects.entrySet()) {
					if (!Files.exists(entry.getKey())) {
						return new CreationError("Visualization Config file: "+entry.getKey().toString()+" does not exist",
								null);
					}
					zos.putNextEntry(new ZipEntry(entry.getValue()));
					Files.copy(entry.getKey(), zos);
					zos.closeEntry();
				}
			} catch (IOException ex) {
				return new CreationError("Failed to copy file.", ex);
			}finally {
				try {
					zos.finish();
				} catch (IOException ex) {
					return new CreationError("Failed finish creating repo zip", ex);
				}
			}
		}
		return null;
	}

	private CreationError copyRepoFiles(ZipOutputStream jarOut) {
		// A null folder means there is no repository data. A path that is missing or not a
		// directory is an error.
		if (ioobjectsFolder == null) {
			return null;
		} else if (!Files.exists(ioobjectsFolder) || !Files.isDirectory(ioobjectsFolder)) {
			return new CreationError("Folder " + ioobjectsFolder.toAbsolutePath().toString() + " does not exist", null);
		}
		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "data"));
		} catch (IOException ex) {
			return new CreationError("Unable to create repository file", ex);
		}
		// the nested zip is only finished, closing it would close the jar stream
		final ZipOutputStream zos = new ZipOutputStream(jarOut);
		try (Stream<Path> stream = Files.walk(ioobjectsFolder)) {
			for (Path entry : stream.toArray(Path[]::new)) {
				if (!Files.isDirectory(entry)) {
					// Nested entries are named relative to ioobjectsFolder with '/' separators;
					// directories are skipped.
					zos.putNextEntry(new ZipEntry(ioobjectsFolder.relativize(entry).toString().replace(File
							.separatorChar, '/')));
					Files.copy(entry, zos);
					zos.closeEntry();
				}
			}
		} catch (IOException ex) {
			return new CreationError("Failed to copy from folder " + ioobjectsFolder.toAbsolutePath().toString(),
					ex);
		} finally {
			try {
				zos.finish();
			} catch (IOException ex) {
				return new CreationError("Failed finish creating repo zip", ex);
			}
		}

		// Long.SIZE / 8 is 8 bytes, holding the current epoch milliseconds in ByteBuffer's default
		// big-endian order.
		byte[] bytes = ByteBuffer.allocate(Long.SIZE / 8).putLong(System.currentTimeMillis()).array();

		try {
			jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "timestamp"));
			jarOut.write(bytes);
		} catch (IOException ex) {
			return new CreationError("Failed to create timestamp file", ex);
		}

		return null;
	}

	private static CreationError setupContents(List<String> cusOpFiles, ZipOutputStream zipOut) {
		//create contents
		try {
			// One line per name with no trailing newline. For example, [b, a] gives "ENTRY
			// b\nENTRY a", and an empty list gives an empty entry.
			zipOut.putNextEntry(new ZipEntry(ExtensionCreator.PROCESS_OPERATORS_LOCATION + "CONTENTS"));
			zipOut.write((cusOpFiles.stream().map(name -> "ENTRY " + name)
					.collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8)));
		} catch (IOException ex) {
			return new CreationError("Failed to write contents file", ex);
		}
		return null;
	}

	private static String removeLast(String string, String toReplace) {
		//removes the last occurrence of the given string
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			// Removes the last occurrence wherever it is. For example, "dir/x.cusop" becomes
			// "dir/x", and a name without the text is returned unchanged.
			return string.substring(0, pos) + string.substring(pos + toReplace.length());
		} else {
			return string;
		}
	}

	/**
	 * Carries a user-facing message and an optional cause; the cause is null for checks that found
	 * missing files or folders.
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
