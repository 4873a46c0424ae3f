package com.solrevex.extension.nosql.operator.cassandra;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.nosql.PluginInitNoSQL;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class servers as a blueprint to users that simply want to query Cassandra.
 *
 */
public abstract class AbstractCassandraQueryOperator extends Operator implements ConnectionSelectionProvider {
	static {
		// Runs once when the class loads, before any subclass operator is constructed.
		PluginInitNoSQL.verifyInstallation();
	}
	private DatastaxConnectionSelector selector;

	public AbstractCassandraQueryOperator(OperatorDescription description) {
		super(description);
		// Goes through the lazy getter so at most one selector exists, even if it was created
		// before the constructor body ran.
		selector = getConnectionSelector();
		selector.init(this);

	}

	@Override
	public void doWork() throws OperatorException {
		// The callback result is unused, so it returns null.
		selector.execute(this, client -> {
			queryCassandra(client);
			return null;});
	}

	protected abstract void queryCassandra(CassandraClient client) throws UserError, OperatorException;

	@Override
	public DatastaxConnectionSelector getConnectionSelector() {
		if (selector == null) {
			selector = new DatastaxConnectionSelector(this);
		}
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		// do nothing as the selector is created in the constructor
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		// hasWriteConsistencyLevels decides whether write consistency options are part of the
		// connection parameters.
		parameterTypes.addAll(CassandraClient.getConnectionParameters(hasWriteConsistencyLevels(), this));
		return parameterTypes;
	}

	/**
	 * Implementing classes must return {@code true} if they need write consistency levels in their connection
	 * parameters - or {@code false} if not.
	 *
	 * @return {@code true} if write consistency levels should be part of the settings; {@code false} if not
	 */
	protected abstract boolean hasWriteConsistencyLevels();

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds the connection management change to the versions at which behaviour changed.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}


}
