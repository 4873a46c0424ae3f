// Stand-in for the SolreVex Studio core: switches the main window between its perspectives (e.g. design, result).
package com.solrevex.gui;

public class PerspectiveController {

	private volatile String current = "design";

	public void showPerspective(String name) {
		current = name;
		if (model.getPerspective(name) != null) {
			model.fireChangedTo(model.getPerspective(name));
		}
	}

	private final PerspectiveModel model = new PerspectiveModel();

	public PerspectiveModel getModel() {
		return model;
	}

	/**
	 * Shows the view as a tab beside the other one in the main window's docking desktop (the one docked first where it
	 * is not), selected unless it is a special tab; the stand-in has one desktop for all perspectives.
	 */
	public void appendTabInAllPerspectives(com.vlsolutions.swing.docking.Dockable dockable,
			com.vlsolutions.swing.docking.Dockable sibling) {
		com.vlsolutions.swing.docking.DockingDesktop desktop = SolreVexGUI.getMainFrame().getDockingDesktop();
		if (!isDocked(desktop, sibling)) {
			desktop.addDockable(sibling);
		}
		// a special tab is not selected: selecting it runs its action
		desktop.createTab(sibling, dockable, Integer.MAX_VALUE,
				!(dockable instanceof com.solrevex.gui.processeditor.results.SpecialTab));
	}

	/** Closes the view in the main window's docking desktop where it is docked. */
	public void removeFromAllPerspectives(com.vlsolutions.swing.docking.Dockable dockable) {
		com.vlsolutions.swing.docking.DockingDesktop desktop = SolreVexGUI.getMainFrame().getDockingDesktop();
		if (isDocked(desktop, dockable)) {
			desktop.close(dockable);
		}
	}

	private static boolean isDocked(com.vlsolutions.swing.docking.DockingDesktop desktop,
			com.vlsolutions.swing.docking.Dockable dockable) {
		com.vlsolutions.swing.docking.DockableState state = desktop.getDockableState(dockable);
		return state != null && !state.isClosed();
	}
}
