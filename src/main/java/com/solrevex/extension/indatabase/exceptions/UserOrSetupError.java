/*
 * Narrows every builder method of OperatorOrSetupError to return this subclass, so chained calls
 * keep the type. It adds throwUserError, which turns the collected fault into a thrown UserError.
 */
package com.solrevex.extension.indatabase.exceptions;

import java.util.List;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.quickfix.QuickFix;

/** An {@link OperatorOrSetupError} whose run-time error is a user error. */
public class UserOrSetupError extends OperatorOrSetupError {

	private static final long serialVersionUID = -5170358416530926171L;

	@Override
	public UserOrSetupError withUserError(UserError error) {
		super.withUserError(error);
		return this;
	}

	@Override
	public UserOrSetupError withProcessSetupError(ProcessSetupError error) {
		super.withProcessSetupError(error);
		return this;
	}

	@Override
	public UserOrSetupError withMetaDataError(MetaDataError error) {
		super.withMetaDataError(error);
		return this;
	}

	@Override
	public UserOrSetupError withCustomError(Exception e, PortOwner owner, List<QuickFix> fixes) {
		super.withCustomError(e, owner, fixes);
		return this;
	}

	/**
	 * Reuses throwOperatorException, which always throws. A stored UserError is rethrown as is.
	 * Any other operator exception, including the one built from the message when none was stored,
	 * is wrapped in a UserError with no operator under error_with_message.
	 */
	public void throwUserError() throws UserError {
		try {
			throwOperatorException();
		} catch (UserError e) {
			throw e;
		} catch (OperatorException e) {
			throw new UserError(null, e, "error_with_message", e.getMessage());
		}
	}
}
