// Stand-in for the SolreVex Studio core: the test action of a configurable connection (its "Test connection" button).
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class TestConfigurableAction implements ConfigurableAction {

	/** Runs the test. */
	@Override
	public abstract ActionResult doWork();
}
