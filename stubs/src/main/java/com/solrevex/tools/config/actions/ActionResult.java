// Stand-in for the SolreVex Studio core: the outcome of a configurable's action (test, update): a message and its result.
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	String getMessage();

	Result getResult();
}
