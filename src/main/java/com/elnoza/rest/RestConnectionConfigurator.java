/*
 * Describes the REST connection type to the connection framework. A single shared instance ties
 * the type id and i18n key to RestConnectionConfigurable and builds the list of parameters a user
 * fills in. Username, password and token appear only for the authentication method they belong to.
 * The certificate options appear only when the base URL starts with https. The key constants are
 * the same strings RestConnectionConfigurable reads back, so renaming one changes what is stored.
 */
package com.elnoza.rest;

import com.elnoza.io.http.AbstractHTTPConnectionConfigurable;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.LinkedList;
import java.util.List;

public class RestConnectionConfigurator extends ConnectionAdapterHandler<RestConnectionConfigurable> {

    /**
     * The private constructor makes this the only instance, and it is the one the plugin's
     * initPlugin registers with ConnectionAdapterHandler.
     */
    public static final RestConnectionConfigurator INSTANCE = new RestConnectionConfigurator();

    public static final String BASE_I18N_KEY = "rest.connection";

    public static final String PARAMETER_CONNECTION_BASE_URL = "connection_base_url";
    public static final String PARAMETER_CONNECTION_USERNAME = "username";
    public static final String PARAMETER_CONNECTION_PASSWORD = "password";

    public static final String PARAMETER_CONNECT_TIMEOUT = "connection_timeout";
    public static final String PARAMETER_RESPONSE_TIMEOUT = "response_timeout";
    public static final String PARAMETER_ENABLE_CACHE = "enable_cache";

    public static final String PARAMETER_AUTHENTICATION_METHOD = "authentication_method";
    public static final String PARAMETER_TOKEN = "token";
    public static final String PARAMETER_RATE_LIMIT = "rate_limit";
    public static final String PARAMETER_CERTIFCATE_TYPE = "certificate_type";
    public static final String PARAMETER_ADD_CERTIFICATE = "add_certificate";
    public static final String PARAMETER_CERTIFICATE = "certificate";
    public static final String PARAMETER_PASSPHRASE = "passphrase";

    
    /**
     * These arrays are kept aligned by index: description 0 is built from type 0, and
     * CERTIFICATE_TYPE_INDEX_PFX picks index 0 as the default category below.
     */
    public static final String[] CERTIFICATE_TYPES = { "PKCS12" };

    public static final String[] SUPPORTED_CERTIFICATE_EXTENSIONS = { "p12" };

    public static final String[] SUPPORTED_CERTIFICATE_EXTENSION_DESCRIPTIONS = { "certificate_type " + CERTIFICATE_TYPES[0] };

    /**
     * The index within {@link #CERTIFICATE_TYPES} which identifies the pfx format. Please adjust
     * value to match your defined index in the {@link #CERTIFICATE_TYPES} list.
     */
    public static final int CERTIFICATE_TYPE_INDEX_PFX = 0;

    private RestConnectionConfigurator() {
        // Passes the plugin's product name to the handler base class.
        super(PluginInitWebAutomationExtension.PRODUCT_NAME);
    }

    @Override
    public Class<RestConnectionConfigurable> getConfigurableClass() {
        return RestConnectionConfigurable.class;
    }

