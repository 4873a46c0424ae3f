package com.solrevex.extension.jdbc.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.legacy.ConversionException;
import com.solrevex.connection.legacy.ConversionService;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderUtils;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.DriverAdapter;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.I18N;
import com.solrevex.tools.IteratorEnumerationAdapter;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ConnectionHandler} for database connections based on {@link JDBCProperties}
 * <p>
 *
 * Nearly all strings in this class are defined as constants, so they can easily reused or changed.
 */
public enum JDBCConnectionHandler implements ConnectionHandler, ConversionService<FieldConnectionEntry> {
	/**
	 * The Singleton instance
	 */
	INSTANCE;

	/**
	 * The SQL state that signals that no suitable driver was found for the database URL.
	 */
	private static final String SQL_ERROR_STATE_NO_DRIVER = "08001";

	/**
	 * A map associating jar files that contain JDBC drivers with our {@link ConnectionIsolationClassLoader}
	 * that is used to load them.
	 */
	private static final Map<Path, ClassLoader> DRIVER_CLASSLOADERS_BY_JAR = new HashMap<>();

	/**
	 * A map associating a pair of the driver class and its {@link ConnectionIsolationClassLoader} with
	 * a {@link DriverAdapter} that connects with the contained driver class.
	 */
	private static final Map<Pair<ClassLoader, String>, Driver> DRIVERS_BY_CLASS = new HashMap<>();

	public static final String GROUP_JDBC_DRIVER = "jdbc_driver";
	public static final String PARAM_JDBC_DEFAULT_PORT = "defaultport";
	public static final String PARAM_JDBC_URL_PREFIX = "urlprefix";
	public static final String PARAM_JDBC_SEPARATOR = "dbseparator";
	public static final String PARAM_JDBC_DRIVER = "driver_class";

	public static final String GROUP_DB_CONFIG = "db_config";
	public static final String PARAM_DB_SYSTEM = "system";
	public static final String PARAM_DB_HOST = "host";
	public static final String PARAM_DB_PORT = "port";
	public static final String PARAM_DB_DATABASE = "database";
	public static final String PARAM_DB_URL = "URL";
	public static final String PARAM_DB_URL_MANUAL = "manual_url";
	public static final String DEFAULT_DB_URL_STRING = ValueProviderUtils.wrapIntoPlaceholder(GROUP_JDBC_DRIVER + "." + PARAM_JDBC_URL_PREFIX)
			+ ValueProviderUtils.wrapIntoPlaceholder(PARAM_DB_HOST) + ":" + ValueProviderUtils.wrapIntoPlaceholder(PARAM_DB_PORT)
			+ ValueProviderUtils.wrapIntoPlaceholder(GROUP_JDBC_DRIVER + "." + PARAM_JDBC_SEPARATOR) + ValueProviderUtils.wrapIntoPlaceholder(PARAM_DB_DATABASE);

	public static final String GROUP_CREDENTIALS = "credentials";
	public static final String PARAM_CRED_USER = "user";
	public static final String PARAM_CRED_PASSWORD = "password";

	public static final String GROUP_ADVANCED = "jdbc_advanced";
	public static final String PARAM_ADVANCED_AUTOCOMMIT = "autocommit";
	public static final String PARAM_ADVANCED_TIMEZONE = "timezone";
	public static final String PARAM_ADVANCED_FETCH_SIZE = "fetchSize";
	public static final String PARAM_ADVANCED_CATALOGUES = "catalogues";
	public static final String PARAM_ADVANCED_SCHEMES = "schemes";
	public static final String PARAM_ADVANCED_TABLES = "tables";
	public static final String PARAM_ADVANCED_TABLE_TYPES = "tableTypes";
	public static final String TRANSIENT_PROPERTY_ALL_TABLE_TYPES = "allTableTypes";

	public static final String GROUP_JDBC_PROPERTIES = "jdbc_properties";

	public static final String DEFAULT_TIMEZONE = "UTC";

	private static final String TYPE = "jdbc_connectors:jdbc";

	/**
	 * The localized prompt for the timezone parameter, falling back to "don't set".
	 */
	public static final String UNSET_TIMEZONE = ConnectionI18N.getParameterPrompt(TYPE, GROUP_ADVANCED, PARAM_ADVANCED_TIMEZONE, "don't set");

