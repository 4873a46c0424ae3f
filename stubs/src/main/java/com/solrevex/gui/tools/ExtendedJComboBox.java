// Stand-in for the SolreVex Studio core: a combo box of the studio's look; here a plain one.
package com.solrevex.gui.tools;

import javax.swing.JComboBox;

public class ExtendedJComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	public ExtendedJComboBox(E[] items) {
		super(items);
	}
}
