/*
 * Builds a loadable extension jar from custom operator files, then places it in the extensions
 * directory. createExtension runs the steps in a fixed order. It first fills a Manifest with
 * names, dependencies and descriptor paths. It then streams everything into one jar in a temporary
 * directory: a generated init class, descriptor files, split documentation, operator files, nested
 * repository zips, icons and merged third-party jars. Finally it copies the jar over any existing
 * one. Each step reports failure by returning a CreationError rather than throwing, and the caller
 * stops at the first non-null result.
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
import org.apache.commons.text.WordUtils;
import org.xml.sax.SAXException;

/**
 * Logic to create the files for the extension.
 */
public class ExtensionCreator {

    /**
     * Jar folder that receives each custom operator file and the CONTENTS list naming them;
     * copyJarFile also looks up CONTENTS under this prefix to find the jar of an already loaded
     * extension.
     */
    static final String PROCESS_OPERATORS_LOCATION = "com/solrevex/extension/resources/process_operators/";
    /**
     * Jar folder for the nested repository archives ("data", "schema", "visualizationConfigs") and
     * the "timestamp" entry.
     */
    static final String HIDDEN_REPO_LOCATION = "com/solrevex/extension/resources/repository/";

    private static final Logger LOGGER  = Logger.getLogger(ExtensionCreator.class.getName());

    /**
     * Written to the manifest as Implementation-Vendor.
     */
    private final String vendor;
    /**
     * Must be non-null: createManifest calls isEmpty on it and writes "unknown" when it is empty.
     */
    private final String homepage;
    /**
     * Source folder of operator files; when null, splitting, documentation, operator copying and
     * dependency calculation are all skipped.
     */
    private final Path folder;
    /**
     * When null, no group descriptor is set and no color file is written.
     */
    private final Color color;
    private final String versionNumber;
    /**
     * Optional folder whose whole tree is zipped into the hidden repository "data" entry.
     */
    private final Path ioobjectsFolder;
    /**
     * Optional folder whose top-level *.jar files are merged entry by entry into the extension
     * jar.
     */
    private final Path optionalJars;
    private final Path additionalIcons;
    private final String iconName;

    /**
     * Matches entries that must not be merged from other jars: META-INF/INDEX.LIST, signature
     * files (*.SF, *.DSA, *.RSA directly or deeper under META-INF) and a root module-info.class.
     * Copied signatures would describe the source jar rather than the merged one, and a merged
     * index or module descriptor would not match the combined content.
     */
    private static final Pattern EXCLUDE_FROM_FAT_JAR = Pattern.compile("(^META-INF/INDEX\\.LIST$|^META-INF/.+?\\.(SF|DSA|RSA)$|^module-info\\.class$)");

