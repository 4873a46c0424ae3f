package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.extension.oauth.providers.OAuthConnectionConfig;

import java.util.List;

/**
 * Factory for creating new OAuth client connection information instances.
 */
public class OAuthConnectionFactory {

    /**
     * Creates a new {@link ConnectionInformation} with the provided name and basic connection info.
     *
     * @param name the name for the new connection
     * @return the newly created {@link ConnectionInformation}
     */
    public ConnectionInformation createNewConnection(final String name) {
        // start connection configuration
        ConnectionConfigurationBuilder configurationBuilder =
                new ConnectionConfigurationBuilder(name, OAuthClientConnectionHandler.TYPE);

        // add empty connection parameters
        List<ConfigurationParameter> basicGroup = List.of(
                ParameterUtility.getCPBuilder(OAuthConnectionConfig.PARAM_PROVIDER_TYPE)
                        .build()
        );
        // provider_type goes in the "basic" group, so its key is "basic.provider_type". The
        // validator, the tester and the value provider handler all read that key. Its value is
        // left empty until a provider is chosen.
        configurationBuilder.withKeys(OAuthConnectionConfig.GROUP_BASIC, basicGroup);

        // wrap into connection information
        return new ConnectionInformationBuilder(configurationBuilder.build()).build();
    }
}
