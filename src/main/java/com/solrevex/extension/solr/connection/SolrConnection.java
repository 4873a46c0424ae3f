/*
 * Wraps a Solr server connection whose settings come from getParameter. It lazily builds one
 * cached HttpSolrClient for the server's base URL, plus short-lived clients for single
 * collections, and caches the collection list and per-collection field maps fetched through
 * SolrOperatorUtil. All cached state is guarded by cacheLock and dropped together by clearCaches,
 * which the test action, the reset action and cleanUp each call, so the next request rebuilds
 * everything from the current parameters. When uses_authentication is true, every HTTP request
 * carries a Basic authorization header added by the inner interceptor.
 */
package com.solrevex.extension.solr.connection;

import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrException;

public class SolrConnection extends ConnectionAdapter {

    /**
     * Sends the credentials up front: the header is added to every outgoing request instead of
     * waiting for the server to answer with a 401 challenge.
     */
    private class BasicAccessAuthenticator implements HttpRequestInterceptor {

        private final UsernamePasswordCredentials credentials;

        public BasicAccessAuthenticator(String user, String password) {
            credentials = new UsernamePasswordCredentials(user, password);
        }

        @Override
        public void process(final HttpRequest request, HttpContext context) throws HttpException {
            // A fresh scheme per request, so no authentication state is carried between requests.
            BasicScheme basicScheme = new BasicScheme();
            Header header = basicScheme.authenticate(credentials, request, context);
            request.addHeader(header);
        }
    }

