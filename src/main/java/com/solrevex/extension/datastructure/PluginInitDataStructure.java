package com.solrevex.extension.datastructure;

import com.solrevex.extension.datastructure.dataquality.middleware.DataQualityPanel;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataStructureIOObjectHandlers;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextIOObject;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;

import javax.swing.SwingUtilities;

/** Registers the data structure objects as JSON entries of the repository, and the data quality panel. */
public final class PluginInitDataStructure {

	private PluginInitDataStructure() {
	}

	public static void initPlugin() {
		DataStructureIOObjectHandlers.DataSchemaIOObjectHandler.INSTANCE.register();
		DataStructureIOObjectHandlers.DataSchemaBuilderIOObjectHandler.INSTANCE.register();
		DataStructureIOObjectHandlers.ProblemContextIOObjectHandler.INSTANCE.register();
		JsonStorableIOObjectResolver.INSTANCE.register(DataSchemaIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(DataSchemaBuilderIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(ProblemContextIOObject.class);
	}

	public static void initGui(MainFrame mainframe) {
		// the panel is made on the event thread, so that it registers its bridge before its page loads
		SwingUtilities.invokeLater(() -> mainframe.registerDockable(new DataQualityPanel()));
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
