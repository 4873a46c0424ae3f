package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.policies.DefaultRetryPolicy;
import com.datastax.driver.core.policies.ExponentialReconnectionPolicy;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates cluster and session.
 */
public class CassandraClient implements AutoCloseable {

    /**
     * the name of the connection parameter
     */
    public static final String PARAMETER_CASSANDRA_CLUSTER = "connection";

    /**
     * the name of the consistency_level parameter
     */
    public static final String PARAMETER_CONSISTENCY_LEVEL = "consistency_level";

    /**
     * Role name under which a delete looks up the key attribute when the example set has no id
     * attribute.
     */
    public static final String UUID_CQL_TYPE = "uuid";
    public static final String CQL_TYPE = "cql_type";

    private static final int RECONNECT_MAX_DELAY = 30000;
    private static final int RECONNECT_BASE_DELAY = 1000;

    private final Cluster.Builder clusterBuilder;
    private Session session;

    private final String keyspaceName;

    /**
     * Used when the client is built from a configurable alone; the operator constructor replaces
     * it with the operator's parameter.
     */
    private ConsistencyLevel conLevel = ConsistencyLevel.ONE;

    /**
     * ANY is left out here and kept only in the write list. QUORUM sits at index 3 in both lists,
     * which makes it the parameter default.
     */
    private static final ConsistencyLevel[] READ_CONSISTENCY_LEVELS = new ConsistencyLevel[]{ConsistencyLevel.ONE,
            ConsistencyLevel.TWO, ConsistencyLevel.THREE, ConsistencyLevel.QUORUM, ConsistencyLevel.ALL};
    private static final ConsistencyLevel[] WRITE_CONSISTENCY_LEVELS =
            new ConsistencyLevel[]{ConsistencyLevel.ONE, ConsistencyLevel.TWO, ConsistencyLevel.THREE,
                                   ConsistencyLevel.QUORUM, ConsistencyLevel.ALL, ConsistencyLevel.ANY};

    private Cluster cluster;

    private boolean closed = false;

    /**
     * Creates a {@link CassandraClient} with the given parameters. Uses a {@link CassandraClusterConfigurable} as
     * client configuration
     *
     * @param operator
     *         the operator asking for a connection, usually this (or the calling inner operator)
     * @throws UserError
     *         if the parameter could not be asked
     */
    public CassandraClient(Operator operator) throws UserError, ConfigurationException {
        // The adapter must be a CassandraClusterConfigurable, or the cast fails.
        this((CassandraClusterConfigurable) ConnectionAdapterHandler.getAdapter(operator, PARAMETER_CASSANDRA_CLUSTER,
                "cassandra-cluster"));
        setConsistencyLevel(operator);
    }

    /**
     * Creates a {@link CassandraClient} with the given parameters.
     *
     * @throws ConfigurationException
     *         if the configuration is incomplete
     */
    public CassandraClient(CassandraClusterConfigurable conf) throws ConfigurationException {
        clusterBuilder = Cluster.builder();
        // A secure bundle replaces contact points, port, reconnection, retry and compression
        // settings; only credentials and SSL are shared with the plain path.
        if (conf.usesSecureBundle()) {
            configureDataStax(conf, clusterBuilder);
        } else {
            configureCassandra(conf, clusterBuilder);
        }
        // configure pool options
        int concurrency = conf.getConcurrency();
        // Decides the number of connections needed to satisfy the concurrency level
        int maxRequestsPerConnection = 128;
        // Integer division rounds down: a concurrency of 1000 gives 7 connections, and a
        // concurrency of 100 gives 0, raised to 1 below.
        int maxConnections = concurrency / maxRequestsPerConnection;
        // Must have at least one active connection
        maxConnections = maxConnections > 0 ? maxConnections : 1;
        PoolingOptions pools = new PoolingOptions();
        // A new connection is opened only after this many requests are in flight on a local
        // connection.
        pools.setNewConnectionThreshold(HostDistance.LOCAL, concurrency);
        pools.setCoreConnectionsPerHost(HostDistance.LOCAL, maxConnections);
        pools.setMaxConnectionsPerHost(HostDistance.LOCAL, maxConnections);
        pools.setCoreConnectionsPerHost(HostDistance.REMOTE, maxConnections);
        pools.setMaxConnectionsPerHost(HostDistance.REMOTE, maxConnections);
        clusterBuilder.withPoolingOptions(pools);

        // The keyspace is checked after the builder is configured, so contact point, bundle and
        // credential errors are reported first. A constructed client always has a non-blank
        // keyspace.
        keyspaceName = conf.getKeyspaceName();
        if (keyspaceName == null || keyspaceName.trim().isEmpty()) {
            throw new ConfigurationException(I18N.getErrorMessage("error.cassandra.empty_keyspace"));
        }
    }

