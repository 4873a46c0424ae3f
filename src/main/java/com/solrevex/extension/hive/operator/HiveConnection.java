package com.solrevex.extension.hive.operator;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Configurable Store Connection class implementation for Hive.
 * Extends the ConnectionAdapter and overrides some of its methods.
 * 
 */
public class HiveConnection extends ConnectionAdapter {

	private static Logger log = LogService.getRoot();

	/**
	 * Returns the type ID of this class.
	 */
	@Override
	public String getTypeId() {
		return HiveConfigurator.TYPE_ID;
	}

	/**
	 * Runs the test action for the Hive connection.
	 */
	@Override
	public TestConfigurableAction getTestAction() {
		return new TestHiveAction();
	}
	
	/**
	 * Gets the host.
	 * 
	 * @return string
	 */
	public String getHost() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_HOST);
	}

	/**
	 * Gets the port.
	 * 
	 * @return string
	 */
	public String getPort() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_PORT);
	}

	/**
	 * Gets the username.
	 * 
	 * @return string
	 */
	public String getUsername() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_USERNAME);
	}

	/**
	 * Gets the password.
	 * 
	 * @return string
	 */
	public String getPassword() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_PASSWORD);
	}

	/**
	 * Gets the postfix.
	 * 
	 * @return string
	 */
	public String getPostfix() {
		return getParameter(HiveConfigurator.PARAMETER_JDBC_POSTFIX);
	}

	/**
	 * Gets the JDBC URI representation based on defined parameters   
	 * @return the string URL
	 */
	public String getUrl() {
		String hiveHost = getParameter(HiveConfigurator.PARAMETER_HIVE_HOST);
		String hivePort = getParameter(HiveConfigurator.PARAMETER_HIVE_PORT);
		String postfixKnoxUri = "";
		// Boolean.valueOf yields false for null or any text other than "true", so an unset
		// checkbox means a direct HiveServer connection.
		if (Boolean.valueOf(getParameter(HiveConfigurator.PARAMETER_USE_KNOX))) {
			// In Knox mode the gateway host and port replace the HiveServer ones in the URL
			// authority.
			hiveHost = getParameter(HiveConfigurator.PARAMETER_KNOX_HOST);
			hivePort = getParameter(HiveConfigurator.PARAMETER_KNOX_PORT);
			Map<String,String> postfixes = new HashMap<>();

			// Use trust store file
			String trustStoreFile = getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE);
			String trustStorePass = getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD);
			String knoxGatewayHttpPath = getParameter(HiveConfigurator.PARAMETER_KNOX_GATEWAY_PATH);
			// Truststore entries are added only when a file is set. A missing truststore password
			// then becomes an empty value rather than being left out.
			if (!Strings.isNullOrEmpty(trustStoreFile)) {
				// Convert windows backslashes to forward slashes in URI
				postfixes.put("sslTrustStore", trustStoreFile.replace("\\","/"));
				postfixes.put("trustStorePassword", Strings.nullToEmpty(trustStorePass));
			}
			
			// Set URL
			postfixes.put("ssl", "true");
			postfixes.put("transportMode", "http");
			postfixes.put("httpPath", knoxGatewayHttpPath);
			// HashMap gives no fixed order, so the pairs may come out in any order, e.g.
			// ssl=true;transportMode=http;httpPath=/gateway/default/hive.
			postfixKnoxUri = postfixKnoxUri + Joiner.on(";").withKeyValueSeparator("=").join(postfixes);
		}
		String postfix = getParameter(HiveConfigurator.PARAMETER_JDBC_POSTFIX);
		// A leading ';' in the user postfix is dropped and exactly one separator is inserted, so
		// with Knox on, "a=b" and ";a=b" both give "<knox pairs>;a=b".
		if (!Strings.isNullOrEmpty(postfix)) {
			if (postfix.startsWith(";")) {
				postfix = postfix.substring(1, postfix.length());
			}
			if (!postfixKnoxUri.endsWith(";")) {
				postfixKnoxUri += ";";
			}
			postfixKnoxUri += postfix;
		}

		String hiveJdbcUri = "";
		try {
			URI uri = new URI("jdbc:hive2", hiveHost + ":" + hivePort, "/;" + postfixKnoxUri, null, null);
			hiveJdbcUri = uri.toASCIIString();
		} catch (URISyntaxException e) {
			log.warning(HiveHandler.maskSensitiveData("Hive connection URL format error: " + e.getMessage() + " (Host: " + hiveHost + " port: " + hivePort
					+ " postfix: " + postfixKnoxUri	+ ")"));
		}
		
		return hiveJdbcUri;
	}

	/**
	 * The connection string representation is the connection name.
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * The runnable action to test the connection.
	 * 
	 *
	 */
	public final class TestHiveAction extends TestConfigurableAction {

		@Override
		public ActionResult doWork() {
			log.fine("HiveConnection test started");
			// The URL is masked before logging because it can carry the truststore password.
			log.fine(HiveHandler.maskSensitiveData(getUrl()));
			String message = null;
			ActionResult.Result result = null;
			// This stays FAILURE unless a non-empty database list comes back.
			result = ActionResult.Result.FAILURE;
			// the test's own thread, ended when the test ends (a connect still running is interrupted)
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				// Doing this via futures because we don't directly have more control
				// over how long jdbc will try to connect to the server and thus block.
				// This approach wraps the whole thing up in a single future
				final Future<List<String>> databasesFuture =
						executor.submit(new Callable<List<String>>() {
							@Override
							public List<String> call()
									throws ClassNotFoundException, SQLException, OperatorException {
								HiveHandler hive = HiveHandler.getConnectedHiveHandler(null, HiveConnection.this);
								return hive.getDatabases();
							}
						});

				// Waits at most the metadata timeout in seconds. A slower connect ends in the
				// TimeoutException branch instead of blocking the action.
				List<String> databases = databasesFuture.get(HiveHandler.getMetadataTimeout(), TimeUnit.SECONDS);
				// Reaching the server but listing no databases still counts as a failure.
				if (databases.isEmpty()) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.nodata.label");
				} else {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.success.label");
					result = ActionResult.Result.SUCCESS;
				}
			} catch (ExecutionException e) {
				final Throwable cause = e.getCause();
				if (cause instanceof ClassNotFoundException) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.classnotfound.label",
							new Object[] { "org.apache.hive.jdbc.HiveDriver" });

				} else if (cause instanceof SQLException) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.sql.label",
							e.getLocalizedMessage());
				} else if (cause instanceof UserError) {
					// A UserError wrapping an SQLException is reported as an SQL error with the
					// inner message.
					if (cause.getCause() != null && cause.getCause() instanceof SQLException) {
						message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.sql.label",
								cause.getCause().getLocalizedMessage());
					} else {
						message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.general.label",
								cause.getLocalizedMessage());
					}
				} else {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.general.label",
							e.getLocalizedMessage());
				}
			} catch (InterruptedException e) {
				message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.interrupted.label",
						e.getLocalizedMessage());
			} catch (TimeoutException e) {
				message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.timeout.label",
						e.getLocalizedMessage());
			} finally {
				executor.shutdownNow();
			}

			if (ActionResult.Result.SUCCESS.equals(result)) {
				log.fine("HiveConnection test SUCCESSFUL");
			} else {
				// Masking comes first so the logged text is masked as well. The URL is removed
				// only after logging, so only the returned message loses it.
				message = HiveHandler.maskSensitiveData(message);
				log.warning("HiveConnection test FAILED: " + message);
				// don't want to expose the full URL elsewhere
				message = message.replaceAll("jdbc:\\S*", "");
			}
			// Every branch has set message by now. Texts over 300 characters are cut to 300 plus
			// "...".
			if (message.length() > 300) {
				message = message.substring(0, 300) + "...";
			}
			return new SimpleActionResult(message, result);
		}
	}
}
