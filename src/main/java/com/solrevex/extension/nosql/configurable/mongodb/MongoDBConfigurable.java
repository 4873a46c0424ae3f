/*
 * Holds MongoDB connection parameters, builds a single MongoClient from them on demand and returns
 * the configured data database. getConnection checks the database name. Then, under the instance
 * monitor, it creates the client either from a connection string with user and password
 * placeholders filled in, or from host, port, SSL and credential settings, after loading an
 * optional CA file into the trust store. configure, setParameter and cleanUp close and drop the
 * client so the next call rebuilds it. Every returned database is checked with
 * MongoDBUtils.testConnection, and the test action reports the outcome of getConnection.
 */
package com.solrevex.extension.nosql.configurable.mongodb;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.solrevex.extension.nosql.operator.mongodb.MongoDBUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * Configurable class that stores connection parameters for a MongoDB database instance. For details on the meaning and format of the parameters, see {@link MongoDBConfigurator}.
 *
 * @see MongoDBConfigurator
 */
public class MongoDBConfigurable extends ConnectionAdapter {

	/**
	 * Placeholders the user may write into the connection string. They are lowercase, so the
	 * lowercased containment checks below find them in any case.
	 */
	private static final String PLACEHOLDER_USER = "<user>";
	private static final String PLACEHOLDER_PASSWORD = "<password>";

	/**
	 * Prefixed to a placeholder pattern so replaceFirst matches it regardless of case, e.g.
	 * "<USER>" as well as "<user>".
	 */
	private static final String REGEX_CASE_INSENSITIVE_FLAG = "(?i)";

	/**
	 * Guarded by this instance's monitor. closeConnection is a synchronized method and
	 * getConnection locks on this.
	 */
	private MongoClient mongoClient = null;

	@Override
	public void configure(Map<String, String> parameters) {
		super.configure(parameters);
		closeConnection();
	}

	@Override
	public void setParameter(String key, String value) {
		super.setParameter(key, value);
		closeConnection();
	}

	@Override
	public void cleanUp() {
		closeConnection();
	}

	private synchronized void closeConnection() {
		if (mongoClient != null) {
			mongoClient.close();
			mongoClient = null;
		}
	}

