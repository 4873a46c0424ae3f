/*
 * Validates an OAuth client connection. basic.provider_type must be non-blank and must name a
 * provider that OAuthProviderDiscovery can instantiate. After that, each parameter definition that
 * provider declares is checked against the connection's basic group. Errors are gathered into a
 * map from parameter path to message key, which becomes a failure result, or a success result when
 * the map is empty. A null connection or a null configuration gives ValidationResult.nullable.
 */
package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandler;
import com.solrevex.extension.oauth.providers.OAuthConnectionConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OAuthConnectionValidator {

    @FunctionalInterface
    interface HandlerLookup {
        ValueProviderHandler getHandler(String providerType);
    }

    /**
     * The same group.name key that the tester and flow service build inline, with a dot between
     * group and parameter name.
     */
    static final String PROVIDER_TYPE_KEY = OAuthConnectionConfig.GROUP_BASIC + "." + OAuthConnectionConfig.PARAM_PROVIDER_TYPE;
    static final String I18N_KEY_VALUE_PROVIDER_MISSING = "validation.value_provider_missing";

    public ValidationResult validate(final ConnectionInformation connectionInformation) {
        // Optional.map treats a null configuration like a null connection, so both cases end in
        // nullable.
        return Optional.ofNullable(connectionInformation)
                .map(ConnectionInformation::getConfiguration)
                .map(this::validateConfiguration)
                .orElse(ValidationResult.nullable());
    }

    ValidationResult validateConfiguration(final ConnectionConfiguration configuration) {
        String providerType = configuration.getValue(PROVIDER_TYPE_KEY);
        if (isBlank(providerType)) {
            // A null, empty or whitespace-only provider type is reported against the provider_type
            // path with the value_missing key.
            return createValidationError(PROVIDER_TYPE_KEY, "validation.value_missing");
        }

        return validateProviderParameters(configuration, providerType);
    }

    ValidationResult validateProviderParameters(final ConnectionConfiguration configuration, final String providerType) {
        // An unknown provider type is reported against the provider_type path with a different
        // key, value_provider_missing.
        var provider = OAuthProviderDiscovery.instantiateProvider(providerType);
        if (provider == null) {
            return createValidationError(PROVIDER_TYPE_KEY, I18N_KEY_VALUE_PROVIDER_MISSING);
        }

        // The provider may return null definitions; collectParameterErrors treats that as no
        // errors, so validation then succeeds.
        List<ValueProviderParameter> parameterDefinitions = provider.getParameterDefinition();
        Map<String, String> errors = collectParameterErrors(configuration, parameterDefinitions);

        return errors.isEmpty()
                ? ValidationResult.success("validation.success")
                : ValidationResult.failure("validation.failed", errors);
    }

    Map<String, String> collectParameterErrors(final ConnectionConfiguration configuration,
                                               final List<ValueProviderParameter> parameterDefinitions) {
        if (parameterDefinitions == null) {
            return Collections.emptyMap();
        }

        // The LinkedHashMap keeps errors in the order of the provider's parameter definitions.
        // Because errors::put is the callback, a second error for the same key replaces the first.
        Map<String, String> errors = new LinkedHashMap<>();
        // Each parameter is looked up only in the basic group, so values stored in any other group
        // are not checked here.
        parameterDefinitions.forEach(parameter ->
                ParameterUtility.validateParameterValue(
                        OAuthConnectionConfig.GROUP_BASIC,
                        parameter.getName(),
                        configuration,
                        errors::put
                )
        );

        return errors;
    }

    /**
     * Builds a failure with exactly one entry, used for the two provider_type errors that stop
     * validation early.
     */
    ValidationResult createValidationError(final String parameterPath, final String errorMessage) {
        Map<String, String> errors = new LinkedHashMap<>();
        errors.put(parameterPath, errorMessage);
        return ValidationResult.failure("validation.failed", errors);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
