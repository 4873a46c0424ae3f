package com.solrevex.extension.pythonscripting.serialization;

import com.solrevex.SolreVex;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Central point for registering and providing all serialization and
 * deserialization services.
 */
public class SerializationService {

    /**
     * Entry strings must start with one of these prefixes. The prefix is stripped before the rest
     * is used as a location or path.
     */
    public static final String REPOSITORY_LOCATION_PREFIX = "repositorylocation:";
    public static final String FILE_PREFIX = "file:";

    /**
     * Created eagerly, so a duplicate format registered in the constructor fails class
     * initialization.
     */
    private static final SerializationService INSTANCE = new SerializationService();

    // A mapping of formats to their corresponding resource serializers
    private Map<String, Serializer> serializers = new LinkedHashMap<>();
    /**
     * Keyed by format. Insertion order is the lookup order for getFormat.
     */
    private Map<String, Deserializer> deserializers = new LinkedHashMap<>();

    /**
     * Base name used when a directory is given as the target. The extension is then inferred from
     * the resource.
     */
    private static String OUTPUT_FILE_NAME = "converted";

    private static final String ILLEGAL_PREFIX_MSG = "Illegal prefix of no prefix specified for entry.";
    /**
     * Set at most once through setTempDir. The temp file methods fail until it is set.
     */
    private Path tempDir = null;

    /**
     * Order matters. getFileExtension returns the first registered serializer whose canHandle
     * accepts the resource.
     */
    private SerializationService() {
        // TODO: replace this with a service loader
        //statically register deserializers/serializers
        registerSerializer(new TabularDataToEncodedCsvSerializer());
        registerSerializer(new ExampleSetCSVSerializer());
        registerSerializer(new PythonObjectSerializer());
        registerSerializer(new FoFileObjectSerializer());
        registerSerializer(new FileObjectSerializer());
        registerSerializer(new ConnectionSerializer());
        registerSerializer(new MacrosToJsonSerializer());
        // The IOObject serializer is registered last, since the first matching serializer wins
        registerSerializer(new IOObjectSerializer());

        registerDeserializer(new ExampleSetEncodedCsvDeserializer());
        registerDeserializer(new ExampleSetCSVDeserializer());
        registerDeserializer(new PythonObjectDeserializer());
        registerDeserializer(new FoFileObjectDeserializer(this));
        registerDeserializer(new FileObjectDeserializer());
        registerDeserializer(new MacrosFromJsonDeserializer());
        registerDeserializer(new IOObjectDeserializer());
        // These register the formats "pmd" and "pmd-encoded" so lookups by those formats find a
        // deserializer.
        registerDeserializer(new DummyDeserializer("pmd"));
        registerDeserializer(new DummyDeserializer("pmd-encoded"));
    }

    public static SerializationService getIntance() {
        return INSTANCE;
    }

    /**
     * Serializes a given {@link IOObject} in the desired format.
     * The underlying serialization service may serialize multiple output streams.
     *
     * @param resource
     *          The resource to be serialized.
     * @param format
     *          The format in which the resource is to be serialized
     *          (e.g. csv, connection etc)
     * @param streams
     *          The output streams to be serialized.
     * @param op
     *          The operator requesting the serialization of the resource (can be null);
     *          the operator is required to report progress.
     */
    public void serialize(IOObject resource, String format, OutputStream[] streams, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
        // An unknown format raises NoSuchElementException, not IllegalArgumentException.
        if (!serializers.containsKey(format)) {
            throw new NoSuchElementException("No serializer for the format " + format + " found.");
        }

        serializers.get(format)
                .serialize(resource, streams, op);
    }

