/*
 * A modal dialog that collects the settings for a new custom extension and then builds it in the
 * background. The fields are the name, vendor, homepage, version, source folder, color, an
 * optional jars folder and a dependency checkbox. ok() runs checkIfNameOk, disposes the dialog and
 * calls createExtension, which passes the field values to ExtensionCreator.createExtension on a
 * ProgressThread. The result goes back to the Swing event thread, where success offers a live
 * reload through ReplacePlugins or a restart of the main frame, and failure shows an error
 * message.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.ColorValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.FileValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.SimpleFileValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.plugin.Plugin;

import ide2rm.rmx.remote.ReplacePlugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.WordUtils;

/**
 * A dialog showing a UI to create a custom extension
 *
 *
 */
public class CreateCustomExtensionDialog extends ButtonDialog {

	/** Serial version id */
	private static final long serialVersionUID = -4892200177390173103L;
	/** the pattern for valid names */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9 ]*");

	/** the size for the dialog */
	private static final Dimension DIMENSION_MESSAGE_EXTENDED_EXTENDED = new Dimension(600, 410);

	/** the name text field */
	private final JTextField nameField = new JTextField();

	/** the vendor text field */
	private final JTextField vendorField = new JTextField();

	/** the home page text field */
	private final JTextField homepageField = new JTextField();

	/** the version field */
	private final JTextField versionNumber = new JTextField();

	/** the folder field */
	private final FileValueCellEditor folder = new SimpleFileValueCellEditor(
			new ParameterTypeDirectory("", "", false));

	/** the color field */
	private final ColorValueCellEditor color = new ColorValueCellEditor(
			new ParameterTypeColor("", "", Color.WHITE));

	/** to create dependencies programatically */
	private final JCheckBox dependenciesCheckbox = new JCheckBox();

	/** the additional jars folder field */
	private final FileValueCellEditor jarsFolder = new SimpleFileValueCellEditor(
			new ParameterTypeDirectory("", "", true));

	/**
	 * Creates the dialog
	 */
	CreateCustomExtensionDialog() {
		// APPLICATION_MODAL blocks input to other windows of the application while the dialog is
		// shown.
		super(ApplicationFrame.getApplicationFrame(), "create_custom_extension", Dialog.ModalityType.APPLICATION_MODAL);
		JPanel panel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every row, so each row resets fill, weights,
		// gridwidth and insets before every add; otherwise the last field's settings would leak
		// onto the next label.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		JLabel label = new ResourceLabel("custom_extension.name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		// RELATIVE makes the label the next-to-last cell of its row, so the field added with
		// REMAINDER completes the row and every pair gets its own line.
		c.gridwidth = GridBagConstraints.RELATIVE;
		// The 6-pixel bottom inset separates rows, and the right inset separates the label from
		// its field.
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// The field reuses the resource label's tooltip, so hovering over either shows the same
		// help text.
		nameField.setToolTipText(label.getToolTipText());
		panel.add(nameField, c);

		label = new ResourceLabel("custom_extension.vendor");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(vendorField);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		vendorField.setToolTipText(label.getToolTipText());
		panel.add(vendorField, c);

		label = new ResourceLabel("custom_extension.homepage");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(homepageField);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		homepageField.setToolTipText(label.getToolTipText());
		panel.add(homepageField, c);

		label = new ResourceLabel("custom_extension.version");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(versionNumber);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// The field starts with ExtensionCreator.VERSION_1_0_0; whatever the user types is later
		// normalized by getVersionString when the jar name for a reload is built.
		versionNumber.setText(ExtensionCreator.VERSION_1_0_0);
		versionNumber.setToolTipText(label.getToolTipText());
		panel.add(versionNumber, c);

		label = new ResourceLabel("custom_extension.folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		// This label is not bound with setLabelFor, because the input here is the component
		// returned by the cell editor rather than a plain text field.
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;

		// The cell editor component is placed directly in the panel without a table; its value is
		// read back later through folder.getCellEditorValue().
		panel.add(folder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("custom_extension.color");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;

		panel.add(color.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("custom_extension.jars_folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;

		panel.add(jarsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("custom_extension.calculate_dependencies");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		dependenciesCheckbox.setToolTipText(label.getToolTipText());
		panel.add(dependenciesCheckbox, c);

		// All rows above have weighty 0, so this empty panel with weighty 1 takes the leftover
		// vertical space and keeps the rows packed at the top.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		panel.add(new JPanel(new BorderLayout()), c);

		JButton okButton = makeOkButton();
		layoutDefault(panel, 5, okButton, makeCancelButton());
		// The preferred size is set before pack(), so pack() sizes the dialog to 600x410 rather
		// than to the content's natural size.
		setPreferredSize(DIMENSION_MESSAGE_EXTENDED_EXTENDED);
		revalidate();
		pack();
		setDefaultLocation();
		// With the OK button as the root pane's default, pressing Enter runs ok() and its
		// validation.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Check if the name is ok
	 *
	 * @return true if all fields are set and the name is correct
	 */
	private boolean checkIfNameOk() {
		// The checks run in order, and the first failure shows one message and returns false, so
		// the user sees a single error at a time.
		String name = nameField.getText();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("no_extension_name");
			return false;
		}
		// The pattern allows only ASCII letters, digits and spaces: "My Ops 2" passes, while
		// "My-Ops" or "Über" fails. An empty name would match the pattern, which is why the length
		// check above comes first.
		if (!VALID_NAME.matcher(name).matches()) {
			SwingTools.showVerySimpleErrorMessage("invalid_extension_name");
			return false;
		}
		// The source folder is required and must be an existing directory; an empty value fails
		// here.
		String folderName = (String) folder.getCellEditorValue();
		if (folderName == null || folderName.isEmpty() || !isFolder(folderName)) {
			SwingTools.showVerySimpleErrorMessage("invalid_cusop_folder");
			return false;
		}
		// The jars folder is optional: null or empty passes, but a non-empty value must name an
		// existing directory.
		folderName = (String) jarsFolder.getCellEditorValue();
		if (folderName != null && !folderName.isEmpty() && !isFolder(folderName)) {
			SwingTools.showVerySimpleErrorMessage("invalid_jars_folder");
			return false;
		}
		return true;
	}

	/**
	 * A check if the folder exist
	 *
	 * @param folderName the name
	 * @return true if the folder exist
	 */
	private boolean isFolder(String folderName) {
		// A string that cannot be parsed as a path counts as "not a folder" instead of throwing,
		// and Files.isDirectory returns false for paths that do not exist.
		try {
			Path path = Paths.get(folderName);
			return Files.isDirectory(path);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Creates the extension in a progress thread to make the ui keep responsive
	 */
	private void createExtension() {
		ProgressThread progressThread = new ProgressThread("create_custom_extension", true) {

			@Override
			public void run() {
				// The folder value was checked by checkIfNameOk before this runs, so Paths.get
				// gets a valid path. A null jars path means there are no extra jars, and a null
				// error means the creation succeeded.
				ExtensionCreator.CreationError error = ExtensionCreator.createExtension(nameField.getText(), vendorField.getText(),
						homepageField.getText(), Paths.get((String)folder.getCellEditorValue()),
						ParameterTypeColor.string2Color((String)color.getCellEditorValue()), versionNumber.getText(),
						getAdditionalJars(), dependenciesCheckbox.isSelected(), getProgressListener());
				// Dialogs must be shown on the event dispatch thread, so the result is handed back
				// from the worker thread here.
				SwingUtilities.invokeLater(() -> {
					if (error == null) {
						// A live reload is offered only when isIDE2RMPresent() is true; in that
						// case the message key becomes
						// "create_custom_operator_extension.success_reload" instead of the plain
						// success key.
						boolean instantReload = PluginInitProcessDefinedOperators.isIDE2RMPresent();
						String dialogKey = "create_custom_operator_extension.success";
						if (instantReload) {
							dialogKey += "_reload";
						}
						int confirmation = SwingTools.showConfirmDialog(dialogKey, ConfirmDialog.YES_NO_OPTION);
						if (confirmation == ConfirmDialog.YES_OPTION) {
							// try to reload instantly, otherwise fall back to a restart
							if (!instantReload || !reloadExtension()) {
								// restart the gui
								SolreVexGUI.getMainFrame().exit(true);
							}
						}
					} else {
						// The error message shows both the exception and the creator's own
						// message.
						SwingTools.showSimpleErrorMessage("create_custom_operator_extension.failed", error.getException(),
								error.getMessage());
					}
				});
			}
		};
		// start() returns immediately; the dialog is already disposed, so only the progress
		// display stays visible.
		progressThread.start();
	}

	/**
	 * Tries to make the gui reload the extension
	 *
	 * @return {@code true} if the extension was reloaded, or if reloading failed and the user declined the restart
	 */
	private boolean reloadExtension() {
		try {
			// The trimmed name is fully capitalized, so "my ops" becomes "My Ops", and then
			// converted with toSnakeCase. The result is used for both the plugin id lookup and the
			// jar file name.
			String name = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameField.getText().trim()));
			Map<String, String> replacement = new HashMap<>();
			// "none" is the key used when no plugin "rmx_" + name is loaded yet, that is, for a
			// brand-new extension; otherwise the existing plugin's id is mapped to the new jar.
			String id = "none";
			if (Plugin.getPluginByExtensionId("rmx_" + name) != null) {
				id = "rmx_" + name;
			}
			// Backslashes are turned into forward slashes so the jar path is built with one
			// separator on every platform.
			String prefix = FileSystemService.getUserConfigFile("extensions").getAbsolutePath().replace('\\', '/');
			// With version "1.0.0", the value is <extensions folder>/<name>-1.0.0-all.jar,
			// matching the normalized version from getVersionString.
			replacement.put(id, prefix + '/' + name + '-' + getVersionString() + "-all.jar");
			// A false result makes createExtension fall back to exiting the main frame for a
			// restart.
			return new ReplacePlugins(SolreVexGUI.getMainFrame()).reload(replacement);
		} catch (Exception e) {
			// This return is inverted on purpose: answering YES returns false, so the caller
			// restarts, and declining returns true, so the caller skips the restart.
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION)
					!= ConfirmDialog.YES_OPTION;
		}
	}

	/**
	 * Get the normalized (version number only containing major, minor and patch levels) version string from the version
	 * field
	 *
	 * @return the normalized version string
	 */
	private String getVersionString() {
		// Extra version parts are dropped, leaving only major, minor and patch for the jar name.
		return new VersionNumber(versionNumber.getText()).getShortLongVersion();
	}

	/**
	 * Get the additional Jars path if available, null otherwise
	 *
	 * @return the path if found, null otherwise
	 */
	private Path getAdditionalJars() {
		// A null or empty field, or a string that cannot be parsed as a path, yields null, which
		// tells the creator there are no additional jars.
		String folderName = (String) jarsFolder.getCellEditorValue();
		if (folderName != null && !folderName.isEmpty()) {
			try {
				return Paths.get(folderName);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	protected void ok() {
		// Validation runs before dispose, so on any failure the dialog stays open with the user's
		// input for correction.
		if (checkIfNameOk()) {
			dispose();
			// The field components still hold their values after dispose, which is what lets the
			// worker thread read them.
			createExtension();
		}
	}

	@Override
	protected void cancel() {
		// Cancel only closes the dialog; nothing is created or validated.
		dispose();
	}
}
