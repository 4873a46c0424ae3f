/*
 * Lazily builds one shared Config from the user settings and discards it whenever a setting under
 * the migration prefix changes. registerSettingsParameters declares each setting with a default
 * that may contain %{baseUrl}. readOnce resolves those placeholders on first use and caches the
 * result. The change listener installed by the enum constructor clears the cache, so the next
 * readOnce reads the settings again. readOnce and resetConfig both synchronize on the single
 * instance, so a reset cannot interleave with a read in progress. Settings should be registered
 * before readOnce, because readConfigFile calls replace and isBlank on the values without null
 * checks.
 */
package com.solrevex.extension.saas_migration.migration.utils;

import com.solrevex.extension.saas_migration.migration.config.Config;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.parameter.ParameterChangeListener;

public enum ConfigReader {
    INSTANCE;

    public static final String DEFAULT_BASE_URL = "https://cloud.solrevex.com";
    public static final String PARAMETER_SAAS_PREFIX = "solrevex.saas_migration.";
    private static final String DEFAULT_KEYCLOAK_REALM = "SolreVexSAAS";
    /**
     * Because the endpoint defaults use %{baseUrl}, changing only the base URL setting moves every
     * endpoint; e.g. base "B" turns "%{baseUrl}/auth" into "B/auth".
     */
    private static final String DEFAULT_KEYCLOAK_URL = "%{baseUrl}/auth";
    private static final String DEFAULT_PROJECTCATALOG_BACKEND_URL = "%{baseUrl}/pcbe/";
    private static final String DEFAULT_PROJECTCATALOG_FRONTEND_URL = "%{baseUrl}/pc/";
    private static final String DEFAULT_DATACATALOG_BACKEND_URL = "%{baseUrl}/dcbe/";
    private static final String DEFAULT_CONCATALOG_BACKEND_URL = "%{baseUrl}/ccbe/";
    /**
     * Template whose realm and auth server placeholders are filled in by readConfigFile; it is
     * also used when the stored JSON setting is blank.
     */
    private static final String DEFAULT_KEYCLOAK_JSON = "{\n" +
            "  \"realm\": \"%{keycloak.realm}\",\n" +
            "  \"auth-server-url\": \"%{keycloak.authServerUrl}\",\n" +
            "  \"ssl-required\": \"external\",\n" +
            "  \"resource\": \"project-catalog-frontend\",\n" +
            "  \"public-client\": true,\n" +
            "  \"use-resource-role-mappings\": true,\n" +
            "  \"enable-pkce\": true\n" +
            "}";

    private static final String PARAMETER_BASE_URL = "solrevex.saas_migration.base_url";
    private static final String PARAMETER_KEYCLOAK_REALM = "solrevex.saas_migration.keycloak_realm";
    private static final String PARAMETER_KEYCLOAK_AUTH_SERVER_URL = "solrevex.saas_migration.keycloak_auth_server_url";

    private static final String PARAMETER_PROJECT_CATALOG_BACKEND_URL = "solrevex.saas_migration.project_catalog_backend_url";
    private static final String PARAMETER_PROJECT_CATALOG_FRONTEND_URL = "solrevex.saas_migration.project_catalog_frontend_url";
    private static final String PARAMETER_DATA_CATALOG_BACKEND_URL = "solrevex.saas_migration.data_catalog_backend_url";
    private static final String PARAMETER_CONNECTION_CATALOG_BACKEND_URL = "solrevex.saas_migration.connection_catalog_backend_url";

    private static final String PARAMETER_KEYCLOAK_JSON = "solrevex.saas_migration.keycloak_json";

    /**
     * Cached output of readConfigFile; null means it has not been read yet or was reset. It is
     * only touched under the instance lock.
     */
    private Config config = null;

