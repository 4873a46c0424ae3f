package com.solrevex.extension.modelsimulator;

import com.solrevex.gui.SolreVexGUI;

/**
 * Switches the main window to a perspective by its name ("model_wizard", "turbo_prep", "design").
 */
public final class PerspectiveManager {

	private PerspectiveManager() {}

	public static void showPerspective(String name) {
		if (SolreVexGUI.getMainFrame() != null) {
			SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective(name);
		}
	}
}
