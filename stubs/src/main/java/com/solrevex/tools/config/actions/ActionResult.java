// Stand-in for the SolreVex Studio core: the outcome of an action on a configurable: success or failure and a message.
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	String getMessage();

	Result getResult();
}
