/*
 * Static hooks of the extension: initPlugin registers an FBConfigurator with the
 * ConfigurationManager, the other hooks are empty, and the private constructor prevents instances.
 */
package com.solrevex.extension;

import com.solrevex.extension.operator.FBConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.tools.config.ConfigurationManager;

/**
 * Initialization hooks of the Facebook extension.
 */
public final class PluginInitFacebook {

	private PluginInitFacebook(){
		
	}
	
	public static void initPlugin(){
		ConfigurationManager.getInstance().register(new FBConfigurator());
	}

	public static void initGui(MainFrame mainFrame) {

	}

	public static void initFinalChecks() {}

	public static void initPluginManager() {
		
	}
	
}
