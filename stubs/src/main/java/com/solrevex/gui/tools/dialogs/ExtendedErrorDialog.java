// Stand-in for the SolreVex Studio core: an error message with the exception that caused it (its message, or its stack trace).
package com.solrevex.gui.tools.dialogs;

import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExtendedErrorDialog extends ErrorDialog {

	private static final long serialVersionUID = 1L;

	private final transient Throwable error;

	public ExtendedErrorDialog(Window owner, String key, Throwable error, boolean displayExceptionMessage, Object... arguments) {
		super(owner, key, details(error, displayExceptionMessage), arguments);
		this.error = error;
	}

	private static String details(Throwable error, boolean displayExceptionMessage) {
		if (error == null) {
			return null;
		}
		if (displayExceptionMessage) {
			return String.valueOf(error.getMessage());
		}
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

	public Throwable getError() {
		return error;
	}
}
