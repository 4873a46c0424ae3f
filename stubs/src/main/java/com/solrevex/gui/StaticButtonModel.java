// Stand-in for the SolreVex Studio core: a button model fixed in its selection state (a read-only toggle).
package com.solrevex.gui;

import javax.swing.JToggleButton;

public class StaticButtonModel extends JToggleButton.ToggleButtonModel {

	private static final long serialVersionUID = 1L;

	private final boolean selected;

	public StaticButtonModel(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean b) {
		// stays as made
	}
}
