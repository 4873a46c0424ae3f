// Stand-in for the SolreVex Studio core: opens the main window's dockable views by key.
package com.solrevex.gui.tools;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

public final class DockingTools {

	private DockingTools() {}

	/** Shows the registered dockable of that key in the main window (nothing without a main window or such a view). */
	public static void openDockable(String dockKey) {
		openDockable(dockKey, null, RelativeDockablePosition.BOTTOM_CENTER);
	}

	public static void openDockable(String dockKey, Object context, RelativeDockablePosition position) {
		MainFrame mainFrame = SolreVexGUI.getMainFrame();
		if (mainFrame != null) {
			SwingTools.invokeLater(() -> mainFrame.showDockable(dockKey));
		}
	}

	/** Shows the dockable of that key, next to the one of the context key. */
	public static void openDockable(String dockKey, String contextKey) {
		openDockable(dockKey, contextKey, RelativeDockablePosition.BOTTOM_CENTER);
	}
}