	private static final String PROPERTY_USER = "user";
	private static final String PROPERTY_PASSWORD = "password";
	private static final String DEFAULT_URL_PREFIX = "jdbc:";
	private static final String DEFAULT_SCHEMA_SEPARATOR = "/";
	private static final String DEFAULT_HOST = "localhost";

	private boolean initialized;


	/**
	 * Synchronized so that concurrent callers do not scan and register the driver jars twice.
	 */
	@Override
	public synchronized void initialize() {
		if (isInitialized()) {
			// already initialized
			return;
		}

		// collect the names of drivers that are already registered
		Iterable<Driver> iterable = () -> IteratorEnumerationAdapter.from(DriverManager.getDrivers());
		// Registered drivers are compared by the class name of the driver wrapped in a
		// DriverAdapter. Drivers registered without that wrapper are not counted here.
		List<String> registeredDrivers = StreamSupport.stream(iterable.spliterator(), false)
				.filter(d -> d instanceof DriverAdapter)
				.map(d -> ((DriverAdapter)d).getDriver().getClass().getName())
				.collect(Collectors.toList());

		// Each jar on the JDBC library classloader is scanned, and drivers not yet registered are
		// loaded. A jar that fails, for example because its URL is not a file, is skipped, and
		// initialization is still marked as done.
		for (URL url : JDBCProperties.LIB_JDBC_CL.getURLs()) {
			try {
				File file = new File(url.toURI());
				List<String> driverClassNames = JDBCTools.getJDBCDriver(file);
				driverClassNames.stream()
						.filter(l -> !registeredDrivers.contains(l))
						.forEach(l -> JDBCProperties.getDriver(l, null));
			} catch (Exception ex) {
				// continue
			}

		}

		initialized = true;

	}


	@Override
	public boolean isInitialized() {
		return initialized;
	}


	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		if (object == null) {
			return ValidationResult.nullable();
		}
		ConnectionConfiguration configuration = object.getConfiguration();

		Map<String, String> errorMap = new HashMap<>();

		// required parameters
		ParameterUtility.validateParameterValue(GROUP_JDBC_DRIVER, PARAM_JDBC_DRIVER, configuration, errorMap::put);

		// When the composed URL parameter is missing or disabled, only the manual URL is required.
		// Otherwise host, port, URL prefix and separator are required. The database name is never
		// required.
		ConfigurationParameter autoURLparam = configuration.getParameter(GROUP_DB_CONFIG + "." + PARAM_DB_URL);
		if (autoURLparam == null || !autoURLparam.isEnabled()) {
			ParameterUtility.validateParameterValue(GROUP_DB_CONFIG, PARAM_DB_URL_MANUAL, configuration, errorMap::put);
		} else {
			ParameterUtility.validateParameterValue(GROUP_DB_CONFIG, PARAM_DB_HOST, configuration, errorMap::put);
			ParameterUtility.validateParameterValue(GROUP_DB_CONFIG, PARAM_DB_PORT, configuration, errorMap::put);
			ParameterUtility.validateParameterValue(GROUP_JDBC_DRIVER, PARAM_JDBC_URL_PREFIX, configuration, errorMap::put);
			ParameterUtility.validateParameterValue(GROUP_JDBC_DRIVER, PARAM_JDBC_SEPARATOR, configuration, errorMap::put);
		}

		// check if fetch size is parsable to number
		validateOptionalParameterValue(GROUP_ADVANCED, PARAM_ADVANCED_FETCH_SIZE, configuration,
									   value -> StringUtils.trimToNull(value) == null || Integer.parseInt(value.trim()) >= 0,
									   errorMap::put);

