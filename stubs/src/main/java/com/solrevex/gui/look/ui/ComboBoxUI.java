// Stand-in for the SolreVex Studio core: the look of a combo box; here Swing's basic one.
package com.solrevex.gui.look.ui;

import javax.swing.plaf.basic.BasicComboBoxUI;

public class ComboBoxUI extends BasicComboBoxUI {
}
