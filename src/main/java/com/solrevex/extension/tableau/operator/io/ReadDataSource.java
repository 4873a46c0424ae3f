/*
 * Reads one table of a Tableau extract from a server data source and delivers it as an example
 * set. The constructor's listeners cascade downward: changing the site, project, data source or
 * schema clears every parameter below it, and disconnecting the connection input clears all five.
 * doWork and the schema and table suggestion providers share the per-instance hyperFilePath and a
 * cached extract under the extension workspace directory, signing in through TableauClient to
 * download it when the cached .hyper file is absent. doWork then reads the chosen table with
 * HyperFileReader and deletes the cache folder before delivering.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.utils.ConnectionProvider;
import com.solrevex.extension.tableau.utils.HyperFileReader;
import com.solrevex.extension.tableau.utils.TableauSuggestions;
import com.solrevex.extension.tableau.webclient.TableauClient;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.SchemaName;
import com.tableau.hyperapi.TableName;
import com.tableau.hyperapi.Telemetry;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Operator to read data from a Tableau datasource
 */
public class ReadDataSource extends Operator implements ConnectionProvider {

    static {
        // Ensure that all important libraries were properly installed
        PluginInitTableau.verifyInstallation();
    }

    /**
     * Parameter keys, declared in the same top-down order in which the listeners clear them: site,
     * project, data source, schema, table.
     */
    private static final String PARAMETER_PROJECT_NAME = "project_name";
    private static final String PARAMETER_DATA_SOURCE_NAME = "data_source_name";
    private static final String PARAMETER_CONTENT_URL = "site_id";
    private static final String SCHEMA_PARAMETER_NAME = "schema";
    private static final String TABLE_PARAMETER_NAME = "table";

    /**
     * Bound to the "tableau:server" connection type; its input port drives the disconnect
     * listener, and doWork passes its data through after delivering.
     */
    private final ConnectionInformationSelector connectionSelector;

    private final OutputPort out = getOutputPorts().createPort("out");

    /**
     * Download target for every extract fetched by this instance; the Hyper processes below
     * receive a workspace directory with the same name as their first argument and as log_dir.
     */
    private final Path tempFilePath = DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer");


    /**
     * Held per instance of this operator. It is set by
     * downloadHyperFile and by the suggestion providers, and read in doWork.
     */
    private Path hyperFilePath ; // Field to store the file path


    public ReadDataSource(final OperatorDescription description) {
        super(description);
        this.connectionSelector = new ConnectionInformationSelector(this, "tableau:server");




        // register meta data change listener
        connectionSelector.getInput().registerMetaDataChangeListener(md -> {
            // Every lower parameter depends on a live connection, so losing it clears all five
            // values rather than leaving stale suggestions selected.
            if (!connectionSelector.getInput().isConnected()) {
                // remove parameters
                setParameter(PARAMETER_CONTENT_URL, null);
                setParameter(PARAMETER_PROJECT_NAME, null);
                setParameter(PARAMETER_DATA_SOURCE_NAME, null);
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
            }
        });

        // register parameter listener
        getParameters().addObserver((observable, arg) -> {
            // The observer receives the key of the changed parameter as arg, which selects how far
            // down the cascade is cleared.
            String parameterName = arg;
            // Each level clears only the levels beneath it; for example, picking a new
            // data_source_name clears schema and table but keeps site and project.
            if (PARAMETER_CONTENT_URL.equals(parameterName)) {
                try {
                    String site = getParameterAsString(PARAMETER_CONTENT_URL);
                    // Only a non-empty site triggers the reset, so blanking the site keeps the
                    // project, data source, schema and table as they were.
                    if (site != null && site.length() > 0) {
                        setParameter(PARAMETER_PROJECT_NAME, null);
                        setParameter(PARAMETER_DATA_SOURCE_NAME, null);
                        setParameter(SCHEMA_PARAMETER_NAME, null);
                        setParameter(TABLE_PARAMETER_NAME, null);
                    }
                } catch (UndefinedParameterError e) {
                    // An undefined site is only logged and does not interrupt the parameter
                    // change.
                    LogService.getRoot()
                              .log(Level.WARNING, "Site Id is not provided");
                }
            } else if (PARAMETER_PROJECT_NAME.equals(parameterName)) {
                setParameter(PARAMETER_DATA_SOURCE_NAME, null);
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
            } else if (PARAMETER_DATA_SOURCE_NAME.equals(parameterName)) {
                setParameter(SCHEMA_PARAMETER_NAME, null);
                setParameter(TABLE_PARAMETER_NAME, null);
            } else if (SCHEMA_PARAMETER_NAME.equals(parameterName)) {
                setParameter(TABLE_PARAMETER_NAME, null);
            }
        }, false);
    }