    public void setConsistencyLevel(Operator operator) throws UndefinedParameterError {
        // The value must be an exact enum constant name, or valueOf throws
        // IllegalArgumentException. The category choices are built from Enum::name, so they match.
        conLevel = ConsistencyLevel.valueOf(operator.getParameter(PARAMETER_CONSISTENCY_LEVEL));
    }

    private void configureDataStax(CassandraClusterConfigurable conf, Cluster.Builder clusterBuilder) throws ConfigurationException {
        configureAuthAndSSL(conf, clusterBuilder);

        String secureBundle = conf.getCloudSecureConnectBundle();
        // A blank path and a path to a file that does not exist are rejected separately, each with
        // its own message.
        if (StringUtils.isBlank(secureBundle)) {
            throw new ConfigurationException(I18N.getErrorMessage("error.no_secure_bundle_defined"));
        } else {
            File secureBundleFile = new File(secureBundle);
            if (!secureBundleFile.exists()) {
                throw new ConfigurationException(I18N.getErrorMessage("error.secure_bundle_file_does_not_exist"));
            }
            clusterBuilder.withCloudSecureConnectBundle(secureBundleFile);
        }
    }

    private void configureCassandra(CassandraClusterConfigurable conf, Cluster.Builder clusterBuilder) throws ConfigurationException {
        String[] contactPoints = conf.getContactPoints();
        // A null or empty array is rejected before any other setting is applied.
        if (contactPoints != null && contactPoints.length != 0) {
            clusterBuilder.addContactPoints(contactPoints);
        } else {
            throw new ConfigurationException(I18N.getErrorMessage("error.cassandra.no_contact_points_defined"));
        }

        clusterBuilder.withPort(conf.getPort());
        configureAuthAndSSL(conf, clusterBuilder);

        clusterBuilder.withReconnectionPolicy(new ExponentialReconnectionPolicy(RECONNECT_BASE_DELAY, RECONNECT_MAX_DELAY));
        clusterBuilder.withRetryPolicy(DefaultRetryPolicy.INSTANCE);

        // set compression options
        ProtocolOptions.Compression compression = ProtocolOptions.Compression.NONE;
        String confCompression = conf.getCompression();
        // A null setting counts as no compression. Matching is case-sensitive, and any value other
        // than "lz4" or "snappy" keeps NONE.
        if (confCompression == null) confCompression = "";
        switch (confCompression) {
            case "lz4":
                compression = ProtocolOptions.Compression.LZ4;
                break;
            case "snappy":
                compression = ProtocolOptions.Compression.SNAPPY;
                break;
        }
        clusterBuilder.withCompression(compression);
    }

    private void configureAuthAndSSL(CassandraClusterConfigurable conf, Cluster.Builder clusterBuilder) throws ConfigurationException {
        if (conf.isUsingAuthentication()) {
            String userName = conf.getUserName();
            String password = conf.getPassword();

            // Credentials made only of whitespace count as missing. They are checked only when
            // authentication is switched on.
            if (userName == null || userName.trim().isEmpty() || password == null || password.trim().isEmpty()) {
                throw new ConfigurationException(I18N.getErrorMessage("error.no_auth_data_defined"));
            }
            clusterBuilder.withCredentials(userName, password);
        }

        if (conf.useSSL()) {
            clusterBuilder.withSSL();
        }
    }

