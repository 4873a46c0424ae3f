// Stand-in for the SolreVex Studio core: the dialog shown at the start to pick a first step; the stand-in never shows it.
package com.solrevex.gui.startup;

import javax.swing.JDialog;

public class GettingStartedDialog extends JDialog {

	private static final long serialVersionUID = 1L;
}
