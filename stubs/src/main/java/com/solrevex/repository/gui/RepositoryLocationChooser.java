// Stand-in for the SolreVex Studio core: asks the user for a repository location; as a panel, a field for the location (absolute, or relative to a folder).
package com.solrevex.repository.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

public class RepositoryLocationChooser extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	private final javax.swing.JTextField locationField = new javax.swing.JTextField(40);
	private final RepositoryLocation resolveRelativeTo;
	private boolean resolveRelative = true;

	/** A panel with the location field, filled with the name under the folder (or the name alone). */
	public RepositoryLocationChooser(java.awt.Dialog owner, RepositoryLocation resolveRelativeTo, String initialName,
			boolean allowEntries, boolean allowFolders, boolean enforceValidName, boolean onlyWritable,
			java.awt.Color background) {
		super(new java.awt.BorderLayout());
		this.resolveRelativeTo = resolveRelativeTo;
		setBackground(background);
		locationField.setText(initialName == null ? "" : resolveRelativeTo == null ? initialName
				: resolveRelativeTo.getAbsoluteLocation() + "/" + initialName);
		add(locationField, java.awt.BorderLayout.NORTH);
	}

	/** Whether a location relative to the folder is resolved against it (else it must be absolute). */
	public void setResolveRelative(boolean resolveRelative) {
		this.resolveRelative = resolveRelative;
	}

	/** Told each change of the location. */
	public void addChangeListener(javax.swing.event.ChangeListener listener) {
		locationField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {

			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				listener.stateChanged(new javax.swing.event.ChangeEvent(RepositoryLocationChooser.this));
			}

			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				insertUpdate(e);
			}

			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				insertUpdate(e);
			}
		});
	}

	/** Whether a location is entered (an entry's name: the text does not end in "/" where folders are not wanted). */
	public boolean hasSelection(boolean allowFolders) {
		String text = locationField.getText().trim();
		return !text.isEmpty() && (allowFolders || !text.endsWith("/"));
	}

	/** The absolute location entered (a relative one resolved against the folder where that is wanted). */
	public String getRepositoryLocation() throws com.solrevex.repository.MalformedRepositoryLocationException {
		String text = locationField.getText().trim();
		if (text.startsWith("//")) {
			return text;
		}
		if (resolveRelative && resolveRelativeTo != null) {
			return resolveRelativeTo.getAbsoluteLocation() + "/" + text;
		}
		throw new com.solrevex.repository.MalformedRepositoryLocationException("Not an absolute location: " + text);
	}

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

	/** The location the user enters, entries or folders as allowed, or null if cancelled or without a display. */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, RepositoryLocation initial, Component c,
			boolean allowEntries, boolean allowFolders) {
		return selectLocation(resolveRelativeTo, initial, c, allowEntries, allowFolders, false, false, !allowEntries, null, null);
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

	/** Entries a chooser offers without connections. */
	public static final java.util.function.Predicate<com.solrevex.repository.Entry> NO_CONNECTIONS =
			e -> !(e instanceof com.solrevex.repository.ConnectionEntry);

	/** As above, starting with the text; no dialog key. */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, String initial, Component c,
			boolean allowEntries, boolean allowFolders, boolean enforceValidName, boolean onlyWritable,
			boolean showOnlyFolders, java.util.function.Predicate<com.solrevex.repository.Entry> filter) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return SwingTools.invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(c,
				I18N.getGUIMessage("gui.dialog.repository_location.message"), initial));
	}
}