    /**
     * Tries to connect to Cassandra and returns an error message that can be displayed to the user if an error occurs
     * caused by the user.
     *
     * @return {@code null} if no error occurred. Otherwise the error message to output to the user.
     */
    public String testConnection() {
        // Opens the lazy session as a side effect, and it stays open until close. Any Throwable,
        // including a failed connect, is turned into the returned message.
        try {
            if (keyspaceName == null)
                return null;
            final Metadata md = getSession().getCluster().getMetadata();
            KeyspaceMetadata keyspace = md.getKeyspace(keyspaceName);
            if (keyspace != null) {
                return null;
            } else {
                return I18N.getErrorMessage("error.cassandra.unknown_keyspace", keyspaceName);
            }
        } catch (Throwable t) {
            return t.getLocalizedMessage();
        }
    }

    /**
     * @return A collection containing all the tables and their metadata from the keyspace that is used by the current
     * connection.
     */
    public Collection<TableMetadata> getTableMetadata() {
        if (keyspaceName == null) {
            return Collections.emptyList();
        }
        // The keyspace must be present in the cluster metadata, because getKeyspace returns null
        // for an unknown name.
        return getSession().getCluster().getMetadata().getKeyspace(keyspaceName).getTables();
    }

    /**
     * @return A collection containing all the tables and their metadata from the given keyspace
     */
    public Collection<TableMetadata> getTableMetadata(String keyspaceName) {
        return getSession().getCluster().getMetadata().getKeyspace(keyspaceName).getTables();
    }

    /**
     * @return A list of the metadata of all keyspaces.
     */
    public List<KeyspaceMetadata> getKeyspaceNames() {
        return getSession().getCluster().getMetadata().getKeyspaces();
    }

    /**
     * Executes the given Statement.
     *
     * @param statement
     *         the statement to execute
     * @return the result to the statement as {@link ResultSet}
     */
    public ResultSet execute(Statement statement) {
        // Overwrites any consistency level already set on the statement.
        statement.setConsistencyLevel(conLevel);
        return getSession().execute(statement);
    }

    /**
     * Executes the given statements as a single batch. The size of the batched statements should be reasonable.
     *
     * @param statements
     *         the statements to execute
     * @return {@link ResultSet} which should be empty
     */
    public ResultSet executeBatch(final List<RegularStatement> statements) {
        return execute(QueryBuilder.batch(statements.toArray(new RegularStatement[0])));
    }

    private Session connect(String keyspace) {
        // The cluster is kept in the field so that close can shut it down along with the session.
        cluster = clusterBuilder.build();
        if (keyspace != null) {
            // The session is bound to the keyspace, so unqualified table names resolve there.
            return cluster.connect(keyspace);
        } else {
            return cluster.connect();
        }
    }

    /**
     * @return a lazy connected {@link Session}.
     */
    public synchronized Session getSession() {
        // Synchronized so that concurrent callers share one session instead of each building a
        // cluster.
        if (session == null) {
            session = connect(keyspaceName);
        }
        return session;
    }

    public PreparedStatement createPreparedStatment(RegularStatement statement) {
        return getSession().prepare(statement);
    }

