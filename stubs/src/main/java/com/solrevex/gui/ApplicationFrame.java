// Stand-in for the SolreVex Studio core: the application's window, the main window once the GUI is up.
package com.solrevex.gui;

public final class ApplicationFrame {

	private ApplicationFrame() {}

	/** The main window, or null without a GUI. */
	public static MainFrame getApplicationFrame() {
		return SolreVexGUI.getMainFrame();
	}
}
