/*
 * Shared base for operators that work on a MongoDB database. doWork resolves the configured
 * instance to a connection, passes the database to the subclass's doOperations, and maps
 * configuration, JSON and MongoDB exceptions to user errors. Operators built as read-only get only
 * the connection parameters. The others also get two write concern choice lists, of which only one
 * applies, depending on the operator's compatibility version. getWriteConcern reads the list that
 * applies and turns its label into a driver WriteConcern through a static lookup table, which also
 * maps legacy labels onto current concerns.
 */
package com.solrevex.extension.nosql.operator.mongodb;

import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoDatabase;
import com.mongodb.util.JSONParseException;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.nosql.PluginInitNoSQL;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This abstract class represents a general {@link Operator} that accesses a MongoDB instance. It implements all basic functionality regarding the connection and the write concern settings. 
 * Sub classes need to implement the abstract method doOperations.
 *
 */
public abstract class MongoDBConnector extends Operator implements ConnectionSelectionProvider {

	static {
		// Runs once when the class is loaded, before any subclass instance is built.
		PluginInitNoSQL.verifyInstallation();
	}

	/**
	 * Compatibility versions at or below this use the legacy write concern list, and newer ones
	 * use the current list.
	 */
	public static final OperatorVersion DEPRECATED_WRITE_CONCERN_VERSION = new OperatorVersion("7.2.0");

	public static final String PARAMETER_MONGODB_INSTANCE = "mongodb_instance";
	public static final String PARAMETER_MONGODB_WRITE_CONCERN = "write_concern";
	/**
	 * The current parameter key is the legacy key with a trailing underscore, so both keys can
	 * coexist on one operator.
	 */
	public static final String PARAMETER_MONGODB_VERSION_3_WRITE_CONCERN = PARAMETER_MONGODB_WRITE_CONCERN + "_";
	/**
	 * Filled by the static block below; static initializers run in textual order, so that block
	 * must stay after this declaration.
	 */
	private static final Map<String, WriteConcern> WRITE_CONCERN_MAP = new HashMap<>();

	// String values of the write concern parameters, mapped onto WriteConcern values
	private static final String WRITE_CONCERN_STRING_ERRORS_IGNORED = "Errors Ignored";
	/**
	 * None and Errors Ignored are in neither choice list nor in the map; getWriteConcern handles
	 * them separately.
	 */
	private static final String WRITE_CONCERN_STRING_NONE = "None";
	private static final String WRITE_CONCERN_STRING_UNACKNOWLEDGED = "Unacknowledged";
	private static final String WRITE_CONCERN_STRING_SAFE = "Safe";
	private static final String WRITE_CONCERN_STRING_REPLICAS_SAFE = "Replicas Safe";
	private static final String WRITE_CONCERN_STRING_REPLICA_ACKNOWLEDGED = "Replica Acknowledged";
	private static final String WRITE_CONCERN_STRING_NORMAL = "Normal";
	private static final String WRITE_CONCERN_STRING_MAJORITY = "Majority";
	private static final String WRITE_CONCERN_STRING_JOURNALED = "Journaled";
	private static final String WRITE_CONCERN_STRING_JOURNAL_SAFE = "Journal Safe";
	private static final String WRITE_CONCERN_STRING_FSYNCED = "FSYNCED";
	private static final String WRITE_CONCERN_STRING_FSYNC_SAFE = "FSYNC Safe";
	private static final String WRITE_CONCERN_STRING_ACKNOWLEDGED = "Acknowledged";

	private static final String WRITE_CONCERN_STRING_W1 = "W1";
	private static final String WRITE_CONCERN_STRING_W2 = "W2";
	private static final String WRITE_CONCERN_STRING_W3 = "W3";

