// Stand-in for the SolreVex Studio core: the studio's file chooser.
package com.solrevex.gui.tools;

import java.io.File;

import javax.swing.JFileChooser;

public class ExtendedJFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public ExtendedJFileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	public ExtendedJFileChooser(String i18nKey, File currentDirectory) {
		super(currentDirectory);
	}
}
