/*
 * Reads a REST connection's settings back out of the string parameters given to configure, under
 * the keys defined by RestConnectionConfigurator, and converts them to the types the HTTP
 * connection base class asks for. The URL, user, password and token getters turn a missing value
 * into an empty string. The numeric, boolean and certificate getters use the raw value directly.
 * getDefaultConfigurable builds an instance pre-filled with values for the timeouts, rate limit,
 * authentication method and credentials.
 */
package com.elnoza.rest;

import com.elnoza.io.http.AbstractHTTPConnectionConfigurable;

import java.io.File;
import java.util.HashMap;

public class RestConnectionConfigurable extends AbstractHTTPConnectionConfigurable {

    public static final String TYPE_ID = "RESTConnection";

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getUser() {
        String username = getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_USERNAME);

        return username != null ? username : "";
    }

    @Override
    public String getBaseURL() {
        String baseUrl = getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_BASE_URL);
        return baseUrl != null ? baseUrl : "";
    }

    @Override
    public String getPassword() {
        String password = getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_PASSWORD);
        return password != null ? password : "";
    }

    @Override
    public int getAuthenticationMethod() {
        String method = getParameter(RestConnectionConfigurator.PARAMETER_AUTHENTICATION_METHOD);
        // Maps the stored method name to its index in AUTHENTICATION_METHODS. A missing or unknown
        // name falls back to index 0, the same entry getDefaultConfigurable stores.
        for (int i = 0; i < AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS.length; i++) {
            if (AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[i].equals(method)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public String getToken() {
        String token = getParameter(RestConnectionConfigurator.PARAMETER_TOKEN);
        return token != null ? token : "";
    }


    @Override
    public long getConnectTimeout() {
        // Parsed with Integer.valueOf and widened to long. A missing or non-numeric value throws
        // NumberFormatException instead of falling back to a default.
        return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_CONNECT_TIMEOUT));
    }


    @Override
    public long getResponseTimeout() {
        // Same parsing as the connect timeout, so the same NumberFormatException applies to a
        // missing or non-numeric value.
        return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_RESPONSE_TIMEOUT));
    }


    @Override
    public int getRateLimit() {
        return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_RATE_LIMIT));
    }

    @Override
    public boolean isCacheEnabled() {
        // Boolean.valueOf yields true only for a case-insensitive "true"; null or any other text
        // gives false.
        return Boolean.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_ENABLE_CACHE));
    }

    /**
     * Values are stored as strings because configure takes a string map, and the getters parse
     * them back. For example, "10" comes back from getConnectTimeout as 10L.
     */
    public static final RestConnectionConfigurable getDefaultConfigurable() {
        HashMap<String, String> map = new HashMap<>();
        map.put(RestConnectionConfigurator.PARAMETER_RATE_LIMIT, "0");
        map.put(RestConnectionConfigurator.PARAMETER_RESPONSE_TIMEOUT, "10");
        map.put(RestConnectionConfigurator.PARAMETER_CONNECT_TIMEOUT, "10");
        map.put(RestConnectionConfigurator.PARAMETER_TOKEN, "");
        map.put(RestConnectionConfigurator.PARAMETER_AUTHENTICATION_METHOD, AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[0]);
        map.put(RestConnectionConfigurator.PARAMETER_CONNECTION_BASE_URL, "");
        map.put(RestConnectionConfigurator.PARAMETER_CONNECTION_PASSWORD, "");
        map.put(RestConnectionConfigurator.PARAMETER_CONNECTION_USERNAME, "");
        RestConnectionConfigurable configurable = new RestConnectionConfigurable();
        configurable.configure(map);
        return configurable;
    }
    
    @Override
    public boolean addCertificate() {
        // As with the cache flag, anything other than a case-insensitive "true" gives false.
        return Boolean.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_ADD_CERTIFICATE));
    }
    
    @Override
    public String getCertificateType() {
        return getParameter(RestConnectionConfigurator.PARAMETER_CERTIFCATE_TYPE);
    }
    
    @Override
    public File getCertificate() {
        // The stored path is wrapped in a File as is; nothing here checks that the file exists.
        return new File(getParameter(RestConnectionConfigurator.PARAMETER_CERTIFICATE));

    }
    
    @Override
    public String getPassphrase() {
        return getParameter(RestConnectionConfigurator.PARAMETER_PASSPHRASE);
    }

}
