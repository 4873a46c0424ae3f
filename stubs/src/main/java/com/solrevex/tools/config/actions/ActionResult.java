// Stand-in for the SolreVex Studio core: the outcome of a settings action (a test of a setup), with a message.
package com.solrevex.tools.config.actions;

public class ActionResult {

	public enum Result {
		SUCCESS, FAILURE, NONE
	}

	private final String message;
	private final Result result;

	public ActionResult(String message, Result result) {
		this.message = message;
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public Result getResult() {
		return result;
	}
}
