/*
 * Publishes a file, taken from the "file" port or from the file parameter, as a data source on the
 * server behind the selected connection, then passes the same file object on to the "through"
 * port. doWork resolves the connection values, optionally swaps the site in the credentials, turns
 * the project name into an id, and uploads in one of three modes while a signed-in client is open.
 * Parameter observers keep site and project consistent: losing the connection clears both, and
 * choosing a site clears the project. The file's base name and extension give the default data
 * source name and the upload type.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.utils.ConnectionProvider;
import com.solrevex.extension.tableau.utils.TableauSuggestions;
import com.solrevex.extension.tableau.webclient.ServerApiException;
import com.solrevex.extension.tableau.webclient.TableauClient;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TableauUploader extends Operator
		implements ConnectionProvider
{


	private static final String PARAMETER_TABLEAU_FILE = "tableau_file";
	private static final String PARAMETER_NAME = "data_source_name";
	private static final String PARAMETER_CONTENT_URL = "site_id";
	private static final String PARAMETER_PROJECT_NAME = "project_name";
	private static final String PARAMETER_MODE = "mode";

	/**
	 * Values of the mode category in index order; only the last two set an upload flag, so
	 * "create" sends overwrite=false and append=false.
	 */
	private static final String MODE_CREATE = "create";
	private static final String MODE_CREATE_OVERWRITE = "create or override";
	private static final String MODE_APPEND = "append";
	/**
	 * Offered as the file chooser's filter and used as the upload type when the selected name has
	 * no extension after its first character.
	 */
	private static final String FILE_EXTENSION = "hyper";


	private InputPort in = getInputPorts().createPort("file");
	private OutputPort out = getOutputPorts().createPort("through");
	/**
	 * Supplies the file either from the input port or from the file parameter; it is built in the
	 * constructor because it needs the port created above.
	 */
	private final FileInputPortHandler fileInputPortHandler;
	private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this, "tableau:server");


	public TableauUploader(OperatorDescription description) {
		super(description);
		fileInputPortHandler = new FileInputPortHandler(this, in, PARAMETER_TABLEAU_FILE);
		// Non-mandatory, so the operator also runs with the port unconnected and then reads the
		// file named by the parameter.
		in.addPrecondition(new SimplePrecondition(in, new MetaData(FileObject.class)) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		});

		// Without a connected connection input, site and project no longer belong to a known
		// server, so both are reset.
		connectionSelector.getInput().registerMetaDataChangeListener(md -> {
			if(!connectionSelector.getInput().isConnected()) {
				setParameter(PARAMETER_CONTENT_URL, null);
				setParameter(PARAMETER_PROJECT_NAME, null);
			}
		});

		// Choosing a non-empty site resets the project, since the project must be looked up on
		// that site; clearing the site leaves the project untouched.
		getParameters().addObserver((observable, arg) -> {
			if (PARAMETER_CONTENT_URL.equals(arg)) {
				try {
					String site = getParameterAsString(PARAMETER_CONTENT_URL);
					if (site != null && site.length() > 0) {
						setParameter(PARAMETER_PROJECT_NAME, null);
					}
				} catch(UndefinedParameterError e) {
					LogService.getRoot().log(Level.WARNING, "Site Id is not provided");
				}
			}
		}, false);


		getTransformer().addRule(new PassThroughRule(in, out, false));

	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionSelector;
	}

	public void doWork() throws OperatorException {

		// Values are injected first so that endpoint and credentials are read from the resolved
		// connection.
		Map<String, String> connection = ValueProviderHandlerRegistry.getInstance().injectValues(connectionSelector.getConnection(), this, false);
		String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
		TableauClient.Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);

		String customContentUrl = getParameterAsString(PARAMETER_CONTENT_URL);
		// An override applies only when it is set and differs from the connection's site, and it
		// must be among the suggested site ids or the run fails before any request. Example:
		// connection site "a", parameter "b" listed in the suggestions, giving new credentials
		// with the same method, identifier and secret but site "b".
		if (customContentUrl != null && customContentUrl.length() > 0 && !customContentUrl.equals(credentials.getContentUrl())) {
			if (!TableauSuggestions.getContentUrls().contains(customContentUrl)) {
				throw new UserError(this, "tableau.apierror", String.format("Invalid site id '%s'", customContentUrl));
			}
			credentials = new TableauClient.Credentials(
					credentials.getMethod(),
					credentials.getIdentifier(),
					credentials.getSecret(),
					customContentUrl
			);
		}

		String projectName = getParameterAsString(PARAMETER_PROJECT_NAME);
		String dataSourceName = getDataSourceName();
		String type = getFileType();
		String mode = getParameterAsString(PARAMETER_MODE);
		// Modes are compared exactly, so "create" or any other value leaves both flags false.
		boolean overwrite = MODE_CREATE_OVERWRITE.equals(mode);
		boolean append = MODE_APPEND.equals(mode);

		// File stream and client are closed when the block ends, also on error; signOut is reached
		// only after a successful upload.
		try(InputStream inputFile = fileInputPortHandler.openSelectedFile();
			TableauClient client = new TableauClient(endpoint)) {
			client.signIn(credentials);
			// With no project name an empty id is sent; with a name, an empty id from the lookup
			// ends the run.
			String projectId = "";
			if (projectName != null) {
				projectId = client.getProjectId(projectName);
				if (projectId.isEmpty()) {
					throw new UserError(this, "tableau.apierror", String.format("Failed to look up project '%s'", projectName));
				}
			}
			client.uploadDataSource(inputFile, projectId, dataSourceName, type, overwrite, append);
			client.signOut();
		} catch (ServerApiException e) {
			throw new UserError(this, e, "tableau.apierror", e.getDetail());
		} catch (IOException e) {
			throw new UserError(this, e, "tableau.genericerror");
		}


		// The file and the connection are forwarded only when the file came in through the port; a
		// file chosen by parameter leaves the output empty.
		FileObject inFileObject = in.getDataOrNull(FileObject.class);
		if (inFileObject != null) {
			out.deliver(inFileObject);
			connectionSelector.passDataThrough();
		}
	}

	/**
	 * A trimmed custom name wins; otherwise the file name loses its last extension. Example:
	 * "sales.q1.hyper" gives "sales.q1", while ".hyper" stays whole because a dot at index 0 is
	 * not treated as a separator.
	 */
	private String getDataSourceName() throws OperatorException {
		String customName = getParameterAsString(PARAMETER_NAME);
		if (customName == null || customName.trim().isEmpty()) {
			Path path = fileInputPortHandler.getSelectedFile().toPath();
			String fileName = path.getFileName().toString();
			int lastDot = fileName.lastIndexOf('.');
			if (lastDot > 0) {
				return fileName.substring(0, lastDot);
			}
			return fileName;
		} else {
			return customName.trim();
		}
	}

	/**
	 * Text after the last dot, e.g. "data.csv" gives "csv"; a name with no dot, or only a leading
	 * one, gets "hyper".
	 */
	private String getFileType() throws OperatorException {
		Path path = fileInputPortHandler.getSelectedFile().toPath();
		String fileName = path.getFileName().toString();
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot > 0) {
			return fileName.substring(lastDot + 1);
		}
		return FILE_EXTENSION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(FileInputPortHandler.makeFileParameterType(this, PARAMETER_TABLEAU_FILE, "Name of the file to read the data from.", () -> in, true, FILE_EXTENSION));
		types.add(new ParameterTypeString(PARAMETER_NAME, "The custom name for the data source (optional).", true, false));
		types.add(new ParameterTypeSuggestion(PARAMETER_CONTENT_URL, "The site id to publish to (optional).", new TableauSuggestions.ContentUrlSuggestions()));
		types.add(new ParameterTypeSuggestion(PARAMETER_PROJECT_NAME, "The name of the project to use (optional).", new TableauSuggestions.ProjectSuggestions()));
		// Default index 0 selects "create".
		types.add(new ParameterTypeCategory(PARAMETER_MODE, "Check to override existing data.",
				new String[] {MODE_CREATE, MODE_CREATE_OVERWRITE, MODE_APPEND}, 0, false));
		return types;
	}
}
