/*
 * Runs a single subprocess and succeeds only when it fails with the UserError named by the
 * i18n_key parameter, after first passing its inputs through to the subprocess. A UserError with
 * code -1 is matched by its error identifier, and any other UserError by its numeric code as text.
 * A match is logged at INFO, with the stack trace when add_details_to_log is set, and is then
 * swallowed. A different UserError, any other throwable, or a normal finish each becomes a
 * UserError of this operator.
 */
package com.solrevex.extension.test.operator;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.MultiOutputPortPairExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * The expect usererror operator is used in process testing.
 */
public class ExpectUserError extends OperatorChain {

	public static final String PARAMETER_I18N_KEY = "i18n_key";
	public static final String PARAMETER_ADD_DETAILS_TO_LOG = "add_details_to_log";
	private static final int SUBPROCESS = 0;

	/**
	 * Each "in" port of the operator is paired with an inner source of the subprocess, so whatever
	 * arrives is forwarded inside.
	 */
	private final MultiOutputPortPairExtender inputExtender = new MultiOutputPortPairExtender("in", getInputPorts(),
			new OutputPorts[]{getSubprocess(0).getInnerSources()});

	public ExpectUserError(OperatorDescription description) {
		super(description, new String[]{"Subprocess"});
		inputExtender.start();
		// Meta data flows through the same port pairs and then through the subprocess, matching
		// the order doWork uses for the data.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
	}

	@Override
	public void doWork() throws OperatorException {

		ExecutionUnit subProcess = getSubprocess(0);
		subProcess.getInnerSinks().clear(4);

		// The inputs must be copied to the inner sources before execute, or the subprocess
		// operators would see no data.
		this.inputExtender.passDataThrough(0);

		boolean errorThrown = false;

		try {
			subProcess.execute();
		} catch (UserError e) {
			errorThrown = true;
			// check for i18n key?
			if (e.getCode() == -1) {
				if (e.getErrorIdentifier().equals(getParameter(PARAMETER_I18N_KEY))) {
					if (getParameterAsBoolean(PARAMETER_ADD_DETAILS_TO_LOG)) {
						LogService.getRoot().log(Level.INFO, "UserError " + e.getErrorIdentifier() + " occurred and will be neglected by " + getName() + ": " + e.getMessage(), e);
					} else {
						LogService.getRoot().log(Level.INFO, "UserError " + e.getErrorIdentifier() + " occurred and will be neglected by " + getName() + ": " + e.getMessage());
					}
				} else {
					throw new UserError(this, "test.expect_usererror.wrong_error", e.getErrorIdentifier(), getParameter(PARAMETER_I18N_KEY));
				}
				// compare actual error code to specified one
			} else {
				// Numbered errors are compared as strings: code 123 matches only the key "123".
				if (Integer.toString(e.getCode()).equals(getParameter(PARAMETER_I18N_KEY))) {
					if (getParameterAsBoolean(PARAMETER_ADD_DETAILS_TO_LOG)) {
						LogService.getRoot().log(Level.INFO, "UserError " + e.getCode() + " occurred and will be neglected by " + getName() + ": " + e.getMessage(), e);
					} else {
						LogService.getRoot().log(Level.INFO, "UserError " + e.getCode() + " occurred and will be neglected by " + getName() + ": " + e.getMessage());
					}
				} else {
					throw new UserError(this, "test.expect_usererror.wrong_error", e.getCode(), getParameter(PARAMETER_I18N_KEY));
				}
			}
		} catch (Throwable t) {
			// Reached only for throwables from execute that are not a UserError; a UserError
			// thrown in the branch above is not caught by this sibling clause.
			errorThrown = true;
			throw new UserError(this, t, "test.expect_usererror.unexpected_error", t.getMessage());
		} finally {
			// errorThrown is still false only when execute returned normally, and for this
			// operator that outcome is itself the failure.
			if (!errorThrown) {
				throw new UserError(this, "test.expect_usererror.no_error", getParameter(PARAMETER_I18N_KEY));
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_I18N_KEY, "The i18n_key of the error that the operator expects to occur", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ADD_DETAILS_TO_LOG,
				"Indicates if the stack trace and details of the expected exception should be also added to the log files in addition to a simple info message.",
				false));
		types.addAll(super.getParameterTypes());
		return types;
	}

}
