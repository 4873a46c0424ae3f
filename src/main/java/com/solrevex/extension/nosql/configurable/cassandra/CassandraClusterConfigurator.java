/*
 * Defines the parameters of a Cassandra cluster connection and binds them to
 * CassandraClusterConfigurable, which reads them through the key constants declared here.
 * getParameterTypes builds each parameter with its type, range and default. parametersByGroup
 * sorts the keys into basic, authentication and advanced groups. getAdapter takes the adapter the
 * superclass builds and adjusts it in two ways. It derives the authentication flag from the
 * username, and it drops the main contact point when the contact point list is injected.
 */
package com.solrevex.extension.nosql.configurable.cassandra;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.nosql.PluginInitNoSQL;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.config.ConfigurationException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The handler for configured Cassandra clusters ({@link CassandraClusterConfigurable}).
 */
public class CassandraClusterConfigurator extends ConnectionAdapterHandler<CassandraClusterConfigurable> {

    // constants
    public static final String TYPE_ID = "cassandra-cluster"; // NOSONAR
    public static final String I18N_BASE_KEY = "cassandra_cluster"; // NOSONAR
    public static final String AUTH_GROUP = "authentication"; // NOSONAR
    public static final String ADVANCED_GROUP = "advanced"; // NOSONAR
    public static final String PARAMETER_MAIN_CONTANT_POINT = "main_contact_point"; // NOSONAR
    public static final String PARAMETER_CONTACT_POINTS = "contact_points"; // NOSONAR
    public static final String PARAMETER_CONTACT_POINT = "contact_point"; // NOSONAR
    public static final String PARAMETER_PORT = "port"; // NOSONAR
    public static final String PARAMETER_USES_AUTHENTICATION = "uses_authentication"; // NOSONAR
    public static final String PARAMETER_USERNAME = "username"; // NOSONAR
    public static final String PARAMETER_PASSWORD = "password"; // NOSONAR
    public static final String PARAMETER_COMPRESSION = "compression"; // NOSONAR
    /**
     * These names are the category values; their position in COMPRESSION_CATEGORIES defines their
     * index.
     */
    public static final String NO_COMPRESSION = "no compression"; // NOSONAR
    public static final String SNAPPY_COMPRESSION = "snappy"; // NOSONAR
    public static final String LZ4_COMPRESSION = "lz4"; // NOSONAR
    public static final String[] COMPRESSION_CATEGORIES = new String[]{NO_COMPRESSION, SNAPPY_COMPRESSION, LZ4_COMPRESSION};
    /**
     * Index 0 of COMPRESSION_CATEGORIES, so the default selects "no compression".
     */
    public static final int NO_COMPRESSION_INDEX = 0; // NOSONAR
    public static final String PARAMETER_USE_SSL = "use_ssl"; // NOSONAR
    public static final String PARAMETER_KEYSPACE_NAME = "keyspace"; // NOSONAR
    public static final String PARAMETER_CONCURRENCY = "concurrency"; // NOSONAR

    /** The handler whose type the Cassandra connection selector accepts. */
    public static final CassandraClusterConfigurator INSTANCE = new CassandraClusterConfigurator();

    /**
     * Create a new {@link CassandraClusterConfigurator}.
     */
    public CassandraClusterConfigurator() {
        // Passes the extension's "nosql" identifier to the superclass.
        super(PluginInitNoSQL.NOSQL);
    }

