package com.solrevex.extension.keras;

import com.solrevex.extension.keras.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.parameter.ParameterTypeScriptingPath;

/**
 * Initialization hooks of the Keras extension: the editor of scripting paths (with its Keras test).
 */
public final class PluginInitKeras {

	private PluginInitKeras() {}

	public static void initPlugin() {
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeScriptingPath.class, ScriptingPathValueCellEditor.class);
	}

	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}
}
