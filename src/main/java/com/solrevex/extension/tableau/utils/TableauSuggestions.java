/*
 * Supplies value lists for three connection-dependent parameters: site content URLs, projects and
 * data source names. Each provider needs the operator to implement ConnectionProvider. It resolves
 * the connection's values, looks up the endpoint and credentials, and queries QueryCache; any
 * failure is logged and yields an empty list. The content URL provider stores its result in the
 * shared static contentUrls list. The project provider accepts a site ID other than the
 * connection's only if that ID is in this list, so site suggestions must be loaded first.
 */
package com.solrevex.extension.tableau.utils;

import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.webclient.QueryCache;
import com.solrevex.extension.tableau.webclient.TableauClient.Credentials;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TableauSuggestions {
    private static final String PARAMETER_PROJECT_NAME = "project_name";
    private static final String PARAMETER_CONTENT_URL= "site_id";
    /**
     * Shared by all operators and providers, empty until the first content URL suggestion call,
     * and replaced on each one.
     */
    private static List<String> contentUrls = new ArrayList<>();

    public static List<String> getContentUrls() {
        return contentUrls;
    }

    /**
     * Replaces the reference instead of copying, so callers holding the old list keep seeing its
     * previous values.
     */
    public static void setContentUrls(final List<String> contentUrls) {
        TableauSuggestions.contentUrls = contentUrls;
    }

    public static class ContentUrlSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(final Operator op, final ProgressListener pl) {
            try {
                List<String> suggestions;

                if (op instanceof ConnectionProvider) {
                    final ConnectionProvider connectionProvider = (ConnectionProvider) op;

                    // The connection's values after injectValues for this operator supply both the
                    // endpoint and the credentials looked up below.
                    final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                            .injectValues(connectionProvider.getConnectionSelector().getConnection(), op, false);

                    final String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
                    final Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);
                    final List<String> namesList = QueryCache.INSTANCE.tryGetContentUrls(endpoint, credentials);
                    // The cached list is copied before it is stored, so changes to contentUrls do
                    // not reach the cache entry. Sites are cached by endpoint and identifier only,
                    // so credentials for another site get the same list.
                    setContentUrls(new ArrayList<>(namesList));
                    suggestions = getContentUrls();
                } else {
                    LogService.getRoot().log(Level.WARNING, "Operator does not implement ConnectionProvider");
                    suggestions = new ArrayList<>();
                }

                return suggestions;
            } catch (final Exception e) {
                LogService.getRoot().log(Level.WARNING, "Exception occurred while fetching content URL suggestions", e);
                return new ArrayList<>();
            }
        }
    }

    public static class ProjectSuggestions implements SuggestionProvider<String> {

        @Override
        public List<String> getSuggestions(final Operator op, final ProgressListener pl) {
            try {
                List<String> suggestions;

                if (op instanceof ConnectionProvider) {
                    // When site_id names a site other than the connection's, the credentials are
                    // rebuilt with that site, so projects are listed from it.
                    String siteID = op.getParameterAsString(PARAMETER_CONTENT_URL);
                    final ConnectionProvider connectionProvider = (ConnectionProvider) op;

                    final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                            .injectValues(connectionProvider.getConnectionSelector().getConnection(), op, false);

                    final String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
                    Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);

                    // Check if the site ID is not empty or null, is different from the content url associated with the connection and is valid
                    if (siteID != null && siteID.length() > 0 && !siteID.equals(credentials.getContentUrl())) {
                        // Only IDs from the last content URL suggestion are accepted. If that list
                        // is empty because site suggestions were never loaded, any differing ID
                        // throws, and the catch below returns an empty list.
                        if(getContentUrls().contains(siteID)) {
                            credentials = new Credentials(credentials.getMethod(), credentials.getIdentifier(), credentials.getSecret(), siteID);
                        } else {
                            throw new Exception("Invalid site ID");
                        }
                    }

                    // Projects are cached per endpoint, site and identifier, so each site_id value
                    // gets its own cache entry.
                    final List<String> namesList = QueryCache.INSTANCE.tryGetProjects(endpoint, credentials);
                    suggestions = new ArrayList<>(namesList);
                } else {
                    LogService.getRoot().log(Level.WARNING, "Operator does not implement ConnectionProvider");
                    suggestions = new ArrayList<>();
                }

                return suggestions;
            } catch (final Exception e) {
                LogService.getRoot().log(Level.WARNING, "Exception occurred while fetching project suggestions", e);
                return new ArrayList<>();
            }
        }
    }

    public static class DataSourceNameSuggestions implements SuggestionProvider<String> {
        @Override
        public List<String> getSuggestions(final Operator op, final ProgressListener pl) {
            try {
                List<String> suggestions;

                if (op instanceof ConnectionProvider) {
                    // If this yields null, fetchDataSources skips the project lookup and passes an
                    // empty project ID.
                    String projectName = op.getParameterAsString(PARAMETER_PROJECT_NAME);
                    final ConnectionProvider connectionProvider = (ConnectionProvider) op;

                    final Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                            .injectValues(connectionProvider.getConnectionSelector().getConnection(), op, false);

                    final String endpoint = TableauConnectionHandler.lookupEndpoint(connection);
                    final Credentials credentials = TableauConnectionHandler.lookupCredentials(connection);
                    // Data sources are not cached, so each call signs in and queries again, using
                    // the connection's own site. A RuntimeException from fetchDataSources ends up
                    // in the catch below.
                    final List<String> namesList = QueryCache.INSTANCE.fetchDataSources(endpoint,credentials,projectName);

                    suggestions = new ArrayList<>(namesList);
                } else {
                    LogService.getRoot().log(Level.WARNING, "Operator does not implement ConnectionProvider");
                    suggestions = new ArrayList<>();
                }

                return suggestions;
            } catch (final Exception e) {
                LogService.getRoot().log(Level.WARNING, "Exception occurred while fetching Datasource suggestions", e);
                return new ArrayList<>();
            }
        }
    }
}
