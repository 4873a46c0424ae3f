/*
 * Defines how a scripting setup is checked: test a process builder and return the result,
 * autodetect a path, and give an action link.
 */
package com.solrevex.extension.composescripting.operator.scripting;

import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeProcessBuilder;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.config.actions.ActionResult;

public interface SetupTester {
	ActionResult scriptingSetupTest(ComposeProcessBuilder process);

	String autodetectPath();

	ResourceAction showActionLink(ComposeProcessBuilder process);
}
