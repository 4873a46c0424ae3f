/*
 * Deletes a named data source from a Tableau server as a process step, then calls passDataThrough
 * on the connection selector. The constructor adds through ports, a selector for Tableau
 * connections, and two listeners that clear the site, project and data source choices whenever an
 * earlier choice or the connection changes. doWork reads the site and data source name, turns the
 * selected connection into endpoint and credentials, and may swap in the chosen site. It then
 * signs in, looks up the data source id by name and deletes it. Any failure on this path is
 * rethrown as a single OperatorException.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.utils.ConnectionProvider;
import com.solrevex.extension.tableau.utils.TableauSuggestions;
import com.solrevex.extension.tableau.webclient.TableauClient;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class DeleteDatasource extends Operator implements ConnectionProvider {
	static {
		// Runs once when the class is loaded, before any instance is built.
		PluginInitTableau.verifyInstallation();
	}

	private static final String PARAMETER_PROJECT_NAME = "project_name";
	private static final String PARAMETER_DATA_SOURCE_NAME = "data_source_name";

	/**
	 * The value stored under this key becomes the content URL of the credentials in doWork.
	 */
	private static final String PARAMETER_CONTENT_URL = "site_id";
	private final ConnectionInformationSelector connectionSelector;

	protected void setupPortsBeforeConnectionPort() {
		// Pairs input and output through ports so that process data can be handed on after the
		// delete.
		PortPairExtender dummyPorts = new DummyPortPairExtender("through", this.getInputPorts(), this.getOutputPorts());
		dummyPorts.start();
	}

	public DeleteDatasource(OperatorDescription description) {
		super(description);
		// The through ports are created before the connection selector exists.
		this.setupPortsBeforeConnectionPort();
		// Binds the selector to this operator and limits it to the Tableau connection type.
		this.connectionSelector = new ConnectionInformationSelector(this, TableauConnectionHandler.TYPE);

		// Losing the connection clears all three selections, since they were drawn from that
		// connection's server.
		this.connectionSelector.getInput().registerMetaDataChangeListener(md -> {
			if (!this.connectionSelector.getInput().isConnected()) {
				this.setParameter(PARAMETER_CONTENT_URL, null);
				this.setParameter(PARAMETER_PROJECT_NAME, null);
				this.setParameter(PARAMETER_DATA_SOURCE_NAME, null);
			}
		});

		// Choosing a non-empty site clears project and data source, and choosing a project clears
		// the data source. Earlier choices were made for a different site or project.
		this.getParameters().addObserver((observable, arg) -> {
			// The observer receives the key of the changed parameter as arg, so each branch reacts
			// to one parameter only.
			if (PARAMETER_CONTENT_URL.equals(arg)) {
				try {
					String site = this.getParameterAsString(PARAMETER_CONTENT_URL);
					// An empty site keeps the current project and data source, because an empty
					// site means the connection's own site is used.
					if (site != null && site.length() > 0) {
						this.setParameter(PARAMETER_PROJECT_NAME, null);
						this.setParameter(PARAMETER_DATA_SOURCE_NAME, null);
					}
				} catch (UndefinedParameterError e) {
					LogService.getRoot().log(Level.WARNING, "Site Id is not provided");
				}
			} else if (PARAMETER_PROJECT_NAME.equals(arg)) {
				setParameter(PARAMETER_DATA_SOURCE_NAME, null);
			}
		}, false);
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionSelector;
	}

	@Override
	public void doWork() throws OperatorException {

		try {
			String siteId = this.getParameterAsString(PARAMETER_CONTENT_URL);
			String datasourceName = this.getParameterAsString(DeleteDatasource.PARAMETER_DATA_SOURCE_NAME);

			// Resolves the selected connection into a plain key-value map, from which the endpoint
			// and credentials are read.
			Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
					.injectValues(connectionSelector.getConnection(), this, false);
			String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
			TableauClient.Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);

			// change site to one selected by the user
			if (siteId != null && siteId.length() > 0 && !siteId.equals(credentials.getContentUrl())) {
				// The site must be one of the content URLs that the suggestion helper returns.
				// Otherwise the run stops before any sign-in.
				if (!TableauSuggestions.getContentUrls().contains(siteId)) {
					throw new UserError(this, "tableau.apierror"
							, String.format("Invalid site id '%s'", siteId));
				}
				// Method, identifier and secret are kept, and only the content URL is replaced.
				credentials = new TableauClient.Credentials(credentials.getMethod(), credentials.getIdentifier(), credentials.getSecret(), siteId);
			}

			// Try-with-resources closes the client even when sign-in, lookup or delete throws.
			try (TableauClient client = new TableauClient(endpoint)) {
				client.signIn(credentials);

				// The lookup uses only the data source name.
				String datasourceID = client.fetchDataSourceId(datasourceName);
				// An empty id is treated as a data source that was not found.
				if (datasourceID.isEmpty()) {
					throw new Exception(String.format("Failed to look up datasource '%s'", datasourceName));
				}
				client.deletedDataSource(datasourceID);
			}

			// Input is passed through only after the delete succeeded.
			this.connectionSelector.passDataThrough();
		} catch (Exception e) {
			// Every failure, including the UserError for an unknown site, is wrapped here with the
			// original exception as its cause.
			throw new OperatorException("Error Deleting datasource",e);
		}
	}

		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = new ArrayList<>();

			// Leaving the site empty keeps the content URL from the connection.
			types.add(new ParameterTypeSuggestion(
					PARAMETER_CONTENT_URL, "The site id to publish to (optional).",
					new TableauSuggestions.ContentUrlSuggestions()
			));

			// Site, project and data source are declared in the same order in which the
			// constructor's observer clears later choices.
			types.add(new ParameterTypeSuggestion(
					PARAMETER_PROJECT_NAME, "The name of the project to use.",
					new TableauSuggestions.ProjectSuggestions(),
					false
			));

			types.add(new ParameterTypeSuggestion(
					PARAMETER_DATA_SOURCE_NAME, "The name of the data source to use.",
					new TableauSuggestions.DataSourceNameSuggestions(),
					false
			));
			return types;
		}
}
