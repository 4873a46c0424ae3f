// Stand-in for the SolreVex Studio core: an action a configurable (connection) offers beside its test, shown by name, icon and tip.
package com.solrevex.tools.config.actions;

public interface ConfigurableAction {

	ActionResult doWork();

	String getIconName();

	String getName();

	String getTooltip();

	boolean hasUI();
}
