// Stand-in for the SolreVex Studio core: holds the main window once the GUI is up.
package com.solrevex.gui;

public final class SolreVexGUI {

	private static MainFrame mainFrame;

	private SolreVexGUI() {}

	public static MainFrame getMainFrame() {
		return mainFrame;
	}

	public static void setMainFrame(MainFrame frame) {
		mainFrame = frame;
	}

	public static com.solrevex.SolreVex.ExecutionMode getExecutionMode() {
		return com.solrevex.SolreVex.getExecutionMode();
	}
}
