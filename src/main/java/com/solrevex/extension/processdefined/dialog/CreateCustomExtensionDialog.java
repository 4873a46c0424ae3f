/*
 * Runs a two-page modal wizard that gathers settings for a custom extension, builds it in the
 * background and saves the settings it was built with. The first page is a form; Next checks it
 * with checkIfNameOk and swaps in a BrowserPanel whose CallbackAdapter, kept in order, lists the
 * operators from the chosen folder. Previous rebuilds the form from the same field components, so
 * typed values survive the switch. OK checks the form again, closes the dialog and starts two
 * ProgressThreads, one creating the extension and one storing an ExtensionInfo. Loaded settings
 * arrive through a background worker that fills every field and orderedFiles.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.extension.processdefined.browser.BrowserPanel;
import com.solrevex.extension.processdefined.browser.CallbackAdapter;
import com.solrevex.extension.processdefined.extension.ExtensionCreationHelper;
import com.solrevex.extension.processdefined.extension.ExtensionCreator;
import com.solrevex.extension.processdefined.extension.ExtensionInfo;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.ColorValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.SimpleFileValueCellEditor;
import com.solrevex.gui.tools.MultiSwingWorker;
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
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Dialog to create a custom extension from custom operators.
 *
 */
public class CreateCustomExtensionDialog extends ButtonDialog {

    /**
     * URL opened by ICON_ACTION, read from the GUI label resources once when the class loads.
     */
    private static final String ICON_LINK = I18N.getGUILabel("process_defined_operators.icon_search.url");

    /**
     * Static action shared by every dialog instance; it only opens ICON_LINK in the browser and
     * touches no dialog state.
     */
    private static final Action ICON_ACTION = new ResourceAction("process_defined_operators.icon_search") {

        @Override
        public void loggedActionPerformed(final ActionEvent e) {
            RMUrlHandler.openInBrowser(ICON_LINK);
        }
    };

    /**
     * Repository location editor whose chooser lists only entries passing the filesystem
     * repository filter, and whose text can be set from a plain string.
     */
    final private class RepoLocationWithAccess extends RepositoryLocationValueCellEditor {

        private RepoLocationWithAccess() {
            super(new ParameterTypeRepositoryLocation("", "", false, true, true, false, false));
        }

        /**
         * Keeps the location chooser to entries accepted by
         * RepositoryUtils.FILESYSTEM_REPOS_FILTER.
         */
        @Override
        protected Predicate<Entry> getRepositoryFilter() {
            return RepositoryUtils.FILESYSTEM_REPOS_FILTER;
        }

        /**
         * Writes the string straight into the editor's text field, which is how copyInfo and
         * createOverviewPanel put a stored location back.
         */
        @Override
        public void setText(String text) {
            super.getTextField().setText(text);
        }
    }
    /**
     * Directory editor for local folders that accepts a string path and wraps it in a File before
     * handing it on.
     */
    final private class FolderLocationWithAccess extends SimpleFileValueCellEditor {

        private FolderLocationWithAccess() {
            super(new ParameterTypeDirectory("", "", true));
        }
        /**
         * Lets callers pass the stored string form of a path; new File(file) needs file to be
         * non-null.
         */
        @Override
        public void setText(String file) {
            super.setText(new File(file));
        }
    }
    /**
     * Letters, digits and spaces only, so "My Ext 2" passes and "my-ext" or "my_ext" fail; the
     * empty string matches too but checkIfNameOk rejects it first.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9 ]*");
    /**
     * Preferred dialog size of 600 by 540 pixels, applied in the constructor before pack().
     */
    private static final Dimension DIMENSION_MESSAGE_EXTENDED_EXTENDED = new Dimension(600, 540);


    private static final long serialVersionUID = -4892200177390173103L;

