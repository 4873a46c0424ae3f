// Stand-in for the SolreVex Studio core: an operator failure caused by the user's input or settings, with an I18N message.
package com.solrevex.operator;

import com.solrevex.tools.I18N;

public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private transient Operator operator;
	private final String errorIdentifier;
	private final Object[] arguments;

	public UserError(Operator operator, String errorId, Object... arguments) {
		this(operator, null, errorId, arguments);
	}

	public UserError(Operator operator, int code, Object... arguments) {
		this(operator, null, String.valueOf(code), arguments);
	}

	public UserError(Operator operator, Throwable cause, int code, Object... arguments) {
		this(operator, cause, String.valueOf(code), arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorId, Object... arguments) {
		super(I18N.getUserErrorMessage(errorId, arguments), cause);
		this.operator = operator;
		this.errorIdentifier = errorId;
		this.arguments = arguments;
	}

	public String getErrorIdentifier() {
		return errorIdentifier;
	}

	/** The numeric code of a numbered error, else -1. */
	public int getCode() {
		try {
			return Integer.parseInt(errorIdentifier);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getDetails() {
		return I18N.getUserErrorDetails(errorIdentifier, arguments);
	}

	public Operator getOperator() {
		return operator;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/** Names the operator the error is reported for. */
	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
