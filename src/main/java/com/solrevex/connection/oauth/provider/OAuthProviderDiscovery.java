package com.solrevex.connection.oauth.provider;

import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The OAuth providers by type: the Snowflake and Databricks providers, and those that a class
 * loader offers as services.
 */
public final class OAuthProviderDiscovery {

    private static final Map<String, Supplier<OauthValueProvider>> PROVIDERS = new ConcurrentHashMap<>(Map.of(
            OAuthSnowflakeProvider.TYPE, OAuthSnowflakeProvider::new,
            OAuthDatabricksProvider.TYPE, OAuthDatabricksProvider::new));

    private OAuthProviderDiscovery() {
    }

    /**
     * Adds the providers that the class loader declares as services of {@link OauthValueProvider}.
     */
    public static void loadAdditionalProviders(ClassLoader classLoader) {
        for (ServiceLoader.Provider<OauthValueProvider> provider
                : ServiceLoader.load(OauthValueProvider.class, classLoader).stream().toList()) {
            String type = provider.get().getType();
            if (PROVIDERS.putIfAbsent(type, () -> provider.get()) == null) {
                LogService.getRoot().fine("Loaded OAuth provider " + type);
            }
        }
    }

    /**
     * The known provider types, sorted.
     */
    public static List<String> availableProviderTypes() {
        List<String> types = new ArrayList<>(PROVIDERS.keySet());
        types.sort(null);
        return types;
    }

    /**
     * A new provider of the type, or null where the type is unknown.
     */
    public static OauthValueProvider instantiateProvider(String providerType) {
        Supplier<OauthValueProvider> supplier = providerType == null ? null : PROVIDERS.get(providerType);
        return supplier == null ? null : supplier.get();
    }
}