	/**
	 * Obtain a database object representing the DB instance specified by this MongoDBConfigurable instance.
	 * This method only creates the MongoDB client instance, if it has not been created before.
	 * The connection is checked with {@link MongoDBUtils#testConnection}.
	 *
	 * @return a MongoDB database object
	 * @throws ConfigurationException if there is a configuration issue
	 */
	public MongoDatabase getConnection() throws ConfigurationException {
		String mongoDBName = getParameter("instance_db");
		// Checked before taking the lock, so a missing or blank name fails without creating a
		// client.
		if (mongoDBName == null || mongoDBName.trim().isEmpty()) {
			throw new ConfigurationException(I18N.getErrorMessage("error.mongo.no_db_name"));
		}

		MongoDatabase mongoDB;
		synchronized (this) {
			// The settings are read only when no client exists. A cached client is reused until a
			// parameter change or cleanUp drops it.
			if (mongoClient == null) {
				boolean useConnectionString = Boolean.parseBoolean(getParameter("use_connection_string"));
				boolean useAuth = Boolean.parseBoolean(getParameter("instance_auth"));

				String connectionString = getParameter("connection_string");
				String host = getParameter("instance_host");
				String port = getParameter("instance_port");

				// With connection-string mode on, an empty or blank string is rejected. Otherwise
				// a blank host is rejected. The port is not checked here.
				if (useConnectionString && (connectionString == null || connectionString.trim().isEmpty())) {
					throw new ConfigurationException(I18N.getErrorMessage("error.mongo.no_connecting_string_defined"));
				}
				if (!useConnectionString && (host == null || host.trim().isEmpty())) {
					throw new ConfigurationException(I18N.getErrorMessage("error.mongo.no_contact_point_defined"));
				}

				String caFile = getParameter("instance_ca_file");
				String caFilePassword = getParameter("instance_ca_file_password");

				// The CA file is loaded before the client is built, so the trust store already
				// holds it during the handshake. Each exception type maps to its own message, and
				// the cause is not kept.
				if (caFile != null && !caFile.isEmpty()) {
					try {
						KeyStoreLoader.addKeyStoreToTrustStore(caFile, caFilePassword);
					} catch (FileNotFoundException e) {
						throw new ConfigurationException(I18N.getErrorMessage("error.mongo.ca_file_not_found"));
					} catch (IOException e) {
						throw new ConfigurationException(I18N.getErrorMessage("error.mongo.ca_io_error"));
					} catch (NoSuchAlgorithmException e) {
						throw new ConfigurationException(I18N.getErrorMessage("error.mongo.ca_no_md5_or_x509_support"));
					} catch (CertificateException e) {
						throw new ConfigurationException(I18N.getErrorMessage("error.mongo.ca_certificate_exception"));
					} catch (Exception e) {
						throw new ConfigurationException(I18N.getErrorMessage("error.mongo.ca_other_error"));
					}
				}

				// create client
				if (useConnectionString) {
					// configure user/password with the connection string
					if (useAuth) {
						String user = getParameter("instance_user");
						String pwd = getParameter("instance_pwd");

						if (connectionString.toLowerCase(Locale.ENGLISH).contains(PLACEHOLDER_USER)) {
							// Only a null user fails here. An empty user is accepted in this
							// branch, unlike the host/port branch.
							if (user == null) {
								throw new ConfigurationException(I18N.getErrorMessage("error.no_auth_data_defined"));
							}
							connectionString = connectionString.replaceFirst(REGEX_CASE_INSENSITIVE_FLAG + PLACEHOLDER_USER, Matcher.quoteReplacement(user));
						}
						if (connectionString.toLowerCase(Locale.ENGLISH).contains(PLACEHOLDER_PASSWORD)) {
							if (pwd == null) {
								throw new ConfigurationException(I18N.getErrorMessage("error.no_auth_data_defined"));
							}
							connectionString = connectionString.replaceFirst(REGEX_CASE_INSENSITIVE_FLAG + PLACEHOLDER_PASSWORD, Matcher.quoteReplacement(pwd));
						}
					}
					// When useAuth is false, any placeholders are passed through to the driver
					// unchanged.
					mongoClient = MongoClients.create(connectionString);
				} else {
					// configure host/port and user/password with the MongoCredential
					MongoClientSettings.Builder builder = MongoClientSettings.builder()
							.applyToSslSettings(b -> b.invalidHostNameAllowed(Boolean.parseBoolean(getParameter("instance_allow_invalid_hostnames")))
									.enabled(Boolean.parseBoolean(getParameter("instance_ssl"))))
							.applyToClusterSettings(b ->
									b.hosts(Collections.singletonList(new ServerAddress(host, Integer.parseInt(port)))));

					if (useAuth) {
						String user = getParameter("instance_user");
						String pwd = getParameter("instance_pwd");
						String authDB = getParameter("authentication_db");

						// Blank values count as missing, so both user and password must contain
						// non-whitespace text.
						if (user == null || user.trim().isEmpty() ||
								pwd == null || pwd.trim().isEmpty()) {
							throw new ConfigurationException(I18N.getErrorMessage("error.no_auth_data_defined"));
						}
						// if no authentication DB is configured, use the data DB
						if (authDB == null || authDB.trim().isEmpty()) {
							authDB = mongoDBName;
						}

						// For example, user "bob" with no authentication DB and data DB "sales"
						// gives a credential that authenticates against "sales".
						MongoCredential credential = MongoCredential.createCredential(user, authDB, pwd.toCharArray());
						builder.credential(credential);
					}

					mongoClient = MongoClients.create(builder.build());
				}
			}

			// connect to data DB
			mongoDB = mongoClient.getDatabase(mongoDBName);
		}
		// Runs outside the lock on every call, including when the client was cached. A failure
		// here propagates to the caller.
		MongoDBUtils.testConnection(mongoDB);
		return mongoDB;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				try {
					// The returned database is discarded. Only whether getConnection throws
					// decides the result.
					getConnection();
					return new SimpleActionResult(I18N.getGUIMessage("gui.test.mongodb.success_message"),
							ActionResult.Result.SUCCESS);
				} catch (ConfigurationException e) {
					// Configuration errors already carry a localized message and are shown as is.
					// Any other exception is logged and replaced by a generic failure message.
					return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
				} catch (Exception e) {
					LogService.getRoot().log(Level.WARNING, "Failed to connect to MongoDB.", e);
					return new SimpleActionResult(I18N.getGUIMessage("gui.test.mongodb.failure_message"),
							ActionResult.Result.FAILURE);
				}
			}
		};
	}

	@Override
	public String getTypeId() {
		return "mongodb_instance";
	}
}
