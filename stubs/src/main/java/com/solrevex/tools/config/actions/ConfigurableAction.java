// Stand-in for the SolreVex Studio core: an action a configurable (connection) offers, e.g. updating its cache.
package com.solrevex.tools.config.actions;

public interface ConfigurableAction {

	boolean hasUI();

	String getName();

	String getTooltip();

	String getIconName();

	ActionResult doWork();
}
