// Stand-in for the SolreVex Studio core: asks the user for a repository location.
package com.solrevex.repository.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

public final class RepositoryLocationChooser extends javax.swing.JPanel {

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

	private final javax.swing.JTextField locationField = new javax.swing.JTextField(30);
	private transient RepositoryLocation resolveRelativeTo;

	/**
	 * A chooser shown in a dialog: the location typed as text (absolute, or relative to the given location); the
	 * stand-in shows no tree, so the kinds of entry offered are not shown.
	 */
	public RepositoryLocationChooser(java.awt.Dialog owner, RepositoryLocation resolveRelativeTo, String initial,
			boolean allowEntries, boolean allowFolders, boolean enforceValidName, boolean onlyWritable,
			java.awt.Color background) {
		super(new java.awt.BorderLayout());
		this.resolveRelativeTo = resolveRelativeTo;
		setBackground(background);
		locationField.setText(initial);
		add(new javax.swing.JLabel(I18N.getGUIMessage("gui.dialog.repository_location.message")),
				java.awt.BorderLayout.NORTH);
		add(locationField, java.awt.BorderLayout.CENTER);
	}

	/** Whether locations are given relative to a process; the chooser gives absolute ones here. */
	public void setResolveRelative(boolean resolveRelative) {
		// absolute locations only
	}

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

	/** The location entered, relative to the chooser's location where it is not absolute. */
	public String getRepositoryLocation() throws com.solrevex.repository.MalformedRepositoryLocationException {
		String text = locationField.getText().trim();
		return (text.startsWith("//") || resolveRelativeTo == null
				? new com.solrevex.repository.RepositoryLocationBuilder().buildFromAbsoluteLocation(text)
				: new com.solrevex.repository.RepositoryLocationBuilder().buildFromParentLocation(resolveRelativeTo, text))
				.getAbsoluteLocation();
	}
}