    /**
     * Create a new extension creator.
     * @param vendor the vendor name
     * @param homepage the homepage, may be empty
     * @param folder the operator source folder for the extension
     * @param color a direct color for the group or null
     * @param versionNumber the version
     * @param ioobjectsFolder a folder with ioobjects for the repository
     * @param optionalJars a folder with jar files that should be included in the extension
     * @param iconName the name of the icon for the extension, located in {@code additionalIcons} folder.
     * @param additionalIcons folder, with the main icon and the additional icons.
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
     * Create the extension, containing all operators in the specified folder.
     * The jar will be copied to the extensions directory and is ready to load in SolreVex.
     * @param name the name of the extension
     * @param orderedFiles the ordered custom operator file names
     * @param calculateDependencies whether to calculate the plugin dependencies from the operators
     * @param hideProcesses whether to hide the defining processes
     * @param progressListener to update the progress
     * @return {@code null} if successfully created, otherwise the error
     */
    public CreationError createExtension(String name, List<String> orderedFiles, boolean calculateDependencies, boolean hideProcesses, ProgressListener progressListener) {
        // Twelve base progress steps, plus one each for the optional icon and jar folders that
        // createJar reports separately.
        int totalProgress = 12;
        if (additionalIcons != null) {
            totalProgress++;
        }
        if (optionalJars != null) {
            totalProgress++;
        }
        progressListener.setTotal(totalProgress);
        // The trimmed input is kept as originalName for the human-readable manifest titles. The
        // capitalized form, for example "my cool ext" becoming "My Cool Ext", feeds the snake-case
        // namespace and the space-free file and class names.
        name = name.trim();
        String originalName = name;
        name = WordUtils.capitalizeFully(name);
        String snakeName = ProcessDefinedOperators.toSnakeCase(name);
        // first create a temp directory, build the jar in it and copy the final jar to the extensions folder (copyJarFile)
        Path temp;
        try {
            temp = Files.createTempDirectory("custom_extension");
        } catch (IOException e) {
            return new CreationError("Failed to create temporary directory", e);
        }
        try {
            progressListener.setCompleted(1);

            // manifest
            Manifest manifest;
            try {
                // Must run before createJar: JarOutputStream writes the manifest as soon as it is
                // constructed, so every attribute (color, dependencies, descriptor) has to be set
                // by then.
                manifest = createManifest(originalName, name, snakeName, hideProcesses);
            } catch (VersionNumber.VersionNumberException e) {
                // VersionNumberException is not declared by createManifest; it arises when the
                // configured version string cannot be parsed.
                return new CreationError("Unparsable version number: " + e.getMessage(), e);
            }
            progressListener.setCompleted(2);

            // color
            String colorFile = setColor(name, manifest);
            progressListener.setCompleted(3);

            // dependency calculation
            CreationError error = calculateDependencies(snakeName, calculateDependencies, manifest);
            if (error != null) {
                return error;
            }
            progressListener.setCompleted(5);

            // xml file and more
            String nameInFiles = name.replace(" ", "");
            manifest.getMainAttributes().putValue("Operator-Descriptor", "com/solrevex/extension/resources/Operators" + nameInFiles + ".xml");
            // prepare output stream
            String extensionJarName = snakeName + "-" + versionNumber + "-all.jar";
            Path path = temp.resolve(extensionJarName);
            // create out stream from this jar
            error = createJar(orderedFiles, progressListener, snakeName, manifest, colorFile, nameInFiles, path, hideProcesses);
            if (error != null) {
                return error;
            }
            error =  copyJarFile(snakeName, extensionJarName, path);
            return error;

        } catch (InvalidPathException e) {
            return new CreationError("Invalid name", e);
        } catch (RuntimeException e) {
            return new CreationError("Failed to create extension due to unexpected error.", e);
        } finally {
            // Runs on every exit path, including early error returns, so the listener always ends
            // completed and the temp tree (the jar plus the Doku and Templates folders) is
            // removed.
            progressListener.complete();
            try {
                FileUtils.deleteDirectory(temp.toFile());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to delete temp folder", e);
            }
        }
    }

    /**
     * Copies the finished jar into the extensions directory and returns null on success. The id
     * "rmx_" + snakeName matches the Extension-ID written to the manifest, so an extension of the
     * same name that is already loaded is found.
     */
    private static CreationError copyJarFile(String snakeName, String extensionJarName, Path path) {
        Path newPath = ExtensionCreationHelper.getExtensionsDir().resolve(extensionJarName);
        if (Files.exists(newPath)) {
            // overwrite existing
            // try to close the jar
            String fullPath = PROCESS_OPERATORS_LOCATION + "CONTENTS";
            Plugin p = Plugin.getPluginByExtensionId("rmx_" + snakeName);
            if (p != null) {
                URL resourceURL = p.getClassLoader().getResource(fullPath);
                if (resourceURL != null) {
                    try {
                        JarURLConnection urlConnection = (JarURLConnection) resourceURL.openConnection();
                        JarFile jarFile = urlConnection.getJarFile();
                        // Closes the JarFile held through the plugin's class loader so the open
                        // handle does not get in the way of replacing the file's content below.
                        jarFile.close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Failed to close jar, reloading might fail", e);
                    }
                }
            }
            // The existing file is overwritten in place by a stream copy rather than replaced, so
            // the path stays the same for the reload that follows.
            try (InputStream input = new FileInputStream(path.toFile());
                 OutputStream output = new FileOutputStream(newPath.toFile())) {
                IOUtils.copy(input, output);
                // trigger jar reload
                FileUtils.touch(newPath.toFile());
            } catch (IOException e) {
                return new CreationError("Failed to overwrite existing extension in extensions folder", e);
            }
        } else {
            try {
                // REPLACE_EXISTING only matters if the file appears between the exists check and
                // this copy.
                Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return new CreationError("Failed to copy extension to extensions folder", e);
            }
        }
        return null;
    }

