package com.solrevex.extension.statistical_process_control;

import com.solrevex.gui.MainFrame;

/**
 * Methods that are called by SolreVex to initialize your extension.
 *
 */
public final class PluginInitStatisticalProcessControl {

	/**
	 * Private so the class is never instantiated. SolreVex calls only the static hooks below,
	 * and each of them currently does nothing.
	 */
	private PluginInitStatisticalProcessControl() {
	}

	/**
	 * This method is called upon plugin initialization. Here all registration of operators, XML extension, parameter types etc. should take place.
	 */
	public static void initPlugin() {
	}

	/**
	 * This method is called upon plugin initialization after all plugins have been registered. Here GUI additions regarding this plugin should take place as e.g. the GUI elements are not yet initiated in
	 * the {@link #initPlugin()} step.
	 *
	 * @param mainframe
	 */
	public static void initGui(MainFrame mainframe) {
	}

	/**
	 * This method is called after all {@link #initPlugin()} and {@link #initGui(MainFrame)} operations are done. Here resources and parameters can be checked for valid ranges/values.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Is called after all extensions loaded their delayed IO objects.
	 *
	 */
	public static void initPluginManager() {
	}
}
