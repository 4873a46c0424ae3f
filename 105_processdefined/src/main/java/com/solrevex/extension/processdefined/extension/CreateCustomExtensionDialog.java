/*
 * A modal dialog that collects the settings for a new custom operator extension: name, vendor,
 * homepage, version, operator folder, color, bundled IO objects folder, a local folder of extra
 * jars and a dependency flag. The button next to the name field fills every input from the stored
 * ExtensionInfo. Pressing OK runs checkIfNameOk; only if it passes is the dialog disposed. Two
 * progress threads then start: one builds the extension through ExtensionCreator and reports the
 * result on the event thread, and the other stores the raw inputs for the next reload. On success
 * the user may reload the extension in place or exit the main frame.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.ColorValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.SimpleFileValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.Entry;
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
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.WordUtils;
import org.xml.sax.SAXException;

/**
 * This dialog enables to create a new custom operator extension
 *
 *
 */
public class CreateCustomExtensionDialog extends ButtonDialog {

	/**
	 * Location chooser for opening file directly
	 */
	private final class RepoLocationWithAccess extends RepositoryLocationValueCellEditor {

		private RepoLocationWithAccess() {
			super(new ParameterTypeRepositoryLocation("", "", false, true, true, false, false));
		}

		/**
		 * get the filter only returns repositories based on the filesystem
		 */
		@Override
		protected Predicate<Entry> getRepositoryFilter() {
			// Limits the chooser to entries accepted by RepositoryUtils.FILESYSTEM_REPOS_FILTER,
			// which matches the later RepositoryUtils.checkFolder and locationToFolderPath calls
			// on the chosen location.
			return RepositoryUtils.FILESYSTEM_REPOS_FILTER;
		}

		/**
		 * Exposes the text field to outside (for auto setter)
		 *
		 * @param text
		 */
		public void setText(final String text) {
			// Used by reloadExtensionSettings to put a stored location string straight into the
			// editor.
			super.getTextField().setText(text);
		}
	}

	/**
	 * file chooser for opening file directly
	 */
	private final class FolderLocationWithAccess extends SimpleFileValueCellEditor {

		private FolderLocationWithAccess() {
			super(new ParameterTypeDirectory("", "", true));
		}

		/**
		 * Sets the text in a nice file format
		 *
		 * @param file the file path
		 */
		public void setText(final String file) {
			// Wraps the stored path string in a File so the superclass's File-based setter can
			// show it.
			super.setText(new File(file));
		}
	}

	private static final long serialVersionUID = -4892200177390173103L;

	/**
	 * Allows only ASCII letters, digits and spaces. Because of the star an empty string also
	 * matches, so checkIfNameOk rejects empty names before applying this pattern; "My Ops" passes,
	 * while "My-Ops" fails.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9 ]*");

	/**
	 * Fixed preferred size of 600 by 450 pixels, applied just before pack().
	 */
	private static final Dimension DIMENSION_MESSAGE_EXTENDED_EXTENDED = new Dimension(600, 450);

	private final JTextField nameField = new JTextField();
	private final JTextField vendorField = new JTextField();
	private final JTextField homepageField = new JTextField();
	/**
	 * Starts with ExtensionCreator.VERSION_1_0_0; getVersionString parses this text for the jar
	 * file name.
	 */
	private final JTextField versionNumber = new JTextField();
	/**
	 * Required folder for the operators, validated with RepositoryUtils.checkFolder.
	 */
	private final RepoLocationWithAccess folder = new RepoLocationWithAccess();
	/**
	 * Optional folder for bundled IO objects; when it is empty, validation skips it.
	 */
	private final RepoLocationWithAccess ioobjectsFolder = new RepoLocationWithAccess();
	private final ColorValueCellEditor color = new ColorValueCellEditor(new ParameterTypeColor("", "", Color.WHITE));
	private final JCheckBox dependenciesCheckbox = new JCheckBox();
	/**
	 * Optional directory on the local file system, checked with isFolder and converted by
	 * getAdditionalJars.
	 */
	private final FolderLocationWithAccess jarsFolder = new FolderLocationWithAccess();

