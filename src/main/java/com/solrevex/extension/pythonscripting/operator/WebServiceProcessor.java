/*
 * Handles one JSON request per run, read as UTF-8 from the file input, and answers with an example
 * set on the single output port. After a client-version check it picks a command: read a
 * repository entry, write one, delete one, or run a test. A read serializes the stored object into
 * one row per file extension, plus a version row. A write reverses this: it decodes rows into
 * streams keyed by extension, deserializes them, and stores the result. Writes and deletes answer
 * with a one-row version-info set, and an absent input yields the test set.
 */
package com.solrevex.extension.pythonscripting.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.pythonscripting.PluginInitPythonScripting;
import com.solrevex.extension.pythonscripting.launcher.VersionMismatchException;
import com.solrevex.extension.pythonscripting.serialization.TabularDataToEncodedCsvSerializer;
import com.solrevex.extension.pythonscripting.serialization.SerializationService;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceProcessor extends Operator {
    /**
     * Optional input. When it holds no FileObject, doWork delivers the test output and parses
     * nothing.
     */
    private InputPort fileInputPort = getInputPorts().createPort("file");
    private OutputPort outputPort = getOutputPorts().createPort("output");

    private static final String TAG_COMMAND = "command";
    private static final String TAG_VERSION = "library_version";
    private static final String TAG_PATH = "path";
    private static final String TAG_DATA = "data";
    // keys for json dataset
    private static final String TAG_EXTENSION = "extension";
    private static final String TAG_CONTENT = "content";
    /**
     * Limit in kilobytes. loadObject multiplies it by 1024 before comparing it with the entry
     * size.
     */
    private static final String TAG_SIZE_LIMIT_KB = "size_limit_kb";

    /**
     * Commands are matched with equals, so case and spelling must match exactly.
     */
    private static final String VALUE_COMMAND_LOAD = "read_resource";
    private static final String VALUE_COMMAND_SAVE = "write_resource";
    private static final String VALUE_COMMAND_DEL = "delete_resource";
    private static final String VALUE_COMMAND_TEST = "test";

    /**
     * Column names of the small response sets built by deliverTestOutput and versionInfoResponse.
     */
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_VERSION_INFO = "version_info";

    /**
     * Extensions whose bytes travel as UTF-8 text rather than Base64. It holds only the encoded
     * CSV serializer's extension. loadObject and saveObject both test against it, which keeps
     * encoding and decoding symmetric.
     */
    private static final Set<String> ENCODED_EXTENSIONS =
            new HashSet<>(Arrays.asList(new TabularDataToEncodedCsvSerializer().getExtension()));

    /**
     * Creates a new operator.
     *
     * @param description
     */
    public WebServiceProcessor(OperatorDescription description) {
        super(description);
    }

    @Override
    protected void performAdditionalChecks() {
        // The message has warning severity, so it is reported on every additional check without
        // blocking execution.
        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "python_scripting.repository_service_canvas", getName()));
    }

    @Override
    public void doWork() throws OperatorException {
        // getDataOrNull allows an empty or unconnected port, and then the test response is the
        // answer.
        FileObject input = fileInputPort.getDataOrNull(FileObject.class);
        if (input == null) {
            deliverTestOutput();
            return;
        }

        String content;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = input.openStream()) {
            content = Tools.readTextFile(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
        } catch (IOException e) {
            // Read failures become user error 302, naming the input.
            throw new UserError(this, 302, "InputFileObject", e.toString());
        }

        // org.json throws an unchecked JSONException if the text is not a JSON object.
        JSONObject jsonObj = new JSONObject(content);

        // make sure the client library is recent enough for this operator
        if (!jsonObj.has(TAG_VERSION) || !new VersionNumber(jsonObj.getString(TAG_VERSION)).isAtLeast(new VersionNumber("9.5.0"))) {
            throw new VersionMismatchException("You are using an older version of the 'solrevex' Python library. " +
                    "Upgrade it to 9.5.0 or newer using the following command: 'pip install --upgrade " +
                    "git+https://github.com/solrevex/python-solrevex.git'");
        }

        // getString throws JSONException if the command key is missing.
        String command = jsonObj.getString(TAG_COMMAND);

        if (VALUE_COMMAND_LOAD.equals(command)) {
            outputPort.deliver(loadObject(jsonObj));
        } else if (VALUE_COMMAND_SAVE.equals(command)) {
            outputPort.deliver(saveObject(jsonObj));
        } else if (VALUE_COMMAND_DEL.equals(command)) {
            outputPort.deliver(deleteObject(jsonObj));
        } else if (VALUE_COMMAND_TEST.equals(command)) {
            deliverTestOutput();
        } else {
            throw new UserError(this, "python_scripting.invalid_command", command);
        }
    }

    /**
     * Delivers an example set with some test results.
     */
    private void deliverTestOutput() {
        // Fresh attributes per call give each response its own empty nominal mappings. mapString
        // adds a string to a mapping and returns its index, which the row stores as a double.
        Attribute typeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TYPE, Ontology.NOMINAL);
        Attribute valueAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VALUE, Ontology.NOMINAL);

        int messageType = typeAttribute.getMapping().mapString(TYPE_MESSAGE);
        int versionInfoType = typeAttribute.getMapping().mapString(TYPE_VERSION_INFO);

        int messageValue = valueAttribute.getMapping().mapString("Test succeeded, version: " + PluginInitPythonScripting
                .getVersion());
        int versionValue = valueAttribute.getMapping().mapString(PluginInitPythonScripting.getVersion());

        // Two rows: a readable success message and the bare version string under the version_info
        // type.
        outputPort.deliver(ExampleSets.from(typeAttribute, valueAttribute)
                .addRow(new double[]{messageType, messageValue})
                .addRow(new double[]{versionInfoType, versionValue})
                .build());
    }

    /**
     * Returns an example set holding the extension version for the client.
     *
     * @return example set
     */
    private ExampleSet versionInfoResponse() {
        // One-row acknowledgment returned after writes, deletes and empty saves.
        Attribute typeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TYPE, Ontology.NOMINAL);
        Attribute valueAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VALUE, Ontology.NOMINAL);

        int versionInfoType = typeAttribute.getMapping().mapString(TYPE_VERSION_INFO);
        int versionValue = valueAttribute.getMapping().mapString(PluginInitPythonScripting.getVersion());

        return ExampleSets.from(typeAttribute, valueAttribute)
                .addRow(new double[]{versionInfoType, versionValue})
                .build();
    }

    /**
     * Returns the repository IO entry at the given location.
     *
     * @param objectLoc the location of the IO object
     * @return the IO entry
     * @throws RepositoryEntryNotFoundException if no entry exists at the location
     * @throws UserError
     */
    private IOObjectEntry getRepositoryEntry(String objectLoc) throws RepositoryException, UserError {
        RepositoryLocation loc = RepositoryLocation.getRepositoryLocationData(objectLoc, this, IOObjectEntry.class);
        loc.setFailIfDuplicateIOObjectExists(true);
        IOObjectEntry entry = (IOObjectEntry) loc.locateData();
        // A null lookup becomes RepositoryEntryNotFoundException, which deleteObject catches
        // separately so a missing entry counts as already deleted.
        if (entry == null) {
            throw new RepositoryEntryNotFoundException("Entry '" + loc + "' does not exist.");
        }
        return entry;
    }

    /**
     * Saves the io object at the given path.
     *
     * @param ioo    the object to store
     * @param objLoc the location to store the object at
     * @throws UserError
     */
    private void setRepositoryEntry(IOObject ioo, String objLoc) throws UserError {
        try {
            RepositoryLocation loc = RepositoryLocation.getRepositoryLocationData(objLoc, this, IOObjectEntry.class);
            // Store failures become user error 315, carrying the location and the repository
            // message.
            RepositoryManager.getInstance(null).store(ioo, loc, this);
        } catch (RepositoryException e) {
            throw new UserError(this, e, 315, objLoc, e.getMessage());
        }
    }

    private IOObject loadObject(JSONObject json) throws OperatorException {
        // extract parameters from json
        String path = json.getString(TAG_PATH);
        // getLong throws JSONException if the limit key is absent.
        long sizeLimitKb = json.getLong(TAG_SIZE_LIMIT_KB);

        try {
            IOObjectEntry entry = getRepositoryEntry(path);

            long size = entry.getSize();
            // Checked on the entry's reported size before any data is retrieved. With a limit of
            // 10 the threshold is 10240, so 10241 is rejected and 10240 passes.
            if (size > sizeLimitKb * 1024) {
                throw new UserError(this, "python_scripting.size_limit", sizeLimitKb, TAG_SIZE_LIMIT_KB);
            }

            // Lets a stopped process abort before the possibly costly retrieval.
            checkForStop();

            IOObject res = entry.retrieveData(null);

            List<Attribute> attr = new ArrayList<>();
            attr.add(AttributeFactory.createAttribute(TAG_EXTENSION, Ontology.NOMINAL));
            attr.add(AttributeFactory.createAttribute(TAG_CONTENT, Ontology.NOMINAL));

            // One output stream is allocated per extension, and the serializer writes into all of
            // them in one call.
            String[] extensions = SerializationService.getIntance().getFileExtension(res);
            ByteArrayOutputStream[] streams = new ByteArrayOutputStream[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                streams[i] = new ByteArrayOutputStream();
            }
            try {
                // The first extension picks the serialization format for the whole call.
                SerializationService.getIntance().serialize(res, SerializationService.getIntance().getFileExtension(res)[0], streams, this);
            } catch (IOException serializeException) {
                throw new OperatorException("Internal error: could not serialize data set.", serializeException);
            }

            ExampleSetBuilder builder = ExampleSets.from(attr);
            for (int i = 0; i < extensions.length; i++) {
                // The extension and content columns are nominal, so each string is mapped to an
                // index in its column.
                int extensionValue = attr.get(0).getMapping().mapString(extensions[i]);
                int contentValue;
                try {
                    String contentStr;
                    // Content for non-encoded extensions is Base64-encoded so binary output
                    // survives as text.
                    if (!WebServiceProcessor.ENCODED_EXTENSIONS.contains(extensions[i])) {
                        contentStr = new String(Base64.getEncoder().encode(streams[i].toByteArray()), StandardCharsets.UTF_8);
                    } else {
                        contentStr = streams[i].toString(StandardCharsets.UTF_8.name());
                    }
                    contentValue = attr.get(1).getMapping().mapString(contentStr);
                } catch (UnsupportedEncodingException encodingException) {
                    // UTF-8 is always supported by the JVM, so this branch should not be reached
                    // in practice.
                    encodingException.printStackTrace();
                    throw new RuntimeException(encodingException);
                }
                builder.addRow(new double[]{extensionValue, contentValue});
            }

            // The last row reuses both columns, with version_info in the extension column and the
            // version in the content column. The result therefore has one row per extension plus
            // this one.
            int versionInfo = attr.get(0).getMapping().mapString(TYPE_VERSION_INFO);
            int versionValue = attr.get(1).getMapping().mapString(PluginInitPythonScripting.getVersion());
            builder.addRow(new double[]{versionInfo, versionValue});
            res = builder.build();
            // The Source annotation records the repository location the data came from.
            res.getAnnotations().setAnnotation("Source", entry.getLocation().toString());
            return res;
        } catch (RepositoryException e) {
            // Lookup or retrieval failures become user error 312, naming the path.
            throw new UserError(this, e, 312, path, e.getMessage());
        }
    }

    private IOObject saveObject(JSONObject json) throws OperatorException {
        // extract parameters from json
        String path = json.getString(TAG_PATH);
        JSONArray payload = json.getJSONArray(TAG_DATA);

        // An empty data array stores nothing at the path and only returns the acknowledgment.
        if (payload.length() < 1) {
            LogService.getRoot().info("Empty input dataset.");
            return versionInfoResponse();
        }
        // Keyed by extension, so a repeated extension replaces the earlier row's stream.
        Map<String, InputStream> contentStreams = new HashMap<>();

        for (int i = 0; i < payload.length(); i++) {
            // Checked once per row, so long payloads can be interrupted.
            checkForStop();

            JSONObject jsonRow = payload.getJSONObject(i);
            String extensionValue = jsonRow.getString(TAG_EXTENSION);
            String contentValue = jsonRow.getString(TAG_CONTENT);

            try {
                // For non-encoded extensions these bytes are Base64 text and get decoded back to
                // binary. The standard decoder throws IllegalArgumentException on invalid Base64.
                byte[] content = contentValue.getBytes(StandardCharsets.UTF_8.name());

                if (!WebServiceProcessor.ENCODED_EXTENSIONS.contains(extensionValue)) {
                    content = Base64.getDecoder().decode(content);
                }
                contentStreams.put(extensionValue, new ByteArrayInputStream(content));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        IOObject res;
        try {
            // The format comes from whichever key the HashMap iterator returns first. All streams
            // in the map go to the deserializer together.
            res = SerializationService.getIntance().deserialize(contentStreams, SerializationService.getIntance().getFormat(contentStreams.keySet().iterator().next()), this);
        } catch (IOException e) {
            throw new OperatorException("Could not deserialize input.", e);
        }
        // The object is stored only after deserialization succeeds, so a failed decode leaves the
        // repository untouched.
        setRepositoryEntry(res, path);
        return versionInfoResponse();
    }

    private IOObject deleteObject(JSONObject json) throws OperatorException {
        // extract parameters from json
        String path = json.getString(TAG_PATH);

        IOObjectEntry repositoryEntry;
        try {
            // Any lookup failure other than not-found is mapped to user error 312 below.
            repositoryEntry = getRepositoryEntry(path);
            checkForStop();
        } catch (RepositoryEntryNotFoundException e) {
            // A missing entry is not an error: it is logged at finer level and acknowledged like a
            // successful delete.
            LogService.getRoot().finer("Repository entry does not exist, no need for deletion: " + path);
            return versionInfoResponse();
        } catch (RepositoryException e) {
            throw new UserError(this, e, 312, path, e.getMessage());
        }

        try {
            repositoryEntry.delete();
        } catch (RepositoryException e) {
            // Delete failures become the io.delete_file user error, naming the entry.
            throw new UserError(this, e, "io.delete_file", repositoryEntry);
        }

        return versionInfoResponse();
    }
}