    @Override
    public Class<CassandraClusterConfigurable> getConfigurableClass() {
        return CassandraClusterConfigurable.class;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> parameterTypes = new LinkedList<>();

        // May be left empty; getContactPoints then starts directly with the list entries.
        parameterTypes.add(new ParameterTypeString(
                PARAMETER_MAIN_CONTANT_POINT,
                "Main contact point of a Cassandra cluster. A contact point is an address of a Cassandra node that" +
                        " the driver uses to discover the cluster topology.",
                false));

        // Each list entry is a plain string and is appended after the main contact point by
        // getContactPoints.
        parameterTypes.add(new ParameterTypeEnumeration(
                PARAMETER_CONTACT_POINTS,
                "<html>Add further contact points. Contact points are addresses of Cassandra nodes that the driver uses " +
                        "to discover the cluster topology.<br/> Only one contact point is required (the driver will retrieve " +
                        "the address of the other nodes automatically), <br/>but it is usually a good idea to provide more " +
                        "than one contact point, because if that single contact point is unavailable, the driver cannot " +
                        "initialize itself correctly.</html>",
                new ParameterTypeString(PARAMETER_CONTACT_POINT, "", false)));

        // Accepts 1 to Integer.MAX_VALUE with default 9042; getPort parses the stored value with
        // Integer.parseInt.
        parameterTypes.add(new ParameterTypeInt(
                PARAMETER_PORT,
                "Port for the connection pool (e.g. 9042).",
                1,
                Integer.MAX_VALUE,
                9042));

        ParameterTypeString keyspace = new ParameterTypeString(
                PARAMETER_KEYSPACE_NAME,
                "The keyspace that should be used.");
        // Marks the keyspace as required.
        keyspace.setOptional(false);
        parameterTypes.add(keyspace);

        parameterTypes.add(new ParameterTypeBoolean(
                PARAMETER_USES_AUTHENTICATION,
                "Check if authentication is enabled for the Cassandra cluster.",
                false,
                false));
        ParameterTypeString userName = new ParameterTypeString(
                PARAMETER_USERNAME,
                "Username that should be used to log in.",
                true);
        // Username and password both depend on the uses_authentication flag through the same kind
        // of condition.
        userName.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USES_AUTHENTICATION, true, true));
        parameterTypes.add(userName);
        ParameterTypePassword password = new ParameterTypePassword(
                PARAMETER_PASSWORD,
                "Password for the Cassandra cluster.");
        password.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USES_AUTHENTICATION, true, true));
        parameterTypes.add(password);

        parameterTypes.add(new ParameterTypeBoolean(
                PARAMETER_USE_SSL,
                "Enable SSL for connecting to Cassandra?",
                false));

        // The default index NO_COMPRESSION_INDEX selects "no compression".
        ParameterTypeCategory compression = new ParameterTypeCategory(
                PARAMETER_COMPRESSION,
                "Define what kind of compression should be used.",
                COMPRESSION_CATEGORIES,
                NO_COMPRESSION_INDEX,
                false);
        parameterTypes.add(compression);

        // Has no description text; range 1 to Integer.MAX_VALUE, default 25, read back through
        // getConcurrency.
        ParameterTypeInt concurrency = new ParameterTypeInt(
                PARAMETER_CONCURRENCY,
                "",
                1,
                Integer.MAX_VALUE,
                25);
        parameterTypes.add(concurrency);
        return parameterTypes;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return I18N_BASE_KEY;
    }

    @Override
    public Map<String, List<String>> parametersByGroup() {
        // LinkedHashMap keeps insertion order, so the groups always come out as basic,
        // authentication, advanced.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // "basic" is a literal here while the other two group names are constants; getAdapter
        // relies on this exact name.
        groups.put("basic", Arrays.asList(PARAMETER_MAIN_CONTANT_POINT, PARAMETER_CONTACT_POINTS,
                PARAMETER_PORT, PARAMETER_KEYSPACE_NAME));
        groups.put(AUTH_GROUP, Arrays.asList(PARAMETER_USES_AUTHENTICATION, PARAMETER_USERNAME, PARAMETER_PASSWORD));
        groups.put(ADVANCED_GROUP, Arrays.asList(PARAMETER_USE_SSL, PARAMETER_COMPRESSION, PARAMETER_CONCURRENCY));
        return groups;
    }

    @Override
    public CassandraClusterConfigurable getAdapter(ConnectionInformation connectionInformation, Operator operator) throws ConnectionAdapterException,
            ConfigurationException {
        CassandraClusterConfigurable result = super.getAdapter(connectionInformation, operator);

        // Overrides any stored flag: a non-empty username gives "true", and a null or empty one
        // gives "false". This setParameter call also closes the adapter's cached client.
        result.setParameter(PARAMETER_USES_AUTHENTICATION,
                String.valueOf(StringUtils.isNotEmpty(result.getParameter(PARAMETER_USERNAME))));

        // an injected contact point list replaces the main contact point
        if (connectionInformation.getConfiguration().getParameter("basic." + PARAMETER_CONTACT_POINTS).isInjected()) {
            // Clears the main point so getContactPoints returns only the injected list entries.
            result.setParameter(PARAMETER_MAIN_CONTANT_POINT, null);
        }

        return result;
    }
}
