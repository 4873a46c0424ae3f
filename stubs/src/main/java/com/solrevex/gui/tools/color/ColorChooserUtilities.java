// Stand-in for the SolreVex Studio core: asks the user for a color (null when cancelled).
package com.solrevex.gui.tools.color;

import java.awt.Color;

import javax.swing.JColorChooser;

import com.solrevex.gui.ApplicationFrame;

public enum ColorChooserUtilities {

	INSTANCE;

	public Color chooseColor(Color initialColor) {
		return JColorChooser.showDialog(ApplicationFrame.getApplicationFrame(), null, initialColor);
	}
}
