/*
 * Writes an example set into a .hyper file through a local Hyper process, either replacing the
 * file with a fresh table or adding rows to a table in an existing file, then emits the written
 * file on the "file" port and returns the example set unchanged. write resolves schema and table
 * names from the mode's parameters, validates them, converts the data into a column table, maps
 * each column to a SQL type, then opens the file, ensures schema and table exist and bulk-inserts
 * the rows. Two nested suggestion providers start their own short-lived Hyper process on the
 * selected file to list its schemas, or the tables of the chosen schema, for append mode. An
 * observer clears dependent name fields whenever the file or schema changes.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.api.BeltUtil;
import com.solrevex.extension.tableau.api.LibraryLoader;
import com.solrevex.extension.tableau.api.Mapping;
import com.solrevex.extension.tableau.validator.SchemaAndTableNameValidator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.ProgressListener;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.CreateMode;
import com.tableau.hyperapi.HyperException;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.Inserter;
import com.tableau.hyperapi.Name;
import com.tableau.hyperapi.SchemaName;
import com.tableau.hyperapi.TableDefinition;
import com.tableau.hyperapi.TableName;
import com.tableau.hyperapi.Telemetry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WriteHyperFile extends AbstractWriter<ExampleSet> {

    private static final String FILE_PARAMETER_NAME = "output_file";
    private static final String APPEND_PARAMETER_NAME = "append";
    private static final String SCHEMA_PARAMETER_NAME = "schema";
    private static final String TABLE_PARAMETER_NAME = "table";
    private static final String CREATE_TABLE_NAME_PARAMETER_NAME = "table_name";
    private static final String CREATE_SCHEMA_NAME_PARAMETER_NAME = "schema_name";
    /**
     * Receives a file object for the written path after a successful write; the generation rule in
     * the constructor announces it at design time.
     */
    protected OutputPort fileOutputPort = getOutputPorts().createPort("file");
    private final Operator operator = this;
    /**
     * HyperExceptions with this SQL state (the file held open elsewhere) are reported without cause. The suggestion
     * providers word them as "close Tableau Desktop and try again".
     */
    private static final String SQL_ERROR_STATE = "55006";

    static {
        // Runs once when the class is loaded, before any instance is constructed or any parameter
        // list is built.
        PluginInitTableau.verifyInstallation();
    }

    public WriteHyperFile(OperatorDescription description) {
        super(description, ExampleSet.class);

        // A new file invalidates every schema and table name, and a new append schema invalidates
        // only the table, because table suggestions are read per schema of that file.
        getParameters().addObserver((observable, arg) -> {
            if (FILE_PARAMETER_NAME.equals(arg)) {
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
                setParameter(CREATE_SCHEMA_NAME_PARAMETER_NAME, null);
                setParameter(CREATE_TABLE_NAME_PARAMETER_NAME, null);
            } else if (SCHEMA_PARAMETER_NAME.equals(arg)) {
                setParameter(TABLE_PARAMETER_NAME, null);
            }
        }, false);

        getTransformer().addGenerationRule(fileOutputPort, FileObject.class);
    }

    @Override
    public ExampleSet write(ExampleSet es) throws UserError {
        File outputFile = getParameterAsFile(FILE_PARAMETER_NAME, true);
        String createTableName = getParameterAsString(CREATE_TABLE_NAME_PARAMETER_NAME);
        String createSchemaName = getParameterAsString(CREATE_SCHEMA_NAME_PARAMETER_NAME);
        boolean appendFile = getParameterAsBoolean(APPEND_PARAMETER_NAME);
        String appendTableName = getParameterAsString(TABLE_PARAMETER_NAME);
        String appendSchemaName = getParameterAsString(SCHEMA_PARAMETER_NAME);
        String schemaName = "";
        String tableName = "";

        // Create mode: the table defaults to the file name with a trailing ".hyper" removed, e.g.
        // "sales.hyper" gives "sales", while "sales.hyper.bak" stays whole since the pattern is
        // anchored at the end; the schema defaults to "public". Append mode takes the chosen
        // schema and table as they are, so either may be null when it reaches the validator.
        if (!appendFile) {
            if (createTableName != null && !createTableName.isEmpty()) {
                tableName = createTableName;
            } else {
                tableName = outputFile.getName().replaceAll("\\.hyper$", "");
            }
            if (createSchemaName != null && !createSchemaName.isEmpty()) {
                schemaName = createSchemaName;
            } else {
                schemaName = "public";
            }
        } else {
            tableName = appendTableName;
            schemaName = appendSchemaName;
        }

        // Both names are checked before any conversion or process start, so a bad name fails
        // without touching the file.
        if (!SchemaAndTableNameValidator.isSchemaNameValid(schemaName)) {
            throw new UserError(operator, "tableau.schema_validation");
        }

        if (!SchemaAndTableNameValidator.isTableNameValid(tableName)) {
            throw new UserError(operator, "tableau.table_validation");
        }

        Path outputPath = outputFile.toPath();

        // Columns are taken in the converted table's columnList order, and that order becomes the
        // Hyper table's column order and the order rows are inserted in.
        Table rmTable = BeltConverter.convert(es, Resources.getConcurrencyContext(this)).getTable();
        List<com.solrevex.belt.column.Column> rmTableColumns = rmTable.columnList();
        List<TableDefinition.Column> tableauColumns = new ArrayList<>();

        // Each column's label is looked up again by its position; an IOException from the type
        // mapping ends the run as a user error naming an unsupported type.
        for (Column beltColumn : rmTableColumns) {
            try{
                tableauColumns.add(new TableDefinition.Column(new Name(rmTable.label(rmTableColumns.indexOf(beltColumn))), Mapping.getTableauSqlType(beltColumn.type().id())));
            } catch (IOException e) {
                throw new UserError(this, "Unsupported Data Type");
            }

        }

        TableDefinition tableauTable = new TableDefinition(
                new TableName(schemaName, tableName),
                tableauColumns
        );

        // Process logs go into the extension workspace, the same directory the process is started
        // in.
        Map<String, String> processParameters = new HashMap<>();

        processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());

        // The connection, opened inside, is closed before the process; any HyperException from
        // either is handled by the catch below.
        try (
            HyperProcess process = new HyperProcess(
                DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"),
                Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU,
                "", processParameters)
        ) {
            // Append opens the existing file, creating it when absent; create mode replaces any
            // existing file with an empty one.
            CreateMode createMode = appendFile ? CreateMode.CREATE_IF_NOT_EXISTS : CreateMode.CREATE_AND_REPLACE;
            try (Connection connection = new Connection(process.getEndpoint(), outputPath.toString(), createMode))   {

                // the schema name is escaped as a quoted SQL identifier
                String createSchemaQuery = "CREATE SCHEMA IF NOT EXISTS " + new SchemaName(schemaName);

                // Runs in both modes so the schema exists before the table is checked or created;
                // for an existing schema the IF NOT EXISTS clause makes it a no-op.
                connection.executeCommand(createSchemaQuery);

                // A missing table is created from the example set's definition; an existing one is
                // checked column by column against the incoming names, and a failed check stops
                // the run before any row is inserted.
                if (appendFile) {
                    if (!connection.getCatalog().hasTable(new TableName(new SchemaName(schemaName), tableName))) {
                        connection.getCatalog().createTable(tableauTable);
                    } else {
                        TableDefinition existingTableDefinition = connection.getCatalog().getTableDefinition(new TableName(new SchemaName(schemaName), tableName));
                        List<TableDefinition.Column> columnList = tableauTable.getColumns();
                        for (int i = 0; i < columnList.size(); i ++) {
                            Name columnName = columnList.get(i).getName();
                            if (!(existingTableDefinition.getColumnByName(columnName).isPresent() ||
                                    existingTableDefinition.getColumnPositionByName(columnName).isPresent() ||
                                    existingTableDefinition.getColumnPositionByName(columnName).equals(i))) {
                                throw new UserError(operator, "tableau.table_definition_validation");
                            }
                        }
                    }
                } else {
                    // The file was just replaced, so the table is created unconditionally.
                    connection.getCatalog().createTable(tableauTable);
                }

                // The inserter is built on the new definition rather than on any existing table's,
                // so rows are written in this column order; execute submits what BeltUtil added,
                // and the inserter is closed afterwards either way.
                try (Inserter inserter = new Inserter(connection, tableauTable)) {
                    BeltUtil.toTableauData(rmTable, inserter);
                    inserter.execute();
                }
            }
            // Delivered only after the connection has been closed without error.
            fileOutputPort.deliver(new SimpleFileObject(outputFile));
        } catch (HyperException he) {
            if (SQL_ERROR_STATE.equals( he.getSqlState())) {
                throw new UserError(operator, "tableau.error_write_hyper_file");
            }
            // Other Hyper failures keep the exception as the cause.
            throw new UserError(operator, he, "tableau.error_write_hyper_file");
        }

        // The writer's result is the same example set it received.
        return es;
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        // The library's file extension feeds both the chooser filter and the descriptions.
        String extension = LibraryLoader.INSTANCE.getFileExtension();
        List<ParameterType> types = new LinkedList<>();
        ParameterType type = new ParameterTypeFile(FILE_PARAMETER_NAME, "The " + extension.toUpperCase() + " file to extract the table into", false, new String[]{extension});
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);

        type = new ParameterTypeBoolean(APPEND_PARAMETER_NAME,  "Append rows to the existing " + extension.toUpperCase() + " file", false, false);
        types.add(type);

        // Schema and table name fields show only while append is off.
        type = new ParameterTypeString(CREATE_SCHEMA_NAME_PARAMETER_NAME, "The schema where the data will be appended (defaulted to \"public\").", true, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, APPEND_PARAMETER_NAME, false, false));
        types.add(type);

        type = new ParameterTypeString(CREATE_TABLE_NAME_PARAMETER_NAME, "The table where the data will be appended (defaulted to file name).", true, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, APPEND_PARAMETER_NAME, false, false));
        types.add(type);

        // The suggestion fields show only while append is on, and the table field further requires
        // a schema other than the empty string.
        type = new ParameterTypeSuggestion(SCHEMA_PARAMETER_NAME, "The schema where the data will be appended.", new SchemaSuggestions(), true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, APPEND_PARAMETER_NAME, true, true));
        types.add(type);

        type = new ParameterTypeSuggestion(TABLE_PARAMETER_NAME, "The table where the data will be appended.", new TableSuggestions(), true);
        type.registerDependencyCondition(new NonEqualStringCondition(this, SCHEMA_PARAMETER_NAME, true, ""));
        types.add(type);

        // The inherited writer parameters come after this operator's own.
        types.addAll(super.getParameterTypes());

        return types;
    }

    /**
     * Lists the schemas of the selected file by opening it in its own Hyper process without a
     * create mode; surrounding double quotes are stripped from each name's text, so a quoted
     * public becomes public. The file-in-use SQL state is raised to the user as an error, and
     * every other failure, including a missing file parameter, yields an empty list.
     */
    public class SchemaSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(Operator op, ProgressListener pl) {
            List<String> suggestions;
            try {
                File outputFile = op.getParameterAsFile(FILE_PARAMETER_NAME, true);
                Path outputPath = outputFile.toPath();
                Map<String, String> processParameters = new HashMap<>();
                processParameters.put("log_dir",
                    DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());
                try (
                    HyperProcess process = new HyperProcess(
                        DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"),
                        Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU,
                        "", processParameters);
                    Connection connection = new Connection(process.getEndpoint(), outputPath.toString())
                ){
                    suggestions = new ArrayList<>(connection.getCatalog().getSchemaNames().stream()
                        .map(SchemaName::getName)
                        .map(name -> name.toString().replaceAll("^\"|\"$", ""))
                        .collect(Collectors.toList()));
                }
            } catch (HyperException hyperException) {
                if (SQL_ERROR_STATE.equals(hyperException.getSqlState())) {
                    throw new WrapperOperatorRuntimeException(new OperatorException("Unable to load schema list. Please ensure the Tableau Desktop application is closed and try again."));
                } else {
                    suggestions = new ArrayList<>();
                }
            } catch (Exception e) {
                suggestions = new ArrayList<>();
            }
            return suggestions;
        }
    }

    /**
     * Wraps the chosen schema in double quotes to compare it with the catalog's schema names as
     * printed, then lists that schema's tables with their quotes stripped. If no schema matches,
     * get(0) throws and the general catch returns an empty list, as it does when the schema or
     * file parameter is unset.
     */
    public class TableSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(Operator op, ProgressListener pl) {
            List<String> suggestions;
            try {
                String schemaName = op.getParameterAsString(SCHEMA_PARAMETER_NAME);
                String modifiedSchemaName = "\"" + schemaName + "\"";
                File outputFile = op.getParameterAsFile(FILE_PARAMETER_NAME, true);
                Path outputPath = outputFile.toPath();
                Map<String, String> processParameters = new HashMap<>();
                processParameters.put("log_dir",
                    DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());
                try (
                    HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"),
                        Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU,
                        "", processParameters);
                    Connection connection = new Connection(process.getEndpoint(), outputPath.toString())
                ){
                    ArrayList<SchemaName> schemaNames = new ArrayList<>(connection.getCatalog().getSchemaNames()
                        .stream()
                        .filter(n -> n.getName().toString().equals(modifiedSchemaName))
                        .collect(Collectors.toList()));
                    // Only the first match is used; quoted names are compared exactly, so at most
                    // one schema is expected here.
                    List<TableName> tableNames = connection.getCatalog().getTableNames(schemaNames.get(0));
                    suggestions = new ArrayList<>(tableNames.stream()
                        .map(TableName::getName)
                        .map(name -> name.toString().replaceAll("^\"|\"$", ""))
                        .collect(Collectors.toList()));
                }
            } catch (HyperException hyperException) {
                if (SQL_ERROR_STATE.equals(hyperException.getSqlState())) {
                    // The file-in-use state is the only failure shown to the user; other Hyper
                    // errors give an empty list.
                    throw new WrapperOperatorRuntimeException(new OperatorException("Unable to load table list. Please ensure the Tableau Desktop application is closed and try again."));
                } else {
                    suggestions = new ArrayList<>();
                }
            } catch (Exception e) {
                suggestions = new ArrayList<>();
            }
            return suggestions;
        }
    }
}