    /**
     * Runs once, when the enum constant is initialized on first access to ConfigReader; changes
     * made before that point need no reset because nothing is cached yet.
     */
    ConfigReader() {
        // ensure config reset after settings changed
        ParameterService.registerParameterChangeListener(new ParameterChangeListener() {
            @Override
            public void informParameterSaved() {
                // ignore
            }

            @Override
            public void informParameterChanged(String key, String value) {
                // Any key that starts with the prefix clears the cache, including keys this class
                // never reads; the listener only nulls the field, and the rebuild waits for the
                // next readOnce.
                if (key != null && key.startsWith(PARAMETER_SAAS_PREFIX)) {
                    ConfigReader.this.resetConfig();
                }
            }
        });
    }

    /**
     * Repeated calls return the same Config instance until a prefixed setting change resets it.
     */
    public synchronized Config readOnce() {
        if (config == null) {
            config = readConfigFile();
        }
        return config;
    }

    /**
     * Static and independent of the cache; each setting gets an empty description and its matching
     * default.
     */
    public static void registerSettingsParameters() {
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_BASE_URL, "", DEFAULT_BASE_URL));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_KEYCLOAK_REALM, "", DEFAULT_KEYCLOAK_REALM));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_KEYCLOAK_AUTH_SERVER_URL, "", DEFAULT_KEYCLOAK_URL));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_PROJECT_CATALOG_BACKEND_URL, "", DEFAULT_PROJECTCATALOG_BACKEND_URL));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_PROJECT_CATALOG_FRONTEND_URL, "", DEFAULT_PROJECTCATALOG_FRONTEND_URL));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_DATA_CATALOG_BACKEND_URL, "", DEFAULT_DATACATALOG_BACKEND_URL));
        ParameterService.registerParameter(new ParameterTypeString(PARAMETER_CONNECTION_CATALOG_BACKEND_URL, "", DEFAULT_CONCATALOG_BACKEND_URL));
        ParameterService.registerParameter(new ParameterTypeText(PARAMETER_KEYCLOAK_JSON, "", TextType.JSON, DEFAULT_KEYCLOAK_JSON));
    }

    private Config readConfigFile() {
        // The base URL itself is not placeholder-substituted, so a %{baseUrl} inside it would be
        // inserted as literal text.
        String baseUrl = ParameterService.getParameterValue(PARAMETER_BASE_URL);
        String projectCatalogBackendUrl = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_PROJECT_CATALOG_BACKEND_URL), baseUrl);
        String projectCatalogFrontendUrl = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_PROJECT_CATALOG_FRONTEND_URL), baseUrl);
        String dataCatalogBackendUrl = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_DATA_CATALOG_BACKEND_URL), baseUrl);
        String connectionCatalogBackendUrl = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_CONNECTION_CATALOG_BACKEND_URL), baseUrl);
        String keycloakRealm = ParameterService.getParameterValue(PARAMETER_KEYCLOAK_REALM);
        String authUrl = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_KEYCLOAK_AUTH_SERVER_URL), baseUrl);
        // A blank stored value falls back to the default template; the base substitution above
        // does not affect the default.
        String rawKeycloakJson = replaceBaseUrl(ParameterService.getParameterValue(PARAMETER_KEYCLOAK_JSON), baseUrl);
        if (rawKeycloakJson.isBlank()) {
            rawKeycloakJson = DEFAULT_KEYCLOAK_JSON;
        }
        // Worked case: with realm "R" and auth URL "B/auth", the default yields "realm": "R" and
        // "auth-server-url": "B/auth". The values are inserted raw, so quotes or backslashes in
        // them are not escaped for JSON.
        String keycloakJson = rawKeycloakJson
                .replace("%{baseUrl}", baseUrl)
                .replace("%{keycloak.authServerUrl}", authUrl)
                .replace("%{keycloak.realm}", keycloakRealm);

        return new Config(
                projectCatalogBackendUrl,
                projectCatalogFrontendUrl,
                dataCatalogBackendUrl,
                connectionCatalogBackendUrl,
                keycloakJson
        );
    }

    private String replaceBaseUrl(String rawValue, String baseUrl) {
        // String.replace substitutes every literal occurrence, with no regex interpretation.
        return rawValue.replace("%{baseUrl}", baseUrl);
    }

    /**
     * Called only from the change listener; it takes the same lock as readOnce.
     */
    private synchronized void resetConfig() {
        this.config = null;
    }
}
