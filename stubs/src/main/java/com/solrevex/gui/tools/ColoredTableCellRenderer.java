// Stand-in for the SolreVex Studio core: the table cell renderer that the studio's tables colour.
package com.solrevex.gui.tools;

import javax.swing.table.DefaultTableCellRenderer;

public class ColoredTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
}
