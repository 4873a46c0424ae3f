// Stand-in for the SolreVex Studio core: an action's outcome as given.
package com.solrevex.tools.config.actions;

public class SimpleActionResult implements ActionResult {

	private final String message;
	private final Result result;

	public SimpleActionResult(String message, Result result) {
		this.message = message;
		this.result = result;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