    /**
     * Finds the serializer that serializes the given IO object and returns the default extension.
     * @param resource the IO object for which the serialization extension is required.
     * @return The default extension of the supported serialized type, throws exception otherwise.
     */
    public String[] getFileExtension(IOObject resource) {

        // First match in registration order wins. Callers use element 0 as the default extension.
        return serializers.values()
                .stream()
                .filter(s -> s.canHandle(resource))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("object type not supported"))
                .getExtension();
    }


    /**
     * Returns the format of the first deserializer listing this extension. The match is exact and
     * case-sensitive, unlike the lower-cased file-path lookups.
     */
    public String getFormat(String extension) {

        return deserializers.values()
                .stream()
                .filter(d -> Stream.of(d.getExtension()).anyMatch(extension::equals))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("extension type is not supported"))
                .getFormat();

    }

    /**
     * Serializes a given resource <code>resource</code> to the specified file path <code>filePath</code>.
     * The actual serialization is delegated to the appropriate serializer that supports the serialization of the given
     * IO resource. Note that the output file may be changed based on the type of the serialized resource.
     * @param resource The resource to be serialized.
     * @param filePath The filePath of the target file.
     * @param op The operator that issued this request; this method is required to report to progress.
     */
    public void serializeToFile(IOObject resource, Path filePath, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
        // The dot is searched only in the last path element. For /data/v1.2/out no extension is
        // found and the format comes from the resource. "Table.CSV" gives format "csv".
        String fileName = filePath.toAbsolutePath().toString();
        int index = fileName.lastIndexOf('.');
        if (index < fileName.lastIndexOf(File.separatorChar)) {
            index = -1;
        }
        String pathWithoutExtension;
        String format;
        if (index == -1) {
            // No file extension is given, thus infer from resource
            pathWithoutExtension = filePath.toString();
            String [] extensions = getFileExtension(resource);
            format = extensions[0];
        } else {
            pathWithoutExtension = fileName.substring(0, index);
            format = fileName.substring(index + 1).toLowerCase();
        }
        if (!serializers.containsKey(format)) {
            throw new NoSuchElementException("No serializer is registered for the file type " + format);
        }
        // The serializer receives the path with the extension stripped.
        serializers.get(format)
                .serialize(resource, pathWithoutExtension, op);
    }

    /**
     * Serializes a resource to a repository or file location denoted by the given entry.
     * For more information on the type and format of the entry see: {@link #deserialize(String, Operator)}
     * @param resource The resource to be serialized.
     * @param entry The repository or file location of the resource.
     * @param op The operator that requested the serialization.
     */
    public void serialize(IOObject resource, String entry, @Nullable Operator op) throws IOException, MalformedRepositoryLocationException, RepositoryException, ProcessStoppedException, UserError {

        if (entry.startsWith(REPOSITORY_LOCATION_PREFIX)) {
            entry = entry.substring(REPOSITORY_LOCATION_PREFIX.length());
            RepositoryLocation loc = new RepositoryLocation(entry);

            // Missing parent folders are created before the entry is stored.
            Folder parent = loc.parent().createFoldersRecursively();
            parent.createIOObjectEntry(loc.getName(), resource, null, null);

        } else if (entry.startsWith(FILE_PREFIX)) {
            entry = entry.substring(FILE_PREFIX.length());
            Path path = Paths.get(entry);
            // For an existing directory /tmp/out the target is /tmp/out/converted. That name has
            // no dot, so the format comes from the resource.
            if (path.toFile().isDirectory()) {
                serializeToFile(resource, path.resolve(OUTPUT_FILE_NAME), op);
            } else {
                serializeToFile(resource, Paths.get(entry), op);
            }
        } else {
            throw new IllegalArgumentException(ILLEGAL_PREFIX_MSG);
        }
    }


    /**
     * Deserializes an object stored in map of streams mapped to arbitrary keys.
     * @param streams A map of streams mapped to arbitrary keys.
     * @param format The format of the of the streams.
     * @param op The operator that requested the deserialization; this method is required to report progress.
     */
    public IOObject deserialize(Map<String, InputStream> streams, String format, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
        if (!deserializers.containsKey(format)) {
            throw new NoSuchElementException("No deserializer is registered for the file type " + format);
        }
        return deserializers.get(format)
                .deserialize(streams, op);
    }

    /**
     * Only IOObjectEntry can be read. Any other entry type raises UnsupportedOperationException.
     */
    private IOObject deserializeRepositoryEntry(Entry entry) throws RepositoryException {
        if (entry instanceof IOObjectEntry) {
            IOObjectEntry ioObjectEntry = (IOObjectEntry) entry;
            return ioObjectEntry.retrieveData(null);
        } else {
            throw new UnsupportedOperationException("Entry '" + entry + "' doesn't exist, or entry type is not supported yet!");
        }
    }

    private IOObject deserializeFile(Path filePath, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
        String fileName = filePath.toAbsolutePath().toString();
        int index = fileName.lastIndexOf('.');

        // Without an extension there is no way to pick a deserializer. Here the dot is searched
        // in the whole absolute path.
        if (index == -1) {
            throw new IllegalArgumentException("No file extension is provided, cannot determine the type of serialization.");
        }

        String format = fileName.substring(index + 1)
                .toLowerCase();
        // The deserializer receives the path without its extension.
        String pathWithoutExtension = fileName.substring(0, index);

        if (!deserializers.containsKey(format)) {
            throw new NoSuchElementException("No deserializer is registered for the file type " + format);
        }

        Deserializer deserializer = deserializers.get(format);
        return deserializer.deserialize(pathWithoutExtension, op);
    }

    /**
     * A general purpose deserialization method. The logic is build around two input types. The standard one, to open a file where the type and content of the file is embedded in its type.
     * The discouraged approach is to open a file from the repository, which is by default objects in SolreVex's proprietary format (.rmds, .rmio) and opening them in python should be avoided.
     * @param entry a file location or a repository location of the object. The location must be prefixed with either the file or the repository location prefix.
     * @param op the operator that initiated the request.
     * @return the deserialized object.
     * @throws IOException If an IO exception occurred (invalid file path, file type not supported etc).
     * @throws MalformedRepositoryLocationException The repository location is malformed.
     * @throws RepositoryException If something went wrong retrieving the repository location.
     * @throws ProcessStoppedException The process was stopped.
     * @throws UserError The object cannot be deserialized
     */
    public IOObject deserialize(String entry, @Nullable Operator op) throws IOException, MalformedRepositoryLocationException, RepositoryException, ProcessStoppedException, UserError {
        if (entry.startsWith(REPOSITORY_LOCATION_PREFIX)) {
            entry = entry.substring(REPOSITORY_LOCATION_PREFIX.length());
            RepositoryLocation loc = new RepositoryLocation(entry);
            Entry e = loc.locateEntry();
            // locateEntry returns null for a missing entry. That case is reported here instead of
            // in deserializeRepositoryEntry.
            if (e == null) {
                throw new IllegalArgumentException("Entry: '" + entry + "' doesn't exists.");
            }
            return deserializeRepositoryEntry(e);
        } else if (entry.startsWith(FILE_PREFIX)) {
            entry = entry.substring(FILE_PREFIX.length());
            return deserializeFile(Paths.get(entry), op);
        }
        throw new IllegalArgumentException(ILLEGAL_PREFIX_MSG);
    }

    /**
     * Serializes without an operator: see {@link #serialize(IOObject, String, Operator)}; a stop or user error arrives as
     * an IOException.
     */
    public void serialize(IOObject resource, String entry) throws IOException, MalformedRepositoryLocationException, RepositoryException {
        try {
            serialize(resource, entry, null);
        } catch (ProcessStoppedException | UserError e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Deserializes without an operator: see {@link #deserialize(String, Operator)}; a stop or user error arrives as an
     * IOException.
     */
    public IOObject deserialize(String entry) throws IOException, MalformedRepositoryLocationException, RepositoryException {
        try {
            return deserialize(entry, null);
        } catch (ProcessStoppedException | UserError e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Registers the serialization service of a resource.
     *
     * @param serializer
     *          The serialization service to be registered.
     */
    public void registerSerializer(Serializer serializer) {
        // Registration is keyed by getFormat, and a second registration for the same format
        // throws.
        String key = serializer.getFormat();
        if (serializers.containsKey(key)) {
            throw new IllegalStateException("Cannot register multiple serializers for the same file extension!");
        }
        serializers.put(key, serializer);
    }

    public void registerDeserializer(Deserializer deserializer) {
        String key = deserializer.getFormat();
        if (deserializers.containsKey(key)) {
            throw new IllegalStateException("Cannot register multiple deserializers for the same file extension!");
        }
        deserializers.put(key, deserializer);
    }

    /**
     * Loads a {@link com.solrevex.Process} either from a file or a repository.
     * @param processEntry the location of the process
     * @return the loaded process.
     * @throws XMLException the process is not a valid process
     * @throws InstantiationException the operator in the process is deprecated or removed cannot instantiate
     * @throws IllegalAccessException an operator from the process is protected/public access is not permitted.
     * @throws MalformedRepositoryLocationException the location of the process is invalid.
     * @throws IOException the location of the process is invalid.
     */
    public com.solrevex.Process loadProcess(String processEntry) throws XMLException, InstantiationException, IllegalAccessException, MalformedRepositoryLocationException, IOException {
        // The catch below logs and rethrows the same exception. Java's precise rethrow limits it
        // to the checked types the try block can throw, so the throws clause still holds.
        com.solrevex.Process process = null;
        try {
            if (processEntry.startsWith(FILE_PREFIX)) {
                processEntry = processEntry.substring(FILE_PREFIX.length());
                process = SolreVex.readProcessFile(new File(processEntry));
            }
            else if (processEntry.startsWith(REPOSITORY_LOCATION_PREFIX)){
                processEntry = processEntry.substring(REPOSITORY_LOCATION_PREFIX.length());
                RepositoryLocation repoLoc = new RepositoryLocation(processEntry);
                RepositoryProcessLocation loc = new RepositoryProcessLocation(repoLoc);
                process = loc.load(null);
            }
            else {
                throw new IllegalArgumentException(ILLEGAL_PREFIX_MSG);
            }
        } catch (Exception e) {
            // processEntry has already had its prefix removed when logged, unless the prefix check
            // itself failed.
            LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(),
                    "com.solrevex.SolreVexCommandLine.reading_process_setup_error", processEntry,
                    e.getMessage()), e);
            throw e;
        }
        return process;
    }



    private Path getTempDir() throws IOException {
        if (tempDir == null) {
            throw new IllegalStateException("Temporary directory is not set for serialization tasks.");
        }
        return tempDir;
    }

    /**
     * Creates an empty file in the correct temporary folder, with the optional prescribed extension.
     * @param extension the extension of the file (optional).
     * @return the newly created empty file.
     * @throws IOException An IO exception occurred
     */
    public Path createTempFile(String extension) throws IOException {
        Path dir = getTempDir();
        // An empty suffix yields a file name with no extension. A null suffix would give ".tmp"
        // instead. Pass the extension without a leading dot, since one is added here.
        if (extension.isEmpty()) {
            return Files.createTempFile(dir, "", "");
        } else {
            return Files.createTempFile(dir, "", "." + extension);
        }
    }

    /**
     * Creates a file with no extension in the correct temporary folder.
     * @return the newly created empty file.
     * @throws IOException An IO exception occurred
     */
    public Path createTempFile() throws IOException {
        return createTempFile("");
    }

    public void setTempDir(Path dir) {
        // Only the first call with an existing directory succeeds. Any later call, or a path that
        // is not a directory, throws.
        if (tempDir == null && dir.toFile().isDirectory()) {
            tempDir = dir;
        } else {
            throw new IllegalArgumentException("Temp dir already set, or the passed path points not to a directory.");
        }
    }
}
