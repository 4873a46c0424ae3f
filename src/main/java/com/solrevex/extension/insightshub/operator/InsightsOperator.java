package com.solrevex.extension.insightshub.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.insightshub.PluginInitInsightsHub;
import com.solrevex.extension.insightshub.client.AssetClient;
import com.solrevex.extension.insightshub.client.DataLakeClient;
import com.solrevex.extension.insightshub.client.TimeSeriesClient;
import com.solrevex.extension.insightshub.client.exception.InsightsAuthenticationException;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.client.exception.InsightsConflictException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.client.exception.InsightsPreconditionFailedException;
import com.solrevex.extension.insightshub.client.exception.InsightsRateLimitException;
import com.solrevex.extension.insightshub.client.exception.InsightsServiceException;
import com.solrevex.extension.insightshub.client.exception.InsightsValidationException;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.operator.parameter.ParameterUtils;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Shared operator for the connection selection and REST client initialization
 */
public class InsightsOperator extends Operator implements ConnectionSelectionProvider {

	/** The logger */
	private static final Logger log = Logger.getLogger(InsightsOperator.class.getName());

	static {
		// first verify the plugin installation
		PluginInitInsightsHub.verifyInstallation();
	}

	/**
	 * Null until initConnectionSelector or setConnectionSelector runs; doWork and
	 * requireConnection both accept null and fall back to other behaviour.
	 */
	protected ConnectionInformationSelector connectionSelector;



	/**
	 * Constructor
	 * @param description the operator description
	 */
	protected InsightsOperator(final OperatorDescription description) {
		super(description);
	}


	/**
	 * Only forwards the selected connection. Subclasses call this first so the connection reaches
	 * its output even if their own work later throws.
	 */
	@Override
	public void doWork() throws OperatorException {
		// pass the selected connection through to the connection output port
		if (connectionSelector != null) {
			connectionSelector.passDataThrough();
		}

	}



	/**
	 * Initializes the connection selector to look for connections of type {@code cloud-insights}.
	 */
	protected void initConnectionSelector() {

		// The type id must match the one used for the environment fallback and parameter names, or
		// selected connections will not be offered.
		connectionSelector = new ConnectionInformationSelector(this, "cloud-insights");
		connectionSelector.makeDefaultPortTransformation();

	}

