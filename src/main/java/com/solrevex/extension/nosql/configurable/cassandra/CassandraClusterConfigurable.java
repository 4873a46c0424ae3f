/*
 * Exposes the stored parameters of one Cassandra cluster connection as typed values and keeps one
 * cached CassandraClient built from them. getClient creates the client lazily and reuses it until
 * it is closed. configure, setParameter and cleanUp each discard the cached client, so the next
 * getClient builds a fresh one from the current values. The test action opens its own client and
 * leaves the cached one alone. A single static lock guards every read and write of the cached
 * client.
 */
package com.solrevex.extension.nosql.configurable.cassandra;

import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.nosql.connection.datastax.AstraConnectionHandler;
import com.solrevex.extension.nosql.operator.cassandra.CassandraClient;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The configurable for Cassandra clusters created and used within SolreVex.
 */
public class CassandraClusterConfigurable extends ConnectionAdapter {

    /**
     * Cached client; null until the first getClient call and reset to null by closeConnection.
     */
    private CassandraClient cassandraClient = null;
    /**
     * Static, so this one lock serializes client creation and closing across all instances of this
     * class.
     */
    private static final Object CASSANDRA_CLIENT_LOCK = new Object();

    /**
     * Puts the main contact point first when it is set, then each entry decoded from the contact
     * point list; main "a" with listed "b" and "c" gives {"a", "b", "c"}.
     */
    public String[] getContactPoints() {
        List<String> contactPoints = new LinkedList<>();
        String mainPoint = getParameter(CassandraClusterConfigurator.PARAMETER_MAIN_CONTANT_POINT);
        if (mainPoint != null) {
            contactPoints.add(mainPoint);
        }
        contactPoints.addAll(Arrays.asList(
                ParameterTypeEnumeration.transformString2Enumeration(
                        getParameter(CassandraClusterConfigurator.PARAMETER_CONTACT_POINTS))));
        return contactPoints.toArray(new String[0]);
    }

    public boolean isUsingAuthentication() {
        // Boolean.parseBoolean yields true only for "true" in any case, so a missing value means
        // false.
        return Boolean.parseBoolean(getParameter(CassandraClusterConfigurator.PARAMETER_USES_AUTHENTICATION));
    }

    @Override
    public void configure(Map<String, String> parameters) {
        super.configure(parameters);
        // Drops the client built from the old values so later calls do not reuse it.
        closeConnection();
    }

    public String getUserName() {
        return getParameter(CassandraClusterConfigurator.PARAMETER_USERNAME);
    }

    public String getPassword() {
        return getParameter(CassandraClusterConfigurator.PARAMETER_PASSWORD);
    }

    public int getConcurrency() {
        // Integer.parseInt throws NumberFormatException when the value is missing or not numeric.
        return Integer.parseInt(getParameter(CassandraClusterConfigurator.PARAMETER_CONCURRENCY));
    }

    public String getKeyspaceName() {
        return getParameter(CassandraClusterConfigurator.PARAMETER_KEYSPACE_NAME);
    }

    public boolean useSSL() {
        return Boolean.parseBoolean(getParameter(CassandraClusterConfigurator.PARAMETER_USE_SSL));
    }

    public String getCompression() {
        return getParameter(CassandraClusterConfigurator.PARAMETER_COMPRESSION);
    }

    /** Whether the cluster is reached through a cloud secure connect bundle (set for Astra connections). */
    public boolean usesSecureBundle() {
        return Boolean.parseBoolean(getParameter(AstraConnectionHandler.PARAMETER_USES_SECURE_BUNDLE));
    }

    /** The path of the cloud secure connect bundle. */
    public String getCloudSecureConnectBundle() {
        return getParameter(AstraConnectionHandler.PARAMETER_SECURE_BUNDLE);
    }

    /**
     * The port used for the connection pool.
     * @return the configured port
     */
    public int getPort() {
        return Integer.parseInt(getParameter(CassandraClusterConfigurator.PARAMETER_PORT));
    }

    @Override
    public String getTypeId() {
        return CassandraClusterConfigurator.TYPE_ID;
    }

    @Override
    public void setParameter(String key, String value) {
        super.setParameter(key, value);
        // Any single parameter change also invalidates the cached client.
        closeConnection();
    }

    @Override
    public void cleanUp() {
        closeConnection();
    }

    private void closeConnection() {
        synchronized (CASSANDRA_CLIENT_LOCK) {
            if (cassandraClient != null) {
                cassandraClient.close();
                cassandraClient = null;
            }
        }
    }

    /**
     * Use this method instead of the public constructor to obtain a client for the given cluster configuration. This
     * method reuses the open client as long as it has not been closed.
     */
    public CassandraClient getClient() throws ConfigurationException {
        synchronized (CASSANDRA_CLIENT_LOCK) {
            // A client that was closed elsewhere is replaced instead of being returned.
            if (cassandraClient == null || cassandraClient.isClosed()) {
                cassandraClient = new CassandraClient(this);
            }
            return cassandraClient;
        }
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return new TestConfigurableAction() {
            @Override
            public ActionResult doWork() {
                // A separate client, closed by try-with-resources after the test, so the cached
                // client is neither used nor closed.
                try (CassandraClient client = new CassandraClient(CassandraClusterConfigurable.this)) {
                    String result = client.testConnection();
                    // testConnection returns null on success; any other value is the failure
                    // message shown to the user.
                    if (result == null) {
                        return new SimpleActionResult(
                                I18N.getGUILabel("configuration.cassandra.test.succeded"),
                                ActionResult.Result.SUCCESS);
                    } else {
                        return new SimpleActionResult(
                                result,
                                ActionResult.Result.FAILURE);
                    }

                } catch (Exception ex) {
                    // Exceptions, including a ConfigurationException from client creation, become
                    // a failure result carrying their message.
                    return new SimpleActionResult(ex.getLocalizedMessage(), ActionResult.Result.FAILURE);
                }
            }
        };
    }


}
