// Stand-in for the SolreVex Studio core: the expression editor dialog (no expression editor is part of the stand-in).
package com.solrevex.gui.properties;

import javax.swing.JDialog;

public class ExpressionPropertyDialog extends JDialog {

	private static final long serialVersionUID = 1L;
}