    private final JTextField nameField = new JTextField();
    private final JTextField vendorField = new JTextField();
    private final JTextField homepageField = new JTextField();
    private final JTextField versionNumber = new JTextField();
    /**
     * Repository folder holding the custom operators; converted with locationToFolderPath for
     * validation, the browser page and extension creation.
     */
    private final RepoLocationWithAccess folder = new RepoLocationWithAccess();
    /**
     * Optional repository folder of IOObjects to bundle; if set, it can stand in for an empty
     * operator folder in checkIfNameOk.
     */
    private final RepoLocationWithAccess ioobjectsFolder = new RepoLocationWithAccess();
    private final ColorValueCellEditor color = new ColorValueCellEditor(new ParameterTypeColor("", "", Color.WHITE));
    private final JCheckBox dependenciesCheckbox = new JCheckBox();
    private final JCheckBox hideProcessesCheckbox = new JCheckBox();
    private final JTextField iconField = new JTextField();
    /**
     * Local directories, not repository locations, so they are checked with
     * ExtensionCreationHelper.isFolder and turned into Paths by getDefinedPath.
     */
    private final FolderLocationWithAccess jarsFolder = new FolderLocationWithAccess();
    private final FolderLocationWithAccess iconsFolder = new FolderLocationWithAccess();
    /**
     * File order from the last loaded ExtensionInfo; null until settings are loaded, used by the
     * browser callback and by createAndStoreSettings when the browser page was never opened.
     */
    private List<String> orderedFiles;

    /**
     * Reloads the default stored settings: a null path makes the worker call
     * ExtensionInfo.reload() without a file.
     */
    private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload_extension_info") {

