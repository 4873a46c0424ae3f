// Stand-in for the SolreVex Studio core: the outcome of a configurable's action: success or failure, with a message.
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
