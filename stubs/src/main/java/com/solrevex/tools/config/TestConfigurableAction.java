// Stand-in for the SolreVex Studio core: the test of a configurable (connection), run from its dialog's test button.
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;

public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
