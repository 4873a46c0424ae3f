/*
 * Builds one HTTP request from the operator's parameters and optional input ports, sends it
 * through HttpConnectionManager, and turns the result into example sets. doWork resolves the
 * connection, sets URL, method and body, adds headers from the parameter list and the header-set
 * port, fills a cookie jar from the cookie-set port, and then makes the call. It turns the status,
 * final URL and response headers into a header set and the jar's cookies into a cookie set. It
 * hands the body to processResponseBody and delivers the outputs only after that returns.
 * getParameterTypes wires the body-related parameters so that only the body source
 * getRequestBodyOrNull will actually use is shown.
 */
package com.elnoza.operator.rest;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.io.http.SimpleCookieJar;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.rest.RestConnectionConfigurable;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Abstract class for operators that construct and send RESTful requests.
 */
public abstract class AbstractSendRequestOperator extends OrderedPortOperator implements ConnectionSelectionProvider {

	/**
	 * Only entry, index 0, is the form content type; it is both the suggestion list for
	 * body_content_type and the value that switches on the form editor.
	 */
	public static final String[] MIME_TYPES = {
			"application/x-www-form-urlencoded"
	};

	/**
	 * Column names shared by the header and cookie sets, both on the input ports and in the sets
	 * this operator produces.
	 */
	public static final String ATTRIBUTE_VALUE = "Value";
	public static final String ATTRIBUTE_HEADER = "Name";
	public static final String ATTRIBUTE_COOKIE = "Cookie";
	public static final String ATTRIBUTE_URL = "URL";

	public static final String PARAMETER_METHOD = "method";
	public static final String PARAMETER_BODY = "body";
	public static final String PARAMETER_ENABLE_COMPRESSION = "enable_compression";
	public static final String PARAMETER_ENABLE_CHUNKED_TRANSFER = "enable_chunked_transfer";
	public static final String PARAMETER_BODY_CONTENT_TYPE = "body_content_type";
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_ENDPOINT = "endpoint";
	public static final String PARAMETER_HEADERS = "headers";
	public static final String PARAMETER_USE_FORM_EDITOR = "use_form_editor";
	public static final String PARAMETER_FORM_EDITOR = "form_editor";

	protected OneToOneExtender throughPort;

	protected InputPort bodyInputPort;
	protected InputPort cookieSetInputPort;
	protected OutputPort cookieSetOutputPort;
	protected InputPort headerSetInputPort;
	protected OutputPort headerSetOutputPort;
	/**
	 * Template for header sets (name, value), both polynominal; its metadata feeds the
	 * transformation rule for the header output port.
	 */
	protected static final ExampleSetCreator HEADER_SET_CREATOR = new ExampleSetCreator(
			new String[] {ATTRIBUTE_HEADER, ATTRIBUTE_VALUE}, new int[] {
					Ontology.POLYNOMINAL,
					Ontology.POLYNOMINAL
			});
	/**
	 * Template for cookie sets (URL, cookie text), both polynominal; also used for the cookie
	 * output port's metadata.
	 */
	protected static final ExampleSetCreator COOKIE_SET_CREATOR = new ExampleSetCreator(new String[] {ATTRIBUTE_URL, ATTRIBUTE_COOKIE},
			new int[] {
					Ontology.POLYNOMINAL,
					Ontology.POLYNOMINAL
			});

	/**
	 * Stored and returned as is for the ConnectionSelectionProvider contract; no method shown here
	 * reads it.
	 */
	private ConnectionInformationSelector connectionInformationSelector;