	/**
	 * Action behind the button next to the name field; it overwrites every input with the stored
	 * settings.
	 */
	private final transient Action openAction = new ResourceAction(true,
			"process_defined_operators.reload_extension_info") {

		private static final long serialVersionUID = 1L;

		/**
		 * This method is called by the logging ResourceMenu when the button for the respective
		 * ResourceAction has been pressed.
		 * <p>
		 * The method assumes that it is run in the GUI thread. Thus this method should only
		 * perform computation intensive operations in other threads. Thus one should usually
		 * start another thread.
		 */
		@Override
		public void loggedActionPerformed(ActionEvent actionEvent) {
			reloadExtensionSettings();
		}

	};

	/**
	 * constructor
	 */
	CreateCustomExtensionDialog() {
		// Application-modal, so the rest of the application is blocked until the dialog is
		// disposed.
		super(ApplicationFrame.getApplicationFrame(), "create_custom_extension", Dialog.ModalityType.APPLICATION_MODAL);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		JLabel label = new ResourceLabel("custom_extension.name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// Each row follows the same pattern: the label uses RELATIVE width and no stretch, then
		// the input uses REMAINDER width and weightx 1, which ends the row and takes the spare
		// width.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		nameField.setToolTipText(label.getToolTipText());
		// The reload button sits east of the name field, with a 10 pixel strut between them.
		JButton openButton = new JButton(openAction);
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(nameField, BorderLayout.CENTER);
		JPanel wrapper2 = new JPanel(new BorderLayout());
		wrapper2.add(openButton, BorderLayout.EAST);
		wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
		wrapper.add(wrapper2, BorderLayout.EAST);
		panel.add(wrapper, c);

		label = new ResourceLabel("custom_extension.vendor");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(vendorField);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		vendorField.setToolTipText(label.getToolTipText());
		panel.add(vendorField, c);

		label = new ResourceLabel("custom_extension.homepage");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(homepageField);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		homepageField.setToolTipText(label.getToolTipText());
		panel.add(homepageField, c);

		label = new ResourceLabel("custom_extension.version");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(versionNumber);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		versionNumber.setText(ExtensionCreator.VERSION_1_0_0);
		versionNumber.setToolTipText(label.getToolTipText());
		panel.add(versionNumber, c);

		label = new ResourceLabel("custom_extension.folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		// 0 is the value of GridBagConstraints.REMAINDER, so the folder chooser ends its row like
		// the other inputs.
		c.gridwidth = 0;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// The cell editor is asked for its component with no table and no value, so it can be
		// placed as an ordinary component outside a table.
		panel.add(folder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("custom_extension.color");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(color.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("bundled_ioobjects.folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(ioobjectsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		label = new ResourceLabel("custom_extension.jars_folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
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
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		dependenciesCheckbox.setToolTipText(label.getToolTipText());
		panel.add(dependenciesCheckbox, c);

		c.fill = GridBagConstraints.BOTH;
		// An empty filler with weighty 1 takes all spare vertical space, which keeps the rows
		// packed at the top.
		c.weighty = 1;
		panel.add(new JPanel(new BorderLayout()), c);

		JButton okButton = makeOkButton();
		layoutDefault(panel, 5, okButton, makeCancelButton());
		setPreferredSize(DIMENSION_MESSAGE_EXTENDED_EXTENDED);
		revalidate();
		pack();
		setDefaultLocation();

		// Pressing Enter triggers ok().
		getRootPane().setDefaultButton(okButton);

	}

	/**
	 * Checks the name to also generate a file name for the template and sets the name accordingly
	 * or in case of failure, shows an error and keeps the dialog open
	 *
	 */
	private boolean checkIfNameOk() {
		// The checks run in a fixed order and the first failure shows its own message and returns
		// false. The order is: name not empty, name matching VALID_NAME, operator folder present
		// and valid, IO objects folder valid if given, jars folder a directory if given. Because
		// ok() disposes only on true, the dialog stays open for correction.
		String name = nameField.getText();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("no_extension_name");
			return false;
		} else {
			if (!VALID_NAME.matcher(name).matches()) {
				SwingTools.showVerySimpleErrorMessage("invalid_extension_name");
				return false;
			}
			// Unlike the IO objects and jars folders, an empty operator folder is rejected.
			String folderName = (String) folder.getCellEditorValue();
			if (folderName == null || folderName.isEmpty() || !RepositoryUtils.checkFolder(folderName)) {
				SwingTools.showVerySimpleErrorMessage("invalid_cusop_folder");
				return false;
			}
			String objectsFolderName = (String) ioobjectsFolder.getCellEditorValue();
			if (objectsFolderName != null && !objectsFolderName.isEmpty()
					&& !RepositoryUtils.checkFolder(objectsFolderName)) {
				SwingTools.showVerySimpleErrorMessage("invalid_ioobjects_folder");
				return false;
			}

			String jarsFolderName = (String) jarsFolder.getCellEditorValue();
			if (jarsFolderName != null && !jarsFolderName.isEmpty()
					&& !isFolder(jarsFolderName)) {
				SwingTools.showVerySimpleErrorMessage("invalid_jars_folder");
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given path is a viable folder
	 *
	 * @param folderName the folder name to check
	 * @return if the folder exists on the local file system
	 */
	private boolean isFolder(final String folderName) {
		try {
			// Paths.get throws InvalidPathException for a string the platform cannot parse, which
			// is reported as not a folder. Files.isDirectory gives false for a missing path or a
			// regular file.
			Path path = Paths.get(folderName);
			return Files.isDirectory(path);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Executes the create extension dialog with results from the given entities
	 */
	private void createExtension() {
		ProgressThread progressThread = new ProgressThread("create_custom_extension", true) {

			@Override
			public void run() {
				// Repository locations are turned into folder paths and the color string into a
				// Color before creation. The jars folder becomes a Path, or null when it is empty.
				ExtensionCreator.CreationError error = ExtensionCreator.createExtension(nameField.getText(), vendorField.getText(),
						homepageField.getText(),
						RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()),
						RepositoryUtils.locationToFolderPath((String) ioobjectsFolder.getCellEditorValue()),
						ParameterTypeColor.string2Color((String) color.getCellEditorValue()),
						versionNumber.getText(), getAdditionalJars(), dependenciesCheckbox.isSelected(),
						getProgressListener());
				// The result is shown on the event thread; a null CreationError means creation
				// succeeded.
				SwingUtilities.invokeLater( () -> {
						// report result in dialog
						if (error == null) {
							// With IDE2RM present, the success message uses the "_reload" key and
							// Yes tries an in-place reload. Without it, Yes exits the main frame.
							// If reloadExtension returns false, the frame also exits; if it
							// returns true, the frame stays open.
							boolean instantReload = PluginInitProcessDefinedOperators.isIDE2RMPresent();
							String dialogKey = "create_custom_operator_extension.success";
							if (instantReload) {
								dialogKey += "_reload";
							}
							int confirmation = SwingTools.showConfirmDialog(dialogKey, ConfirmDialog.YES_NO_OPTION);
							if (confirmation == ConfirmDialog.YES_OPTION) {
								if (!instantReload || !reloadExtension()) {
									SolreVexGUI.getMainFrame().exit(true);
								}
							}
						} else {
							SwingTools.showSimpleErrorMessage("create_custom_operator_extension.failed",
									error.getException(), error.getMessage());
						}
				});
			}

		};
		progressThread.start();
	}

	/**
	 * Reloads the info from the extension file and fills the panel elements
	 */
	private void reloadExtensionSettings() {
		try {
			// Both failure kinds leave the fields as they were and show separate messages for a
			// read error and a parse error.
			ExtensionInfo infoStorer = new ExtensionInfo();
			infoStorer.reload();
			nameField.setText(infoStorer.getName());
			vendorField.setText(infoStorer.getVendor());
			homepageField.setText(infoStorer.getHomepage());
			folder.setText(infoStorer.getFolder());
			ioobjectsFolder.setText(infoStorer.getIoobjectsFolder());
			// The stored color is expected as a comma-separated "r,g,b" string, for example
			// "255,128,0".
			color.setEditorColor(transformString2Color(infoStorer.getColor()));
			versionNumber.setText(infoStorer.getVersionNumber());
			jarsFolder.setText(infoStorer.getOptionalJars());
			dependenciesCheckbox.setSelected(infoStorer.isCalculateDependencies());
		} catch (IOException e) {
			SwingTools.showVerySimpleErrorMessage("custom_extension.reload_file_failed", e.getMessage());
		} catch (SAXException e) {
			SwingTools.showVerySimpleErrorMessage("custom_extension.reload_parse_failed", e.getMessage());
		}
	}

	/**
	 * transforms color String to Color
	 *
	 * @param value
	 * 		the string
	 * @return the color
	 */
	private Color transformString2Color(final String value) {
		// A string that does not split into exactly three parts gives white; for example "255,128"
		// has two parts.
		String[] colors = value.split(",");
		if (colors.length != 3) {
			return Color.WHITE;
		}
		try {
		return new Color(Integer.parseInt(colors[0]),
							Integer.parseInt(colors[1]),
							Integer.parseInt(colors[2]));
		} catch (IllegalArgumentException e) {
			return Color.WHITE;
		}
	}

	/**
	 * stores settings
	 */
	private void storeExtensionSettings() {
		// Runs in parallel with the creation thread started just before it. It stores the
		// unconverted location and color strings, so reloadExtensionSettings can put them straight
		// back into the editors.
		ProgressThread progressThread = new ProgressThread("store_custom_extension_settings", false) {

			@Override
			public void run() {
				ExtensionInfo infoStorer = new ExtensionInfo(nameField.getText(), vendorField.getText(),
						homepageField.getText(), (String) folder.getCellEditorValue(),
						(String) ioobjectsFolder.getCellEditorValue(), (String) color.getCellEditorValue(),
						versionNumber.getText(), (String) jarsFolder.getCellEditorValue(), dependenciesCheckbox.isSelected());
				infoStorer.store();
			}

		};
		progressThread.start();
	}

	/**
	 * Re-adds the extension to SolreVex (the plugin gets unloaded and the new jar is added)
	 * @return {@code true} if the extension was loaded without problems, {@code false} if a SolreVex reload is required
	 */
	private boolean reloadExtension() {
		try {
			// The trimmed name is capitalized word by word before snake casing; for example, "  my
			// ops " becomes "My Ops" first.
			String name = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameField.getText().trim()));
			Map<String, String> replacement = new HashMap<>();
			// If a plugin with id "rmx_" plus the name is already loaded, it is the one replaced;
			// otherwise the key stays "none".
			String id = "none";
			if (Plugin.getPluginByExtensionId("rmx_" + name) != null) {
				id = "rmx_" + name;
			}
			// Backslashes become forward slashes, so the jar path reads <extensions
			// dir>/<name>-<short long version>-all.jar on every platform.
			String prefix = FileSystemService.getUserConfigFile("extensions").getAbsolutePath().replace('\\', '/');
			replacement.put(id, prefix + '/' + name + '-' + getVersionString() + "-all.jar");

			boolean success = new ReplacePlugins(SolreVexGUI.getMainFrame()).reload(replacement);
			// A successful in-place reload returns true, so the caller does not exit.
			if (success && !replacement.isEmpty()) {
				return true;
			}

			// Otherwise the user is asked about a restart. Any answer but Yes returns true, which
			// keeps the application running, and Yes returns false, which makes the caller exit.
			// Any exception takes the same path.
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION)
					!= ConfirmDialog.YES_OPTION;
		} catch (Exception e) {
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION)
					!= ConfirmDialog.YES_OPTION;
		}
	}

	/**
	 * get the short and long version string.
	 *
	 * @return the short long version of the entered version number
	 */
	private String getVersionString() {
		// VersionNumber parses the text of the version field, so the jar name follows its short
		// long format rather than the raw input.
		return new VersionNumber(versionNumber.getText()).getShortLongVersion();
	}

	/**
	 * Gets the list of additional jars for this extension
	 * @return a path to the folder with additional jars, null if none
	 */
	private Path getAdditionalJars() {
		// An empty or missing folder means no extra jars, and null is passed on to
		// ExtensionCreator.
		String folderName = (String) jarsFolder.getCellEditorValue();
		if (folderName == null || folderName.isEmpty()) {
			return null;
		}
		try {
			return Paths.get(folderName);
		} catch (Exception e) {
			// an Exception should actually never happen here as this is checked during ok()
			return null;
		}

	}

	/**
	 * Method that is executed when ok is pressed.
	 * <p>
	 * If the input is valid, closes the dialog, creates the extension and stores the settings.
	 * </p>
	 */
	@Override
	protected void ok() {
		// Validation comes first; after that the dialog is disposed and both background threads
		// start without waiting for each other.
		if (checkIfNameOk()) {
			dispose();
			createExtension();
			storeExtensionSettings();
		}
	}

	/**
	 * Cancelling stores nothing and creates nothing.
	 */
	@Override
	protected void cancel() {
		// close the dialog
		dispose();
	}

}
