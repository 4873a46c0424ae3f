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

	/** Is told when the chooser's selection or folder changes. */
	public void addChangeListener(javax.swing.event.ChangeListener listener) {
		addPropertyChangeListener(e -> listener.stateChanged(new javax.swing.event.ChangeEvent(this)));
	}
}
