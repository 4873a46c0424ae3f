/*
 * Holds the saved data search connection settings and builds one DataSearchConnectionClient from
 * them on demand. The client is created from the URL, protocol and timeout parameters, then
 * cached. It is discarded whenever a parameter changes or configure runs, so the next request
 * picks up the new values. The nested action re-reads protocol and URL when the connection is
 * tested and reports success only if the client's repository request returns true.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ActionResult.Result;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Map;

public class DataSearchConnectionConfigurable extends AbstractConfigurable {

	private DataSearchConnectionClient dataSearchConnectionClient;

	/**
	 * Gets the instance of the client.
	 *
	 * @return the data search connection client
	 */
	public DataSearchConnectionClient getDataSearchConnectionClient() {
		// The client is cached until setParameter or configure discards it; it is then rebuilt
		// from the current URL, protocol and timeouts.
		if (dataSearchConnectionClient != null) {
			return dataSearchConnectionClient;
		}

		// The action's constructor reads the four parameters, so here it serves only as a reader
		// of the current settings.
		MyTestConfigurationAction myTestConfigAction = new MyTestConfigurationAction();

		String urlParam = myTestConfigAction.getUrl();
		String protocolParam = myTestConfigAction.getProtocol();

		String serverConnectTimeout = myTestConfigAction.getServerConnectTimeout();
		String serverReadTimeout = myTestConfigAction.getServerReadTimeout();

		dataSearchConnectionClient = new DataSearchConnectionClient();

		dataSearchConnectionClient.setBaseUrlString(urlParam);
		dataSearchConnectionClient.setProtocol(protocolParam);
		dataSearchConnectionClient.setServerConnectTimeout(serverConnectTimeout);
		dataSearchConnectionClient.setServerReadTimeout(serverReadTimeout);

		return dataSearchConnectionClient;
	}

	/**
	 * Non-static, so doWork can reach the enclosing configurable's cached client.
	 */
	class MyTestConfigurationAction extends TestConfigurableAction {

		public String protocol, url;

		public String serverConnectTimeout;
		public String serverReadTimeout;

		public MyTestConfigurationAction() {
			this.url = getParameter(DataSearchConnectionConfigurator.PARAMETER_URL);
			this.protocol = getParameter(DataSearchConnectionConfigurator.PARAMETER_ENDPOINT_PROTOCOL);
			this.serverConnectTimeout = getParameter(DataSearchConnectionConfigurator.PARAMETER_SERVER_CONNECT_TIMEOUT);
			this.serverReadTimeout = getParameter(DataSearchConnectionConfigurator.PARAMETER_SERVER_READ_TIMEOUT);
		}

		@Override
		public ActionResult doWork() {
			Result result = null;
			String message = null;

			try {
				protocol = getParameter(DataSearchConnectionConfigurator.PARAMETER_ENDPOINT_PROTOCOL);
				url = getParameter(DataSearchConnectionConfigurator.PARAMETER_URL);
				serverConnectTimeout = getParameter(DataSearchConnectionConfigurator.PARAMETER_SERVER_CONNECT_TIMEOUT);
				serverReadTimeout = getParameter(DataSearchConnectionConfigurator.PARAMETER_SERVER_READ_TIMEOUT);

				// connect overwrites the cached client's protocol and URL with the values just
				// read, while its timeouts stay the ones the client was built with.
				result = getDataSearchConnectionClient().connect(protocol, url) ? Result.SUCCESS : Result.FAILURE;

				if (result == Result.SUCCESS) {
					message = I18N.getGUIMessage("configurable.action.datasearch.test_connection.success.label");
				} else {
					message = I18N.getGUIMessage("configurable.action.datasearch.test_connection.failure.label");
				}
				return new SimpleActionResult(message, result);
			} catch (Exception e) {
				result = Result.FAILURE;
				message = I18N.getGUIMessage("configurable.action.datasearch.test_connection.failure.label");
				return new SimpleActionResult(message, result);
			}
		}

		public String getUrl() {
			return url;
		}

		public String getProtocol() {
			return protocol;
		}

		public String getServerConnectTimeout() {
			return serverConnectTimeout;
		}

		public String getServerReadTimeout() {
			return serverReadTimeout;
		}

		public void setServerReadTimeout(String serverReadTimeout) {
			this.serverReadTimeout = serverReadTimeout;
		}
	}

	/**
	 * Creates the action that tests the connection to the server.
	 */
	@Override
	public TestConfigurableAction getTestAction() {
		// A new action on each call; its constructor captures the parameters as they are at that
		// moment.
		final TestConfigurableAction myTestConfigurableActionLocal = new MyTestConfigurationAction();

		return myTestConfigurableActionLocal;
	}

	/**
	 * Closes the connection after configuration.
	 */
	@Override
	public void configure(final Map<String, String> parameters) {
		super.configure(parameters);
		// Drops any open HTTP connection of the cached client and discards the client object.
		closeConnection();
	}

	/**
	 * Closes the connection.
	 */
	private void closeConnection() {
		if (dataSearchConnectionClient != null) {
			dataSearchConnectionClient.closeConnection();
			dataSearchConnectionClient = null;
		}
	}

	@Override
	public String getTypeId() {
		return DataSearchConnectionConfigurator.TYPE_ID;
	}

	@Override
	public void setParameter(final String key, final String value) {
		// The value is stored before the client is dropped, so a client rebuilt right afterwards
		// sees it.
		super.setParameter(key, value);
		closeConnection();
	}
}
