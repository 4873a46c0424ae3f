// Stand-in for the SolreVex Studio core: an action on a configurable connection.
package com.solrevex.tools.config.actions;

public interface ConfigurableAction {

	ActionResult doWork();
}