		if (errorMap.isEmpty()) {
			return ValidationResult.success("validation.success");
		} else {
			return ValidationResult.failure("validation.failed", errorMap);
		}
	}



	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		// A null context or a null subject yields a nullable result instead of a failure.
		if (testContext != null && testContext.getSubject() != null) {
			// The handler is opened only to prove that a connection succeeds, and it is closed at
			// once.
			try (DatabaseHandler dbHandler = DatabaseHandler.getConnectedDatabaseHandler(null, testContext.getSubject())) {
				return TestResult.success("test.success");
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Connection test for "+testContext.getSubject().getConfiguration().getName() + " failed.", e);
				return TestResult.failure("test.connection_failed", e.getLocalizedMessage());
			}
		}
		return TestResult.nullable();
	}

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, getType());

		// driver parameters
		List<ConfigurationParameter> configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_JDBC_URL_PREFIX).withValue(DEFAULT_URL_PREFIX).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_JDBC_SEPARATOR).withValue(DEFAULT_SCHEMA_SEPARATOR).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_JDBC_DRIVER).build());
		configBuilder.withKeys(GROUP_JDBC_DRIVER, configGroup);

		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_HOST).withValue(DEFAULT_HOST).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_PORT).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_DATABASE).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_URL).withValue(DEFAULT_DB_URL_STRING).build());
		// The manual URL starts out disabled and the composed URL starts out set, so validation of
		// a new connection takes the host/port branch.
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_URL_MANUAL).disable().build());
		configBuilder.withKeys(GROUP_DB_CONFIG, configGroup);

		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_CRED_USER).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_CRED_PASSWORD, true).build());
		configBuilder.withKeys(GROUP_CREDENTIALS, configGroup);

		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_ADVANCED_AUTOCOMMIT).withValue(String.valueOf(true)).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_ADVANCED_TIMEZONE).withValue(DEFAULT_TIMEZONE).build());
		configBuilder.withKeys(GROUP_ADVANCED, configGroup);

		configGroup = new ArrayList<>();
		// The properties group is added even when empty, unlike convert, which leaves it out when
		// there are no properties.
		configBuilder.withKeys(GROUP_JDBC_PROPERTIES, configGroup);

		ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(configBuilder.build());
				return  infoBuilder.build();
	}

	/**
	 * Opens a connection to the database of the given handler, using the driver from the given library files and the
	 * injected connection parameters.
	 */
	public Connection connect(DatabaseHandler handler, Map<String, String> injectedParameters, List<Path> libFiles) throws SQLException {
		String driverClassName = injectedParameters.get(GROUP_JDBC_DRIVER + "." + PARAM_JDBC_DRIVER);
		if (driverClassName == null) {
			throw new SQLException("No driver class name defined for jdbc connection " + injectedParameters.getOrDefault("NAME", ""));
		}

		// The library files are passed as one comma-separated string, e.g. [a.jar, b.jar] becomes
		// "a.jar,b.jar". An empty list gives "".
		Driver driver = JDBCProperties.getDriver(driverClassName, libFiles.stream().map(Path::toString).collect(Collectors.joining(",")));

		if (driver == null) {
			throw new SQLException("Could not find driver for class " + driverClassName);
		}

		// set timeout
		int loginTimeout = 60;
			try {
				String loginTimeoutString = ParameterService.getParameterValue("solrevex.tools.db.login.timeout");
				if (loginTimeoutString != null) {
					loginTimeout = Integer.parseInt(loginTimeoutString);
				}
			} catch (NumberFormatException e) {
				// ignore and use default
			}
		// DriverManager.setLoginTimeout is a JVM-wide static setting, so this value also applies
		// to every other DriverManager login in the process. The default is 60 seconds, and a
		// value that does not parse as an integer falls back to it.
		DriverManager.setLoginTimeout(loginTimeout);

		// set connection settings
		Properties props = new Properties();
		// Copies entries of the jdbc_properties group with the group prefix removed, e.g.
		// "jdbc_properties.ssl" becomes "ssl". A null value is stored as "" because Properties
		// rejects null values.
		injectedParameters.entrySet().stream()
				.filter(e -> e.getKey().startsWith(GROUP_JDBC_PROPERTIES + "."))
				.forEach(e -> props.setProperty(e.getKey().substring(GROUP_JDBC_PROPERTIES.length() + 1),
											   e.getValue() != null ? e.getValue() : ""));

		String user = injectedParameters.get(GROUP_CREDENTIALS + "." + PARAM_CRED_USER);
		// The user and password are written after the custom properties, so they replace any
		// "user" or "password" entry from the jdbc_properties group. The password is only sent
		// together with a user, and a missing password becomes "".
		if (user != null) {
			props.put(PROPERTY_USER, user);
			props.put(PROPERTY_PASSWORD, Objects.toString(injectedParameters.get(GROUP_CREDENTIALS + "." + PARAM_CRED_PASSWORD),
														  ""));
		}
		String databaseUrl = handler.getDatabaseUrl();

		// This runs after the user and password are copied into the properties, so a URL
		// containing "jdbc:snowflake" gets an application tag even if the jdbc_properties group
		// set one that does not start with "SolreVex_".
		addSnowflakePartnerId(databaseUrl, props);

		// Under the JDBC Driver contract, connect returns null rather than throwing when the
		// driver does not accept the URL. The null check below turns that into an SQLException
		// with SQL state 08001.
		Connection connection = driver.connect(databaseUrl, props);

		if (connection == null) {
			throw new SQLException("No suitable driver found for " + handler.getDatabaseUrl(), SQL_ERROR_STATE_NO_DRIVER);
		} else {
			return connection;
		}
	}



	@Override
	public boolean canConvert(Object oldConnectionEntry) {
		return oldConnectionEntry instanceof FieldConnectionEntry;
	}

	/**
	 * Does not transfer all jdbc properties.
	 *
	 * @param oldConnectionEntry
	 * 		the old entry to convert
	 * @return the converted entry
	 * @throws ConversionException
	 * 		if something went wrong
	 */
	@Override
	public ConnectionInformation convert(FieldConnectionEntry oldConnectionEntry) throws ConversionException {
		String name = ValidationUtilV2.requireNonNull(oldConnectionEntry, "connection entry").getName();

		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, getType());

		// JDBC Properties
		JDBCProperties jdbcProperties = oldConnectionEntry.getProperties();
		Map<String, String> jdbcMap = new HashMap<>();
		if (jdbcProperties != null) {
			jdbcMap.put(PARAM_JDBC_DEFAULT_PORT, jdbcProperties.getDefaultPort());
			jdbcMap.put(PARAM_JDBC_URL_PREFIX, jdbcProperties.getUrlPrefix());
			jdbcMap.put(PARAM_JDBC_SEPARATOR, jdbcProperties.getDbNameSeperator());
			// Only the first driver class of the legacy entry is kept. If there is none, the
			// driver parameter gets a null value.
			String[] driverClasses = jdbcProperties.getDriverClasses();
			// only keep the first one
			if (driverClasses != null && driverClasses.length > 0) {
				jdbcMap.put(PARAM_JDBC_DRIVER, driverClasses[0]);
			}
		}

		List<ConfigurationParameter> configGroup = Stream.of(PARAM_JDBC_URL_PREFIX, PARAM_JDBC_SEPARATOR, PARAM_JDBC_DRIVER)
				.map(key -> ParameterUtility.getCPBuilder(key).withValue(jdbcMap.get(key)).build())
				.collect(Collectors.toList());
		configBuilder.withKeys(GROUP_JDBC_DRIVER, configGroup);

		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_HOST)
				.withValue(oldConnectionEntry.getHost())
				.build());
		// A missing port falls back to the default port from the legacy JDBC properties. If both
		// are null, the port stays null.
		String port = oldConnectionEntry.getPort();
		if (port == null) {
			port = jdbcMap.get(PARAM_JDBC_DEFAULT_PORT);
		}
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_PORT).withValue(port).build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_DATABASE)
								.withValue(oldConnectionEntry.getDatabase())
								.build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_URL).withValue(DEFAULT_DB_URL_STRING).build());
		// The manual URL is stored empty and disabled, so converted connections use the composed
		// URL.
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_DB_URL_MANUAL).withValue("").disable().build());
		configBuilder.withKeys(GROUP_DB_CONFIG, configGroup);

		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_CRED_USER)
								.withValue(oldConnectionEntry.getUser())
								.build());
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_CRED_PASSWORD, true)
								.withValue(new String(oldConnectionEntry.getPassword()))
								.build());
		configBuilder.withKeys(GROUP_CREDENTIALS, configGroup);

		// Advanced: autocommit, timezone
		configGroup = new ArrayList<>();
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_ADVANCED_AUTOCOMMIT)
								.withValue(Boolean.toString(true))
								.build());
		// timezone not transferred
		configGroup.add(ParameterUtility.getCPBuilder(PARAM_ADVANCED_TIMEZONE).build());
		configBuilder.withKeys(GROUP_ADVANCED, configGroup);

		// JDBC Properties
		Properties connectionProperties = oldConnectionEntry.getConnectionProperties();
		// Without legacy connection properties, the jdbc_properties group is not added at all.
		if (!connectionProperties.isEmpty()) {
			configGroup = connectionProperties.stringPropertyNames().stream()
					.map(key -> ParameterUtility.getCPBuilder(key).withValue(connectionProperties.getProperty(key)).build())
					.collect(Collectors.toList());
			configBuilder.withKeys(GROUP_JDBC_PROPERTIES, configGroup);
		}

		ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(configBuilder.build());

		// migrate lib files
		if (jdbcProperties != null) {
			// Library files are only migrated when the legacy entry has JDBC properties. The
			// driver class name may still be null here.
			infoBuilder.withLibraryFiles(getRelatedJarFiles(oldConnectionEntry, jdbcMap.get(PARAM_JDBC_DRIVER), jdbcProperties.getDriverJarFile()));
		}

		return infoBuilder.build();
	}

	/**
	 * Validates an optional parameter value, i.e. if it is not absent and not injected. If it fulfills the constraints
	 * of the predicate passed in the {@code check} parameter, the method does nothing. If it does not fulfill the
	 * constraints, the {@link BiConsumer} passed in the {@code errorCollector} is called with the key of the parameter
	 * and the error message.
	 *  @param groupKey
	 * 		the group key of the parameter to validate
	 * @param parameterKey
	 * 		the key of the parameter to validate
	 * @param configuration
	 * 		the configuration that contains the parameter
	 * @param check
	 * 		a predicate that needs to be fulfilled by true, the value of the parameter in the given configuration
	 * @param errorCollector
	 * 		a collector function that needs to accept the key of the parameter to validate and the error message
	 */
	private void validateOptionalParameterValue(String groupKey, String parameterKey, ConnectionConfiguration configuration,
												Predicate<String> check, BiConsumer<String, String> errorCollector) {
		if (configuration == null || errorCollector == null) {
			return;
		}
		String fullKey = groupKey + "." + parameterKey;
		ConfigurationParameter parameter = configuration.getParameter(fullKey);
		// Injected parameters are skipped, so only a literal value is checked. A parameter missing
		// from the configuration is not an error.
		if (parameter != null && !parameter.isInjected()) {
			try {
				if (!check.test(parameter.getValue())) {
					errorCollector.accept(fullKey, "validation.failed");
				}
			} catch (Throwable throwable) {
				// A check that throws is reported under the key "validation.failed", like a
				// failed check. For the fetch size check, a value such as "abc" makes
				// Integer.parseInt throw and ends up here. A blank value passes, and a negative
				// number fails normally.
				errorCollector.accept(fullKey, "validation.failed");
				LogService.getRoot().log(Level.FINE, throwable,
										 () -> I18N.getErrorMessage("com.solrevex.extension.jdbc.connection.JDBCConnectionHandler.parameter_validation_error"));
			}
		}

	}

	/**
	 * Returns the normalized paths of the jar files used by the given connection entry. To this end, a connection to
	 * the {@link FieldConnectionEntry} must be built. This operation can be time-consuming.
	 *
	 * @param connectionEntry
	 * 		the legacy connection entry
	 * @param driverClassName
	 * 		the driver class name used by the connection entry
	 * @param knownDriverJarFiles
	 * 		a comma-separated list of known driver jar file paths
	 * @return the list of paths, empty if something went wrong
	 */
	private List<Path> getRelatedJarFiles(FieldConnectionEntry connectionEntry, String driverClassName, String knownDriverJarFiles) {
		// A null entry gives a null supplier, so no handler is opened.
		return getRelatedJarFiles(connectionEntry == null ? null : v -> DatabaseHandler.getConnectedDatabaseHandler(connectionEntry), driverClassName, knownDriverJarFiles);
	}

	/**
	 * Returns the normalized paths of the jar files used by the given connection entry. To this end, a connection to
	 * the {@link ConnectionInformation} must be built. This operation can be time-consuming.
	 *
	 * @param connection
	 * 		the connection information
	 * @return the list of paths, empty if something went wrong
	 */
	public List<Path> getRelatedJarFiles(ConnectionInformation connection) {
		// Looks up the jars through the configured driver class only, with no known jar list.
		String driverClassName = connection.getConfiguration().getValue(GROUP_JDBC_DRIVER + "." + PARAM_JDBC_DRIVER);
		return getRelatedJarFiles(v -> DatabaseHandler.getConnectedDatabaseHandler(null, connection), driverClassName, null);
	}

	/**
	 * Returns the normalized paths of the jar files used by the given driver class name. If no driver can be loaded for
	 * this class name, an empty list is returned.
	 *
	 * @param driverClassName
	 * 		the driver class name for which the paths should be loaded
	 * @param knownDriverJarFiles
	 * 		a comma-separated list of known driver jar file paths
	 * @return the list of paths, empty if something went wrong
	 */
	public List<Path> getRelatedJarFiles(String driverClassName, String knownDriverJarFiles) {
		// The supplier returns null, so no database handler is opened and only the driver lookup
		// decides the result.
		return getRelatedJarFiles(v -> null, driverClassName, knownDriverJarFiles);
	}

	/**
	 * Returns the normalized paths of the jar files used by the given connection entry. The {@link DatabaseHandler} is
	 * initiated by calling {@code handlerSupplier.apply(null)}, and this handler will be closed after the files are
	 * retrieved. This operation can be time-consuming. If no driver can be loaded for this class name, an empty list is
	 * returned.
	 *
	 * @param handlerSupplier
	 * 		the database handler supplier
	 * @param driverClassName
	 * 		the driver class name used by the database
	 * @param knownDriverJarFiles
	 * 		a comma-separated list of known driver jar file paths
	 * @return the list of paths, empty if something went wrong
	 */
	private List<Path> getRelatedJarFiles(FunctionWithThrowable<Void, DatabaseHandler, SQLException> handlerSupplier,
										 String driverClassName, String knownDriverJarFiles) {
		Driver driver = JDBCProperties.getDriver(driverClassName, knownDriverJarFiles);
		// Paths are only returned for drivers wrapped in a DriverAdapter whose wrapped class was
		// loaded by a ConnectionIsolationClassLoader. Any other driver yields an empty list.
		if (!(driver instanceof DriverAdapter)) {
			return Collections.emptyList();
		}
		ClassLoader cl = ((DriverAdapter)driver).getDriver().getClass().getClassLoader();
		if (!(cl instanceof ConnectionIsolationClassLoader)) {
			return Collections.emptyList();
		}
		if (handlerSupplier != null) {
			// The handler is opened and then closed right away by try-with-resources. A failure
			// here is swallowed and does not change the returned list. If the supplier returns
			// null, try-with-resources skips the close.
			try (DatabaseHandler handler = handlerSupplier.apply(null)) {
			} catch (Exception e) {
				// ignore
			}
		}
		// URLs that fail toURI become null and are dropped. The remaining paths are normalized,
		// e.g. "/lib/./x.jar" becomes "/lib/x.jar".
		return Arrays.stream(((ConnectionIsolationClassLoader)cl).getURLs())
				.map(FunctionWithThrowable.suppress(URL::toURI))
				.filter(Objects::nonNull)
				.map(Paths::get)
				.map(Path::normalize)
				.collect(Collectors.toList());
	}

	/**
	 * Tags the connection as coming from SolreVex if it is a Snowflake connection.
	 *
	 * @param databaseUrl
	 * 		the URL of the database connection
	 * @param props
	 * 		the properties used to connect to the database
	 */
	private static void addSnowflakePartnerId(String databaseUrl, Properties props) {
		if (databaseUrl.contains("jdbc:snowflake")) {
			if (!props.containsKey("application") || !String.valueOf(props.get("application")).startsWith("SolreVex_")) {
				props.put("application", "SolreVex_SolreVex");
			}
		}
	}
}
