/*
 * Describes the Splunk connection type to the connection framework: it ties the type id to
 * SplunkConnection and declares the four parameters a connection carries. SplunkConnection.login
 * reads the host, port, username and password through the key constants declared here.
 */
package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * The Splunk configurator for {@link SplunkConnection}.
 */
public class SplunkConfigurator extends ConnectionAdapterHandler<SplunkConnection> {

    /**
     * Also exposed as PluginInitSplunk.NAMESPACE and returned by SplunkConnection.getTypeId, so
     * changing it changes all of these.
     */
    public static final String TYPE_ID = "splunk";

    // parameter keys
    public static final String PARAMETER_HOST = "host";
    public static final String PARAMETER_PORT = "port";
    public static final String PARAMETER_USERNAME = "username";
    public static final String PARAMETER_PASSWORD = "password";

    /**
     * Default constructor.
     */
    public SplunkConfigurator() {
        super(TYPE_ID);
    }

    @Override
    public Class<SplunkConnection> getConfigurableClass() {
        return SplunkConnection.class;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return "splunk.connection";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeString(PARAMETER_HOST, "The Splunk server host", false));

        // Accepts 0 to 65535 and defaults to 8089; login passes this value to Integer.parseInt, so
        // it is set as not optional.
        ParameterTypeInt port = new ParameterTypeInt(PARAMETER_PORT, "The Splunk server port", 0, 65535, 8089);
        port.setOptional(false);
        types.add(port);

        // Login sends the username and password only when the username is non-empty after
        // trimming; otherwise it connects without credentials.
        types.add(new ParameterTypeString(PARAMETER_USERNAME, "The Splunk username"));
        types.add(new ParameterTypePassword(PARAMETER_PASSWORD, "The Splunk password"));

        return types;
    }
}
