package com.solrevex.extension.modelsimulator;

import com.solrevex.gui.SolreVexGUI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Switches the main window to a perspective by its name ("model_wizard", "turbo_prep", "design"); in a mode for which
 * an extension registered a changer (the light frame of the developer edition), that changer shows it instead.
 */
public final class PerspectiveManager {

	/** Shows a perspective by its name in its own way. */
	public interface PerspectiveChanger {

		void showPerspective(String name);
	}

	private static final Map<SolreVexMode, PerspectiveChanger> CHANGERS = new ConcurrentHashMap<>();

	private PerspectiveManager() {}

	public static void registerChanger(SolreVexMode mode, PerspectiveChanger changer) {
		CHANGERS.put(mode, changer);
	}

	public static void showPerspective(String name) {
		PerspectiveChanger changer = CHANGERS.get(SolreVexMode.getCurrentMode());
		if (changer != null) {
			changer.showPerspective(name);
		} else if (SolreVexGUI.getMainFrame() != null) {
			SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective(name);
		}
	}
}