	/**
	 * Choices for compatibility versions at or below DEPRECATED_WRITE_CONCERN_VERSION; index 0,
	 * Acknowledged, is the default.
	 */
	private static final String[] LEGACY_WRITE_CONCERNS = new String[] { WRITE_CONCERN_STRING_ACKNOWLEDGED,
			WRITE_CONCERN_STRING_FSYNC_SAFE, WRITE_CONCERN_STRING_FSYNCED, WRITE_CONCERN_STRING_JOURNAL_SAFE,
			WRITE_CONCERN_STRING_JOURNALED, WRITE_CONCERN_STRING_MAJORITY, WRITE_CONCERN_STRING_NORMAL,
			WRITE_CONCERN_STRING_REPLICA_ACKNOWLEDGED, WRITE_CONCERN_STRING_REPLICAS_SAFE, WRITE_CONCERN_STRING_SAFE,
			WRITE_CONCERN_STRING_UNACKNOWLEDGED };

	/**
	 * Choices for newer versions; here too Acknowledged at index 0 is the default.
	 */
	private static final String[] WRITE_CONCERNS = new String[] { WRITE_CONCERN_STRING_ACKNOWLEDGED, WRITE_CONCERN_STRING_W1,
			WRITE_CONCERN_STRING_W2,
			WRITE_CONCERN_STRING_W3, WRITE_CONCERN_STRING_UNACKNOWLEDGED, WRITE_CONCERN_STRING_JOURNALED,
			WRITE_CONCERN_STRING_MAJORITY };

	static {
		addWriteConcerns();
	}