    /**
     * Guards httpSolrClient, collections, collectionFields and dynamicCollectionFields, and the
     * swap of the two maps in clearCaches.
     */
    private Object cacheLock = new Object();
    private static final String I18N_ACT_CACHE_ICO = I18N.getGUIMessage("configurable.action.clear_solr_cache.icon");
    private static final String I18N_ACT_CACHE_NAME = I18N.getGUIMessage("configurable.action.clear_solr_cache.label");
    private static final String I18N_ACT_CACHE_TIP = I18N.getGUIMessage("configurable.action.clear_solr_cache.tip");
    private static final String I18N_ERR_ARG_COLLECTION_NAME = I18N.getErrorMessage("error.solr.argument_not_set", "collectionName");
    private static final String I18N_ERR_SERVER_PARAM = I18N.getErrorMessage("error.solr.server_url_parameters");
    private static final String I18N_ERR_SERVER_URL = I18N.getErrorMessage("error.solr.server_url_missing");
    private static final String I18N_MSG_CON_SUCC = I18N.getGUIMessage("gui.solr.action.message.connection.success");
    private static final String I18N_MSG_RESET_SUCC = I18N.getGUIMessage("gui.solr.action.message.reset.success");
    /**
     * Filled once in the constructor with the cache-reset action; getActions hands out this same
     * list.
     */
    private List<ConfigurableAction> actionList;
    /**
     * Cached field lists and collection names of the solr server, kept until the caches are
     * cleared (e.g. by user action).
     */
    private Map<String, Map<String, SolrFieldInfo>> collectionFields = new HashMap<>();
    /**
     * Null means the list has not been fetched since the last clearCaches; getCollections fills
     * it.
     */
    private List<String> collections;
    /**
     * Per collection, holds only the fields that the dynamic-field request adds beyond
     * collectionFields; getCollectionFields merges the base fields into it when reading.
     */
    private Map<String, Map<String, SolrFieldInfo>> dynamicCollectionFields = new HashMap<>();
    /**
     * Client for the server's base URL, created lazily by getSolrClient() and closed and set to
     * null by clearCaches.
     */
    private HttpSolrClient httpSolrClient;
    private TestConfigurableAction testAction = new TestConfigurableAction() {

        public ActionResult doWork() {

            ActionResult.Result result = ActionResult.Result.NONE;
            String message = null;

            // Drops the cached client first, so the test builds a new one from the current
            // parameters rather than reusing one built from older settings.
            clearCaches();

            synchronized (cacheLock) {
                String url = getParameter("server_url");
                // Checked here so the user sees the plain parameter error; otherwise
                // createHttpSolrClient would throw it and it would be reported under the generic
                // server-URL failure message.
                if (url != null && url.contains("?")) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N_ERR_SERVER_PARAM;
                    return new SimpleActionResult(message, result);
                }
                try {
                    httpSolrClient = getSolrClient();
                } catch (ConfigurationException | SolrException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage("gui.solr.action.message.request.failure.server_url", e);
                    return new SimpleActionResult(message, result);
                }

                List<String> tmpCollections;
                try {
                    // validate the base URL before requesting the collections
                    new URL(httpSolrClient.getBaseURL());
                    tmpCollections = null;
                } catch (MalformedURLException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage("gui.solr.action.message.request.failure.server_url", e);
                    return new SimpleActionResult(message, result);
                }

                try {
                    tmpCollections = SolrOperatorUtil.getCollections(httpSolrClient);
                } catch (SolrServerException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage("gui.solr.action.message.request.failure.server", e);
                } catch (IOException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage("gui.solr.action.message.request.failure.low_level", e);
                } catch (SolrException e) {
                    // A 401 gets its own message pointing at the credentials; any other remote
                    // code is passed into the message.
                    if (e.code() == 401) {
                        result = ActionResult.Result.FAILURE;
                        message = I18N.getGUIMessage("gui.solr.action.message.request.failure.remote_unauthorized", e);
                    } else {
                        result = ActionResult.Result.FAILURE;
                        message = I18N.getGUIMessage("gui.solr.action.message.request.failure.remote", e.code(), e);
                    }
                }

                // Any non-null list, even an empty one, counts as a working connection; after an
                // exception tmpCollections stays null and the failure set in the catch block is
                // kept.
                if (tmpCollections != null) {
                    result = ActionResult.Result.SUCCESS;
                    message = I18N_MSG_CON_SUCC;
                }
            }
            return new SimpleActionResult(message, result);
        }
    };

    /**
     * Registers a single action that clears all caches without opening a dialog, since hasUI
     * returns false.
     */
    public SolrConnection() {
        actionList = new LinkedList<>();
        ConfigurableAction resetSolrFieldsAction = new ConfigurableAction() {

            @Override
            public ActionResult doWork() {

                String url = getParameter("server_url");
                LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.clearing_cache"), url);
                clearCaches();
                ActionResult.Result result = ActionResult.Result.SUCCESS;
                String message = I18N_MSG_RESET_SUCC;
                return new SimpleActionResult(message, result);
            }

            @Override
            public String getIconName() {
                return I18N_ACT_CACHE_ICO;
            }

            @Override
            public String getName() {
                return I18N_ACT_CACHE_NAME;
            }

            @Override
            public String getTooltip() {
                return I18N_ACT_CACHE_TIP;
            }

            @Override
            public boolean hasUI() {
                return false;
            }

        };
        actionList.add(resetSolrFieldsAction);
    }

    @Override
    public Collection<ConfigurableAction> getActions() {
        return actionList;
    }

    /**
     * Fetches and caches the base field map per collection, then, when dynamic fields are asked
     * for, a second map holding only the extra fields. Each request uses its own collection
     * client, which is closed afterwards.
     */
    public Map<String, SolrFieldInfo> getCollectionFields(String collectionName, boolean addDynamicFields)
            throws SolrServerException, IOException, ConfigurationException {
        if (collectionName == null) {
            throw new IllegalArgumentException(I18N_ERR_ARG_COLLECTION_NAME);
        }
        synchronized (cacheLock) {
            if (!collectionFields.containsKey(collectionName)) {
                // The try-with-resources closes this per-collection client, and through the
                // subclass in createHttpSolrClient its connection pool, once the fields are read.
                try (HttpSolrClient client = getSolrClient(collectionName)) {
                    Map<String, SolrFieldInfo> fieldInfoMap = SolrOperatorUtil.requestSolrFields(client, false);
                    collectionFields.put(collectionName, fieldInfoMap);
                }
            }
            if (addDynamicFields && !dynamicCollectionFields.containsKey(collectionName)) {
                Map<String, SolrFieldInfo> fieldInfoMap;
                try (HttpSolrClient client = getSolrClient(collectionName)) {
                    fieldInfoMap = SolrOperatorUtil.requestSolrFields(client, true);
                }
                // remove all fields that are already in collectionFields
                Set<String> keys = new HashSet<>(fieldInfoMap.keySet());
                // Iterates over a copy of the keys, because removing from fieldInfoMap while
                // iterating its own key set would throw ConcurrentModificationException. Example:
                // base fields {id, name} and a dynamic reply of {id, name, attr_x} leave {attr_x}
                // stored.
                for (String key : keys) {
                    if (collectionFields.get(collectionName).containsKey(key)) {
                        fieldInfoMap.remove(key);
                    }
                }
                dynamicCollectionFields.put(collectionName, fieldInfoMap);
                LogService.getRoot().info(I18N.getGUIMessage("gui.solr.added_additional_fields", fieldInfoMap.keySet()));
            }
            if (addDynamicFields) {
                Map<String, SolrFieldInfo> returnFields = dynamicCollectionFields.get(collectionName);
                // putAll writes the base fields into the cached dynamic map itself, so later calls
                // return the same map already holding both sets; base entries overwrite dynamic
                // ones with the same key.
                returnFields.putAll(collectionFields.get(collectionName));
                return (returnFields);
            } else {
                return collectionFields.get(collectionName);
            }
        }
    }

    public List<String> getCollections() throws SolrServerException, IOException, ConfigurationException {
        synchronized (cacheLock) {
            // Fetched through the base-URL client only once until clearCaches resets the field to
            // null.
            if (collections == null) {
                collections = SolrOperatorUtil.getCollections(this.getSolrClient());
            }
            return collections;
        }
    }

    public HttpSolrClient getSolrClient() throws ConfigurationException {
        synchronized (cacheLock) {
            // Built on first use only; a missing or empty server_url throws
            // ConfigurationException, and nothing is cached in that case.
            if (httpSolrClient == null) {
                String url = getParameter("server_url");
                LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.connecting_to_server", url));
                if (url != null && !url.isEmpty()) {
                    httpSolrClient = createHttpSolrClient(url);
                } else {
                    throw new ConfigurationException(I18N_ERR_SERVER_URL);
                }
            }
            return httpSolrClient;
        }
    }

    public HttpSolrClient getSolrClient(String collectionName) throws ConfigurationException {
        if (collectionName == null) {
            throw new IllegalArgumentException(I18N_ERR_ARG_COLLECTION_NAME);
        }
        String url = getParameter("server_url");
        if (url != null && !url.isEmpty()) {
            if (!url.endsWith("/")) {
                url = url + "/" + collectionName;
            } else {
                url = url + collectionName;
            }
            // a client of its own: the cached client keeps the server's base URL
            return createHttpSolrClient(url);
        } else {
            throw new ConfigurationException(I18N_ERR_SERVER_URL);
        }
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return testAction;
    }

    @Override
    public String getTypeId() {
        return "solr";

    }

    @Override
    public void cleanUp() {
        clearCaches();
    }

    /**
     * A failed close is only logged; the fields are reset anyway. New maps are assigned instead of
     * clearing the old ones, so maps already returned to callers keep their contents.
     */
    private void clearCaches() {
        synchronized (cacheLock) {
            if (httpSolrClient != null) {
                try {
                    httpSolrClient.close();
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, e.getMessage(), e);
                }
            }
            httpSolrClient = null;
            collections = null;
            collectionFields = new HashMap<>();
            dynamicCollectionFields = new HashMap<>();
        }
    }

    private HttpSolrClient createHttpSolrClient(String url) throws ConfigurationException {
        // A null or empty URL is a programming error (IllegalArgumentException), while a query
        // string in the URL is a settings error (ConfigurationException) that the caller reports
        // to the user.
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException(I18N_ERR_SERVER_URL);
        }
        if (url.contains("?")) {
            throw new ConfigurationException(I18N_ERR_SERVER_PARAM);
        }
        // parseBoolean yields false for null or any value other than "true" in any letter case, so
        // authentication is off unless it is set explicitly.
        boolean useAuth = Boolean.parseBoolean(getParameter("uses_authentication"));

        HttpSolrClient client;
        if (useAuth) {
            final String user = getParameter("user");
            final String password = getParameter("password");

            // Limits the pool to 128 connections in total and 32 per host, turns off following
            // redirects, and sends the credentials with every request through the interceptor.
            CloseableHttpClient httpClient = HttpClientBuilder.create().setMaxConnTotal(128).setMaxConnPerRoute(32)
                    .disableRedirectHandling().addInterceptorLast(new BasicAccessAuthenticator(user, password)).build();
            // closing the Solr client also closes this pool, which the client does not own
            client = new HttpSolrClient(new HttpSolrClient.Builder(url).withHttpClient(httpClient)) {

                @Override
                public void close() throws IOException {
                    // Closes the Solr client first, then the pool it was using.
                    super.close();
                    httpClient.close();
                }
            };
        } else {
            // Without authentication the builder supplies its own default HTTP client.
            client = new HttpSolrClient.Builder(url).build();
        }

        return client;
    }
}
