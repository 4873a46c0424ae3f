package com.solrevex.extension.mdm.gui.light;

import javax.swing.JFrame;

/**
 * The main window of the developer edition, shown in place of the studio's main window.
 */
public final class LightMainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static LightMainFrame instance;

	private LightMainFrame() {
		super("SolreVex Studio");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	public static synchronized LightMainFrame getInstance() {
		if (instance == null) {
			instance = new LightMainFrame();
		}
		return instance;
	}
}
