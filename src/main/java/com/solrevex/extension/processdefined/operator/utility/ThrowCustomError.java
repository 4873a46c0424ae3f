/*
 * Forwards whatever data reaches its "through" ports and then always aborts with a user error
 * built from the title, message and details parameters. The dummy pair extender gives each
 * connected input a matching output, and its pass-through rule mirrors metadata at design time.
 * Because doWork ends in a throw on every run, the operator never completes normally.
 */
package com.solrevex.extension.processdefined.operator.utility;

import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * Passes its inputs through and then throws a user error with the configured title, message and
 * details.
 *
 */
public class ThrowCustomError extends Operator {

	public static class CustomUserError extends OpenableCustomOperator.VisibleUserError {

		public CustomUserError(String title, String message, String details) {
			// No operator is attached (null), and the three strings follow the message key in the
			// order title, message, details.
			super(null, "process_defined_operator.custom_user_error", title, message, details);
		}
	}

	public static final String PARAMETER_MESSAGE = "message";
	public static final String PARAMETER_TITLE = "title";
	public static final String PARAMETER_DETAILS = "details";

	private final PortPairExtender dummyPorts = new DummyPortPairExtender(
			"through",
			getInputPorts(),
			getOutputPorts()
	);

	public ThrowCustomError(OperatorDescription description) {
		super(description);
		dummyPorts.start();
		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		// Data is delivered to the outputs before the error ends execution.
		dummyPorts.passDataThrough();
		throw new CustomUserError(
				getParameterAsString(PARAMETER_TITLE),
				getParameterAsString(PARAMETER_MESSAGE),
				getParameterAsString(PARAMETER_DETAILS)
		);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_TITLE, "The title of the exception.", false, false));
		types.add(new ParameterTypeString(PARAMETER_MESSAGE, "The error message of the exception.", false, false));
		// Title and message pass false as the third flag, while details passes true.
		types.add(new ParameterTypeString(PARAMETER_DETAILS, "The details of the exception.", true, false));
		return types;
	}
}