    @Override
    public String getTypeId() {
        return RestConnectionConfigurable.TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return BASE_I18N_KEY;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        // The parameters are returned in the order they are added here.
        List<ParameterType> list = new LinkedList<>();

        list.add(new ParameterTypeString(PARAMETER_CONNECTION_BASE_URL, "The url to the hosting server instance."));

        // Default index 0 selects the first authentication method, matching the fallback in
        // RestConnectionConfigurable.getAuthenticationMethod.
        list.add(new ParameterTypeCategory(PARAMETER_AUTHENTICATION_METHOD,
                "Here you can select an authentication method for your convenience. "
                        + "Please not that you can implement any scheme with iterated calls on operator level.",
                AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS, 0));
        ParameterType type;
        list.add(type = new ParameterTypeString(PARAMETER_CONNECTION_USERNAME, "The username for the connection."));
        // Username and password depend on the method at index 1 of AUTHENTICATION_METHODS, and the
        // token below depends on index 2. The order of that array therefore decides which fields
        // show up for each choice.
        type.registerDependencyCondition(new EqualTypeCondition(parameterHandler, PARAMETER_AUTHENTICATION_METHOD,
                AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS, true, new int[] { 1 }));

        list.add(type = new ParameterTypePassword(PARAMETER_CONNECTION_PASSWORD, "The password for this user."));
        type.registerDependencyCondition(new EqualTypeCondition(parameterHandler, PARAMETER_AUTHENTICATION_METHOD,
                AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS, true, new int[] { 1 }));

        list.add(type = new ParameterTypePassword(PARAMETER_TOKEN, "This is the OAuth token used to connect to the webservice, if configured."));
        type.registerDependencyCondition(
                new EqualTypeCondition(parameterHandler, PARAMETER_AUTHENTICATION_METHOD, AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS, true, new int[] { 2 }));

        // Both timeouts accept values from 1 up to Integer.MAX_VALUE and default to 60. The rate
        // limit below may be 0 and defaults to 0.
        list.add(new ParameterTypeInt(PARAMETER_CONNECT_TIMEOUT, "The timeout in seconds for establishing connections.", 1, Integer.MAX_VALUE, 60));
        list.add(new ParameterTypeInt(PARAMETER_RESPONSE_TIMEOUT, "The timeout in seconds waiting for a response.", 1, Integer.MAX_VALUE, 60));
        list.add(new ParameterTypeInt(PARAMETER_RATE_LIMIT,
                "The number of milliseconds between each single call. 0 disables any waiting.", 0, Integer.MAX_VALUE, 0));

        // The cache is offered as on by default; RestConnectionConfigurable reads this value with
        // Boolean.valueOf.
        list.add(new ParameterTypeBoolean(PARAMETER_ENABLE_CACHE, "Enable built in caching.", true));
        
        /**
         * Adding the possibility to add a certificate
         */
        type = new ParameterTypeBoolean(PARAMETER_ADD_CERTIFICATE,
                "Allows you to add a certificate to your request. In some cases they are used to avoid other authentication method.", false);
        // only show the boolean parameter if a connection with https protocol is chosen
        EqualStringCondition httpsBaseUrl = new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_BASE_URL, false, "") {

            @Override
            public boolean isConditionFullfilled() {
                try {
                    String baseUrl = this.parameterHandler.getParameterAsString(this.conditionParameter);
                    return baseUrl != null ? baseUrl.toLowerCase().startsWith("https") : false;
                } catch (UndefinedParameterError e) {
                    return false;
                }
            }
        };
        // The same httpsBaseUrl instance is reused in the conditions of the three certificate
        // parameters below, so they all follow one https rule.
        type.registerDependencyCondition(httpsBaseUrl);
        list.add(type);
        
        /**
         * Only display the certificate type parameter if a certificate should be added
         */
        type = new ParameterTypeCategory(PARAMETER_CERTIFCATE_TYPE, "Please select the type of certificate you want to add to your request.",
                CERTIFICATE_TYPES, CERTIFICATE_TYPE_INDEX_PFX);
        // The certificate type is shown only when the https condition holds and add_certificate is
        // true.
        type.registerDependencyCondition(new AndParameterCondition(parameterHandler, true, httpsBaseUrl,
                new BooleanParameterCondition(parameterHandler, PARAMETER_ADD_CERTIFICATE, true, true)));
        list.add(type);
        
        /**
         * Only display the file input for the certificate if a certificate should be added
         */
        type = new ParameterTypeFile(PARAMETER_CERTIFICATE, "Please select your certificate file.", true, SUPPORTED_CERTIFICATE_EXTENSIONS);
        // The certificate file uses the same combined condition as the certificate type and
        // accepts the p12 extension listed in SUPPORTED_CERTIFICATE_EXTENSIONS.
        type.registerDependencyCondition(new AndParameterCondition(parameterHandler, true, httpsBaseUrl,
                new BooleanParameterCondition(parameterHandler, PARAMETER_ADD_CERTIFICATE, true, true)));
        list.add(type);
        /**
         * Only display the certificate password parameter input for the certificate if a
         * certificate should be added. Adding a password is optional.
         */
        type = new ParameterTypePassword(PARAMETER_PASSPHRASE,
                "Please paste your passphrase with which your certificate is protected. Leave empty if no passphrase is set.");
        type.registerDependencyCondition(new AndParameterCondition(parameterHandler, false, httpsBaseUrl,
                new BooleanParameterCondition(parameterHandler, PARAMETER_ADD_CERTIFICATE, false, true)));
        list.add(type);
        
        // Clears the expert flag on every parameter in the list, including the certificate ones,
        // after all of them have been added.
        for (ParameterType typeI : list) {
            typeI.setExpert(false);
        }
        return list;
    }

}
