/*
 * Reads one table from a local .hyper file, taken from the file input port or the tableau_file
 * parameter, and delivers it as an example set. getFilePath resolves the file: a connected port's
 * Source annotation, used as a filesystem path when it exists and otherwise as a repository binary
 * entry, or else the file selected through the parameter. The schema and table suggestion
 * providers each start a Hyper process against that file to list names, and doWork reuses those
 * listings to check the chosen schema and table before HyperFileReader reads them. Listeners clear
 * the file, schema and table parameters when the source changes.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.utils.HyperFileReader;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.operator.nio.file.BinaryEntryFileObject;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.ProgressListener;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.HyperException;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.SchemaName;
import com.tableau.hyperapi.TableName;
import com.tableau.hyperapi.Telemetry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Operator to read data from a Tableau (.hyper) file
 */
public class ReadHyperFile extends Operator {
    static {
        // Ensure that all important libraries were properly installed
        PluginInitTableau.verifyInstallation();
    }

    private final InputPort in = getInputPorts().createPort("file");
    private final OutputPort out = getOutputPorts().createPort("out");
    private static final String PARAMETER_TABLEAU_FILE = "tableau_file";
    private static final String SCHEMA_PARAMETER_NAME = "schema";
    private static final String TABLE_PARAMETER_NAME = "table";
    private static final String FILE_EXTENSION = "hyper";

    /**
     * Links the input port with the tableau_file parameter; getFilePath falls back to the file
     * this handler selects.
     */
    private final FileInputPortHandler fileInputPortHandler = new FileInputPortHandler(this, in, PARAMETER_TABLEAU_FILE);

    /**
     * Reference to this instance, passed as the owner of each UserError raised in doWork.
     */
    private final Operator operator = this;
    /**
     * Compared with HyperException.getSqlState in doWork and in both suggestion providers to
     * choose a dedicated message.
     */
    private static final String SQL_ERROR_STATE = "55006";

    /**
     * The last seen source annotation of this operator instance.
     */
    private String FILE_PATH = "";