	/**
	 * Maps every label from both lists to a driver constant, so getWriteConcern never needs to
	 * know which list a label came from. For example, the legacy Replicas Safe gives
	 * WriteConcern.W2 and Normal gives UNACKNOWLEDGED.
	 */
	private static void addWriteConcerns() {
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_ACKNOWLEDGED, WriteConcern.ACKNOWLEDGED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_JOURNALED, WriteConcern.JOURNALED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_MAJORITY, WriteConcern.MAJORITY);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_UNACKNOWLEDGED, WriteConcern.UNACKNOWLEDGED);

		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_W1, WriteConcern.W1);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_W2, WriteConcern.W2);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_W3, WriteConcern.W3);

		// Legacy concerns
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_FSYNC_SAFE, WriteConcern.JOURNALED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_FSYNCED, WriteConcern.JOURNALED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_JOURNAL_SAFE, WriteConcern.JOURNALED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_NORMAL, WriteConcern.UNACKNOWLEDGED);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_REPLICA_ACKNOWLEDGED, WriteConcern.W2);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_REPLICAS_SAFE, WriteConcern.W2);
		WRITE_CONCERN_MAP.put(WRITE_CONCERN_STRING_SAFE, WriteConcern.ACKNOWLEDGED);
	}

	/**
	 * The key DeleteMongoDBDocuments checks for when require_id is set.
	 */
	protected static final String MONGODB_ID_OBJECT = "_id";
	protected static final String MONGODB_SET_OPERATOR = "$set";
	protected static final String EMPTY_JSON_DOCUMENT = "{}";

	/**
	 * Fixed at construction; it decides whether getParameterTypes adds the write concern
	 * parameters.
	 */
	private boolean readOnly;
	/**
	 * Held for the connection framework through ConnectionSelectionProvider; this class only
	 * stores and returns it.
	 */
	private ConnectionInformationSelector selector;

	/**
	 * The constructor of this {@link Operator} registers the connection setup rule.
	 * 
	 * @param description
	 *            The {@link OperatorDescription} of this {@link MongoDBConnector}.
	 * @param readOnly
	 *            Defines whether the operator is read-only or not. Only operators that are not read-only offer write concern parameters.
	 */
	public MongoDBConnector(OperatorDescription description, boolean readOnly) {
		super(description);

		this.readOnly = readOnly;

		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * This method obtains the connection to the MongoDB instance and passes the database to {@link #doOperations(MongoDatabase)}.
	 */
	@Override
	public void doWork() throws OperatorException {
		String conf = null;
		try {
			// Reads the instance through the adapter handler with the same key under which
			// getParameterTypes registers the connection parameters.
			MongoDBConfigurable mongoDBInstanceConfigurable = ConnectionAdapterHandler.getAdapter(this, PARAMETER_MONGODB_INSTANCE,
					PARAMETER_MONGODB_INSTANCE);

			MongoDatabase mongoDB = mongoDBInstanceConfigurable.getConnection();

			// Exceptions thrown by the subclass land in the catches below, which is why subclasses
			// may rethrow parsing errors unwrapped.
			doOperations(mongoDB);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "nosql.mongodb.configuration_exception", conf);
		} catch (IllegalArgumentException | JSONParseException e) {
			throw new UserError(this, e, "nosql.mongodb.invalid_json_object");
		} catch (MongoException e) {
			throw new UserError(this, new MongoExceptionWrapper(e), "nosql.mongodb.mongo_exception");
		}
	}

	/**
	 * Reads the parameter that the operator's version shows: "write_concern_" above the
	 * deprecation version, the legacy "write_concern" at or below it. Returns null when the value
	 * is unset, empty or an unknown label.
	 */
	protected WriteConcern getWriteConcern() throws UndefinedParameterError {
		WriteConcern writeConcern = null;
		// Example: at compatibility 7.1.0 this reads write_concern, so a stored Normal yields
		// UNACKNOWLEDGED; at 7.3.0 it reads write_concern_ instead.
		String writeConcernParameter = getParameterAsString(getCompatibilityLevel().isAtMost(DEPRECATED_WRITE_CONCERN_VERSION)
				? PARAMETER_MONGODB_WRITE_CONCERN : PARAMETER_MONGODB_VERSION_3_WRITE_CONCERN);

		if (writeConcernParameter != null && !writeConcernParameter.isEmpty()) {
			writeConcern = WRITE_CONCERN_MAP.get(writeConcernParameter);
			// None and Errors Ignored are not map keys, so they reach this branch. The legacy
			// parameter is rewritten to Unacknowledged, which later reads find in the map.
			if (writeConcern == null
					&& (writeConcernParameter.equals(WRITE_CONCERN_STRING_NONE) || writeConcernParameter
							.equals(WRITE_CONCERN_STRING_ERRORS_IGNORED))) {
				setParameter(PARAMETER_MONGODB_WRITE_CONCERN, WRITE_CONCERN_STRING_UNACKNOWLEDGED);
				writeConcern = WriteConcern.UNACKNOWLEDGED;
			}
		}
		return writeConcern;
	}

	/**
	 * Receives the database of the configured connection from doWork. Implementations may throw
	 * parsing or MongoDB exceptions and rely on doWork to convert them.
	 */
	public abstract void doOperations(MongoDatabase db) throws OperatorException;

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_MONGODB_INSTANCE,
				I18N.getGUIMessage("operator.parameter." + PARAMETER_MONGODB_INSTANCE + ".description"),
				PARAMETER_MONGODB_INSTANCE);

		// Connection parameters come from the adapter handler, keyed by the same instance name
		// that doWork reads.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, PARAMETER_MONGODB_INSTANCE, configurable));

		if (!readOnly) {
			ParameterType type;
			// Both write concern parameters are added. Their version conditions make exactly one
			// apply at a given compatibility level, because one needs a version above
			// DEPRECATED_WRITE_CONCERN_VERSION and the other a version at most equal to it.
			type = new ParameterTypeCategory(PARAMETER_MONGODB_VERSION_3_WRITE_CONCERN,
					I18N.getGUIMessage("operator.parameter." + PARAMETER_MONGODB_WRITE_CONCERN + ".description"),
					WRITE_CONCERNS, 0, true);
			type.registerDependencyCondition(new AboveOperatorVersionCondition(this, DEPRECATED_WRITE_CONCERN_VERSION));
			parameterTypes.add(type);

			type = new ParameterTypeCategory(PARAMETER_MONGODB_WRITE_CONCERN,
					I18N.getGUIMessage("operator.parameter." + PARAMETER_MONGODB_WRITE_CONCERN + ".description"),
					LEGACY_WRITE_CONCERNS, 0, true);
			type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, DEPRECATED_WRITE_CONCERN_VERSION));
			parameterTypes.add(type);
		}

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds the connection management change to the parent's versions; DeleteMongoDBDocuments
		// appends the write concern version on top of this list.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
