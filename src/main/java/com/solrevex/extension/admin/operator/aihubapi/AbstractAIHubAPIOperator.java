/*
 * Sends authenticated REST requests to an AI Hub instance on behalf of operators that turn the
 * replies into tables. Each static request method reads the connection object from an input port,
 * forwards it unchanged to an output port, and joins the connection's AI Hub URL with the
 * endpoint. It then builds a fresh OkHttp client with the timeouts, adds authentication through
 * the connection manager, executes the call and returns the response body, which the caller must
 * close. Non-success statuses, empty bodies and I/O failures become AdminTools exceptions.
 * Instance helpers delegate to these statics using the operator's own "con" ports. Subclasses
 * supply parallel column label and type lists, which the constructor's metadata rule turns into
 * table metadata for the "example set" port.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.connection.AIHubConnectionHandler;
import com.solrevex.extension.admin.connection.AIHubConnectionManager;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestEmptyBodyException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestNoContentException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestParsingException;
import com.solrevex.extension.admin.rest.RequestMethod;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This abstract operator takes care of parsing the connection object, validates the AuthToken and inserts it into the requests' headers.
 * With it, {@link okhttp3.ResponseBody ResponseBodies} can be retrieved via GET, DELETE and POST.
 */
@SuppressWarnings("java:S1192")
public abstract class AbstractAIHubAPIOperator extends Operator {

	/**
	 * Timeouts in seconds used by the instance helpers and by the JSON POST; the port-based GET
	 * without timeouts uses 10 seconds for all three instead.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 10;
	public static final int DEFAULT_READ_TIMEOUT = 30;
	public static final int DEFAULT_WRITE_TIMEOUT = 30;

	/**
	 * Format arguments are, in order, the status code, the request URL and the HTTP method.
	 */
	private static final String LOG_INVOKE_REST_RESPONSE_STATUS = "Response code '%s' retrieved from REST request to '%s' and method '%s'";
	private static final String LOG_INVOKE_REST_REQUEST = "Invoking REST request to '%s' and method '%s'";

	private static final String INPUT_PORT_CANNOT_BE_NULL = "'inputPort' cannot be null";
	private static final String OUTPUT_PORT_CANNOT_BE_NULL = "'outputPort' cannot be null";
	private static final String METHOD_CANNOT_BE_BLANK = "'method' cannot be blank";
	private static final String ENDPOINT_CANNOT_BE_BLANK = "'endpoint' cannot be blank";

	private static final String CONNECT_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO = "'connectTimeout' must be greater or equal to 0";
	private static final String READ_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO = "'readTimeout' must be greater or equal to 0";
	private static final String WRITE_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO = "'writeTimeout' must be greater or equal to 0";

	/**
	 * Field initializers run right after super(description) and before the rest of the constructor
	 * body, so these ports already exist when the constructor registers its transformer rules.
	 */
	protected InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
	protected OutputPort exaOutput = getOutputPorts().createPassThroughPort("example set");
	protected OutputPort conOutput = getOutputPorts().createPassThroughPort("con");

	private static final Logger LOGGER = LogService.getRoot();