	public AbstractSendRequestOperator(OperatorDescription description) {
		super(description);

		// init port extenders
		throughPort = new OneToOneExtender("through", getInputPorts(), getOutputPorts());
		// Creates the through port pairs so that extra data can be passed unchanged from input to
		// output.
		throughPort.startAndReturn();

		// init ports
		bodyInputPort = getInputPorts().createPort("request body");
		cookieSetInputPort = getInputPorts().createPort("cookie set");
		cookieSetOutputPort = getOutputPorts().createPort("cookie set");
		headerSetInputPort = getInputPorts().createPort("header set");
		headerSetOutputPort = getOutputPorts().createPort("header set");

		// add preconditions, transformation rules
		bodyInputPort.addPrecondition(new SimplePrecondition(bodyInputPort, new MetaData(FileObject.class), false));

		// The header and cookie input ports expect example sets; the columns themselves are
		// checked only at run time in doWork.
		headerSetInputPort.addPrecondition(new SimplePrecondition(headerSetInputPort, new ExampleSetMetaData(), false));
		cookieSetInputPort.addPrecondition(new SimplePrecondition(cookieSetInputPort, new ExampleSetMetaData(), false));

		// Fixed metadata lets downstream operators see the header and cookie set columns before
		// the process runs.
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(headerSetOutputPort, HEADER_SET_CREATOR.getMetaData()));
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(cookieSetOutputPort, COOKIE_SET_CREATOR.getMetaData()));
		getTransformer().addRule(throughPort.makePassThroughRule());
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * Fails at once without a license, before any parameter or port is read. Validation errors
	 * from the header or cookie sets are raised before any network call, so a bad input set never
	 * sends a request.
	 */
	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		// collect information and prepare request

		RestConnectionConfigurable connectionConfig = getConnectionConfig();
		Request.Builder builder = new Request.Builder();

		if (isParameterSet(PARAMETER_ENDPOINT)) {
			// Base URL and endpoint are joined by plain concatenation with no separator added, so
			// base ".../api" plus endpoint "/items" gives ".../api/items", while an endpoint
			// without a leading slash is glued directly onto the last segment.
			builder.url(connectionConfig.getBaseURL() + getParameterAsString(PARAMETER_ENDPOINT));
		} else {
			builder.url(connectionConfig.getBaseURL());
		}
		// getRequestBodyOrNull returns a body only for methods okhttp requires one for, so
		// builder.method never gets a null body for those methods.
		builder.method(getParameterAsString(PARAMETER_METHOD), getRequestBodyOrNull());

		// headers
		List<String[]> headerList = getParameterList(PARAMETER_HEADERS);
		// Parameter headers come first and addHeader appends, so a name given in both the list and
		// the header set is sent twice.
		for (String[] pair : headerList) {
			builder.addHeader(pair[0], pair[1]);
		}
		ExampleSet headerSet = headerSetInputPort.getDataOrNull(ExampleSet.class);
		if (headerSet != null) {
			Attribute nameAttribute = headerSet.getAttributes().get(ATTRIBUTE_HEADER);
			if (nameAttribute == null) {
				throw new UserError(this, "web_automation.rest.name_attribute_missing");
			} else if (!nameAttribute.isNominal()) {
				throw new UserError(this, "web_automation.rest.name_attribute_must_be_nominal");
			}
			Attribute valueAttribute = headerSet.getAttributes().get(ATTRIBUTE_VALUE);
			if (valueAttribute == null) {
				throw new UserError(this, "web_automation.rest.value_attribute_missing");
			} else if (!valueAttribute.isNominal()) {
				throw new UserError(this, "web_automation.rest.value_attribute_must_be_nominal");
			}
			for (Example example : headerSet) {
				// Rows whose name or value is missing (NaN) are skipped, not rejected.
				if (!Double.isNaN(example.getValue(nameAttribute)) && !Double.isNaN(example.getValue(valueAttribute))) {
					builder.addHeader(example.getNominalValue(nameAttribute), example.getNominalValue(valueAttribute));
				}
			}
		}

		// A fresh jar per execution; it is handed to makeCall and read again afterwards, so the
		// cookie output shows whatever the jar holds after the call.
		SimpleCookieJar cookieJar = new SimpleCookieJar();
		ExampleSet cookieSet = cookieSetInputPort.getDataOrNull(ExampleSet.class);
		if (cookieSet != null) {
			Attribute urlAttribute = cookieSet.getAttributes().get(ATTRIBUTE_URL);
			if (urlAttribute == null) {
				throw new UserError(this, "web_automation.rest.url_attribute_missing");
			} else if (!urlAttribute.isNominal()) {
				throw new UserError(this, "web_automation.rest.url_attribute_must_be_nominal");
			}
			Attribute cookieAttribute = cookieSet.getAttributes().get(ATTRIBUTE_COOKIE);
			if (cookieAttribute == null) {
				throw new UserError(this, "web_automation.rest.cookie_attribute_missing");
			} else if (!cookieAttribute.isNominal()) {
				throw new UserError(this, "web_automation.rest.cookie_attribute_must_be_nominal");
			}
			for (Example example : cookieSet) {
				// Each URL must parse as an http or https URL, or the whole run fails with the
				// offending value in the message.
				HttpUrl url = HttpUrl.parse(example.getNominalValue(urlAttribute));
				if (url == null) {
					throw new UserError(this, "web_automation.rest.cookie_url_illegal", example.getNominalValue(urlAttribute));
				}
				// Cookie.parse checks the cookie text against that URL; a rejected cookie aborts
				// the run and reports both URL and cookie text.
				Cookie cookie = Cookie.parse(url, example.getNominalValue(cookieAttribute));
				if (cookie == null) {
					throw new UserError(this, "web_automation.rest.cookie_illegal", example.getNominalValue(urlAttribute),
							example.getNominalValue(cookieAttribute));
				}
				cookieJar.storeCookie(url, cookie);
			}
		}

		// do http call and deliver to outports
		try {
			Request request = builder.build();
			Response response = HttpConnectionManager.makeCall(connectionConfig, request, getParameterAsBoolean(PARAMETER_ENABLE_COMPRESSION),
					cookieJar);

			// Rows are committed on the instance returned by getInstance, not on the static
			// template.
			ExampleSetCreator creator = HEADER_SET_CREATOR.getInstance();
			// send the response status
			creator.setValue(ATTRIBUTE_HEADER, "http-status");
			creator.setValue(ATTRIBUTE_VALUE, response.code() + "");
			creator.commit();
			// send the response url
			creator.setValue(ATTRIBUTE_HEADER, "http-url");
			creator.setValue(ATTRIBUTE_VALUE, response.request().url().toString());
			creator.commit();

			// set the response headers
			Map<String, List<String>> headerMap = response.headers().toMultimap();
			// A header with several values gives one row per value under the same name.
			for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
				for (String value : entry.getValue()) {
					creator.setValue(ATTRIBUTE_HEADER, entry.getKey());
					creator.setValue(ATTRIBUTE_VALUE, value);
					creator.commit();
				}
			}
			ExampleSetCreator cookieCreator = COOKIE_SET_CREATOR.getInstance();
			// set the cookie store
			Map<HttpUrl, List<Cookie>> cookieMap = cookieJar.getStoredCookies();
			for (Map.Entry<HttpUrl, List<Cookie>> entry : cookieMap.entrySet()) {
				for (Cookie value : entry.getValue()) {
					cookieCreator.setValue(ATTRIBUTE_URL, entry.getKey().toString());
					cookieCreator.setValue(ATTRIBUTE_COOKIE, value.toString());
					cookieCreator.commit();
				}
			}

			// process the call-dependent body
			processResponseBody(response);

			// deliver
			cookieSetOutputPort.deliver(cookieCreator.finish());
			headerSetOutputPort.deliver(creator.finish());
			throughPort.passDataThrough();
		} catch (IOException e) {
			throw new UserError(this, e, "web_automation.io_error", connectionConfig.getBaseURL() + getParameterAsString(PARAMETER_ENDPOINT),
					e.getMessage());
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
			throw new UserError(this, e, "web_automation.certificate_error", e.getMessage());
		}
	}

	/**
	 * Defines the processing of the http-body function.
	 *
	 * @param response
	 *            the incoming http response
	 * @throws IOException
	 *             In case of send/receive error.
	 */
	protected abstract void processResponseBody(Response response) throws IOException, UserError, OperatorException;

	/**
	 * Short-cut method to retrieve the connection.
	 *
	 * @throws UserError
	 *             In case of wrong connection or problems during initializing the adapter.
	 */
	protected RestConnectionConfigurable getConnectionConfig() throws UserError {
		com.solrevex.Process process = getProcess();
		try {
			// Outside a process there is no repository accessor, so null is passed to the adapter
			// lookup; a configuration failure becomes a UserError naming the selected connection.
			return (RestConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "RESTConnection",
					process == null ? null : process.getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "web_automation.retrieve_configurable_failed", getParameterAsString(PARAMETER_CONNECTION), e.getMessage());
		}
	}

	/**
	 * Gets the parameter types
	 *
	 * @return the parameter types
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		// The two port conditions differ only in their last argument; the first is attached to the
		// body text and form parameters and the second to chunked transfer. This matches
		// getRequestBodyOrNull, where a connected body port overrides both text and form.
		ParameterCondition bodyPortNotConnectedCondition = new PortConnectedCondition(this, () -> bodyInputPort, false, false);

		ParameterCondition bodyPortConnectedCondition = new PortConnectedCondition(this, () -> bodyInputPort, false, true);
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeConfigurable config = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Select the connection.", "RESTConnection");
		config.setOptional(false);
		// Connection parameters come from the adapter handler, with the connection selection made
		// mandatory.
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "RESTConnection", config));

		types.add(new ParameterTypeString(PARAMETER_ENDPOINT,
				"The endpoint of the RESTful Webservice. Will be added to the base url of the connection.", true));
		types.add(new ParameterTypeList(PARAMETER_HEADERS, "Sets the headers of the http request.",
				new ParameterTypeString("name", "The name of the header"), new ParameterTypeString("value", "The value of the header")));
		types.add(new ParameterTypeCategory(PARAMETER_METHOD, "Select the method for the http call.", HttpConnectionManager.METHODS, 1));
		ParameterType type;
		types.add(
				type = new ParameterTypeStringCategory(PARAMETER_BODY_CONTENT_TYPE, "The content type of the body according to RFC 2045.", MIME_TYPES));
		type.setOptional(true);
		// Two conditions on the selected method control when a content type can be set; the text
		// body below carries the same pair.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false,
				new int[] {0, 3, 4, 5, 6, 7, 8}));
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, new int[] {
				HttpConnectionManager.METHOD_PUT,
				HttpConnectionManager.METHOD_POST,
				HttpConnectionManager.METHOD_PATCH,
				HttpConnectionManager.METHOD_PROPPATCH,
				HttpConnectionManager.METHOD_REPORT}));

		types.add(type = new ParameterTypeBoolean(PARAMETER_USE_FORM_EDITOR,
				"If checked, you can enter the single values of the form instead writing the body manually.", true));
		// The form editor checkbox only matters for the form content type and when no body file is
		// connected.
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));
		type.registerDependencyCondition(bodyPortNotConnectedCondition);

		types.add(type = new ParameterTypeText(PARAMETER_BODY, "If your method allows a body, you can enter it here.", TextType.PLAIN, true));
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false,
				new int[] {0, 3, 4, 5, 6, 7, 8}));
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, new int[] {
				HttpConnectionManager.METHOD_PUT,
				HttpConnectionManager.METHOD_POST,
				HttpConnectionManager.METHOD_PATCH,
				HttpConnectionManager.METHOD_PROPPATCH,
				HttpConnectionManager.METHOD_REPORT}));
		type.registerDependencyCondition(bodyPortNotConnectedCondition);
		// The text body is offered when the form editor is off or the content type is not the form
		// type, which mirrors the else branch in getRequestBodyOrNull.
		type.registerDependencyCondition(new OrParameterCondition(this, false,
				new ParameterCondition[] {new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, false),
						new NonEqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0])}));

		types.add(type = new ParameterTypeList(PARAMETER_FORM_EDITOR, "You can enter the form data here.",
				new ParameterTypeString("id", "The id of the form element."), new ParameterTypeString("value", "The value")));
		// The form list needs the form content type, the checkbox set and no body file, the exact
		// case in which getRequestBodyFromForm is used.
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, true));
		type.registerDependencyCondition(bodyPortNotConnectedCondition);

		types.add(type = new ParameterTypeBoolean(PARAMETER_ENABLE_CHUNKED_TRANSFER,
				"If checked, the request-body will be sent in chunks. This can be useful for sending large files.", true));
		type.registerDependencyCondition(bodyPortConnectedCondition);
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_COMPRESSION,
				"If checked, the body will be gziped to send data in a compressed way.", false));

		// Every parameter, including those inherited from the superclass, is made non-expert.
		for (ParameterType parameterType : types) {
			parameterType.setExpert(false);
		}
		return types;
	}

	public RequestBody getRequestBodyOrNull() throws UserError {
		// Precedence is body port, then form editor (form content type and checkbox set), then
		// body text, which these methods require; a null body is returned only for the methods
		// that take none.
		if (HttpMethod.requiresRequestBody(getParameterAsString(PARAMETER_METHOD))) {
			String contentType = getParameterAsString(PARAMETER_BODY_CONTENT_TYPE);
			if (bodyInputPort.isConnected()) {
				return getRequestBodyFromInputPort(contentType);

			} else if (MIME_TYPES[0].equals(contentType) && getParameterAsBoolean(PARAMETER_USE_FORM_EDITOR)) {
				return getRequestBodyFromForm();
			} else {
				return getRequestBodyFromParameter(contentType);
			}
		}
		return null;
	}

	public RequestBody getRequestBodyFromInputPort(String contentType) throws UserError {
		// Read once when the body is built, not each time the body is written.
		boolean enableChunkedTransfer = getParameterAsBoolean(PARAMETER_ENABLE_CHUNKED_TRANSFER);
		// unknown length makes the body be sent in chunks
		int sendDataAsChunks = -1;
		// getData rather than getDataOrNull; this is reached only when the port is connected.
		FileObject bodyFileObject = bodyInputPort.getData(FileObject.class);
		return new RequestBody() {

			@Override
			public long contentLength() {
				// With chunked transfer on, -1 is returned even when the length is known.
				if (enableChunkedTransfer) {
					return sendDataAsChunks;
				} else {
					try {
						return bodyFileObject.getLength();
					} catch (OperatorException e) {
						return sendDataAsChunks;
					}
				}
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// A new stream is opened on each write and closed by try-with-resources when it
				// ends.
				try (Source source = Okio.source(bodyFileObject.openStream())) {
					sink.writeAll(source);
				} catch (OperatorException e) {
					// Wrapped because writeTo may only throw IOException.
					throw new IOException("Reading from File Object cause error.", e);
				}
			}

			@Override
			public MediaType contentType() {
				// Parsed from the parameter on each call; okhttp's MediaType.parse gives null for
				// a malformed value.
				return MediaType.parse(contentType);

			}
		};
	}

	/**
	 * Pairs are added in list order and FormBody encodes names and values, so duplicate ids give
	 * repeated fields.
	 */
	public RequestBody getRequestBodyFromForm() throws UndefinedParameterError {
		FormBody.Builder formBodyBuilder = new FormBody.Builder();

		List<String[]> formParameters = getParameterList(PARAMETER_FORM_EDITOR);
		for (String[] pair : formParameters) {
			formBodyBuilder.add(pair[0], pair[1]);
		}
		return formBodyBuilder.build();
	}

	public RequestBody getRequestBodyFromParameter(String contentType) throws UndefinedParameterError {
		// The text is encoded by okhttp's RequestBody.create; with no charset in the content type,
		// UTF-8 is used.
		return RequestBody.create(MediaType.parse(contentType), getParameterAsString(PARAMETER_BODY));
	}

	@Override
	public ProductInformation getProductInformation() {
		// Ties the operator to the web automation extension's product information.
		return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
		this.connectionInformationSelector = connectionInformationSelector;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}
}
