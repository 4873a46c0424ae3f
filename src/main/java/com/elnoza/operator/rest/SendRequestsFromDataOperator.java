/*
 * Sends one HTTP request per row of the main example set and writes each response's status code
 * and body into two new attributes of that same set, which is then delivered. doWork first checks
 * the license, then builds a cookie jar from the optional cookie set and validates the optional
 * header set, so malformed side input fails before any network call. Each row then resolves its
 * connection, either the default one or a repository entry named in a column, and builds a request
 * from that connection's base URL plus the row's URL value. The method, body, headers and
 * compression settings come from parameters declared in getParameterTypes, whose visibility
 * conditions mirror the branches doWork takes. Any failing row throws a UserError, so the set is
 * only delivered after every row has succeeded.
 */
package com.elnoza.operator.rest;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.io.http.SimpleCookieJar;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.AddFixedAttributeSetMDRule;
import com.elnoza.process.ports.metadata.AttributeParameterPrecondition;
import com.elnoza.process.ports.metadata.ParameterBasedAttributeMetaDataSupplier;
import com.elnoza.rest.RestConnectionConfigurable;
import com.elnoza.tools.ExampleSetModifier;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class SendRequestsFromDataOperator extends LicensedOperator {

    /**
     * Only the URL-encoded form type is listed. Index 0 is what switches doWork to the form
     * editor. Any other content type string is sent with the raw body text.
     */
    public static final String[] MIME_TYPES = new String[] { "application/x-www-form-urlencoded" };
    /**
     * Fixed column names read from the side inputs: "Name" and "Value" from the header set, "URL"
     * and "Cookie" from the cookie set.
     */
    public static final String ATTRIBUTE_VALUE = "Value";
    public static final String ATTRIBUTE_HEADER = "Name";
    public static final String ATTRIBUTE_COOKIE = "Cookie";
    public static final String ATTRIBUTE_URL = "URL";

    /**
     * The parameter name for &quot;Select the method for the http call.&quot;
     */
    public static final String PARAMETER_METHOD = "method";

    /**
     * The parameter name for &quot;If your method allows a body, you can enter it here.&quot;
     */
    public static final String PARAMETER_BODY = "body";

    /**
     * The parameter name for &quot;If checked, the body will be gziped to send data in a compressed
     * way.&quot;
     */
    public static final String PARAMETER_ENABLE_COMPRESSION = "enable_compression";

    /**
     * The parameter name for &quot;The content type of the body according to RFC 2045.&quot;
     */
    public static final String PARAMETER_BODY_CONTENT_TYPE = "body_content_type";

    /**
     * The parameter name for &quot;Sets the headers of the http request.&quot;
     */
    public static final String PARAMETER_HEADERS = "headers";

    /**
     * The parameter name for &quot;If checked, you can enter the single values of the form instead
     * writing the body manually.&quot;
     */
    public static final String PARAMETER_USE_FORM_EDITOR = "use_form_editor";

    /**
     * The parameter name for &quot;You can enter the form data here.&quot;
     */
    public static final String PARAMETER_FORM_EDITOR = "form_editor";

    /**
     * The parameter name for &quot;The attribute containing the url to make a call to.&quot;
     */
    public static final String PARAMETER_URL_ATTRIBUTE = "url_attribute";

    /**
     * The parameter name for &quot;If this optional attribute is selected, then the attribute needs
     * to contain a repository url to a REST Connection. This is used for the respective call. The
     * base URL and all rates, authentication is hence used from there. If not, the url attributes
     * is interpreted as absolute URL.&quot;
     */
    public static final String PARAMETER_CONNECTION_ATTRIBUTE = "connection_attribute";

    public static final String PARAMETER_URL_ATTRIBUTE_IS_ABSOLUTE = "is_absolute";

    /**
     * The parameter name for &quot;The attribute name of the newly created attribute that will
     * contain the response code.&quot;
     */
    public static final String PARAMETER_CODE_ATTRIBUTE = "code_attribute";

    /**
     * The parameter name for &quot;The attribute name of the newly created attribute that will
     * contain the response body.&quot;
     */
    public static final String PARAMETER_RESPONSE_BODY_ATTRIBUTE = "response_body_attribute";

    /**
     * The parameter name for &quot;A hidden configurable connectin which is not used.&quot;
     */
    public static final String PARAMETER_HIDDEN_CONNECTION = "hidden_connection";

    /**
     * The cookie and header ports are read with getDataOrNull in doWork, so both may stay
     * unconnected. The main example set is read with getData, so it must be present.
     */
    protected InputPort exampleSetInputPort = getInputPorts().createPort("example set");
    protected InputPort cookieSetInputPort = getInputPorts().createPort("cookie set");
    protected InputPort headerSetInputPort = getInputPorts().createPort("header set");
    protected OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

    public SendRequestsFromDataOperator(OperatorDescription description) {
        super(description);

        // The URL and connection attribute parameters are tied to the main port's metadata. This
        // lets the selected columns be checked against the incoming set before execution.
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this,
                PARAMETER_URL_ATTRIBUTE, 1));
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this,
                PARAMETER_CONNECTION_ATTRIBUTE, 1));

        // Both side ports declare an example set as their expected input. doWork later checks the
        // columns they actually need.
        headerSetInputPort.addPrecondition(new SimplePrecondition(headerSetInputPort, new ExampleSetMetaData(), false));
        cookieSetInputPort.addPrecondition(new SimplePrecondition(cookieSetInputPort, new ExampleSetMetaData(), false));

        // Adds the code and response body attributes, named by their parameters, to the output
        // metadata. Downstream operators can then see both columns before the process runs.
        List<Supplier<AttributeMetaData>> suppliers = new LinkedList<>();
        suppliers.add(new ParameterBasedAttributeMetaDataSupplier(this, PARAMETER_CODE_ATTRIBUTE, 3));
        suppliers.add(new ParameterBasedAttributeMetaDataSupplier(this, PARAMETER_RESPONSE_BODY_ATTRIBUTE, 5));
        getTransformer().addRule(new AddFixedAttributeSetMDRule(exampleSetInputPort, exampleSetOutputPort, suppliers));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Without a license, the operator stops before reading any input.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // The jar is filled once, before any request. Each row's call receives cookieJar.clone()
        // rather than the jar itself.
        SimpleCookieJar cookieJar = new SimpleCookieJar();
        final ExampleSet cookieSet = cookieSetInputPort.getDataOrNull(ExampleSet.class);
        if (cookieSet != null) {
            // The cookie set must have nominal "URL" and "Cookie" columns. Otherwise the run fails
            // before any request is made.
            Attribute urlAttribute = cookieSet.getAttributes().get(ATTRIBUTE_URL);
            if (urlAttribute == null) {
                throw new UserError(this, "web_automation.rest.url_attribute_missing");
            }
            if (!urlAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.url_attribute_must_be_nominal");
            }
            Attribute cookieAttribute = cookieSet.getAttributes().get(ATTRIBUTE_COOKIE);
            if (cookieAttribute == null) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_missing");
            }
            if (!cookieAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_must_be_nominal");
            }
            for (Example example : cookieSet) {
                // HttpUrl.parse returns null for a string it cannot parse as an HTTP or HTTPS URL.
                // The UserError reports the offending value.
                HttpUrl url = HttpUrl.parse(example.getNominalValue(urlAttribute));
                if (url == null) {
                    throw new UserError(this, "web_automation.rest.cookie_url_illegal",
                            example.getNominalValue(urlAttribute));
                }
                // Cookie.parse reads the cookie text in the context of the row's URL and returns
                // null if the text is not a valid cookie for it. The cookie is then stored under
                // that URL.
                Cookie cookie = Cookie.parse(url, example.getNominalValue(cookieAttribute));
                if (cookie == null) {
                    throw new UserError(this, "web_automation.rest.cookie_illegal",
                            example.getNominalValue(urlAttribute), example.getNominalValue(cookieAttribute));
                }
                cookieJar.storeCookie(url, cookie);
            }
        }
        // The header set is only validated here. Its rows are read again inside the request loop,
        // so each request gets every header row.
        final ExampleSet headerSet = headerSetInputPort.getDataOrNull(ExampleSet.class);
        Attribute nameAttribute = null;
        Attribute valueAttribute = null;
        if (headerSet != null) {
            nameAttribute = headerSet.getAttributes().get(ATTRIBUTE_HEADER);
            if (nameAttribute == null) {
                throw new UserError(this, "web_automation.rest.name_attribute_missing");
            }
            if (!nameAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.name_attribute_must_be_nominal");
            }
            valueAttribute = headerSet.getAttributes().get(ATTRIBUTE_VALUE);
            if (valueAttribute == null) {
                throw new UserError(this, "web_automation.rest.value_attribute_missing");
            }
            if (!valueAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.value_attribute_must_be_nominal");
            }
        }

        // The URL column is named by a parameter, not fixed. It must exist in the main set and be
        // nominal.
        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        Attribute urlAttribute = exampleSet.getAttributes().get(getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        if (urlAttribute == null) {
            throw new UserError(this, "web_automation.rest.url_request_attribute_missing",
                    getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        }
        if (!urlAttribute.isNominal()) {
            throw new UserError(this, "web_automation.rest.url_request_attribute_must_be_nominal",
                    getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        }
        Attribute connectionAttribute = null;
        RestConnectionConfigurable defaultConnection = null;
        // A connection column is used only when its parameter is set and not blank. Otherwise one
        // default connection serves every row. In that case defaultConnection stays non-null and
        // is the value copied into configurable each row.
        if (isParameterSet(PARAMETER_CONNECTION_ATTRIBUTE) && !getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE).isEmpty()) {
            connectionAttribute = exampleSet.getAttributes().get(getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            if (connectionAttribute == null) {
                throw new UserError(this, "web_automation.rest.connection_attribute_unknown",
                        getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            }
            if (!connectionAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.connection_attribute_must_be_nominal",
                        getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            }
        } else {
            defaultConnection = RestConnectionConfigurable.getDefaultConfigurable();
        }

        // Both result attributes are created before the loop, so every row has a place to receive
        // its code and body. The body is stored as a string and the code as an integer.
        Attribute responseAttribute = ExampleSetModifier.createAttribute(exampleSet,
                getParameterAsString(PARAMETER_RESPONSE_BODY_ATTRIBUTE), Ontology.STRING, false);
        Attribute codeAttribute = ExampleSetModifier.createAttribute(exampleSet,
                getParameterAsString(PARAMETER_CODE_ATTRIBUTE), Ontology.INTEGER, false);

        int row = 0;
        // Progress counts rows. It is advanced once per completed request at the end of each loop
        // pass.
        getProgress().setTotal(exampleSet.size());
        getProgress().setCheckForStop(true);
        RestConnectionConfigurable configurable;
        // the hidden connection parameters resolve the connection from the repository entry per row
        setParameter("connection_source", "repository");
        for (Example example : exampleSet) {
            // Each row starts from the default connection. When a connection column is used, that
            // default is null and is replaced just below.
            configurable = defaultConnection;
            if (connectionAttribute != null) {
                String connection = example.getNominalValue(connectionAttribute);
                // The row's value must be written into the connection_entry parameter before
                // getAdapter runs. The adapter reads the hidden connection parameters, so swapping
                // the order would resolve the previous row's entry. A null process passes a null
                // repository accessor.
                setParameter("connection_entry", connection);
                com.solrevex.Process process = getProcess();
                try {
                    configurable = (RestConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this,
                            PARAMETER_HIDDEN_CONNECTION, "RESTConnection",
                            process == null ? null : process.getRepositoryAccessor());
                } catch (ConfigurationException e) {
                    // A connection entry that cannot be turned into a configurable aborts the run.
                    // The error names the row's entry string and the cause's message.
                    throw new UserError(this, e, "web_automation.retrieve_configurable_failed", connection,
                            e.getMessage());
                }

            }
            Request.Builder builder = new Request.Builder();

            try {
                // The request URL is the connection's base URL and the row's value joined with no
                // separator. For example, a base ending in "/api" and a value of "/users/7" give
                // ".../api/users/7". A value without a leading slash would be glued directly onto
                // the base.
                builder.url(configurable.getBaseURL() + example.getValueAsString(urlAttribute));
            } catch (IllegalArgumentException e) {
                throw new UserError(this, e, "web_automation.io_error",
                        configurable.getBaseURL() + example.getValueAsString(urlAttribute), e.getMessage());
            }

            RequestBody body = null;

            // okhttp's requiresRequestBody is true for POST, PUT, PATCH, PROPPATCH and REPORT. For
            // every other method, body stays null and no body is sent.
            if (HttpMethod.requiresRequestBody(getParameterAsString(PARAMETER_METHOD))) {

                // The form branch needs both conditions: the content type must equal the form
                // type, and use_form_editor must be on. With the form type but the editor off, the
                // raw body text is sent under that content type.
                if (MIME_TYPES[0].equals(getParameterAsString(PARAMETER_BODY_CONTENT_TYPE))
                        && getParameterAsBoolean(PARAMETER_USE_FORM_EDITOR)) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    // Each list entry is an id/value pair from the form_editor parameter. Entries
                    // are added in list order, and the form builder encodes them.
                    for (String[] keyValue : getParameterList(PARAMETER_FORM_EDITOR)) {
                        formBuilder.add(keyValue[0], keyValue[1]);
                    }
                    body = formBuilder.build();
                } else {
                    // MediaType.parse returns null for an unparseable content type, and the body
                    // is then sent without one. The body text is required for these methods.
                    body = RequestBody.create(MediaType.parse(getParameterAsString(PARAMETER_BODY_CONTENT_TYPE)),
                            getParameterAsString(PARAMETER_BODY));
                }
            }
            // The same method name is used both to decide on a body and to build the request. The
            // body is therefore null for methods outside the body-requiring set.
            builder.method(getParameterAsString(PARAMETER_METHOD), body);

            // Headers from the parameter list are added first, then the header set rows. addHeader
            // appends rather than replaces, so a name given in both places is sent twice.
            List<String[]> headerValuePairs = getParameterList(PARAMETER_HEADERS);
            for (String[] headerValuePair : headerValuePairs) {
                builder.addHeader(headerValuePair[0], headerValuePair[1]);
            }
            if (headerSet != null) {
                for (Example headerExample : headerSet) {
                    // A header row is skipped when its name or its value reads as NaN. Only rows
                    // with both values present become headers.
                    if (!Double.isNaN(headerExample.getValue(nameAttribute))
                            && !Double.isNaN(headerExample.getValue(valueAttribute))) {
                        builder.addHeader(headerExample.getNominalValue(nameAttribute),
                                headerExample.getNominalValue(valueAttribute));
                    }
                }
            }


            // Each request is executed and its code and body are written back into the same row.
            // The compression flag and the cloned cookie jar go to makeCall along with the row's
            // connection.
            try {
                Request request = builder.build();
                Response response = HttpConnectionManager.makeCall(configurable, request,
                        getParameterAsBoolean(PARAMETER_ENABLE_COMPRESSION), cookieJar.clone());
                example.setValue(codeAttribute, response.code());
                example.setValue(responseAttribute, response.body().string());
            } catch (IOException e) {
                throw new UserError(this, e, "web_automation.io_error",
                        configurable.getBaseURL() + example.getValueAsString(urlAttribute), e.getMessage());
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
                    | KeyManagementException e) {
                throw new UserError(this, e, "web_automation.certificate_error", e.getMessage());
            }
            row++;
            getProgress().setCompleted(row);
        }
        // The input set itself is delivered, now carrying the two filled result attributes.
        exampleSetOutputPort.deliver(exampleSet);
    }


    /**
     * Builds the parameter list on top of the inherited ones, and all of these are made visible to
     * non-expert users. The connection parameters are appended last and hidden, so the setExpert
     * loop never reaches them. The display conditions follow doWork's branches: the content type
     * and body appear for body-carrying methods, and the form editor appears only with the form
     * content type.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_URL_ATTRIBUTE,
                "The attribute containing the url to make a call to.", exampleSetInputPort, false, Ontology.NOMINAL));
        // The connection column is optional. If it is left empty, doWork falls back to the default
        // connection for every row.
        types.add(new ParameterTypeAttribute(PARAMETER_CONNECTION_ATTRIBUTE,
                "If this optional attribute is selected, then the attribute needs to contain a repository url to a "
                        + "REST Connection. This is used for the respective call. The base URL and all rates, authentication is hence used from there. If not, the url attributes is interpreted as absolute URL.",
                exampleSetInputPort, true, Ontology.NOMINAL));
        types.add(new ParameterTypeString(PARAMETER_RESPONSE_BODY_ATTRIBUTE,
                "The attribute name of the newly created attribute that will contain the response body.", "Response"));
        types.add(new ParameterTypeString(PARAMETER_CODE_ATTRIBUTE,
                "The attribute name of the newly created attribute that will contain the response code.",
                "ResponseCode"));

        types.add(new ParameterTypeList(PARAMETER_HEADERS, "Sets the headers of the http request.",
                new ParameterTypeString("name", "The name of the header"),
                new ParameterTypeString("value", "The value of the header")));
        // The method list comes from HttpConnectionManager.METHODS. The same string is passed to
        // requiresRequestBody and Request.Builder.method in doWork.
        types.add(new ParameterTypeCategory(PARAMETER_METHOD, "Select the method for the http call.",
                HttpConnectionManager.METHODS, 1));
        ParameterType type = null;
        // The content type is a string category, so the listed MIME type is a suggestion and free
        // text is also taken. doWork passes whatever is entered to MediaType.parse.
        types.add(type = new ParameterTypeStringCategory(PARAMETER_BODY_CONTENT_TYPE,
                "The content type of the body according to RFC 2045.", MIME_TYPES));
        type.setOptional(true);
        // Two method conditions govern this field. The second names PUT, POST, PATCH, PROPPATCH
        // and REPORT, the same methods for which doWork builds a body.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS,
                false, 0, 3, 4, 5, 6, 7, 8));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS,
                true, HttpConnectionManager.METHOD_PUT, HttpConnectionManager.METHOD_POST,
                HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH,
                HttpConnectionManager.METHOD_REPORT));

        // The form editor toggle defaults to on. It only appears when the content type equals the
        // form type, matching the first half of doWork's form check.
        types.add(type = new ParameterTypeBoolean(PARAMETER_USE_FORM_EDITOR,
                "If checked, you can enter the single values of the form instead writing the body manually.", true));
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false,
                MIME_TYPES[0]));


        // The raw body is optional and plain text. It is read in doWork's non-form branch and sent
        // as given.
        types.add(type = new ParameterTypeText(PARAMETER_BODY, "If your method allows a body, you can enter it here.",
                TextType.PLAIN, true));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS,
                false, 0, 3, 4, 5, 6, 7, 8));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS,
                true, HttpConnectionManager.METHOD_PUT, HttpConnectionManager.METHOD_POST,
                HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH,
                HttpConnectionManager.METHOD_REPORT));
        // The body field shows when the form editor is off or the content type is not the form
        // type. These are exactly the cases where doWork sends the raw body instead of a form.
        type.registerDependencyCondition(new OrParameterCondition(this, false,
                new ParameterCondition[] { new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, false),
                        new NonEqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]) }));


        // The form pairs show only when both the form content type and the editor toggle are set.
        // Those are the two conditions of doWork's form branch.
        types.add(type = new ParameterTypeList(PARAMETER_FORM_EDITOR, "You can enter the form data here.",
                new ParameterTypeString("id", "The id of the form element."),
                new ParameterTypeString("value", "The value")));
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false,
                MIME_TYPES[0]));
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, true));

        // The compression flag is read per row and passed straight to makeCall.
        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_COMPRESSION,
                "If checked, the body will be gziped to send data in a compressed way.", false));

        // This loop runs before the connection parameters are added. It covers the inherited
        // parameters and those above, but not the hidden ones.
        for (ParameterType parameterType : types) {
            parameterType.setExpert(false);
        }

        // create configurable
        ParameterTypeConfigurable parameterTypeConfigurable = new ParameterTypeConfigurable(
                PARAMETER_HIDDEN_CONNECTION, "A hidden configurable connectin which is not used.", "RESTConnection");
        // These hidden parameters back the per-row lookup. doWork sets connection_source and
        // connection_entry, then asks ConnectionAdapterHandler for PARAMETER_HIDDEN_CONNECTION, so
        // they must stay in the list even though users never see them.
        List<ParameterType> parameterTypes = ConnectionAdapterHandler.getConnectionParameters(this,
                PARAMETER_HIDDEN_CONNECTION, parameterTypeConfigurable);
        for (ParameterType parameterType : parameterTypes) {
            parameterType.setHidden(true);
            types.add(parameterType);
        }
        return types;

    }

    /**
     * Supplies the product information that LicensedOperator uses for the licensing decision
     * passed into doWork.
     */
    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