    public ReadHyperFile(OperatorDescription description) {
        super(description);
        // Register a meta data change listener to reset all relevant parameters when the metadata changes
        in.registerMetaDataChangeListener(md -> {
            // Metadata may be null, for example when nothing delivers to the port, so the
            // annotation branch is skipped then.
            if (md != null) {
                String sourcePath = md.getAnnotations()
                        .getAnnotation("Source");
                // The first non-null Source is only recorded; a later, different Source clears the
                // selections. For example, after A.hyper is recorded, B.hyper clears schema, table
                // and file and records B.hyper.
                if(FILE_PATH.isEmpty() && sourcePath != null){
                    FILE_PATH = sourcePath;
                }else if(sourcePath != null && !sourcePath.equals(FILE_PATH)){
                    setParameter(SCHEMA_PARAMETER_NAME, null);
                    setParameter(TABLE_PARAMETER_NAME, null);
                    setParameter(PARAMETER_TABLEAU_FILE, null);

                    FILE_PATH = sourcePath;
                }
            }
            // With neither a connected port nor a selected file there is nothing to read, so all
            // three parameters are reset.
            if (!in.isConnected() && !fileInputPortHandler.isFileSpecified()) {
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
                setParameter(PARAMETER_TABLEAU_FILE, null);
            }else{
                try {
                    // When the port is connected, a leftover file parameter is cleared along with
                    // schema and table, so the port's file takes precedence.
                    if(in.isConnected() && getParameterAsString(PARAMETER_TABLEAU_FILE) != null && getParameterAsString(PARAMETER_TABLEAU_FILE).length()>0){
                        setParameter(SCHEMA_PARAMETER_NAME, null);
                        setParameter(TABLE_PARAMETER_NAME, null);
                        setParameter(PARAMETER_TABLEAU_FILE, null);
                    }else if(!in.isConnected() && getParameterAsString(PARAMETER_TABLEAU_FILE).isEmpty()){

                        // Port disconnected and file parameter empty: schema and table are reset,
                        // and the empty file value stays.
                        setParameter(SCHEMA_PARAMETER_NAME, null);
                        setParameter(TABLE_PARAMETER_NAME, null);
                    }
                } catch (UndefinedParameterError e) {
                    // The listener lambda cannot throw checked exceptions, so
                    // UndefinedParameterError is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });

        // Register a parameter listener to handle parameter changes
        getParameters().addObserver((observable, arg) -> {
            String parameterName = arg;
            // Changing the file invalidates both schema and table, and changing the schema
            // invalidates only the table.
            if (PARAMETER_TABLEAU_FILE.equals(parameterName)) {
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
            } else if (SCHEMA_PARAMETER_NAME.equals(parameterName)) {
                setParameter(TABLE_PARAMETER_NAME, null);
            }
        }, false);
    }


    /**
     * The port's Source annotation wins over the file parameter whenever the port is connected and
     * the annotation is non-empty.
     */
    private Path getFilePath() throws Exception {
        if (in.isConnected()) {
            String source = in.getMetaData().getAnnotations().getAnnotation("Source");
            if (source != null && !source.isEmpty()) {
                Path sourcePath = Paths.get(source);
                // A Source that exists on the filesystem is used directly.
                if (Files.exists(sourcePath)) {
                    return sourcePath;
                } else {
                    // Otherwise the Source is treated as an absolute repository location of a
                    // binary entry, and its backing file is used.
                    File fileNew = new BinaryEntryFileObject(new RepositoryLocationBuilder().withExpectedDataEntryType(BinaryEntry.class).buildFromAbsoluteLocation(source)).getFile();
                    return fileNew.toPath();
                }
            }
        }
        // Reached when the port is unconnected or carries no usable Source annotation.
        return fileInputPortHandler.getSelectedFile().toPath();
    }

    /**
     * Returns true when the schema is absent from the file's listing, so true means the check
     * failed; each call starts its own Hyper process.
     */
    private boolean checkIfSchemaExists(String schemaName) throws Exception {
        SchemaSuggestions schemaSuggestions = new SchemaSuggestions();
        List<String> schemaList = schemaSuggestions.getSchemaSuggestions(getFilePath());
        return !schemaList.contains(schemaName);
    }

    /**
     * Likewise returns true when the table is missing from the named schema's listing.
     */
    private boolean checkIfTableExists(String tableName, String schemaName) throws Exception {
        TableSuggestions tableSuggestions = new TableSuggestions();
        List<String> tableList = tableSuggestions.getTableSuggestions(getFilePath(), schemaName);
        return !tableList.contains(tableName);
    }

    // Perform the main work of the operator
    @Override
    public void doWork() throws OperatorException {
        try {
            // The path is resolved once here, but each check below resolves it again through
            // getFilePath.
            Path outputPath = getFilePath();
            String schemaName = getParameterAsString(SCHEMA_PARAMETER_NAME);
            String tableName = getParameterAsString(TABLE_PARAMETER_NAME);
            // Check if the schema exists
            if (checkIfSchemaExists(schemaName.trim())) {
                // The message is a marker that the catch below maps to a schema-not-found
                // UserError.
                throw new Exception("SCHEMA_NOT_FOUND");
            }
            // Check if the table exists
            if (checkIfTableExists(tableName.trim(), schemaName.trim())) {
                // Marker message that the catch below maps to a table-not-found UserError.
                throw new Exception("TABLE_NOT_FOUND");
            }

            // The checks above used trimmed names, while the reader receives the schema and table
            // names as entered.
            ExampleSet exampleSet = HyperFileReader.readHyperFile(outputPath, schemaName, tableName);
            out.deliver(exampleSet);
        } catch (HyperException hyperException) {
            // This SQL state (the file held open elsewhere) has its own message; any other fails the read too.
            if (SQL_ERROR_STATE.equals(hyperException.getSqlState())) {
                // For this state the UserError carries no cause; any other Hyper failure keeps the
                // exception as its cause.
                throw new UserError(operator, "tableau.error_read_hyper_file");
            }
            throw new UserError(operator, hyperException, "tableau.error_read_hyper_file");
        } catch (Exception e) {
            // Handle custom exceptions
            if ("SCHEMA_NOT_FOUND".equals(e.getMessage())) {
                // The marker messages are matched exactly, so changing a thrown message text also
                // requires changing these comparisons.
                throw new UserError(operator, "tableau.error_schema_not_found");
            } else if ("TABLE_NOT_FOUND".equals(e.getMessage())) {
                throw new UserError(operator, "tableau.error_table_not_found");
            } else if ("READING_FAILED".equals(e.getMessage())) {
                throw new UserError(operator, "tableau.error_read_hyper_file");
            } else {
                // Every other failure becomes an OperatorException that keeps the original
                // exception as its cause.
                throw new OperatorException("Error reading Hyper file", e);
            }
        }
    }

    // Get the list of parameter types for the operator, including file and suggestion parameters
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();
        // The port supplier lets the file parameter type know whether the port is supplying the
        // file.
        types.add(FileInputPortHandler.makeFileParameterType(this, PARAMETER_TABLEAU_FILE,
                "Name of the file to read the data from.", () -> in, true, FILE_EXTENSION));
        types.add(new ParameterTypeSuggestion(SCHEMA_PARAMETER_NAME, "The schema where the data will be appended.",
                new SchemaSuggestions(), false));
        types.add(new ParameterTypeSuggestion(TABLE_PARAMETER_NAME, "The table name from which the data will be read.",
                new TableSuggestions(), false));

        return types;
    }

    // Inner class for schema suggestions, implementing the SuggestionProvider interface
    public class SchemaSuggestions implements SuggestionProvider<String> {

        // Get a list of schema suggestions from the Tableau file
        @Override
        public List<String> getSuggestions(Operator op, ProgressListener progressListener) {
            // Suggestions are computed against whatever file getFilePath resolves at call time,
            // port or parameter.
            try {
                Path outputPath = getFilePath();
                return getSchemaSuggestions(outputPath);
            } catch (HyperException hyperException) {
                // Only this SQL state is surfaced to the user through a runtime wrapper; a
                // HyperException with any other state falls through to the empty list.
                if (SQL_ERROR_STATE.equals(hyperException.getSqlState())) {
                        throw new WrapperOperatorRuntimeException(new OperatorException("Unable to load schema list. Please ensure the Tableau Desktop application is closed and try again."));
                }
            } catch (Exception e) {
                // No suggestions available
            }
            return new ArrayList<>();
        }

        // Get a list of schema names from the .hyper file
        private List<String> getSchemaSuggestions(Path outputPath) throws Exception {
            Map<String, String> processParameters = new HashMap<>();
            processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());
            // A new Hyper process is started for every listing and closed, together with its
            // connection, when the block exits.
            try (HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"), Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", processParameters);
                 Connection connection = new Connection(process.getEndpoint(), outputPath.toString())) {

                // One leading and one trailing double quote are removed from each name; for
                // example "\"public\"" becomes public.
                return connection.getCatalog().getSchemaNames().stream()
                        .map(SchemaName::getName)
                        .map(name -> name.toString().replaceAll("^\"|\"$", ""))
                        .collect(Collectors.toList());
            }
        }
    }

    // Inner class for table suggestions, implementing the SuggestionProvider interface
    public class TableSuggestions implements SuggestionProvider<String> {
        // Get a list of table suggestions from the Tableau file for a specific schema
        @Override
        public List<String> getSuggestions(Operator op, ProgressListener progressListener) {
            try {
                Path outputPath = getFilePath();
                // The schema comes from the operator passed in by the framework, as the user
                // entered it.
                return getTableSuggestions(outputPath, op.getParameterAsString(SCHEMA_PARAMETER_NAME));
            } catch (HyperException hyperException) {
                // Same handling as the schema list: this state raises a message to the user, and
                // any other failure yields no suggestions.
                if (SQL_ERROR_STATE.equals(hyperException.getSqlState())) {
                        throw new WrapperOperatorRuntimeException(new OperatorException("Unable to load table list. Please ensure the Tableau Desktop application is closed and try again."));
                }
            } catch (Exception e) {
                // No suggestions available
            }
            return new ArrayList<>();
        }

        // Get a list of table names from the .hyper file for a specific schema
        private List<String> getTableSuggestions(Path outputPath, String schemaName) throws Exception {
            Map<String, String> processParameters = new HashMap<>();
            processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());
            try (HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"), Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", processParameters);
                 Connection connection = new Connection(process.getEndpoint(), outputPath.toString())) {

                // The plain schema string is wrapped as a SchemaName so the catalog can list that
                // schema's tables.
                SchemaName extractSchema = new SchemaName(schemaName);
                List<TableName> tableNames = connection.getCatalog().getTableNames(extractSchema);

                // Names are unquoted the same way as schema names, so they can be compared
                // directly with the table parameter in checkIfTableExists.
                return tableNames.stream()
                        .map(TableName::getName)
                        .map(name -> name.toString().replaceAll("^\"|\"$", "")) // Remove surrounding double quotes
                        .collect(Collectors.toList());
            }
        }
    }
}
