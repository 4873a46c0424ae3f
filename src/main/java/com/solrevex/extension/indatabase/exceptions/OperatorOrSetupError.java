package com.solrevex.extension.indatabase.exceptions;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.quickfix.QuickFix;

/**
 * A fault found while an in-database step is built: the error to throw when the process runs (a user error or another
 * operator exception) and the setup errors to show while the process is designed.
 */
public class OperatorOrSetupError extends Exception {

	private static final long serialVersionUID = 2365010227283963215L;

	private OperatorException operatorException;
	private final List<ProcessSetupError> setupErrors = new ArrayList<>();

	public OperatorOrSetupError withUserError(UserError error) {
		operatorException = error;
		return this;
	}

	public OperatorOrSetupError withProcessSetupError(ProcessSetupError error) {
		setupErrors.add(error);
		return this;
	}

	public OperatorOrSetupError withMetaDataError(MetaDataError error) {
		setupErrors.add(error);
		return this;
	}

	/** Any exception: thrown as an operator exception at run time, shown with its message at design time. */
	public OperatorOrSetupError withCustomError(Exception e, PortOwner owner, List<QuickFix> fixes) {
		operatorException = e instanceof OperatorException oe ? oe : new OperatorException(e.getMessage(), e);
		setupErrors.add(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, owner, fixes, "error_with_message",
				String.valueOf(e.getMessage())));
		return this;
	}

	@Override
	public String getMessage() {
		return operatorException != null ? operatorException.getMessage()
				: setupErrors.isEmpty() ? null : setupErrors.get(0).getMessage();
	}

	/** Adds the setup errors to the operator; with none, the error to throw is added in their place. */
	public void addSetupError(Operator operator) {
		if (setupErrors.isEmpty() && operatorException != null) {
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
					"error_with_message", String.valueOf(operatorException.getMessage())));
		}
		setupErrors.forEach(operator::addError);
	}

	public void throwOperatorException() throws OperatorException {
		if (operatorException != null) {
			throw operatorException;
		}
		throw new OperatorException(getMessage(), this);
	}
}