	/**
	 * Getter for the {@link ConnectionInformationSelector}.
	 * @return the {@link ConnectionInformationSelector}, can be {@code null}
	 */
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionSelector;
	}


	@Override
	public void setConnectionSelector(final ConnectionInformationSelector selector) {
		connectionSelector = selector;
	}

	/**
	 * Creates and configures a {@code TimeSeriesClient} using the provided connection information.
	 *
	 * @return A configured {@code TimeSeriesClient} instance ready for API operations
	 * @throws UserError if the connection configuration is missing or invalid
	 */
	protected TimeSeriesClient createTimeSeriesClient() throws UserError, InsightsClientException {
		InsightsCredentials credentials = getInsightsCredentials();
		return new TimeSeriesClient(credentials);
	}

	/**
	 * Creates and configures a {@code AssetClient} using the provided connection information.
	 *
	 * @return A configured {@code AssetClient} instance ready for API operations
	 * @throws UserError if the connection configuration is missing or invalid
	 */
	public AssetClient createAssetsClient() throws UserError, InsightsClientException {
		InsightsCredentials credentials = getInsightsCredentials();
		return new AssetClient(credentials);
	}



	/**
	 * Creates and configures a {@code DataLakeClient} using the provided connection information.
	 *
	 * @return A configured {@code DataLakeClient} instance ready for API operations
	 * @throws UserError if the connection configuration is missing or invalid
	 */
	protected DataLakeClient createDataLakeRestClient() throws UserError, InsightsClientException {
		InsightsCredentials credentials = getInsightsCredentials();
		return new DataLakeClient(credentials);
	}

	/**
	 * Gets and validates the connection information.
	 * A connection built from environment variables is used as fallback in case no connection
	 * is selected.
	 *
	 * @return A {@code ConnectionInformation} instance
	 * @throws UserError if no fitting connection can be found
	 */
	protected ConnectionInformation requireConnection() throws UserError {
		// Resolution order: the selected connection first, then environment variables. A UserError
		// from the selector is logged at fine level; with a connection selected it is rethrown, so a
		// broken selection is reported instead of falling through to the environment.
		ConnectionInformation ci = null;

		try {
			ci = connectionSelector != null ? connectionSelector.getConnection() : null;
		} catch (UserError e) {
			log.fine(() -> "Failed to get connection from selector: " + e.getMessage());
			if (connectionSelector.isConnectionSpecified() || isParameterSet(ConnectionInformationSelector.PARAMETER_CONNECTION_ENTRY)) {
				throw e;
			}
		}

		if (ci == null) {
			log.fine(() -> "Reading connection from environment variables");
			ci = createConnectionFromEnvironment();
		}

		// Reached only if the environment builder yields null.
		if (ci == null) {
			throw new UserError(this, "connection.missing");
		}

		return ci;
	}

	/**
	 * Creates a {@code ConnectionInformation} from environment variables.
	 * This is used when no connection is selected.
	 *
	 * @return A {@code ConnectionInformation} instance
	 * @throws UserError if no fitting connection can be found
	 */
	private ConnectionInformation createConnectionFromEnvironment() throws UserError {
		// Unset variables are not rejected here. getConnectionParameter reports them later as a
		// missing parameter, because it treats null or blank values as absent.
		String tenant = System.getenv("SOLREVEX_INSIGHTS_TENANT");
		String username = System.getenv("SOLREVEX_INSIGHTS_USERNAME");
		String password = System.getenv("SOLREVEX_INSIGHTS_PASSWORD");
		log.fine(() -> "SOLREVEX_INSIGHTS_TENANT: " + tenant);
		log.fine(() -> "SOLREVEX_INSIGHTS_USERNAME: " + username);
		// Only the presence of the password is logged, never its value.
		log.fine(() -> "SOLREVEX_INSIGHTS_PASSWORD: " + (password != null ? "<present>" : "<not present>"));

		// Group "basic" and keys tenant, username and password must match the lookups in
		// getInsightsCredentials. The password is built as the only encrypted parameter.
		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder("Cloud Default", "cloud-insights");

		configBuilder.withKeys("basic", Arrays.asList(
				ParameterUtility.getCPBuilder("tenant", false).withValue(tenant).build(),
				ParameterUtility.getCPBuilder("username", false).withValue(username).build(),
				ParameterUtility.getCPBuilder("password", true).withValue(password).build()
		));

		ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(configBuilder.build());
		return infoBuilder.build();
	}


	/**
	 * Gets {@code InsightsCredentials} from the connection information.
	 * Resolves value providers to retrieve actual credential values.
	 *
	 * @return A configured {@code InsightsCredentials} instance
	 * @throws UserError if credentials are missing or invalid
	 */
	private InsightsCredentials getInsightsCredentials() throws UserError {
		// Called once per client creation, so every client triggers a fresh lookup and
		// value-provider injection.
		ConnectionInformation connection = requireConnection();

		// The injected map is keyed "group.parameter", for example "basic.tenant".
		Map<String, String> injectedValues = ValueProviderHandlerRegistry.getInstance().injectValues(
				connection, this, false
		);

		String tenant = getConnectionParameter(injectedValues, "basic", "tenant").trim();
		String username = getConnectionParameter(injectedValues, "basic", "username").trim();
		String password = getConnectionParameter(injectedValues, "basic", "password");

		return new InsightsCredentials(tenant, username, password);
	}

	/**
	 * Helper method to retrieve a connection parameter value using the opaque token format.
	 * The opaque token format is "groupKey.parameterKey" as used by Value Providers.
	 *
	 * @param injectedValues the map of resolved values from value providers
	 * @param group          the configuration group key
	 * @param param          the parameter key
	 * @return the resolved parameter value
	 * @throws UserError if the parameter is missing or empty
	 */
	private String getConnectionParameter(Map<String, String> injectedValues, String group, String param) throws UserError {
		String key = group + "." + param;
		String value = injectedValues.get(key);
		// Whitespace-only counts as missing. A value that passes is returned untrimmed; the caller
		// trims the tenant and the username.
		if (value == null || value.trim().isEmpty()) {
			String displayName = ConnectionI18N.getParameterName("cloud-insights", group, param);
			throw new UserError(null, "connection.parameter_missing", displayName);
		}
		return value;
	}

	/**
	 * Helper method to retrieve and format an ISO 8601 datetime parameter from the operator configuration.
	 *
	 * @param parameterName the name of the date parameter to retrieve
	 * @return the ISO 8601 formatted datetime string, or null if not set
	 * @throws UserError if the parameter cannot be parsed
	 */
	protected String getIsoDateTimeParameter(String parameterName) throws UserError {
		// Unset and blank parameters both yield null, which lets callers treat the time bound as
		// optional.
		if (!isParameterSet(parameterName)) {
			return null;
		}

		String input = getParameterAsString(parameterName);
		if (input == null || input.isBlank()) {
			return null;
		}

		try {
			// Input carries no zone, so the wall time is read as UTC. For example, 12:30:00
			// becomes 12:30:00Z, whatever the machine's time zone is.
			ZonedDateTime zdt = ParameterUtils.DATETIME_FORMATTER.parse(input, temporal -> LocalDateTime.from(temporal).atZone(ZoneOffset.UTC));
			return ParameterUtils.toIsoString(zdt);
		} catch (DateTimeParseException e) {
			throw new UserError(this, "insights.invalid_date_parameter", input);
		}
	}

	/**
	 * Helper method to retrieve a datetime parameter from the operator configuration.
	 * <p>
	 * Extracts optional datetime parameters using the operator's typesafe parameter accessors.
	 * Returns {@code null} if the parameter is not set, allowing the caller to handle optional values.
	 * </p>
	 *
	 * @param parameterName the name of the date parameter to retrieve
	 * @return the parsed ZonedDateTime in UTC, or {@code null} if the parameter is not set
	 * @throws UserError if the parameter cannot be parsed
	 */
	protected ZonedDateTime getZonedDateTimeParameter(String parameterName) throws UserError {
		if (!isParameterSet(parameterName)) {
			return null;
		}

		String input = getParameterAsString(parameterName);

		if (input == null || input.isBlank()) {
			return null;
		}

		try {
			// Same parsing rule as getIsoDateTimeParameter. A value the formatter rejects becomes
			// a UserError that names the raw input.
			return ParameterUtils.DATETIME_FORMATTER.parse(input, (TemporalAccessor temporal) ->
					LocalDateTime.from(temporal).atZone(ZoneOffset.UTC));
		} catch (DateTimeParseException e) {
			throw new UserError(this, "insights.invalid_date_parameter", input);
		}
	}

	/**
	 * Helper method to retrieve a datetime parameter from the operator configuration.
	 * <p>
	 * Extracts optional datetime parameters using the operator's typesafe parameter accessors.
	 * Returns {@code null} if the parameter is not set, allowing the caller to handle optional values.
	 * </p>
	 *
	 * @param parameterName the name of the date parameter to retrieve
	 * @return the parsed OffsetDateTime in UTC, or {@code null} if the parameter is not set
	 * @throws UserError if the parameter cannot be parsed
	 */
	protected OffsetDateTime getOffsetDateTimeParameter(String parameterName) throws UserError {
		// The offset is always UTC, because the zoned value was built with ZoneOffset.UTC.
		ZonedDateTime zdt = getZonedDateTimeParameter(parameterName);
		return zdt != null ? zdt.toOffsetDateTime() : null;
	}

	/**
	 * Maps Insights Client exceptions to SolreVex operator exceptions with i18n error keys.
	 * This method should be called in catch blocks to ensure consistent error handling.
	 *
	 * @param e the exception to map
	 * @return an OperatorException with appropriate i18n key
	 * @throws OperatorException or one of its subclasses, the exception to be thrown
	 */
	protected OperatorException mapException(final InsightsClientException e) throws OperatorException {
		// This method never returns normally; every branch throws. Callers write "throw
		// mapException(e)" only to satisfy the compiler. The first matching type wins.
		String message = e.getMessage();

		if (e instanceof InsightsAuthenticationException) {
			throw new UserError(this, e, "insights.authentication_failed", message);
		} else if (e instanceof InsightsNotFoundException) {
			throw new UserError(this, e, "insights.not_found", message);
		} else if (e instanceof InsightsValidationException) {
			throw new UserError(this, e, "insights.validation_error", message);
		} else if (e instanceof InsightsConflictException) {
			throw new UserError(this, e, "insights.conflict", message);
		} else if (e instanceof InsightsPreconditionFailedException) {
			throw new UserError(this, e, "insights.precondition_failed", message);
		} else if (e instanceof InsightsRateLimitException) {
			// Rate-limit, service and unknown errors become plain OperatorExceptions rather than
			// UserErrors. The i18n key is prefixed to the message text instead of being passed as
			// an error key.
			throw new OperatorException("process.insights.rate_limit_exceeded: " + message, e);
		} else if (e instanceof InsightsServiceException) {
			throw new OperatorException("process.insights.service_error: " + message, e);
		} else {
			throw new OperatorException("process.insights.unexpected_error: " + message, e);
		}
	}



	/**
	 * Maps any exception to a SolreVex operator exception.
	 * Generic wrapper for non-InsightsClientException types.
	 *
	 * @param e the exception to map
	 * @return an OperatorException with appropriate i18n key
	 * @throws OperatorException or one of its subclasses, the exception to be thrown
	 */
	protected OperatorException mapException(final Exception e) throws OperatorException {
		// Delegates so that one catch-all clause in a subclass still gets the specific Insights
		// mapping.
		if (e instanceof InsightsClientException) {
			return mapException((InsightsClientException) e);
		}
		throw new OperatorException("process.insights.unexpected_error: " + e.getMessage(), e);
	}


}