        @Override
        public void loggedActionPerformed(final ActionEvent e) {
            loadSettingsWithWorker(null);
        }
    };

    /**
     * Asks for a definition file in the repository and loads settings from it.
     */
    private final transient Action loadFileAction = new ResourceAction(true, "process_defined_operators.load_extension_info_file") {

        @Override
        public void loggedActionPerformed(final ActionEvent e) {
            loadFromFile();
        }
    };

    /**
     * Holds whichever page is shown; goToNext and goToPrevious empty it and add the other page.
     */
    private final JPanel containerPanel = new JPanel(new BorderLayout());
    /**
     * Set by createOrderCallback each time the browser page opens and never reset to null, so once
     * Next has been used its values decide the file order at OK.
     */
    private transient CallbackAdapter order = null;

    /**
     * Non-null only while the browser page is shown; dispose and goToPrevious release it.
     */
    private BrowserPanel browserPanel = null;

    /**
     * Creates the dialog showing the extension settings page.
     */
    public CreateCustomExtensionDialog() {
        // Application-modal and built with an empty options array, so the buttons come only from
        // layoutDefault below.
        super(ApplicationFrame.getApplicationFrame(), "create_custom_extension", Dialog.ModalityType.APPLICATION_MODAL, new Object[0]);

        JPanel panel = createOverviewPanel();
        JButton nextButton = new JButton();
        JButton previousButton = new JButton();
        // Both buttons go to both setup methods because each action enables one button and
        // disables the other, keeping exactly one of them active per page.
        setupNextButton(nextButton, previousButton);
        setupPreviousButton(nextButton, previousButton);
        JButton okButton = makeOkButton();
        containerPanel.add(panel, BorderLayout.CENTER);
        // Button order left to right is Previous, Next, OK, Cancel; the form starts in the centre
        // of containerPanel.
        layoutDefault(containerPanel, 5, new AbstractButton[]{previousButton, nextButton, okButton, makeCancelButton()});

        setPreferredSize(DIMENSION_MESSAGE_EXTENDED_EXTENDED);
        revalidate();
        pack();
        setDefaultLocation();

        // Enter in the form triggers ok(), which runs the same checks as the OK button.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Loads settings from a repository location that must map to an existing custom operator
     * definition file; "location" is converted with locationToCusopPath.
     */
    public void loadFromFile(String location) {
        Path path = RepositoryUtils.locationToCusopPath(location);
        File selectedFile = path != null ? path.toFile() : null;
        // A null path from the conversion and a path to a missing file both end in the same error
        // message, and nothing is loaded.
        if (selectedFile != null && selectedFile.exists()) {
            loadSettingsWithWorker(path);
        } else {
            SwingTools.showVerySimpleErrorMessage("process_defined_operators.no_extension_file");
        }
    }

    /**
     * Releases the browser panel as well as the window, since the dialog owns it while the second
     * page is shown.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (browserPanel != null) {
            browserPanel.dispose();
        }
    }

    /**
     * Cancel only closes the dialog; nothing is created or stored.
     */
    @Override
    protected void cancel() {
        dispose();
    }

    /**
     * Closes the dialog only after the form passes checkIfNameOk; on failure the dialog stays open
     * and a message has already been shown.
     */
    @Override
    protected void ok() {
        // The checks run again here because OK is reachable from either page.
        if (checkIfNameOk()) {
            // Disposing first keeps the dialog from staying open during the work; creation and
            // storing then run on their own ProgressThreads.
            dispose();
            createAndStoreSettings();
        }
    }

    /**
     * Builds the form as a two-column GridBagLayout: each row adds a label with gridwidth RELATIVE
     * and then its editor with gridwidth REMAINDER, which ends the row. The editors are this
     * dialog's final fields, so calling this again from goToPrevious shows the same components
     * with their current contents.
     */
    private JPanel createOverviewPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        JLabel label = new ResourceLabel("custom_extension.name");
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        // Label column settings: no stretch, no fill and a 6 pixel gap to the right and below;
        // each row resets every constraint it changes because c is reused.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.insets = new Insets(0, 0, 6, 6);
        label.setLabelFor(nameField);
        panel.add(label, c);
        c.weightx = 1;
        // Editor column settings: takes the rest of the row and all spare width (weightx 1),
        // filling its cell.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 0, 6, 0);
        c.fill = GridBagConstraints.BOTH;
        nameField.setToolTipText(label.getToolTipText());
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(nameField, BorderLayout.CENTER);
        JButton openButton = new JButton(openAction);
        JButton loadButton = new JButton(loadFileAction);
        JPanel wrapper2 = new JPanel(new BorderLayout());
        JPanel wrapper3 = new JPanel(new BorderLayout());
        wrapper3.add(loadButton, BorderLayout.EAST);

        wrapper3.add(Box.createHorizontalStrut(2), BorderLayout.CENTER);
        wrapper2.add(wrapper3, BorderLayout.EAST);
        wrapper2.add(openButton, BorderLayout.CENTER);
        wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.WEST);

        wrapper.add(wrapper2, BorderLayout.EAST);

        panel.add(wrapper, c);
        // Vendor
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

        // Homepage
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

        // Version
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
        // The current value is read before the editor component is fetched with a null value and
        // written back afterwards, so a location already entered stays in place when the page is
        // rebuilt; the same pattern follows for the other location editors.
        String folderValue = (String) folder.getCellEditorValue();
        panel.add(folder.getTableCellEditorComponent(null, null, false, 0, 0), c);
        if (folderValue != null) {
            folder.setText(folderValue);
        }

        // Colour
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
        // The colour value is read inside a try so that a NullPointerException counts as no value
        // and leaves the editor's colour as it is.
        String colorValue = null;
        try {
            colorValue = (String) color.getCellEditorValue();
        } catch (NullPointerException exc) {
            // ignored
        }
        panel.add(color.getTableCellEditorComponent(null, null, false, 0, 0), c);
        if (colorValue != null) {
            color.setEditorColor(ParameterTypeColor.string2Color(colorValue));
        }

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
        String ioobjectsValue = (String) ioobjectsFolder.getCellEditorValue();
        panel.add(ioobjectsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);
        if (ioobjectsValue != null) {
            ioobjectsFolder.setText(ioobjectsValue);
        }

        // Jars Folder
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
        String jarsValue = (String) jarsFolder.getCellEditorValue();
        panel.add(jarsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);
        if (jarsValue != null) {
            jarsFolder.setText(jarsValue);
        }

        // Dependency Checkbox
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
        LinkRemoteButton iconLink = new LinkRemoteButton(ICON_ACTION);
        JPanel container = new JPanel(new BorderLayout());
        container.add(iconField, BorderLayout.CENTER);
        container.add(iconLink, BorderLayout.EAST);
        panel.add(container, c);

        // Icons Folder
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
        String iconsValue = (String) iconsFolder.getCellEditorValue();
        panel.add(iconsFolder.getTableCellEditorComponent(null, null, false, 0, 0), c);
        if (iconsValue != null) {
            iconsFolder.setText(iconsValue);
        }

        // Hide Processes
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

        // fill vertically
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        // Empty filler with weighty 1 takes all spare height, keeping the rows packed at the top
        // of the page.
        panel.add(new JPanel(new BorderLayout()), c);
        return panel;
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, showing its message and
     * returning false; true means every check passed. Used by ok() and by the Next action.
     */
    private boolean checkIfNameOk() {
        String name = nameField.getText();
        // A null or empty name is rejected before the pattern check.
        if (name == null || name.length() == 0) {
            SwingTools.showVerySimpleErrorMessage("custom_operators.no_extension_name");
            return false;
        }
        if (!VALID_NAME.matcher(name).matches()) {
            SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_extension_name");
            return false;
        }
        // The IOObjects folder is optional, but when given it must pass
        // RepositoryUtils.checkFolder.
        String objectsFolderName = (String) ioobjectsFolder.getCellEditorValue();
        if (objectsFolderName != null && !objectsFolderName.isEmpty()) {
            if (!RepositoryUtils.checkFolder(objectsFolderName)) {
                SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_ioobjects_folder");
                return false;
            }
        }
        // The operator folder may be empty only when an IOObjects folder is given, which is just
        // logged; with both empty the form is rejected.
        String folderName = (String) folder.getCellEditorValue();
        if (folderName == null || folderName.isEmpty()) {
            if (objectsFolderName != null && !objectsFolderName.isEmpty()) {
                LogService.getRoot().log(Level.INFO, "No Custom operator folder but Repository folder is present.");
            } else {
                SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
                return false;
            }
        } else {
            if (!RepositoryUtils.checkFolder(folderName)) {
                SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
                return false;
            }
        }
        // Jars and icons folders are optional local directories and are checked only when filled
        // in.
        String jarsFolderName = (String) jarsFolder.getCellEditorValue();
        if (jarsFolderName != null && !jarsFolderName.isEmpty()) {
            if (!ExtensionCreationHelper.isFolder(jarsFolderName)) {
                SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_jars_folder");
                return false;
            }
        }
        String iconsFolderName = (String) iconsFolder.getCellEditorValue();
        if (iconsFolderName != null && !iconsFolderName.isEmpty()) {
            if (!ExtensionCreationHelper.isFolder(iconsFolderName)) {
                SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_icons_folder");
                return false;
            }
        }
        // Last, a non-empty operator folder is converted to a folder path and checked by
        // checkCustomOpPath; on false this method shows no message of its own.
        if (folderName != null && !folderName.isEmpty()) {
                if (!ExtensionCreationHelper.checkCustomOpPath(RepositoryUtils.locationToFolderPath(folderName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs extension creation on a ProgressThread using the form values at the time run() executes
     * and the given file order.
     */
    private void createExtension(List<String> orderedFiles) {
        ProgressThread progressThread = new ProgressThread("create_custom_extension") {

            @Override
            public void run() {

                // Locations are converted with locationToFolderPath and local folders with
                // getDefinedPath, which yields null for an empty or unparsable entry; the name and
                // order go to createExtension together with both checkbox flags and the thread's
                // progress listener.
                ExtensionCreator.CreationError error = new ExtensionCreator(vendorField.getText(), homepageField.getText(),
                        RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()),
                        ParameterTypeColor.string2Color((String) color.getCellEditorValue()), versionNumber.getText(),
                        RepositoryUtils.locationToFolderPath((String) ioobjectsFolder.getCellEditorValue()), getDefinedPath(jarsFolder),
                        iconField.getText(), getDefinedPath(iconsFolder)).createExtension(nameField.getText(), orderedFiles,
                        dependenciesCheckbox.isSelected(), hideProcessesCheckbox.isSelected(), getProgressListener());

                // The resulting CreationError, whatever it is, is handed to
                // ExtensionCreationHelper with the name and version to report the outcome.
                new ExtensionCreationHelper(nameField.getText(), versionNumber.getText()).handleCreationResult(error);
            }

        };
        // Asks the ProgressThread to show its dialog on its start timer.
        progressThread.setStartDialogShowTimer(true);
        progressThread.start();
    }

    /**
     * Copies every stored setting into the form and replaces orderedFiles, so a later browser page
     * or OK uses the loaded order unless the user reorders it.
     */
    private void copyInfo(ExtensionInfo infoStorer) {
        nameField.setText(infoStorer.getName());
        vendorField.setText(infoStorer.getVendor());
        homepageField.setText(infoStorer.getHomepage());
        folder.setText(infoStorer.getFolder());
        ioobjectsFolder.setText(infoStorer.getIoobjectsFolder());
        // The stored colour string goes through ExtensionCreationHelper.transformString2Color
        // before reaching the editor.
        color.setEditorColor(ExtensionCreationHelper.transformString2Color(infoStorer.getColor()));
        versionNumber.setText(infoStorer.getVersionNumber());
        jarsFolder.setText(infoStorer.getOptionalJars());
        iconsFolder.setText(infoStorer.getAdditionalIcons());
        dependenciesCheckbox.setSelected(infoStorer.isCalculateDependencies());
        iconField.setText(infoStorer.getIcon());
        hideProcessesCheckbox.setSelected(infoStorer.isHideProcesses());
        orderedFiles = infoStorer.getOrderedFiles();
    }

    /**
     * Saves the current settings and the given file order as an ExtensionInfo on a separate
     * ProgressThread that runs next to the creation thread.
     */
    private void storeExtensionSettings(List<String> orderedFiles) {
        ProgressThread progressThread = new ProgressThread("store_custom_extension_settings", false) {

            @Override
            public void run() {
                // Unlike createExtension, the raw editor strings are stored without path
                // conversion, so copyInfo can put them back into the editors unchanged.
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
     * Lets the user pick a custom extension definition in the repository and loads it.
     */
    private void loadFromFile() {
        String selectLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(), true, false,
                true, true, false, RepositoryUtils.CUSTOM_EXTENSION_FILTER, "process_defined_operators.reload_from_definition");
        // A null or blank selection means the chooser was left without a choice, so nothing
        // happens.
        if (StringUtils.trimToNull(selectLocation) == null) {
            return;
        }
        loadFromFile(selectLocation);
    }

    /**
     * Reads an ExtensionInfo in the background, either the default stored one for a null path or
     * the given file, and copies it into the form when done.
     */
    private void loadSettingsWithWorker(Path path) {
        new MultiSwingWorker<ExtensionInfo, Void>() {

            @Override
            protected ExtensionInfo doInBackground() throws Exception {

                ExtensionInfo infoStorer = new ExtensionInfo();
                // Null selects the no-argument reload; the choice also picks the "reload" or
                // "load" message keys in done().
                if (path == null) {
                    infoStorer.reload();
                } else {
                    infoStorer.reload(path.toFile());
                }
                return infoStorer;
            }

            @Override
            protected void done() {
                try {
                    ExtensionInfo info = get();
                    copyInfo(info);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before reporting, so code further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    SwingTools.showVerySimpleErrorMessage(
                            path == null ? "custom_extension.reload_file_failed" : "custom_extension.load_file_failed",
                            e.getMessage());
                } catch (ExecutionException e) {
                    // XML parse failures reach done() as the cause of the ExecutionException and
                    // get their own parse message; any other cause is reported as a file failure.
                    if (e.getCause() instanceof SAXException) {
                        SwingTools.showVerySimpleErrorMessage(path == null ? "custom_extension.reload_parse_failed"
                                : "custom_extension.load_parse_failed", e.getCause().getMessage());
                    } else {
                        SwingTools.showVerySimpleErrorMessage(
                                path == null ? "custom_extension.reload_file_failed" : "custom_extension.load_file_failed",
                                e.getCause().getMessage());
                    }
                }

            }
        }.start();
    }

    /**
     * Turns a local folder editor's value into a Path, returning null when it is empty or when
     * Paths.get throws, so an unparsable entry is treated like no folder.
     */
    private Path getDefinedPath(FolderLocationWithAccess location) {
        String folderName = (String) location.getCellEditorValue();
        if (folderName == null || folderName.isEmpty()) {
            return null;
        }
        try {
            return Paths.get(folderName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wires Next: only a form that passes checkIfNameOk moves on to the browser page, after which
     * Next is disabled and Previous enabled.
     */
    private void setupNextButton(JButton nextButton, JButton previousButton) {
        Action nextAction = new ResourceAction("custom_extension.create_dialog_next") {

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                if (checkIfNameOk()) {
                    goToNext();
                    nextButton.setEnabled(false);
                    previousButton.setEnabled(true);
                }
            }
        };
        nextButton.setAction(nextAction);
    }

    /**
     * Wires Previous: it always returns to the form, with no checks, and swaps the enabled states
     * back.
     */
    private void setupPreviousButton(JButton nextButton, JButton previousButton) {
        Action previousAction = new ResourceAction("custom_extension.create_dialog_previous") {

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                goToPrevious();
                previousButton.setEnabled(false);
                nextButton.setEnabled(true);
            }
        };
        previousButton.setAction(previousAction);
        // Disabled at start because the dialog opens on the form page.
        previousButton.setEnabled(false);
    }

    /**
     * Replaces the browser page with a newly built form; the browser panel is disposed and cleared
     * so dispose() does not release it twice.
     */
    private void goToPrevious() {
        containerPanel.removeAll();
        if (browserPanel != null) {
            browserPanel.dispose();
            browserPanel = null;
        }
        // The form is rebuilt rather than kept, but it reuses the same field components, so their
        // contents are unchanged.
        containerPanel.add(createOverviewPanel());
        revalidate();
        repaint();
    }

    /**
     * Replaces the form with a browser page backed by a new order callback, which also replaces
     * order.
     */
    private void goToNext() {
        containerPanel.removeAll();
        // The page is loaded from a classpath resource path, not a repository location.
        browserPanel = new BrowserPanel(createOrderCallback(),
                "com/solrevex/extension/resources/generated/js/operators.html");
        containerPanel.add(browserPanel);
        revalidate();
        repaint();
    }

    /**
     * Creates the callback that supplies the browser page with the operators found in the current
     * operator folder, arranged using orderedFiles, and keeps it in order so
     * createAndStoreSettings can read what the page sent back. The supplier reads the folder and
     * orderedFiles when it runs, not when it is created.
     */
    private CallbackAdapter createOrderCallback() {
        order = new CallbackAdapter(
                () -> ExtensionCreationHelper.getCusopsFrom(RepositoryUtils.locationToFolderPath((String) folder.getCellEditorValue()), orderedFiles));
        return order;
    }

    /**
     * Works out the final file order and then starts creation and storing with that same list.
     */
    private void createAndStoreSettings() {
        List<String> orderedFiles = Collections.emptyList();
        // If the browser page was ever opened, its values win over the loaded orderedFiles, even
        // after going back to the form.
        if (order != null) {
            List<Object[]> values = order.getValues();
            // Each value row carries a file in element 1; a single row whose element 1 is null
            // counts as no order, so values of [["x", null]] keep the empty list, while
            // [["a","f1"],["b","f2"]] gives ["f1","f2"].
            if (values != null && (values.size() != 1 || values.get(0)[1] != null)) {
                orderedFiles = new ArrayList<>(values.size());
                for (Object[] value : values) {
                    orderedFiles.add((String) value[1]);
                }
            }
        } else if(this.orderedFiles != null) {
            // Without a browser visit, the order loaded by copyInfo is reused; with neither, the
            // order stays an empty list.
            orderedFiles = this.orderedFiles;
        }
        // Both threads get the same list, so the stored settings record the order the extension
        // was built with.
        createExtension(orderedFiles);
        storeExtensionSettings(orderedFiles);
    }

}
