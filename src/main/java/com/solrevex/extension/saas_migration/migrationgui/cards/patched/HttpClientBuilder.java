package com.solrevex.extension.saas_migration.migrationgui.cards.patched;

/**
 * Builds the HTTP client of the Keycloak deployment from the adapter config's client settings (TLS, trust store,
 * client key store, proxy, connection pool), through the adapter library's own builder.
 */
public class HttpClientBuilder extends org.keycloak.adapters.HttpClientBuilder {
}