	/**
	 * Default constructor for abstract AIHub operators
	 */
	public AbstractAIHubAPIOperator(final OperatorDescription description) {
		super(description);
		// Forwards the connection's metadata so downstream operators see the connection on "con"
		// before execution.
		getTransformer().addPassThroughRule(conInput, conOutput);
		// Builds result metadata from the subclass lists by index, so getColumnTypes must hold at
		// least as many entries as getColumnLabels, or the lookup fails with an index error; with
		// two labels and two types the table gets two columns, paired in order.
		getTransformer().addRule(() -> {
			TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
			for (int i = 0; i < getColumnLabels().size(); i++) {
				ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId((getColumnTypes().get(i))));
				builder.add((getColumnLabels().get(i)), columnInfoBuilder.build());
			}
			exaOutput.deliverMD(builder.build());
		});
	}

	/**
	 * Sends a Get request to the provided {@code endpoint} and returns the {@link ResponseBody}
	 */
	protected ResponseBody runGetRequest(final String endpoint) throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		// Uses the port-based static with this operator's ports, so the connection is also passed
		// through to conOutput as a side effect.
		return runRequest(endpoint, RequestMethod.GET.name(), DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_WRITE_TIMEOUT, conInput, conOutput);
	}

	/**
	 * Sends a Get request to the provided {@code endpoint} once the given operator has not been stopped, and returns the {@link ResponseBody}
	 */
	protected ResponseBody runGetRequest(final String endpoint, final Operator operator) throws AdminToolsException, OperatorException {
		AssertUtility.notNull(operator, "'operator' cannot be null");
		// Stops early if the given operator was asked to halt, before any network call is made.
		operator.checkForStop();
		return runGetRequest(endpoint);
	}

	/**
	 * Sends a Delete request to the provided {@code endpoint} and returns the {@link ResponseBody}
	 */
	protected ResponseBody runDeleteRequest(final String endpoint) throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		// DELETE also goes through runRequest with no body, so it shares the 204 and error
		// handling described there.
		return runRequest(endpoint, RequestMethod.DELETE.name(), DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_WRITE_TIMEOUT, conInput, conOutput);
	}

	/**
	 * Sends a POST request to the provided {@code endpoint} with the given {@code bodyObject} and returns the {@link ResponseBody}
	 */
	protected ResponseBody runPostRequest(final String endpoint, final Object bodyObject) throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(bodyObject, "'bodyObject' cannot be null");
		// The body is serialized to JSON by the static overload; this method adds no checks beyond
		// the null and blank checks repeated there.
		return runPostRequest(endpoint, bodyObject, conInput, conOutput);
	}

	/**
	 * Get the AI Hub version from the connected instance
	 */
	protected String getServerVersion() throws OperatorException {
		// Validates the connection before asking for the version, so an outdated connection object
		// fails here with an OperatorException.
		return getServerVersion(conInput);
	}

	/**
	 * Returns the labels of the columns of the table to be returned
	 */
	public abstract List<String> getColumnLabels();

	/**
	 * Returns the types of the columns of the table to be returned
	 */
	public abstract List<Column.TypeId> getColumnTypes();

	/**
	 * Static method to run a POST request
	 */
	public static ResponseBody runPostRequest(final String endpoint, final Object bodyObject, final InputPort inputPort, final OutputPort outputPort)
			throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(bodyObject, "'bodyObject' cannot be null");
		AssertUtility.notNull(inputPort, INPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.notNull(outputPort, OUTPUT_PORT_CANNOT_BE_NULL);
		// The connection is forwarded before any network call, so it has already been delivered
		// when a later step throws.
		final ConnectionInformationContainerIOObject con = inputPort.getData(ConnectionInformationContainerIOObject.class);
		outputPort.deliver(con);
		final AIHubConnectionManager manager = new AIHubConnectionManager(con);
		String aiHubUrl = manager.getAIHubUrl();

		// Unlike the file POST, this path offers no timeout parameters and always uses the default
		// constants.
		final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
				.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
				.writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
				.build();

		final MediaType mediaType = MediaType.parse("application/json");

		Request.Builder requestBuilder;
		try {
			// Jackson's JsonProcessingException is an IOException, so a serialization failure
			// lands in the catch below and becomes a parsing exception without the original
			// message.
			String json = new ObjectMapper().writeValueAsString(bodyObject);
			final RequestBody body = RequestBody.create(json, mediaType);

			// The URL is plain string concatenation, so exactly one of the AI Hub URL and the
			// endpoint must supply the separating slash.
			requestBuilder = new Request.Builder()
					.url(aiHubUrl + endpoint)
					.method(RequestMethod.POST.name(), body)
					.addHeader("Content-Type", "application/json");
			// addAuthentication returns the builder to use, so its result replaces the local
			// builder.
			requestBuilder = manager.addAuthentication(requestBuilder);
		} catch (IOException e) {
			throw new AdminToolsRestParsingException();
		}

		final Request request = requestBuilder.build();

		// The supplier form means the message is only formatted when FINE logging is enabled.
		LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));

		return getResponseForPost(endpoint, client, request);
	}

	/**
	 * Static method to run a GET request with default timeouts of 10 seconds
	 */
	public static ResponseBody runGetRequest(final String endpoint, final InputPort inputPort, final OutputPort outputPort)
			throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(inputPort, INPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.notNull(outputPort, OUTPUT_PORT_CANNOT_BE_NULL);
		// Passes 10 seconds for read and write too, shorter than the 30-second defaults used
		// elsewhere.
		return runRequest(endpoint, RequestMethod.GET.name(), 10, 10, 10, inputPort, outputPort);
	}

	/**
	 * Static method to run a GET request with custom timeouts in seconds
	 */
	public static ResponseBody runGetRequest(final String endpoint, final long connectTimeout, final long readTimeout, final long writeTimeout, final InputPort inputPort,
																	 final OutputPort outputPort)
			throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(inputPort, INPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.notNull(outputPort, OUTPUT_PORT_CANNOT_BE_NULL);
		return runRequest(endpoint, RequestMethod.GET.name(), connectTimeout, readTimeout, writeTimeout, inputPort, outputPort);
	}

	/**
	 * Static method to execute {@code method} requests with custom timeouts in seconds
	 */
	public static ResponseBody runRequest(final String endpoint, final String method, final long connectTimeout, final long readTimeout, final long writeTimeout,
																				final InputPort inputPort, final OutputPort outputPort)
			throws AdminToolsException, OperatorException {

		// Zero timeouts pass these checks; for OkHttp a zero timeout means no timeout at all.
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.hasText(method, METHOD_CANNOT_BE_BLANK);
		AssertUtility.notNull(inputPort, INPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.notNull(outputPort, OUTPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.verifyCondition(connectTimeout >= 0, CONNECT_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);
		AssertUtility.verifyCondition(readTimeout >= 0, READ_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);
		AssertUtility.verifyCondition(writeTimeout >= 0, WRITE_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);

		final ConnectionInformationContainerIOObject con = inputPort.getData(ConnectionInformationContainerIOObject.class);
		outputPort.deliver(con);
		final AIHubConnectionManager manager = new AIHubConnectionManager(con);
		String aiHubUrl = manager.getAIHubUrl();

		LOGGER.fine(() -> String.format("Initializing request to '%s' (AI Hub %s) with method '%s' and timeouts (c: %s, r: %s, w: %s)", endpoint, aiHubUrl, method, connectTimeout,
				readTimeout, writeTimeout));

		// A new client is built for every call, so timeouts apply only to this request.
		final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.build();

		// OkHttp rejects a null body for methods that require one, such as POST, so this path
		// serves bodiless methods like GET and DELETE.
		Request.Builder requestBuilder = new Request.Builder()
				.url(aiHubUrl + endpoint)
				.method(method, null);

		// Authentication is added after the URL and method are set, since the manager only
		// receives the builder.
		requestBuilder = manager.addAuthentication(requestBuilder);

		final Request request = requestBuilder.build();

		LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));

		try {
			// On success the response stays open and its body is handed to the caller, who owns it
			// and must close it, for example with try-with-resources.
			Response response = client.newCall(request).execute();
			final int code = response.code();
			LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));

			// Any status outside 200–299 closes the response and throws with the HTTP status
			// message, not the server's error body.
			if (!response.isSuccessful()) {
				response.close();
				throw new AdminToolsRestException(response.message());
			}
			// OkHttp counts 204 as successful, so it is checked separately; callers that expect no
			// content must catch AdminToolsRestNoContentException.
			if (code == HttpURLConnection.HTTP_NO_CONTENT) {
				// no data to parse here
				LOGGER.fine(() -> String.format("Received 204 from %s", endpoint));
				response.close();
				throw new AdminToolsRestNoContentException("Retrieved Status code 204 from " + endpoint);
			}
			return response.body();
		} catch (IOException e) {
			// Covers connection failures and timeouts; only the exception message is kept.
			throw new AdminToolsRestException(e.getMessage());
		}
	}

	/**
	 * Run a POST request that can include files within the payload. Need to specify a content type, e.g. "text/plain" or "application/zip".
	 * Make sure that if custom timeouts are set, they are not equal to 0.
	 */
	public static ResponseBody runPostFileRequest(final String endpoint, final RequestBody requestBody, final String contentType, final long connectTimeout,
																								final long readTimeout, final long writeTimeout, final InputPort inputPort, final OutputPort outputPort)
			throws AdminToolsException, OperatorException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(requestBody, "'requestBody' cannot be null");
		AssertUtility.hasText(contentType, "'contentType' cannot be blank");
		AssertUtility.notNull(inputPort, INPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.notNull(outputPort, OUTPUT_PORT_CANNOT_BE_NULL);
		AssertUtility.verifyCondition(connectTimeout >= 0, CONNECT_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);
		AssertUtility.verifyCondition(readTimeout >= 0, READ_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);
		AssertUtility.verifyCondition(writeTimeout >= 0, WRITE_TIMEOUT_MUST_BE_GREATER_OR_EQUAL_ZERO);

		final ConnectionInformationContainerIOObject conObject = inputPort.getData(ConnectionInformationContainerIOObject.class);
		outputPort.deliver(conObject);
		final AIHubConnectionManager manager = new AIHubConnectionManager(conObject);
		String aiHubUrl = manager.getAIHubUrl();

		// Timeouts come from the caller here, unlike the JSON POST which always uses the defaults.
		final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.build();

		// The Content-Type header is set from the caller's string, so it should match what the
		// request body actually contains.
		Request.Builder requestBuilder = new Request.Builder()
				.url(aiHubUrl + endpoint)
				.method(RequestMethod.POST.name(), requestBody)
				.addHeader("Content-Type", contentType);
		requestBuilder = manager.addAuthentication(requestBuilder);

		final Request request = requestBuilder.build();
		LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));

		// Shares the response handling with the JSON POST, so errors carry the server's error
		// body.
		return getResponseForPost(endpoint, client, request);
	}

	/**
	 * Executes the given POST {@code request}; on failure the error body is passed on in the thrown exception
	 */
	public static ResponseBody getResponseForPost(final String endpoint, final OkHttpClient client, final Request request) throws AdminToolsException {
		AssertUtility.hasText(endpoint, ENDPOINT_CANNOT_BE_BLANK);
		AssertUtility.notNull(client, "'client' cannot be null");
		AssertUtility.notNull(request, "'request' cannot be null");

		try {
			// Unlike runRequest, a 204 is not treated specially here; the body is returned as it
			// is.
			Response response = client.newCall(request).execute();
			LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
			if (!response.isSuccessful()) {
				final ResponseBody responseBody = response.body();
				if (responseBody != null) {
					// ResponseBody.string() reads the whole error body and closes it, so the
					// server's message becomes the exception text.
					final String errorString = responseBody.string();
					LOGGER.warning(() -> String.format("Failing to execute query for '%s'. Reason: %s ", endpoint, errorString));
					throw new AdminToolsRestException(errorString);
				}
				// Reached when a failed response has no body at all.
				throw new AdminToolsRestEmptyBodyException();

			}
			return response.body();
		} catch (IOException e) {
			throw new AdminToolsRestException(e.getMessage());
		}
	}

	/**
	 * Get the AI Hub version from the connected instance provided by {@code input}
	 */
	public static String getServerVersion(final InputPort input) throws OperatorException {
		// Unlike the request methods, this does not forward the connection to any output port.
		if (input == null) {
			throw new OperatorException("Input is null");
		}
		final ConnectionInformationContainerIOObject conObject = input.getData(ConnectionInformationContainerIOObject.class);
		final AIHubConnectionManager manager = new AIHubConnectionManager(conObject);
		final AIHubConnectionHandler connectionHandler = AIHubConnectionHandler.getInstance();
		// Only a FAILURE result stops execution; any other result type proceeds to the version
		// lookup.
		ValidationResult res = connectionHandler.validate(conObject.getConnectionInformation());
		if (TestResult.ResultType.FAILURE.equals(res.getType())) {
			throw new OperatorException("Connection object could not be validated. Please ensure that the latest Connection object version is used.");
		}

		// The manager built from the same connection object performs the actual version lookup.
		return manager.getServerVersion();
	}
}
