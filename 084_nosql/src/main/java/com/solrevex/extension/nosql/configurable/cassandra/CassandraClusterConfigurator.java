package com.solrevex.extension.nosql.configurable.cassandra;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

/**
 * Configurator class that stores connection parameter information for a Cassandra cluster.
 *
 * The parameter are:
 * <ul>
 *     <li>{@value #PARAMETER_MAIN_CONTANT_POINT} – main contact point of a Cassandra cluster. A contact point is an address of a Cassandra node that the driver uses to discover the cluster topology.</li>
 *     <li>{@value #PARAMETER_CONTACT_POINTS} – a list of additional contact points. Contact points are addresses of Cassandra nodes that the driver uses to discover the cluster topology.</li>
 *     <li>{@value #PARAMETER_PORT} – port for the connection pool (e.g. 9042).</li>
 *     <li>{@value #PARAMETER_KEYSPACE_NAME} - the keyspace that should be used.</li>
 *     <li>{@value #PARAMETER_USES_AUTHENTICATION} – check if authentication is enabled for the Cassandra cluster.</li>
 *     <li>{@value #PARAMETER_USERNAME} – the username for the cluster user.</li>
 *     <li>{@value #PARAMETER_PASSWORD} – the password for the cluster user.</li>
 *     <li>{@value #PARAMETER_USE_SSL} – check if SSL should be used.</li>
 *     <li>{@value #PARAMETER_COMPRESSION} – what kind of compression should be used (one of {@value #NO_COMPRESSION}, {@value #SNAPPY_COMPRESSION}, and {@value #LZ4_COMPRESSION}.</li>
 *     <li>{@value #PARAMETER_CONCURRENCY} – the concurrency level.</li>
 * </ul>
 *
 * @see CassandraClusterConfigurable
 */
public class CassandraClusterConfigurator extends AbstractConfigurator<CassandraClusterConfigurable> {

	/** type ID for this configuration */
	public static final String TYPE_ID = "cassandra-cluster";

	/** I18N base key */
	public static final String I18N_BASE_KEY = "cassandra_cluster";

	/** main contact point parameter key */
	public static final String PARAMETER_MAIN_CONTANT_POINT = "main_contact_point";

	/** contact points parameter key */
	public static final String PARAMETER_CONTACT_POINTS = "contact_points";

	/** contact point parameter key */
	public static final String PARAMETER_CONTACT_POINT = "contact_point";

	/** port parameter key */
	public static final String PARAMETER_PORT = "port";

	/** uses authentication parameter key */
	public static final String PARAMETER_USES_AUTHENTICATION = "uses_authentication";

	/** username connectionParameter key */
	public static final String PARAMETER_USERNAME = "username";

	/** password connectionParameter key */
	public static final String PARAMETER_PASSWORD = "password";

	/** compression connectionParameter key. */
	public static final String PARAMETER_COMPRESSION = "compression";

	/** compression NO_COMPRESSION value. */
	public static final String NO_COMPRESSION = "no compression";

	/**
	 * compression SNAPPY_COMPRESSION value.
	 */
	public static final String SNAPPY_COMPRESSION = "snappy";

	/** compression LZ4_COMPRESSION value. */
	public static final String LZ4_COMPRESSION = "lz4";

	/** List of all COMPRESSION */
	private static final String[] COMPRESSION_CATEGORIES = { NO_COMPRESSION, SNAPPY_COMPRESSION, LZ4_COMPRESSION };

	/**
	 * Position of NO_COMPRESSION in COMPRESSION_CATEGORIES. It must stay in step with the order of
	 * that array.
	 */
	public static final int NO_COMPRESSION_INDEX = 0;

	/** SSL connectionParameter key */
	public static final String PARAMETER_USE_SSL = "use_ssl";

	/** keyspace connectionParameter key */
	public static final String PARAMETER_KEYSPACE_NAME = "keyspace";

	/** concurrency connectionParameter key */
	public static final String PARAMETER_CONCURRENCY = "concurrency";

	@Override
	public Class<CassandraClusterConfigurable> getConfigurableClass() {
		return CassandraClusterConfigurable.class;
	}

	/**
	 * The handler is passed to the dependency conditions so they read the uses_authentication
	 * value of the configuration being edited.
	 */
	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<>();

		//contact points
		types.add(new ParameterTypeString(PARAMETER_MAIN_CONTANT_POINT, "Main contact point of a Cassandra cluster. A contact point is an address of a Cassandra node that the driver uses to discover the cluster topology.", false));
		// Stored as a single enumeration string. CassandraClusterConfigurable.getContactPoints
		// splits it back into entries and puts the main contact point in front of them.
		types.add(new ParameterTypeEnumeration(PARAMETER_CONTACT_POINTS, "<html>Add further contact points. Contact points are addresses of Cassandra nodes that the driver uses to discover the cluster topology.<br/> Only one contact point is required (the driver will retrieve the address of the other nodes automatically), <br/>but it is usually a good idea to provide more than one contact point, because if that single contact point is unavailable, the driver cannot initialize itself correctly.</html>", new ParameterTypeString(PARAMETER_CONTACT_POINT, "", false)));
		// Accepts 1 up to Integer.MAX_VALUE and defaults to 9042.
		// CassandraClusterConfigurable.getPort reads it back with Integer.parseInt.
		types.add(new ParameterTypeInt(PARAMETER_PORT, "Port for the connection pool (e.g. 9042).", 1, Integer.MAX_VALUE, 9042));

		// other stuff.
		ParameterTypeString keyspaceParameter = new ParameterTypeString(PARAMETER_KEYSPACE_NAME, "The keyspace that should be used.");
		// Marked as required, whereas username below is created as optional. getKeyspaceName
		// returns this value unchanged.
		keyspaceParameter.setOptional(false);
		types.add(keyspaceParameter);
		// Defaults to false, so username and password stay hidden until authentication is switched
		// on.
		types.add(new ParameterTypeBoolean(PARAMETER_USES_AUTHENTICATION, "Check if authentication is enabled for the Cassandra cluster.", false, false));

		// auth
		ParameterTypeString username = new ParameterTypeString(PARAMETER_USERNAME, "Username that should be used to log in.", true);
		// Username is shown only while uses_authentication is true.
		username.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USES_AUTHENTICATION, true, true));
		types.add(username);
		ParameterTypePassword password = new ParameterTypePassword(PARAMETER_PASSWORD, "Password for the Cassandra cluster.");
		// Password uses the same condition as username, so both appear and disappear together.
		password.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USES_AUTHENTICATION, true, true));
		types.add(password);

		// SSL
		types.add(new ParameterTypeBoolean(PARAMETER_USE_SSL, "Enable SSL for connecting to Cassandra?", false));

		// Compression
		types.add(new ParameterTypeCategory(PARAMETER_COMPRESSION, "Define what kind of compression should be used.", COMPRESSION_CATEGORIES, 0, false));

		// Concurrency is at least 1 and defaults to 25. getConcurrency parses it as an int.
		types.add(new ParameterTypeInt(PARAMETER_CONCURRENCY, "", 1, Integer.MAX_VALUE, 25));
		return types;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	/**
	 * Prefix for the GUI label keys of this configuration type.
	 */
	@Override
	public String getI18NBaseKey() {
		return I18N_BASE_KEY;
	}
}
