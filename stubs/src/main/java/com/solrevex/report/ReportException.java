// Stand-in for the SolreVex Studio core: a failure while writing a report.
package com.solrevex.report;

public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(Throwable cause, String message) {
		super(message, cause);
	}
}