    /**
     * Writes every jar entry in a fixed order and returns the first error. CREATE_NEW makes
     * opening fail if the target already exists; the fresh temp directory normally rules that out.
     * Progress continues from 5, where createExtension stopped.
     */
    private CreationError createJar(List<String> orderedFiles, ProgressListener progressListener, String snakeName, Manifest manifest, String colorFile, String nameInFiles, Path jarPath, boolean hideProcesses) {
        int completed = 5;
        try (OutputStream fileOut = Files.newOutputStream(jarPath, StandardOpenOption.CREATE_NEW);
             JarOutputStream jarOut = new JarOutputStream(fileOut, manifest)) {
            // The generated class path must match the Initialization-Class attribute built in
            // createManifest, since both use the same namespace and space-free name.
            addPluginInit(nameInFiles, snakeName, jarOut);
            completed++;
            progressListener.setCompleted(completed);
            addColorFile(colorFile, manifest, jarOut);
            addOperatorsFile(manifest, jarOut);
            completed++;
            progressListener.setCompleted(completed);
            // Both work folders sit next to the jar inside the temp directory, so the finally
            // block in createExtension deletes them with it.
            Path docuFolder = jarPath.getParent().resolve("Doku");
            Path templatesFolder = jarPath.getParent().resolve("Templates");
            if (folder != null) {
                // split the operators
                DocumentationCreator documentationCreator = new DocumentationCreator(folder, docuFolder, templatesFolder, snakeName);
                // Must run before the documentation and operator copies, which read the Doku and
                // Templates folders this step fills.
                CreationError error = documentationCreator.splitFiles();
                if (error != null) {
                    return error;
                }
            }
            completed++;
            progressListener.setCompleted(completed);
            if (folder != null) {
                // copy the documentation
                CreationError error = copyDocuFiles(jarOut, docuFolder);
                if (error != null) return error;
            }
            completed++;
            progressListener.setCompleted(completed);
            if (folder != null) {
                CreationError error = copyCustomOperators(jarOut, orderedFiles, hideProcesses, templatesFolder);
                if (error != null) return error;
            }
            completed++;
            progressListener.setCompleted(completed);

            // Runs even without an operator folder; it is a no-op when no ioobjects folder was
            // given.
            CreationError error = copyRepoFiles(jarOut);
            if (error != null) return error;

            if (additionalIcons != null) {
                error = IconProcessor.addIcons(additionalIcons, jarOut);
                if (error != null) return error;
                completed++;
                progressListener.setCompleted(completed);
            }

            error = copyIcon(jarOut);
            if (error != null) return error;
            completed++;
            progressListener.setCompleted(completed);

            if (optionalJars != null) {
                error = copyOptionalJars(jarOut);
                if (error != null) return error;
                completed++;
                progressListener.setCompleted(completed);
            }

        } catch (IOException e) {
            return new CreationError("Failed to create the jar", e);
        }
        return null;
    }

