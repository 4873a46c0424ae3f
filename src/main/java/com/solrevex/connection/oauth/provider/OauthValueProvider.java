package com.solrevex.connection.oauth.provider;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;
import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;

import java.util.List;
import java.util.Map;

/**
 * An OAuth provider: the parameters of its clients, the authorization code flow and the token
 * property into which a fresh access token is injected.
 */
public interface OauthValueProvider extends ValueProvider {

    /**
     * The parameters that a client of this provider sets, with their defaults.
     */
    List<ValueProviderParameter> getParameterDefinition();

    /**
     * The connection key ("group.name") that receives the access token.
     */
    String getTokenProperty();

    void setParameterMap(Map<String, ValueProviderParameter> parameterMap);

    /**
     * Sets the parameters from a client connection's values, keyed "group.name".
     */
    void setCPParameterMap(Map<String, ConfigurationParameter> parameterMap);

    /**
     * A new access token for the refresh token.
     */
    TokenDto getAccessToken(String refreshToken);

    /**
     * The names of the parameters kept out of view.
     */
    default List<String> getHiddenParameterNames() {
        return List.of();
    }

    /**
     * The extra connection values that a connection using this provider needs.
     */
    List<UXFineGrainedConfigurationParameter> getAdvancedParameters();

    /**
     * The address at which the user authorizes the client.
     */
    String authorize(OauthDto oauthDto);

    /**
     * Exchanges the code that the authorization returned for tokens.
     */
    TokenDto exchangeAuthForToken(String code, OauthDto oauthDto);

    /**
     * The client's values for the flow, read from the parameters.
     */
    OauthDto getDtoFromParameters();
}
