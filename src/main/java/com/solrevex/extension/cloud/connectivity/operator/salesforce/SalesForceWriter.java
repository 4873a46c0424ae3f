/*
 * Operator that, for each row of an incoming example set, sends one request to a SalesForce
 * object's REST endpoint through a SalesForce connection, then passes the example set on
 * unchanged. doWork owns the loop and builds the object path once. send, which subclasses
 * override, turns one row into one request, and connection resolves the adapter.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.cloud.connectivity.operator.ExampleJson;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.List;

/**
 * Creates one record of the SalesForce object per row (its attributes as the record's fields); the rows pass through.
 */
public class SalesForceWriter extends Operator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_OBJECT = "object_name";

	protected final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	protected final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public SalesForceWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		SalesForceConnection connection = connection();
		// Built once per run, for example "/sobjects/Account/"; the trailing slash lets
		// SalesForceUpdater append a record Id directly.
		String path = "/sobjects/" + getParameterAsString(PARAMETER_OBJECT) + "/";
		for (Example example : exampleSet) {
			// Lets a stop request end the run between rows; rows already sent stay written in
			// SalesForce.
			checkForStop();
			// Rows go one request at a time in iteration order; the first failure throws, and
			// later rows are not sent.
			send(connection, example, path);
		}
		// Delivered only when every row has been sent.
		exampleSetOutput.deliver(exampleSet);
	}

	/** Sends the row's record. */
	protected void send(SalesForceConnection connection, Example example, String objectPath) throws UserError {
		try {
			// ExampleJson.row gets null here, where SalesForceUpdater passes its Id attribute
			// name.
			connection.request("POST", objectPath, ExampleJson.row(example, null));
		} catch (IOException e) {
			throw new UserError(this, e, "salesforce.request_failed", e.getMessage());
		}
	}

	protected SalesForceConnection connection() throws UserError {
		try {
			// Configuration read failures become a user error of this operator, and subclasses
			// share this through the method.
			return ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, SalesForceConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configuration_read");
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, SalesForceConnectionConfigurator.TYPE_ID,
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The SalesForce connection.", SalesForceConnectionConfigurator.TYPE_ID)));
		types.add(new ParameterTypeString(PARAMETER_OBJECT, "The SalesForce object (e.g. Account, Contact).", false, false));
		return types;
	}
}