    /**
     * Adds every regular file under docuFolder at its relative path. Separators are turned into
     * '/', because zip entry names always use forward slashes; on Windows, for example,
     * "ops\\a.html" becomes "ops/a.html".
     */
    private CreationError copyDocuFiles(ZipOutputStream zipOut, Path docuFolder) {
        try (Stream<Path> stream = Files.walk(docuFolder)) {
            for (Path path : stream.toArray(Path[]::new)) {
                if (!Files.isDirectory(path)) {
                    String name = docuFolder.relativize(path).toString().replace(File.separatorChar, '/');
                    zipOut.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zipOut);
                }
            }
        } catch (IOException e) {
            return new CreationError("Failed to copy docu files", e);
        }
        return null;
    }

    /**
     * Null or empty iconName means no extension icon, and the step succeeds without writing
     * anything.
     */
    private CreationError copyIcon(ZipOutputStream jarOut) {
        if (iconName != null && !iconName.isEmpty()) {
            return IconProcessor.copyExtensionIcon(iconName, additionalIcons, jarOut);
        }
        return null;
    }

    private Manifest createManifest(String originalName, String name, String snakeName, boolean hideProcesses) {

        // Throws VersionNumberException for unparsable input, which createExtension turns into a
        // CreationError.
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
        // copyJarFile looks the plugin up by this same "rmx_" id when replacing an existing jar.
        man.getMainAttributes().putValue("Extension-ID", "rmx_" + snakeName);
        man.getMainAttributes().putValue("Namespace", snakeName);
        man.getMainAttributes().putValue("Created-By", "SolreVex GmbH");
        man.getMainAttributes().putValue("Specification-Version", versionString);
        man.getMainAttributes().putValue("Implementation-URL", homepage.isEmpty() ? "unknown" : homepage);
        // Class name for the generated PluginInit class, for example
        // "com.solrevex.extension.my_cool_ext.PluginInitMyCoolExt".
        man.getMainAttributes().putValue("Initialization-Class", "com.solrevex.extension." + snakeName + ".PluginInit" + name.replace(" ", ""));
        if (hideProcesses) {
            // The attribute is absent, rather than "false", when processes are not hidden.
            man.getMainAttributes().putValue("hide_defining_processes", Boolean.toString(true));
        }
        return man;
    }

    /**
     * Merges all entries from each *.jar directly in optionalJars into the extension jar.
     * Directory stream order is unspecified, so when two jars share an entry name, whichever is
     * read first wins and later copies are skipped. JarInputStream consumes a leading manifest
     * itself, so it does not clash with the extension's own manifest.
     */
    private CreationError copyOptionalJars(JarOutputStream jarOut) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(optionalJars, "*.jar" )) {
            Set<String> duplicateNameCheck = new HashSet<>();
            for (Path path : stream) {
                try (InputStream jarIS = Files.newInputStream(path, StandardOpenOption.READ);
                     JarInputStream jarInputStream = new JarInputStream(jarIS)) {
                    ZipEntry nextEntry;

                    while ((nextEntry = jarInputStream.getNextEntry()) != null) {
                        // Also prevents a ZipException for a duplicate entry, which putNextEntry
                        // would raise for a name already written to jarOut.
                        if (!duplicateNameCheck.contains(nextEntry.getName())) {
                            Matcher matcher = EXCLUDE_FROM_FAT_JAR.matcher(nextEntry.getName());
                            if (!matcher.matches()) {
                                ZipEntry outEntry = new ZipEntry(nextEntry);
                                // The copied entry keeps the source's compressed size, which need
                                // not match the size after recompression here. -1 clears it so
                                // ZipOutputStream does not reject the entry as a size mismatch.
                                outEntry.setCompressedSize(-1);
                                jarOut.putNextEntry(outEntry);
                                IOUtils.copy(jarInputStream, jarOut);
                                // Only names actually written are recorded, so an excluded name
                                // never blocks anything.
                                duplicateNameCheck.add(nextEntry.getName());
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
     * Writes the operator descriptor XML at the path stored in Operator-Descriptor. That attribute
     * must be set before this call, otherwise the entry name is null. The operators name is the
     * Namespace (snake-case) value.
     */
    private static void addOperatorsFile(Manifest manifest, JarOutputStream jarOut) throws IOException {
        ZipEntry operatorsFile = new ZipEntry(manifest.getMainAttributes().getValue("Operator-Descriptor"));
        jarOut.putNextEntry(operatorsFile);

        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                "<operators name=\"" + manifest.getMainAttributes().getValue("Namespace") + "\" version=\"6.0\">\n" +
                "        <factory>\n" +
                "            com.solrevex.extension.processdefined.CustomOperatorFactory\n" +
                "        </factory></operators>";
        jarOut.write(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the color properties under the Group-Descriptor path set by setColor; when colorFile
     * is null, setColor set no descriptor and nothing is written.
     */
    private static void addColorFile(String colorFile, Manifest manifest, JarOutputStream jarOut) throws IOException {
        if (colorFile != null) {
            ZipEntry groupsFile = new ZipEntry(manifest.getMainAttributes().getValue("Group-Descriptor"));
            jarOut.putNextEntry(groupsFile);
            jarOut.write(colorFile.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes generated class bytes from PluginInitDump at the package path matching
     * Initialization-Class, for example
     * "com/solrevex/extension/my_cool_ext/PluginInitMyCoolExt.class".
     */
    private static void addPluginInit(String name, String namespace, JarOutputStream jarOut) throws IOException {
        String path = "com/solrevex/extension/" + namespace + "/PluginInit" + name + ".class";
        ZipEntry pluginInitFile = new ZipEntry(path);
        jarOut.putNextEntry(pluginInitFile);
        byte[] bytes = PluginInitDump.dump(name, namespace);
        jarOut.write(bytes);
    }

    /**
     * Stores the result as Plugin-Dependencies. Dependencies are derived from the operator folder
     * only when requested and a folder exists; otherwise calculateVersion supplies the value. Each
     * failure kind maps to its own message.
     */
    private CreationError calculateDependencies(String extensionName, boolean calculateDependencies, Manifest manifest) {
        String dependencies;
        try {
            if (calculateDependencies && folder != null) {
                dependencies = DependencyCalculator.calculate(folder, extensionName);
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

    /**
     * Returns null when no color is set. Otherwise it returns one properties line with the color
     * in lowercase hex, for example Color(255, 128, 0) giving "group..color = #ff8000". It also
     * registers the groups file path in the manifest.
     */
    private String setColor(String name, Manifest manifest) {
        // colors
        if (color == null) {
            return null;
        }
        String nameInClasses = name.replace(" ", "");
        String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        manifest.getMainAttributes().putValue("Group-Descriptor", "com/solrevex/extension/resources/groups" + nameInClasses + ".properties");
        return "group..color = " + hex;
    }

    private CreationError copyCustomOperators(ZipOutputStream zipOut, List<String> orderedFiles, boolean hideProcesses, Path templateFolder) {
        List<String> cusOpFiles = new ArrayList<>(orderedFiles);
        try {
            List<Path> pathList = ExtensionCreationHelper.getAllContent(templateFolder);
            // first find out what data structure objects the user has
            CreationError e = handleDataStructureObjects(pathList, zipOut);
            if (e != null) {
                return e;
            }
            if (hideProcesses) {
                copyObfuscated(zipOut, cusOpFiles, pathList, templateFolder);
            } else {
                copyUnchanged(zipOut, cusOpFiles, pathList, templateFolder);
            }
        } catch (IOException e) {
            return new CreationError("Failed to copy from folder " + templateFolder.toAbsolutePath().toString(), e);
        }

        // create contents file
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
     * Copies files as they are and reconciles the listing. Names from the caller that have a file
     * keep their position, new files are appended in walk order, and listed names without a file
     * are dropped. Example: ordered [b, a, c] with files a, b, d gives [b, a, d].
     */
    private void copyUnchanged(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
        List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
        for (Path path : list) {
            String nameWithExtension = relativeTo.relativize(path).toString().replace(File.separatorChar, '/');
            String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
            zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
            Files.copy(path, zipOut);
            if (!cusOpFiles.contains(nameWithoutExtension)) {
                cusOpFiles.add(nameWithoutExtension);
            } else {
                cusOpFilesCopy.remove(nameWithoutExtension);
            }
        }
        // cusOpFilesCopy now holds only the listed names for which no file was found; removeAll
        // drops every occurrence of each.
        if (!cusOpFilesCopy.isEmpty()) {
            cusOpFiles.removeAll(cusOpFilesCopy);
        }
    }

    /**
     * Same listing logic as copyUnchanged, but each file's bytes are encrypted with AES before
     * being written. The key is the first 16 bytes of the UTF-8 simple name of
     * HiddenProcessDefinedOperator.
     */
    private void copyObfuscated(ZipOutputStream zipOut, List<String> cusOpFiles, List<Path> list, Path relativeTo) throws IOException {
        byte[] keyBytes = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
        SecretKey key = new SecretKeySpec(keyBytes, 0, 16, "AES");
        Cipher cipher;
        try {
            // Uses the provider's default mode and padding for plain "AES". One initialized cipher
            // serves all files, because reaching the end of each CipherInputStream finishes the
            // cipher and resets it to its initialized state.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            List<String> cusOpFilesCopy = new ArrayList<>(cusOpFiles);
            for (Path path : list) {
                String nameWithExtension = relativeTo.relativize(path).toString().replace(File.separatorChar, '/');
                String nameWithoutExtension = removeLast(nameWithExtension, ".cusop");
                zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + nameWithExtension));
                try (InputStream fileStream = Files.newInputStream(path);
                     CipherInputStream inputStream = new CipherInputStream(fileStream, cipher)) {
                    IOUtils.copy(inputStream, zipOut);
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
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            // Crypto setup failures are rethrown as IOException so copyCustomOperators reports
            // them like any copy failure.
            throw new IOException("Failed to obfuscate: " + e.getMessage(), e);
        }

    }

    /**
     * Parses every template file. For those with a non-standard type it requires the
     * data-structure extension and gathers the referenced schema and visualization config files.
     * Each group is then written as a zip nested inside one jar entry. LinkedHashMap keeps
     * first-seen order and removes duplicate source paths shared by several operators.
     */
    private CreationError handleDataStructureObjects(List<Path> pathList, ZipOutputStream jarOut) {
        boolean foundNonStandard = false;
        Map<java.nio.file.Path, String> schemaObjects = new LinkedHashMap<>();
        Map<java.nio.file.Path, String> visConfigObjects = new LinkedHashMap<>();

        try {
            for (java.nio.file.Path cusOpPath : pathList) {
                CustomOperatorTemplate template;
                try (InputStream cusOpStream = new FileInputStream(cusOpPath.toString())) {
                    template = new CustomOperatorTemplate(cusOpStream);
                }
                if (!template.getCustomOperatorType().equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
                    foundNonStandard = true;
                    if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
                        // A fresh Exception is passed only so the error carries a stack trace; no
                        // real exception exists here.
                        return new CreationError("The type of the custom operator is " + template.getCustomOperatorType() + " but the data-structure extension is not available.", new Exception());
                    }
                    for (Map.Entry<String, String> inputEntry : template.getInputPortSchemaMap().entrySet()) {
                        // Schema references are stored without a file extension, so
                        // ".data_schema_json" is appended before the location is mapped to a local
                        // file (key) and to a name inside the nested zip (value).
                        schemaObjects.put(RepositoryUtils.locationToCusopPath(inputEntry.getValue() + "." + "data_schema_json"),
                                CustomModuleUtils.makeRelative(inputEntry.getValue() + "." + "data_schema_json"));
                    }
                    for (Map.Entry<String, String> outputEntry : template.getOutputPortVisConfigMap().entrySet()) {
                        visConfigObjects.put(RepositoryUtils.locationToCusopPath(outputEntry.getValue()),
                                CustomModuleUtils.makeRelative(outputEntry.getValue()));
                    }
                }
            }
        } catch (IOException e) {
            return new CreationError("Unable to open cusop file.", e);
        } catch (SAXException e) {
            return new CreationError("Unable to parse cusop file.", e);
        }

        if (!schemaObjects.isEmpty()) {
            // Add Schema objects location to jar
            try {
                jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "schema"));
            } catch (IOException e) {
                return new CreationError("Unable to create repository file", e);
            }
            // The inner stream writes a complete zip archive into the current "schema" jar entry.
            // finish writes the archive's central directory without closing jarOut, which must
            // stay open for later entries.
            ZipOutputStream zos = new ZipOutputStream(jarOut);
            try {
                for (Map.Entry<Path, String> entry : schemaObjects.entrySet()) {
                    if (Files.exists(entry.getKey())) {
                        zos.putNextEntry(new ZipEntry(entry.getValue()));
                        Files.copy(entry.getKey(), zos);
                        zos.closeEntry();
                    } else {
                        return new CreationError("Schema object file: " + entry.getKey().toString() + " does not exist", null);
                    }
                }
            } catch (IOException e) {
                return new CreationError("Failed to copy file.", e);
            } finally {
                try {
                    zos.finish();
                } catch (IOException e) {
                    return new CreationError("Failed finish creating repo zip", e);
                }
            }
        }
        // Add visualization config location to jar
        if (foundNonStandard) {
            // always add visualization config file if we have at least one non-standard custom operator
            try {
                // The entry is opened even when no configs were gathered, leaving it empty.
                jarOut.putNextEntry(new ZipEntry(HIDDEN_REPO_LOCATION + "visualizationConfigs"));
            } catch (IOException e) {
                return new CreationError("Unable to create repository file", e);
            }
        }
        // visConfigObjects is filled only for non-standard operators, so whenever this runs the
        // "visualizationConfigs" entry opened above is the current one.
        if (!visConfigObjects.isEmpty()) {
            ZipOutputStream zos = new ZipOutputStream(jarOut);
            try {
                for (Map.Entry<Path, String> entry : visConfigObjects.entrySet()) {
                    if (Files.exists(entry.getKey())) {
                        zos.putNextEntry(new ZipEntry(entry.getValue()));
                        Files.copy(entry.getKey(), zos);
                        zos.closeEntry();
                    } else {
                        return new CreationError("Visualization Config file: " + entry.getKey().toString() + " does not exist", null);
                    }
                }
            } catch (IOException e) {
                return new CreationError("Failed to copy file.", e);
            } finally {
                try {
                    zos.finish();
                } catch (IOException e) {
                    return new CreationError("Failed finish creating repo zip", e);
                }
            }
        }
        return null;
    }

    /**
     * Packs the whole ioobjects tree as a zip nested in the "data" entry, using relative
     * '/'-separated names, then adds a "timestamp" entry. A null folder means nothing to add; a
     * missing folder or a plain file is an error.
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
        // As in handleDataStructureObjects, finish completes the nested archive but leaves jarOut
        // open.
        ZipOutputStream zos = new ZipOutputStream(jarOut);
        try (Stream<Path> stream = Files.walk(ioobjectsFolder)) {
            for (Path path : stream.toArray(Path[]::new)) {
                if (!Files.isDirectory(path)) {
                    zos.putNextEntry(new ZipEntry(ioobjectsFolder.relativize(path).toString().replace(File.separatorChar, '/')));
                    Files.copy(path, zos);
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

        // Eight bytes holding the build time in epoch milliseconds, big-endian since that is
        // ByteBuffer's default order.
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
     * One "ENTRY <name>" line per operator, joined by newlines with no trailing newline, for
     * example [b, a] giving "ENTRY b\nENTRY a".
     */
    private static CreationError setupContents(List<String> cusOpFiles, ZipOutputStream zipOut) {
        try {
            zipOut.putNextEntry(new ZipEntry(PROCESS_OPERATORS_LOCATION + "CONTENTS"));
            zipOut.write(cusOpFiles.stream().map(name -> "ENTRY " + name)
                    .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new CreationError("Failed to write contents file", e);
        }
        return null;
    }

    /**
     * Removes only the last occurrence of toReplace, wherever it sits: "ops/x.cusop" becomes
     * "ops/x", while a string without it, such as "readme", is returned unchanged.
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
     * An error with message, returned by the create extension method.
     */
    public static class CreationError {
        /**
         * Text meant for the user describing which step failed.
         */
        private final String message;
        /**
         * The cause; null for checks that fail without an exception, such as a missing folder or
         * file.
         */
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
