/*
 * Declares the solr connection type: its type id, i18n key base, the class it configures and the
 * four parameters each connection holds, registered under the Solr plugin's namespace.
 */
package com.solrevex.extension.solr.connection;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.solr.PluginInitSolr;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * The configurator of {@link SolrConnection}: the server URL and, when authentication is used, the user and password
 * sent with every request.
 */
public class SolrConnectionConfigurator extends ConnectionAdapterHandler<SolrConnection> {

    /**
     * The search operators ask for connections by the same literal "solr", so both must change
     * together.
     */
    public static final String TYPE_ID = "solr";

    public SolrConnectionConfigurator() {
        super(PluginInitSolr.SOLR_NAMESPACE);
    }

    @Override
    public Class<SolrConnection> getConfigurableClass() {
        return SolrConnection.class;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return "solr.connection";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeString("server_url", "The URL of the Solr server, e.g. http://localhost:8983/solr", false));
        types.add(new ParameterTypeBoolean("uses_authentication", "Whether the server asks for a user and password.", false));
        // User and password are declared whatever uses_authentication holds; nothing here makes
        // them depend on it.
        types.add(new ParameterTypeString("user", "The user name.", true));
        types.add(new ParameterTypePassword("password", "The password."));
        return types;
    }
}