    /**
     * Satisfies ConnectionProvider by exposing the same selector that doWork and the suggestion
     * providers use to resolve connection values.
     */
    public ConnectionInformationSelector getConnectionSelector() {
        return this.connectionSelector;
    }

    @Override
    public void doWork() throws OperatorException {
        try {
            // project_name is not read here; only the data source name and site id are passed on
            // to the download.
            String siteId = getParameterAsString(PARAMETER_CONTENT_URL);
            String datasourceName = getParameterAsString(PARAMETER_DATA_SOURCE_NAME);
            String schemaName = getParameterAsString(SCHEMA_PARAMETER_NAME);
            String tableName = getParameterAsString(TABLE_PARAMETER_NAME);

            // The extract is expected at
            // <workspace>/Tableautemp_hyper_file/Data/Extracts/<name>.hyper. For data source
            // "Sales" that is .../Data/Extracts/Sales.hyper. If that file exists, no download
            // happens and that file is read.
            Path path = Paths.get(tempFilePath+"/Tableautemp_hyper_file/Data/Extracts/"+datasourceName+".hyper");
            // A cached file exists here only if a suggestion provider downloaded it after the last
            // completed run, since doWork removes the whole cache folder once it has read the
            // table.
            if (!Files.exists(path)) {
                downloadHyperFile(datasourceName, siteId);
            } else {
                hyperFilePath = path;
            }
            // Both branches above set hyperFilePath, so the reader always gets the path for this
            // run rather than one left over from an earlier call.
            ExampleSet exampleSet = HyperFileReader.readHyperFile(hyperFilePath, schemaName, tableName);

            // Deletion happens after the read and before delivery; if the read throws, the folder
            // stays and the next run or suggestion call reuses the cached file.
            deleteTempFile(Paths.get(tempFilePath+"/Tableautemp_hyper_file"));

            out.deliver(exampleSet);
            connectionSelector.passDataThrough();
        } catch (Exception e) {
            // Every exception, whatever its type, is rewrapped as an OperatorException carrying
            // only its message.
            throw new OperatorException(e.getMessage());
        }

    }

    /**
     * Resolves the connection values, switches to the requested site when needed, signs in,
     * downloads the extract into tempFilePath and records the located file in hyperFilePath for
     * doWork.
     */
    private void downloadHyperFile(String datasourceName, String siteId) throws Exception {
        // Retrieve connection information
        final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                .injectValues(this.connectionSelector.getConnection(), this, false);
        // Endpoint and credentials both come from the injected connection map, so value providers
        // are resolved before sign-in.
        String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
        TableauClient.Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);
        // Overrides the site only when the parameter is non-empty and differs; for example,
        // connection site "" with parameter "finance" is checked against the known content URLs
        // and then signs in to "finance".
        if (siteId != null && siteId.length() > 0 && !siteId.equals(credentials.getContentUrl())) {
            // An unknown site id fails with a UserError before any sign-in request is sent.
            if (!TableauSuggestions.getContentUrls().contains(siteId)){
                throw new UserError(this, "tableau.apierror", String.format("Invalid site id '%s'", siteId));
            }else {
                // If the site id differs from the one inside the connection request a sign in to this site directly
                credentials = new TableauClient.Credentials(
                        credentials.getMethod(),
                        credentials.getIdentifier(),
                        credentials.getSecret(),
                        siteId);
            }
        }

        // Sign in
        TableauClient client = new TableauClient(endpoint);

        // The client must be signed in before the data source id can be fetched or the extract
        // downloaded.
        client.signIn(credentials);
        String datasourceID = client.fetchDataSourceId(datasourceName);
        // An empty id means no data source of that name was found, and the download is not
        // attempted.
        if (datasourceID.isEmpty()) {
            throw new Exception(String.format("Failed to look up datasource '%s'", datasourceName));
        }

