// Stand-in for the SolreVex Studio core: asks the user for a repository location.
package com.solrevex.repository.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

public final class RepositoryLocationChooser {

	private RepositoryLocationChooser() {}

	/** The location the user enters (e.g. //Local/folder/process), or null if cancelled or without a display. */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, Component c) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return SwingTools.invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(c,
				I18N.getGUIMessage("gui.dialog.repository_location.message"),
				resolveRelativeTo == null ? "" : resolveRelativeTo.getAbsoluteLocation()));
	}
}
