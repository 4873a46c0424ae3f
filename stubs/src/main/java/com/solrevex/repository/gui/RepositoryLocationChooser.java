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

	/** Entries a process chooser offers: processes only. */
	public static final java.util.function.Predicate<com.solrevex.repository.Entry> ONLY_PROCESSES =
			e -> e instanceof com.solrevex.repository.ProcessEntry;

	/**
	 * The location the user enters (asked with the key's text), or null if cancelled or without a display; the
	 * stand-in asks for the location as text, so the kinds of entry offered and the filter are not shown.
	 */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, RepositoryLocation initial, Component c,
			boolean allowEntries, boolean allowFolders, boolean enforceValidName, boolean onlyWritable,
			boolean showOnlyFolders, java.util.function.Predicate<com.solrevex.repository.Entry> filter, String i18nKey) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return SwingTools.invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(c,
				I18N.getGUIMessage("gui.dialog.repository_location.message"),
				initial != null ? initial.getAbsoluteLocation() : resolveRelativeTo == null ? "" : resolveRelativeTo.getAbsoluteLocation()));
	}

	/**
	 * The same, starting from a location given as text (the key as varargs, so that a call with a null start still
	 * takes the form above).
	 */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, String initial, Component c,
			boolean allowEntries, boolean allowFolders, boolean enforceValidName, boolean onlyWritable,
			boolean showOnlyFolders, java.util.function.Predicate<com.solrevex.repository.Entry> filter, String... i18nKey) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return SwingTools.invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(c,
				I18N.getGUIMessage("gui.dialog.repository_location.message"), initial == null ? "" : initial));
	}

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
