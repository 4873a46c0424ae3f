/*
 * Writes an incoming example set to a Cassandra table, one CQL statement per example. The run
 * checks the ID setup, looks up the table's metadata and hands both to the subclass in
 * prepareModification. It then clones the data, giving a nominal ID the "uuid" role when its first
 * value parses as a UUID, and builds statements with the subclass's createStatement. Statements
 * are sent one by one or in batches, and the data is passed through unchanged.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.TableMetadata;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * This abstract operator allows easy modification of Cassandra data.
 *
 */
public abstract class AbstractCassandraDataManipulationOperator extends AbstractCassandraQueryOperator {

	public static final String PARAMETER_TABLE_NAME = "table_name";
	public static final String PARAMETER_BATCH_SIZE = "batch_size";
	public static final String PARAMETER_ADDITIONAL_KEYS = "primary_key_attributes";
	public static final String PARAMETER_ADDITIONAL_KEY = "primary_key_attribute";
	/**
	 * Field initialisers run before the constructor body, so the port exists when the pass-through
	 * rule and precondition are attached.
	 */
	private InputPort input = this.getInputPorts().createPort("input", ExampleSet.class);
	private OutputPort output = this.getOutputPorts().createPort("output");

	public AbstractCassandraDataManipulationOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(input, output);
		// Requires, at design time, an example set with an attribute in the "id" role.
		input.addPrecondition(new ExampleSetPrecondition(input, 0, "id"));
	}

	@Override
	protected void queryCassandra(CassandraClient client) throws UserError, ProcessStoppedException {
		ExampleSet data = input.getData(ExampleSet.class);
		// delete or update must have IDs
		Attribute uuidAttribute = data.getAttributes().getSpecial("uuid");
		// Without a special "uuid" attribute the regular IDs are checked through Tools.checkIds;
		// with one, only its nominal type is checked.
		if (uuidAttribute == null) {
			Tools.checkIds(data);
		} else {
			if (!uuidAttribute.isNominal()) {
				throw new UserError(this, "nosql.cassandra.uuid_must_be_nominal", uuidAttribute.getName());
			}
		}
		// prepare client => update schema if required
		String tableName = getParameterAsString(PARAMETER_TABLE_NAME);
		TableMetadata tableMD = client.findTableMetadata(tableName);
		// Runs on the original data, before prepareDataByType may add the "uuid" role to the
		// clone.
		prepareModification(client, data, tableName, tableMD);
		// send modification
		ExampleSet preparedData = prepareDataByType(data);
		modifyCassandra(client, preparedData, tableName);
		// Delivers the original set, not the clone with the possible "uuid" role.
		output.deliver(data);
	}

	protected InputPort getInputPort() {
		return input;
	}

	protected abstract void prepareModification(CassandraClient client, ExampleSet input, String tableName, TableMetadata tableMD)
			throws UserError;

	private void modifyCassandra(CassandraClient client, ExampleSet data, String tableName)
			throws UserError, ProcessStoppedException {
		// The parameter allows 1 to Integer.MAX_VALUE, default 1000.
		int batchSize = getParameterAsInt(PARAMETER_BATCH_SIZE);
		List<RegularStatement> statements = new LinkedList<>();
		for (Example example : data) {
			// Rows already sent before a stop remain written.
			checkForStop();
			RegularStatement statement = createStatement(data, example, tableName);
			// With size 1 each statement runs at once and the list stays empty, so the trailing
			// flush is skipped.
			if (batchSize == 1) {
				client.execute(statement);
			} else {
				statements.add(statement);
				// With size 1000 and 2500 examples, two full batches go out here and the remaining
				// 500 after the loop.
				if (statements.size() == batchSize) {
					client.executeBatch(statements);
					statements.clear();
				}
			}
		}
		// Flushes the last, partial batch.
		if (!statements.isEmpty()) {
			client.executeBatch(statements);
		}
	}

	protected abstract RegularStatement createStatement(ExampleSet data, Example example, String tableName)
			throws UserError;

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		parameterTypes.add(new ParameterTypeSuggestion(PARAMETER_TABLE_NAME, "Name of the table the data should be written to.", new TableSuggestionProvider()));
		parameterTypes.add(new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The size of a batch that is stored", 1,Integer.MAX_VALUE, 1000, false));
		// The attribute chooser reads its choices from the input port's data.
		ParameterTypeEnumeration parameterTypeEnumeration = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_KEYS, "Adds additional columns to the primary key.", new ParameterTypeAttribute(PARAMETER_ADDITIONAL_KEY, "Attribute that should be added to the primary key.", input), false);
		parameterTypes.add(parameterTypeEnumeration);
		return parameterTypes;
	}

	/**
	 * Prepares the data by giving a nominal ID the uuid role if its values are UUIDs
	 *
	 * @param data the example set to prepare
	 */
	protected ExampleSet prepareDataByType(ExampleSet data) {
		// Cloned so the role change stays off the data that is delivered.
		ExampleSet preparedData = data.clone();
		Attribute attribute = preparedData.getAttributes().getId();
		if(attribute != null && attribute.isNominal() && checkForUUIDCompatibility(preparedData, attribute)) {
			preparedData.getAttributes().setSpecialAttribute(attribute, "uuid");
		}
		return preparedData;
	}

	/**
	 * Returns true if it is possible to convert the id of the first example to an UUID
	 *
	 * @param preparedData the example set to check
	 * @param attribute    the special ID attribute
	 * @return true if the attribute is convertable to uuid
	 */
	private boolean checkForUUIDCompatibility(ExampleSet preparedData, Attribute attribute) {
		// An empty set counts as UUID-compatible, so an empty nominal ID still gets the "uuid"
		// role.
		if(preparedData.size() == 0){
			return true;
		}
		// Only the first example is tested; later values are not checked here.
		String firstUUID = preparedData.getExample(0).getNominalValue(attribute);
		try {
			UUID.fromString(firstUUID);
		} catch (IllegalArgumentException iae) {
			return false;
		}
		return true;
	}


}
