/*
 * An operator that passes its example set through unchanged after logging it. It reads the
 * connection location, ids and model state from its parameters, works out a scoring time from
 * another operator's value, and hands everything to the shared logging instance.
 * updateLoggingParameters in WebServicesHandler fills in the connection, ids and state of this
 * operator in a stored scoring process. A database or logging failure becomes a UserError, so no
 * output is delivered.
 */
package com.solrevex.extension.mdm.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.mdm.logging.LoggingException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ValueString;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryLocation;

import java.sql.SQLException;
import java.util.List;

/**
 * Logs the scored example set it passes through into the logging database of a monitored deployment: one row per
 * example with the deployment, the model and its state, the scoring time and the prediction.
 */
public class MDMLogging extends Operator {

	/**
	 * Stored processes keep these keys as parameter names, so changing a value detaches the
	 * parameters of processes already saved.
	 */
	public static final String PARAMETER_CONNECTION_LOCATION = "connection location";
	public static final String PARAMETER_DEPLOYMENT_ID = "deployment id";
	public static final String PARAMETER_MODEL_ID = "model id";
	public static final String PARAMETER_MODEL_STATE = "model state";
	public static final String PARAMETER_SCORING_TIME_PROVIDER = "scoring time provider";
	public static final String PARAMETER_SCORING_TIME_VALUE = "scoring time value";
	public static final String PARAMETER_NORMALIZE_SCORING_TIME = "normalize scoring time";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public MDMLogging(OperatorDescription description) {
		super(description);
		// Metadata passes from input to output unchanged, so later operators see the input's
		// metadata.
		getTransformer().addRule(new PassThroughRule(exampleSetInput, exampleSetOutput, false));
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		RepositoryLocation connectionLocation = getParameterAsRepositoryLocation(PARAMETER_CONNECTION_LOCATION);
		try {
			// The full name is needed because this operator's class has the same simple name as
			// the logging class.
			com.solrevex.extension.mdm.logging.MDMLogging.getInstance().logScores(connectionLocation,
					getParameterAsString(PARAMETER_DEPLOYMENT_ID), getParameterAsString(PARAMETER_MODEL_ID),
					getParameterAsString(PARAMETER_MODEL_STATE), exampleSet, getScoringTime(exampleSet.size()));
		} catch (SQLException | LoggingException e) {
			// The cause and its message go into the user error with the key "mdm.logging_failed".
			throw new UserError(this, e, "mdm.logging_failed", e.getMessage());
		}
		// Reached only when logging succeeded; the same example set object is delivered.
		exampleSetOutput.deliver(exampleSet);
	}

	/**
	 * The value that the provider operator offers under the value key, per example where normalized; NaN where no
	 * provider is named or it offers no number.
	 */
	private double getScoringTime(int examples) throws OperatorException {
		String providerName = getParameterAsString(PARAMETER_SCORING_TIME_PROVIDER);
		// No provider is looked up when the name is unset or the operator is outside a process.
		Operator provider = providerName == null || getProcess() == null ? null : getProcess().getOperator(providerName);
		ValueString value = provider == null ? null : provider.getValue(getParameterAsString(PARAMETER_SCORING_TIME_VALUE));
		double time;
		try {
			// The provider's value text is parsed as a double; a missing value or a non-numeric
			// text gives NaN.
			time = value == null ? Double.NaN : Double.parseDouble(value.getStringValue());
		} catch (NumberFormatException e) {
			time = Double.NaN;
		}
		// With normalizing on, a value of 2000 over 400 examples gives 5 per row. Zero examples
		// skip the division, and NaN stays NaN either way.
		return getParameterAsBoolean(PARAMETER_NORMALIZE_SCORING_TIME) && examples > 0 ? time / examples : time;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_CONNECTION_LOCATION, "The stored connection of the logging database.", true, false, false));
		types.add(new ParameterTypeString(PARAMETER_DEPLOYMENT_ID, "The id of the deployment.", false));
		types.add(new ParameterTypeString(PARAMETER_MODEL_ID, "The id of the model that scored the data.", false));
		types.add(new ParameterTypeString(PARAMETER_MODEL_STATE, "The state of the model (active, challenger, inactive).", false));
		types.add(new ParameterTypeString(PARAMETER_SCORING_TIME_PROVIDER, "The operator whose value gives the scoring time.", true));
		// The value key defaults to "execution-time" when left unset.
		types.add(new ParameterTypeString(PARAMETER_SCORING_TIME_VALUE, "The value of that operator that gives the scoring time.", "execution-time"));
		types.add(new ParameterTypeBoolean(PARAMETER_NORMALIZE_SCORING_TIME, "Whether the scoring time is divided among the examples.", false));
		return types;
	}
}
