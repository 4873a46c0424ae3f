/*
 * Immutable holder for the resolved service endpoint URLs and the client JSON text that
 * ConfigReader builds from the settings. Every value is fixed at construction and can only be read
 * through the getters.
 */
package com.solrevex.extension.saas_migration.migration.config;

public class Config {

    private final String projectCatalogBackendUrl;
    private final String projectCatalogFrontendUrl;
    private final String dataCatalogBackendUrl;
    private final String connectionCatalogBackendUrl;
    private final String keycloakJson;

    /**
     * Arguments are stored as given, with no null checks or trimming; ConfigReader passes values
     * whose %{baseUrl} placeholders are already substituted.
     */
    public Config(String projectCatalogBackendUrl,
                  String projectCatalogFrontendUrl,
                  String dataCatalogBackendUrl,
                  String connectionCatalogBackendUrl,
                  String keycloakJson) {
        this.projectCatalogBackendUrl = projectCatalogBackendUrl;
        this.projectCatalogFrontendUrl = projectCatalogFrontendUrl;
        this.dataCatalogBackendUrl = dataCatalogBackendUrl;
        this.connectionCatalogBackendUrl = connectionCatalogBackendUrl;
        this.keycloakJson = keycloakJson;
    }

    public String getProjectCatalogBackendUrl() {
        return projectCatalogBackendUrl;
    }

    public String getProjectCatalogFrontendUrl() {
        return projectCatalogFrontendUrl;
    }

    public String getDataCatalogBackendUrl() {
        return dataCatalogBackendUrl;
    }

    public String getConnectionCatalogBackendUrl() {
        return connectionCatalogBackendUrl;
    }

    /**
     * Holds a complete JSON document rather than a URL; as built by ConfigReader, its realm and
     * server placeholders are already filled in.
     */
    public String getKeycloakJson() {
        return keycloakJson;
    }
}
