/*
 * Reads the connection settings for a Cassandra cluster from the stored parameters and hands out
 * one shared CassandraClient built from them. getClient creates the client lazily. configure and
 * setParameter close and drop it after every change, so the next getClient call builds a fresh
 * client from the new values. The client field is guarded by a static lock shared by all
 * instances. The test action opens its own short-lived client and leaves the cached one alone.
 */
package com.solrevex.extension.nosql.configurable.cassandra;

import com.solrevex.extension.nosql.operator.cassandra.CassandraClient;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Configurable class that stores connection parameter for a Cassandra cluster. For details on the meaning and format of the parameter, see {@link CassandraClusterConfigurator}.
 *
 * @see CassandraClusterConfigurator
 */
public class CassandraClusterConfigurable extends AbstractConfigurable {

	private CassandraClient cassandraClient = null;

	/**
	 * Static, so creating or closing a client in any instance is serialized against every other
	 * instance, not just this one.
	 */
	private static final Object CASSANDRA_CLIENT_LOCK = new Object();

	public String[] getContactPoints() {
		List<String> contactPoints = new LinkedList<>();
		String mainPoint = getParameter(CassandraClusterConfigurator.PARAMETER_MAIN_CONTANT_POINT);
		if (mainPoint != null) {
			contactPoints.add(mainPoint);
		}
		contactPoints.addAll(Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameter(CassandraClusterConfigurator.PARAMETER_CONTACT_POINTS))));
		return contactPoints.toArray(new String[contactPoints.size()]);
	}

	public boolean isUsingAuthentication() {
		// parseBoolean yields false for null or for any text other than "true" in any case, so an
		// unset flag means no authentication.
		return Boolean.parseBoolean(getParameter(CassandraClusterConfigurator.PARAMETER_USES_AUTHENTICATION));
	}

	@Override
	public void configure(Map<String, String> parameters) {
		super.configure(parameters);
		// Runs after the base class stores the new values, so a client built on the old settings
		// is never handed out again.
		closeConnection();
	}

	public String getUserName() {
		return getParameter(CassandraClusterConfigurator.PARAMETER_USERNAME);
	}

	public String getPassword() {
		return getParameter(CassandraClusterConfigurator.PARAMETER_PASSWORD);
	}

	public int getConcurrency() {
		// Integer.parseInt throws NumberFormatException when the parameter is null or not numeric.
		return Integer.parseInt(getParameter(CassandraClusterConfigurator.PARAMETER_CONCURRENCY));
	}

	public String getKeyspaceName() {
		return getParameter(CassandraClusterConfigurator.PARAMETER_KEYSPACE_NAME);
	}

	public boolean useSSL() {
		return Boolean.parseBoolean(getParameter(CassandraClusterConfigurator.PARAMETER_USE_SSL));
	}

	public String getCompression() {
		return getParameter(CassandraClusterConfigurator.PARAMETER_COMPRESSION);
	}

	public int getPort() {
		return Integer.parseInt(getParameter(CassandraClusterConfigurator.PARAMETER_PORT));
	}

	@Override
	public String getTypeId() {
		return CassandraClusterConfigurator.TYPE_ID;
	}


	@Override
	public void setParameter(String key, String value) {
		super.setParameter(key, value);
		closeConnection();
	}

	private void closeConnection() {
		synchronized (CASSANDRA_CLIENT_LOCK) {
			if (cassandraClient != null) {
				try {
					// Failures while closing are swallowed, and the field is still cleared below
					// so a broken client is not reused.
					cassandraClient.close();
				} catch (Exception e) {
					// errors on closing are ignored
				}
				cassandraClient = null;

			}
		}
	}

	public CassandraClient getClient() throws UndefinedParameterError, ConfigurationException {
		synchronized (CASSANDRA_CLIENT_LOCK) {
			// Also rebuilds the client when it was closed outside this class, not only when it was
			// never created.
			if (cassandraClient == null || cassandraClient.isClosed()) {
				cassandraClient = new CassandraClient(this);
			}
			return cassandraClient;
		}
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				// try-with-resources closes this test client, so testing never replaces or closes
				// the cached client from getClient.
				try (CassandraClient client = new CassandraClient(CassandraClusterConfigurable.this)) {
					String result = client.testConnection();
					// A null result from testConnection means success. Any other text is shown as
					// the failure message.
					if (result == null) {
						return new SimpleActionResult(I18N.getGUILabel("configuration.cassandra.test.succeded"), ActionResult.Result.SUCCESS);
					} else {
						return new SimpleActionResult(result, ActionResult.Result.FAILURE);
					}
				} catch (Exception e) {
					return new SimpleActionResult(e.getLocalizedMessage(), ActionResult.Result.FAILURE);
				}

			}
		};
	}
}
