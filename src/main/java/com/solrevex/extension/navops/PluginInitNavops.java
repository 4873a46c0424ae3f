package com.solrevex.extension.navops;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.extension.navops.connection.PBSGraphQLConnHandler;
import com.solrevex.extension.navops.connection.gui.NavopsConnGUI;
import com.solrevex.extension.navops.connection.gui.PBSGraphQLConnGUI;
import com.solrevex.gui.MainFrame;
import com.solrevex.template.TemplateManager;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;

/**
 * This plugin provides connection types for the Navops extension, allowing the creation of
 * connections and authentication via API keys.
 */
public final class PluginInitNavops {

   /**
    * Namespace prefix of both handler types, e.g. "navops_conn:navops-conn". initGui keys the GUI
    * providers by these same full type strings.
    */
   public static final String NAMESPACE = "navops_conn";

   private PluginInitNavops() {
	  // Utility class
   }

   /**
	* Should be called during plugin startup
	*/
   public static void initPlugin() {
	  // Adds the extension's classpath folder as a resource source before the templates below are
	  // registered.
	  Tools.addResourceSource(
			  new ResourceSource(PluginInitNavops.class.getClassLoader(), "navops/com/solrevex/extension/"));
	  TemplateManager.INSTANCE.registerTemplate("navops");
	  TemplateManager.INSTANCE.registerTemplate("req_rel_resource");

	  // Handlers are registered at plugin start and not in initGui, which only runs once a GUI
	  // exists.
	  ConnectionHandlerRegistry.getInstance().registerHandler(NavopsConnHandler.INSTANCE);
	  ConnectionHandlerRegistry.getInstance().registerHandler(PBSGraphQLConnHandler.INSTANCE);


   }

   /**
	* Should be called whenever the GUI is initialized
	*/
   public static void initGui(MainFrame mainframe) {
	  // The provider is keyed by the handler's full type, so it must match the type the handler
	  // was registered with above.
	  ConnectionGUIRegistry.INSTANCE.registerGUIProvider(NavopsConnGUI::new, NavopsConnHandler.INSTANCE.getType());
	  ConnectionGUIRegistry.INSTANCE.registerGUIProvider(PBSGraphQLConnGUI::new, PBSGraphQLConnHandler.INSTANCE.getType());
   }

   /**
	* This method is called upon plugin initialization after the GUI is initialized and after {@link
	* #initGui(MainFrame)}.
	*/
   public static void initFinalChecks() {
	  // nothing to do here
   }

   /**
	* This method is called only when the plugin manager is initialized while preparing the
	* Splash screen
	*/
   public static void initPluginManager() {
	  // nothing to do here
   }
}
