/*
 * Runs a CQL statement built by CQLStatementCreator and passes any data on the "through" ports
 * along unchanged.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;

import java.util.List;

/**
 * Operator to execute a CQL statement.
 */
public class ExecuteCQLOperator extends AbstractCassandraQueryOperator {

	private CQLStatementCreator cqlCreator;
	private PortPairExtender dummyPorts;

	public ExecuteCQLOperator(OperatorDescription description) {
		super(description);
		cqlCreator = new CQLStatementCreator(this, false);
		dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
		// Ports must be started, and the pass-through rule registered, so that metadata for the
		// extra ports flows from input to output.
		dummyPorts.start();

		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	protected void queryCassandra(CassandraClient client) throws OperatorException {
		// Data is forwarded only after the statement runs, so a failing statement passes nothing
		// on.
		cqlCreator.executeStatement(client);
		dummyPorts.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		// The statement parameters come after the base operator's parameters.
		parameterTypes.addAll(cqlCreator.getParameterTypes());
		return parameterTypes;
	}

	@Override
	protected boolean hasWriteConsistencyLevels() {
		// A CQL statement may write, so this reports true.
		return true;
	}
}