    @Override
    public void close() {
        // If no session was ever opened, both fields are null and only the flag is set.
        if (session != null) {
            session.close();
        }
        if (cluster != null) {
            cluster.close();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @param tableName
     *         the name of the table. The case is ignored
     * @return the metadata of the table in the database or {@code null} if it does not exist
     */
    public TableMetadata findTableMetadata(String tableName) {
        if (keyspaceName == null || tableName == null) {
            return null;
        }
        // Locale.US gives locale-independent case folding. The first table whose name matches
        // ignoring case wins.
        String lowerCaseTableName = tableName.toLowerCase(Locale.US);
        for (TableMetadata tmd : getTableMetadata(keyspaceName)) {
            if (lowerCaseTableName.equals(tmd.getName().toLowerCase(Locale.US))) {
                return tmd;
            }
        }
        return null;
    }

    /**
     * @return the corresponding CQL type of the value type of the attribute
     */
    public static DataType mapValueTypeToCQLType(AttributeMetaData attr) {
        // Order matters: numerical comes before nominal, and every remaining type that is not a
        // DATE subtype, such as date_time, maps to timestamp.
        if (attr.isNumerical()) {
            return DataType.cdouble();
        } else if (attr.isNominal()) {
            return DataType.text();
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attr.getValueType(), Ontology.DATE)) {
            return DataType.date();
        } else {
            return DataType.timestamp();
        }
    }

    /**
     * @return the corresponding value type to the given CQL type
     */
    public static int mapCQLTypeToValueType(DataType type) {
        // Any CQL type not listed falls to the generic ATTRIBUTE_VALUE.
        switch (type.getName()) {
            case BOOLEAN:
                return Ontology.BINOMINAL;
            case DECIMAL:
            case COUNTER:
                return Ontology.NUMERICAL;
            case BIGINT:
            case VARINT:
            case INT:
                return Ontology.INTEGER;
            case DOUBLE:
            case FLOAT:
                return Ontology.REAL;
            case DATE:
                return Ontology.DATE;
            case TIMESTAMP:
                return Ontology.DATE_TIME;
            case UUID:
            case ASCII:
            case BLOB:
            case TEXT:
            case VARCHAR:
            case TIMEUUID:
            case INET:
            case LIST:
            case MAP:
            case SET:
                return Ontology.NOMINAL;
            default:
                return Ontology.ATTRIBUTE_VALUE;
        }
    }

    /**
     * @return {@code true} if the type of the attribute is compatible with the column type.
     */
    public static boolean isValueTypeCompatible(AttributeMetaData attr, DataType dataType) {
        // Requires exact equality with no subtype check. A REAL attribute matches a double column
        // but not a decimal column, which maps to NUMERICAL.
        return attr.getValueType() == mapCQLTypeToValueType(dataType);
    }

    /**
     * Returns the connection parameters for the UI. Uses the parameters of {@link
     * ConnectionAdapterHandler#getConnectionParameters(Operator, String, ParameterTypeConfigurable)} but adds a
     * parameter for the consistency level.
     *
     * @param hasWriteConsistencyLevels
     *         if {@code true} then the {@link ConsistencyLevel#ANY} option is also returned
     * @return the parameters for the UI
     */
    public static List<ParameterType> getConnectionParameters(final boolean hasWriteConsistencyLevels,
                                                              final Operator operator) {
        ParameterTypeConfigurable clusterConfigurable =
                new ParameterTypeConfigurable(PARAMETER_CASSANDRA_CLUSTER, "", "cassandra-cluster");
        List<ParameterType> types = new ArrayList<>(ConnectionAdapterHandler.getConnectionParameters(operator,
                "cassandra-cluster", clusterConfigurable));

        List<ConsistencyLevel> availableLevels = Arrays
                .asList(hasWriteConsistencyLevels ? WRITE_CONSISTENCY_LEVELS : READ_CONSISTENCY_LEVELS);
        String[] consistencyLevels = availableLevels.stream().map(Enum::name).toArray(String[]::new);
        // QUORUM is in both lists, so the default index is always valid.
        int quorumIndex = availableLevels.indexOf(ConsistencyLevel.QUORUM);

        ParameterTypeCategory consistencyLevel =
                new ParameterTypeCategory(PARAMETER_CONSISTENCY_LEVEL, "Consistency level for querying Cassandra.",
                        consistencyLevels, quorumIndex);
        // Shown outside expert mode, so users always see the level.
        consistencyLevel.setExpert(false);
        types.add(consistencyLevel);

        return types;
    }
}
