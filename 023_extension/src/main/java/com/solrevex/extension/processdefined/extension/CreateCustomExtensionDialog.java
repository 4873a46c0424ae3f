/*
 * Collects the settings for building an extension out of the process-defined operators kept in a
 * repository folder, and then builds it. The button next to the name field loads previously stored
 * settings into every input, along with a stored file order. "Next" validates the form and
 * replaces it with a browser panel whose callback supplies the operators found in the chosen
 * folder and later returns the order to use. OK validates, closes the dialog and starts two
 * background threads: one creates the extension, the other stores the settings. The file order
 * comes from the browser callback if Next was used, otherwise from the reloaded settings,
 * otherwise it is empty.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.processdefined.browser.BrowserPanel;
import com.solrevex.extension.processdefined.browser.CallbackAdapter;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.properties.celleditors.value.ColorValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.SimpleFileValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.Entry;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.xml.sax.SAXException;

/**
 * The dialog collecting all information for the extension creation.
 */
public class CreateCustomExtensionDialog extends ButtonDialog {

	/**
	 * Read from I18N once, when the class loads; ICON_ACTION opens it in the browser.
	 */
	private static final String ICON_LINK = I18N.getGUILabel("process_defined_operators.icon_search.url");
	/**
	 * Static action shared by every instance; it backs the link button placed to the right of the
	 * icon field.
	 */
	private static final Action ICON_ACTION = new ResourceAction("process_defined_operators.icon_search") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(ICON_LINK);
		}
	};
	private static final long serialVersionUID = -4892200177390173103L;

	/**
	 * Repository location editor that only offers file-system repositories (via
	 * getRepositoryFilter) and lets reloadExtensionSettings write a location string straight into
	 * its text field.
	 */
	private final class RepoLocationWithAccess extends RepositoryLocationValueCellEditor {

		private RepoLocationWithAccess() {
			super(new ParameterTypeRepositoryLocation("", "", false, true, true, false, false));
		}

		@Override
		protected Predicate<Entry> getRepositoryFilter() {
			return RepositoryUtils.FILESYSTEM_REPOS_FILTER;
		}

		/**
		 * Sets the text field directly, so a reloaded location shows up without going through the
		 * editor's chooser.
		 */
		public void setText(String text) {
			super.getTextField().setText(text);
		}

	}

	/**
	 * Directory editor used for the JAR and icon folders; its setText wraps the stored string in a
	 * File for the parent's setter.
	 */
	private final class FolderLocationWithAccess extends SimpleFileValueCellEditor {

		private FolderLocationWithAccess() {
			super(new ParameterTypeDirectory("", "", true));
		}

		public void setText(String file) {
			super.setText(new File(file));
		}

	}

	/**
	 * Only ASCII letters, digits and spaces, checked against the whole string: "My Ext 2" passes,
	 * "my-ext" fails. The empty string would also match, so checkIfNameOk rejects it with its own
	 * test first.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9 ]*");
	private static final Dimension DIMENSION_MESSAGE_EXTENDED_EXTENDED = new Dimension(600, 540);
	private final JTextField nameField = new JTextField();
	private final JTextField vendorField = new JTextField();
	private final JTextField homepageField = new JTextField();
	private final JTextField versionNumber = new JTextField();
	private final RepoLocationWithAccess folder = new RepoLocationWithAccess();
	private final RepoLocationWithAccess ioobjectsFolder = new RepoLocationWithAccess();
	private final ColorValueCellEditor color = new ColorValueCellEditor(new ParameterTypeColor("", "", Color.WHITE));
	private final JCheckBox dependenciesCheckbox = new JCheckBox();
	private final JCheckBox hideProcessesCheckbox = new JCheckBox();
	private final JTextField iconField = new JTextField();
	private final FolderLocationWithAccess jarsFolder = new FolderLocationWithAccess();
	private final FolderLocationWithAccess iconsFolder = new FolderLocationWithAccess();
	/**
	 * File order from the last successful reload; null until then. It is the fallback order in
	 * createAndStoreSettings and is handed to getCusopsFrom for the browser step.
	 */
	private List<String> orderedFiles;
	/**
	 * Action behind the button beside the name field.
	 */
	private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload_extension_info") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			reloadExtensionSettings();
		}
	};
	/**
	 * Holds the form at first and the browser panel after goToNext; only its content is swapped,
	 * so the buttons added by layoutDefault stay in place.
	 */
	private final JPanel containerPanel = new JPanel(new BorderLayout());
	/**
	 * Set only when goToNext builds the browser; once non-null, its values take precedence over
	 * the reloaded order in createAndStoreSettings.
	 */
	private transient CallbackAdapter order = null;
	/**
	 * Kept so that dispose can release the browser together with the dialog.
	 */
	private BrowserPanel browserPanel = null;

	/**
	 * Create the extension creation dialog.
	 */
	CreateCustomExtensionDialog() {
		super(ApplicationFrame.getApplicationFrame(), "create_custom_extension", Dialog.ModalityType.APPLICATION_MODAL);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The same constraints object is reused for every row. Each row is a label (RELATIVE
		// width, no fill, zero weight) followed by an editor (REMAINDER width, BOTH fill, weightx
		// 1) that ends the row, so every row has to reset all of these values.
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		// Name of the extension
		JLabel label = new ResourceLabel("custom_extension.name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		nameField.setToolTipText(label.getToolTipText());

		// The reload button sits to the right of the name field, separated by a 10 pixel strut.
		final JButton openButton = new JButton(openAction);

		JPanel wrapper = new JPanel(new BorderLayout());

		wrapper.add(nameField, BorderLayout.CENTER);
		JPanel wrapper2 = new JPanel(new BorderLayout());
		wrapper2.add(openButton, BorderLayout.EAST);
		wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
		wrapper.add(wrapper2, BorderLayout.EAST);

		panel.add(wrapper, c);

		// Vendor of the extension
		label = new ResourceLabel("custom_extension.vendor");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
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

		// Vendor's homepage
		label = new ResourceLabel("custom_extension.homepage");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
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

		// Version number of the extension
		label = new ResourceLabel("custom_extension.version");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(versionNumber);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// Default version shown until the user types one or a reload replaces it.
		versionNumber.setText("1.0.0");
		versionNumber.setToolTipText(label.getToolTipText());
		panel.add(versionNumber, c);

		// Folder
		label = new ResourceLabel("custom_extension.folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// The table cell editors are used here as standalone widgets, so there is no table and the
		// row and column are passed as 0.
		panel.add(folder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		// Color of the extension
		label = new ResourceLabel("custom_extension.color");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(color.getTableCellEditorComponent(null, null, false, 0, 0), c);

		// IOObjects Folder
		label = new ResourceLabel("bundled_ioobjects.folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(ioobjectsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);


		// Optional JARs
		label = new ResourceLabel("custom_extension.jars_folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(jarsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		// Calculate dependencies
		label = new ResourceLabel("custom_extension.calculate_dependencies");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		dependenciesCheckbox.setToolTipText(label.getToolTipText());
		panel.add(dependenciesCheckbox, c);

		// Icon
		label = new ResourceLabel("custom_extension.extension_icon");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;

		// Opens the icon search page from ICON_LINK.
		LinkRemoteButton iconLink = new LinkRemoteButton(ICON_ACTION);
		JPanel container = new JPanel(new BorderLayout());
		container.add(iconField, BorderLayout.CENTER);
		container.add(iconLink, BorderLayout.EAST);
		panel.add(container, c);

		// Icons folder
		label = new ResourceLabel("custom_extension.icons_folder");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(iconsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);

		// hide processes
		label = new ResourceLabel("custom_extension.hide_processes");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		hideProcessesCheckbox.setToolTipText(label.getToolTipText());
		panel.add(hideProcessesCheckbox, c);

		// fill space
		c.fill = GridBagConstraints.BOTH;
		// A filler with vertical weight 1 takes up the extra height, which keeps the rows packed
		// at the top.
		c.weighty = 1D;
		panel.add(new JPanel(new BorderLayout()), c);

		// create buttons
		final JButton nextButton = makeNextButton("save_as_template_dialog_next");
		JButton okButton = makeOkButton();

		containerPanel.add(panel, BorderLayout.CENTER);
		// The buttons are laid out in this order: Next, OK, Cancel.
		layoutDefault(containerPanel, 5, new AbstractButton[]{nextButton, okButton, makeCancelButton()});

		setPreferredSize(DIMENSION_MESSAGE_EXTENDED_EXTENDED);

		revalidate();
		pack();
		setDefaultLocation();
		// Pressing Enter runs ok(), not Next.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Check if the settings are ok.
	 *
	 * @return {@code true} if the settings are ok; {@code false} otherwise
	 */
	private boolean checkIfNameOk() {
		// Checks run in a fixed order and stop at the first failure, so the user sees only one
		// error message. The name and the extension folder are required; the IO objects, JAR and
		// icon folders are optional but must be valid if filled in.
		String name = nameField.getText();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.no_extension_name");
			return false;
		}
		if (!(VALID_NAME.matcher(name).matches())) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_extension_name");
			return false;
		}
		// The operator folder is required and must pass RepositoryUtils.checkFolder.
		String folderName = (String) folder.getCellEditorValue();
		if (folderName == null || folderName.isEmpty() || !RepositoryUtils.checkFolder(folderName)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
			return false;
		}
		String objectsFolderName = (String) ioobjectsFolder.getCellEditorValue();
		// An empty IO objects folder is accepted; a non-empty one is checked as a repository
		// folder.
		if (objectsFolderName != null && !objectsFolderName.isEmpty() && !RepositoryUtils.checkFolder(objectsFolderName)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_ioobjects_folder");
			return false;
		}
		String jarsFolderName = (String) jarsFolder.getCellEditorValue();
		// The JAR and icon folders are file-system paths, so they are checked with
		// ExtensionCreationHelper.isFolder rather than the repository check.
		if (jarsFolderName != null && !jarsFolderName.isEmpty() && !ExtensionCreationHelper.isFolder(jarsFolderName)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_jars_folder");
			return false;
		}
		String iconsFolderName = (String) iconsFolder.getCellEditorValue();
		if (iconsFolderName != null && !iconsFolderName.isEmpty() && !ExtensionCreationHelper.isFolder(iconsFolderName)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_icons_folder");
			return false;
		}
		// The final result comes from the helper's check on the operator folder after it is
		// converted to a folder path.
		return ExtensionCreationHelper.checkCustomOpPath(RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()));
	}

	/**
	 * Creates the extension with the passed order.
	 *
	 * @param orderedFiles
	 * 		the list of files in the desired order
	 */
	private void createExtension(final List<String> orderedFiles) {
		// Creation runs outside the event thread; the field values are read inside run(), after
		// ok() has already disposed the dialog.
		ProgressThread progressThread = new ProgressThread("create_custom_extension") {

			@Override
			public void run() {
				// Repository locations are converted to folder paths, the JAR and icon folders
				// become a Path or null through getDefinedPath, and the color string is parsed
				// with ParameterTypeColor.string2Color.
				ExtensionCreator.CreationError error = new ExtensionCreator(vendorField.getText(), homepageField.getText(),
						RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()), ParameterTypeColor.string2Color((String) color.getCellEditorValue()),
						versionNumber.getText(), RepositoryUtils.locationToFolderPath((String) ioobjectsFolder.getCellEditorValue()),
						getDefinedPath(jarsFolder), iconField.getText(), getDefinedPath(iconsFolder)).createExtension(nameField.getText(), orderedFiles,
								dependenciesCheckbox.isSelected(), hideProcessesCheckbox.isSelected(), getProgressListener());
				// The returned CreationError goes to the helper, which handles the outcome for
				// this name and version.
				new ExtensionCreationHelper(nameField.getText(), versionNumber.getText()).handleCreationResult(error);
			}
		};
		progressThread.setStartDialogShowTimer(true);
		progressThread.start();
	}

	/**
	 * Loads the stored ExtensionInfo and copies each value into its input. reload() runs first and
	 * is the only call here declared to throw the caught exceptions, so a failed read or parse
	 * shows an error and leaves the inputs unchanged.
	 */
	private void reloadExtensionSettings() {
		try {
			ExtensionInfo infoStorer = new ExtensionInfo();
			infoStorer.reload();
			nameField.setText(infoStorer.getName());
			vendorField.setText(infoStorer.getVendor());
			homepageField.setText(infoStorer.getHomepage());
			folder.setText(infoStorer.getFolder());
			ioobjectsFolder.setText(infoStorer.getIoobjectsFolder());
			// The stored color string is turned into a Color by the helper before it is given to
			// the editor.
			color.setEditorColor(ExtensionCreationHelper.transformString2Color(infoStorer.getColor()));
			versionNumber.setText(infoStorer.getVersionNumber());
			jarsFolder.setText(infoStorer.getOptionalJars());
			iconsFolder.setText(infoStorer.getAdditionalIcons());
			dependenciesCheckbox.setSelected(infoStorer.isCalculateDependencies());
			iconField.setText(infoStorer.getIcon());
			hideProcessesCheckbox.setSelected(infoStorer.isHideProcesses());
			// Replaces any earlier order. It is used only if the browser step is not opened before
			// OK.
			orderedFiles = infoStorer.getOrderedFiles();
		} catch (IOException e) {
			SwingTools.showVerySimpleErrorMessage("custom_extension.reload_file_failed", e.getMessage());
		} catch (SAXException e) {
			SwingTools.showVerySimpleErrorMessage("custom_extension.reload_parse_failed", e.getMessage());
		}
	}

	/**
	 * Runs in its own thread alongside createExtension. It stores the raw editor values, such as
	 * repository locations and the color string, not the converted paths, so a later reload can
	 * put them back into the same editors.
	 */
	private void storeExtensionSettings(final List<String> orderedFiles) {
		ProgressThread progressThread = new ProgressThread("store_custom_extension_settings", false) {

			@Override
			public void run() {
				new ExtensionInfo(nameField.getText(), vendorField.getText(), homepageField.getText(),
						(String) folder.getCellEditorValue(), (String) ioobjectsFolder.getCellEditorValue(),
						(String) color.getCellEditorValue(), versionNumber.getText(), (String) jarsFolder.getCellEditorValue(),
						(String) iconsFolder.getCellEditorValue(), dependenciesCheckbox.isSelected(), iconField.getText(),
						hideProcessesCheckbox.isSelected(), orderedFiles).store();
			}
		};
		progressThread.start();
	}

	/**
	 * Returns null when no folder is entered, or when Paths.get rejects the string, so the creator
	 * receives null for an unset folder. For example, "" gives null and "/tmp/jars" gives that
	 * Path.
	 */
	private Path getDefinedPath(FolderLocationWithAccess location) {
		String folderName = (String) location.getCellEditorValue();
		if (folderName  != null && !folderName.isEmpty()) {
			try {
				return Paths.get(folderName);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Built here instead of by the base class because the action must validate first and then
	 * switch the dialog to the browser view.
	 */
	protected JButton makeNextButton(String i18nKey) {
		final JButton button = new JButton();
		Action nextAction = new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				if (checkIfNameOk()) {
					goToNext();
					button.setEnabled(false);
				}
			}
		};
		button.setAction(nextAction);
		return button;
	}

	/**
	 * Removes the form from the container; the inputs are fields of this class, so their values
	 * stay readable in ok(). It then shows the browser page with the order callback. revalidate
	 * and repaint are needed because the content changes after the dialog is already visible.
	 */
	private void goToNext() {
		containerPanel.removeAll();
		browserPanel = new BrowserPanel(createOrderCallback(), "com/solrevex/extension/resources/generated/js/operators.html");
		containerPanel.add(browserPanel);

		revalidate();
		repaint();
	}

	/**
	 * The supplier reads the folder and orderedFiles each time it is called, not when the callback
	 * is created, so it sees the current values.
	 */
	private CallbackAdapter createOrderCallback() {
		order = new CallbackAdapter(() -> {
			return ExtensionCreationHelper.getCusopsFrom(RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()), orderedFiles);
		});
		return order;
	}

	@Override
	protected void ok() {
		// Validation runs again because OK can be pressed without ever using Next. The dialog is
		// disposed before the threads start.
		if (checkIfNameOk()) {
			dispose();
			createAndStoreSettings();
		}
	}

	/**
	 * Picks the order in this sequence: browser values if the browser step was opened, then the
	 * reloaded order, then an empty list. Only element 1 of each row is used: rows [x,"a"] and
	 * [y,"b"] give ["a","b"]. A single row whose element 1 is null, or a null list, counts as no
	 * order and gives the empty list.
	 */
	private void createAndStoreSettings() {
		List<String> orderedFiles = Collections.emptyList();
		if (order != null) {
			List<Object[]> values = order.getValues();
			if (values != null && !(values.size() == 1 && values.get(0)[1] == null)) {
				orderedFiles = new ArrayList<>(values.size());
				for (Object[] value : values) {
					orderedFiles.add((String) value[1]);
				}
			}
		} else if (this.orderedFiles != null) {
			orderedFiles = this.orderedFiles;
		}

		// The same list is passed to both threads.
		createExtension(orderedFiles);
		storeExtensionSettings(orderedFiles);
	}

	@Override
	protected void cancel() {
		// Nothing is created or stored on cancel.
		dispose();
	}

	@Override
	public void dispose() {
		// The browser panel exists only after Next, hence the null check.
		super.dispose();
		// dispose the browser with the dialog
		if (browserPanel != null) {
			browserPanel.dispose();
		}
	}

}