        // Download .hyper
        client.downloadHyperFile(datasourceID, tempFilePath);
        // Locate the downloaded .hyper file
        hyperFilePath = client.locateHyperfile(tempFilePath);
    }

    /**
     * Deletes depth-first, removing each directory's entries before the directory itself because
     * Files.delete refuses a non-empty directory; a path that does not exist is left alone.
     */
    private void deleteTempFile(Path path) throws IOException {
        if (Files.exists(path)) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
                for (Path entry : directoryStream) {
                    if (Files.isDirectory(entry)) {
                        deleteTempFile(entry);
                    } else {
                        Files.delete(entry);
                    }
                }
            }
            // Reached only after the loop has emptied the directory, including any nested
            // subdirectories.
            Files.delete(path);
        }
    }

    /**
     * Returns the credentials for the site id parameter when it is set and differs from the
     * connection's site, otherwise the given credentials.
     */
    private TableauClient.Credentials withSiteId(TableauClient.Credentials credentials) throws UndefinedParameterError {
        // Unlike downloadHyperFile, this does not check the site id against the known content
        // URLs; an undefined parameter propagates as UndefinedParameterError to the caller.
        String siteId = getParameterAsString(PARAMETER_CONTENT_URL);
        if (siteId != null && siteId.length() > 0 && !siteId.equals(credentials.getContentUrl())) {
            return new TableauClient.Credentials(credentials.getMethod(), credentials.getIdentifier(),
                    credentials.getSecret(), siteId);
        }
        return credentials;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // Site is the only parameter declared without the trailing false argument; all five offer
        // suggestions.
        types.add(new ParameterTypeSuggestion(PARAMETER_CONTENT_URL, "The site id to publish to (optional).",
                new TableauSuggestions.ContentUrlSuggestions()));
        types.add(new ParameterTypeSuggestion(PARAMETER_PROJECT_NAME, "The name of the project to use.",
                new TableauSuggestions.ProjectSuggestions(), false));
        types.add(new ParameterTypeSuggestion(PARAMETER_DATA_SOURCE_NAME, "The name of the data source to use.",
                new TableauSuggestions.DataSourceNameSuggestions(), false));
        // Schema and table suggestions come from the inner providers, which open the extract
        // itself, while the site, project and data source lists come from TableauSuggestions.
        types.add(new ParameterTypeSuggestion(SCHEMA_PARAMETER_NAME,
                "The schema where the data will be appended.",
                new SchemaSuggestions(), false));
        types.add(new ParameterTypeSuggestion(TABLE_PARAMETER_NAME,
                "The table name from which the data will be read.",
                new TableSuggestions(), false));
        return types;
    }

    /**
     * Always signs in and resolves the data source id, even when the extract is already cached,
     * then lists the extract's schemas; it leaves the downloaded file in place and sets
     * hyperFilePath, which doWork's cache check then finds.
     */
    private class SchemaSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(Operator op, ProgressListener progressListener) {
            ArrayList<String> suggestions = new ArrayList<>();
            try {
                // Reads through the enclosing operator, so the schema list follows whichever data
                // source is currently selected.
                String datasourceName = getParameterAsString(PARAMETER_DATA_SOURCE_NAME);
                final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                        .injectValues(connectionSelector.getConnection(), op, false);
                String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
                TableauClient.Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);

                TableauClient client = new TableauClient(endpoint);
                // withSiteId applies the site parameter the same way as doWork, but without
                // validating it first.
                client.signIn(withSiteId(credentials));

                String datasourceID = client.fetchDataSourceId(datasourceName);
                if (datasourceID.isEmpty()) {
                    throw new Exception(String.format("Failed to look up datasource '%s'", datasourceName));
                }

                // The download is skipped if the extract is already cached at this path; the
                // cached extract is then used.
                Path tempPath = Paths.get(tempFilePath+"/Tableautemp_hyper_file/Data/Extracts/"+datasourceName+".hyper");
                // The cache path is the one doWork checks, so a file downloaded here is reused by
                // the next run.
                if (!Files.exists(tempPath)) {
                    // Download .hyper
                    client.downloadHyperFile(datasourceID, tempFilePath);

                    // Locate the downloaded .hyper file and store its path in hyperFilePath
                    hyperFilePath = client.locateHyperfile(tempFilePath);
                } else {
                    hyperFilePath = tempPath;
                }

                Map<String, String> processParameters = new HashMap<>();
                // Hyper writes its logs into the extension workspace directory rather than a
                // default location.
                processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());

                // The Hyper process and the connection to the extract are both closed by
                // try-with-resources once the names are collected, so nothing stays open between
                // suggestion calls.
                try (HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"), Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", processParameters);
                     Connection connectionHyper = new Connection(process.getEndpoint(), hyperFilePath.toString())) {
                    // Only one leading and one trailing double quote are removed; for example
                    // "\"Extract\"" becomes Extract, while quotes inside a name are kept.
                    suggestions = new ArrayList<>(connectionHyper.getCatalog().getSchemaNames().stream()
                            .map(SchemaName::getName)
                            .map(name -> name.toString().replaceAll("^\"|\"$", "")) // Remove surrounding double quotes
                            .collect(Collectors.toList()));
                }
            } catch (Exception e) {
                // Any failure, including a missing data source or a failed sign-in, leaves the
                // list empty, since suggestions is replaced only after the stream completes.
                e.printStackTrace();
            }
            return suggestions;
        }
    }

    /**
     * Unlike SchemaSuggestions, signs in and downloads only when the extract is missing from the
     * cache, then lists the tables of the selected schema.
     */
    private class TableSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(Operator op, ProgressListener progressListener) {
            ArrayList<String> suggestions = new ArrayList<>();
            try {
                // The schema is read from the operator handed in by the framework, while the data
                // source comes from the enclosing instance.
                String schemaName = op.getParameterAsString(SCHEMA_PARAMETER_NAME);
                String datasourceName = ReadDataSource.this.getParameterAsString(PARAMETER_DATA_SOURCE_NAME);

                Path tempPath = Paths.get(tempFilePath+"/Tableautemp_hyper_file/Data/Extracts/"+datasourceName+".hyper");
                // Sign-in and download happen only when the extract is missing. Otherwise the
                // cached extract at that path is used.
                if (!Files.exists(tempPath)) {
                    // Get the connection information
                    final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                            .injectValues(connectionSelector.getConnection(), op, false);
                    String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
                    TableauClient.Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);

                    // Sign in
                    TableauClient client = new TableauClient(endpoint);
                    // Same site handling as SchemaSuggestions, through withSiteId.
                    client.signIn(withSiteId(credentials));

                    // Look up id for given datasource name
                    String datasourceID = client.fetchDataSourceId(datasourceName);
                    // An empty id aborts before the download, and the catch below turns this into
                    // an empty list.
                    if (datasourceID.isEmpty()) {
                        throw new Exception(String.format("Failed to look up datasource '%s'", datasourceName));
                    }
                    client.downloadHyperFile(datasourceID, tempFilePath);

                    // Locate the downloaded .hyper file and store its path in hyperFilePath
                    hyperFilePath = client.locateHyperfile(tempFilePath);
                } else {
                    // A cached extract is used as is, without any request to the server.
                    hyperFilePath = tempPath;
                }

                Map<String, String> processParameters = new HashMap<>();
                processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());
                try (HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"), Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", processParameters);
                     Connection connection = new Connection(process.getEndpoint(), hyperFilePath.toString())) {
                    // Built from the plain schema string, which is the unquoted form the schema
                    // suggestions offer.
                    SchemaName extractSchema = new SchemaName(schemaName);
                    // List all table names in the schema
                    List<TableName> tableNames = connection.getCatalog().getTableNames(extractSchema);
                    // Surrounding quotes are stripped the same way as for schema names, so the
                    // values match what the table parameter stores.
                    suggestions = new ArrayList<>(tableNames.stream()
                            .map(TableName::getName)
                            .map(name -> name.toString().replaceAll("^\"|\"$", ""))
                            .collect(Collectors.toList()));
                }
            } catch (Exception e) {
                // Failures only print a stack trace; the user sees an empty table list.
                e.printStackTrace();
            }
            return suggestions;
        }
    }
}
