/*
 * Lets the user pick one data entry from the repository and an existing cloud project as the
 * migration target, then hands both to the wizard to start the migration. The content panel holds
 * a read-only file field, a project combo box and an error label, and it builds a modal repository
 * tree dialog once. The chosen entry is stored in selectedEntry, which is shared by the dialog
 * buttons, the card entry logic and the start button, and chooseEntry is the one place it is set.
 * On each entry to the card, the initial entry may be preselected, and the project list is loaded
 * on a SwingWorker and put into the combo box when it arrives.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoListResponse;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.cards.renderer.ProjectInfoListCellRenderer;
import com.solrevex.extension.saas_migration.migrationgui.tools.Colors;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTreeCellRenderer;
import com.solrevex.repository.gui.RepositoryTreeModel;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Card for migrating a single file.
 */
public class SingleFileMigrationCard extends AbstractCard {

    private static final Logger LOGGER = LogService.getRoot();
    private JTextField chosenFile;
    /**
     * Null means no file is chosen; the start button then shows an error instead of migrating.
     */
    private DataEntry selectedEntry;
    private JLabel errorLabel;
    private JComboBox<ProjectInfoResponse> projectsComboBox;
    /**
     * Built once in initContentPanel and then only shown or hidden, so the tree and its expansion
     * state carry over between openings.
     */
    private JDialog repoBrowser;
    /**
     * Assigned in initButtonPanel; the file field listeners read it only when an event fires, so
     * the button panel must be built before the user can interact.
     */
    private JButton browseButton;

    public SingleFileMigrationCard(Wizard wizard) {
        super(wizard);
    }

    @Override
    void initContentPanel(JPanel content) {
        // Prepare content panel with layout
        content.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;

        // File Selection
        c.insets.bottom = 4;
        content.add(CommonComponents
                .createLabel(I18N.getGUILabel("saas_migration.migration_dialog.select_file.label")), c);
        chosenFile = CommonComponents.createTextField();
        chosenFile.setEditable(false);
        // The field is read-only, so pressing Enter in it opens the repository browser instead.
        chosenFile.addActionListener(e -> browseButton.doClick());
        chosenFile.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reacts only to a double click and consumes the event so other listeners do not
                // handle the same click again.
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    e.consume();
                    browseButton.doClick();
                }
            }
        });
        c.insets.bottom = 20;
        content.add(chosenFile, c);

        // Cloud Projects
        c.insets.bottom = 4;
        content.add(CommonComponents
                .createLabel(I18N.getGUILabel("saas_migration.migration_dialog.existing_cloud_project.label")), c);
        c.insets.bottom = 20;
        projectsComboBox = CommonComponents.createStyledComboBox();
        // Starts empty; enterCard replaces the model once the project list has loaded.
        projectsComboBox.setModel(new DefaultComboBoxModel<>(new ProjectInfoResponse[0]));
        content.add(projectsComboBox, c);

        // Error Message
        c.insets.bottom = 4;
        errorLabel = CommonComponents.createLabel("");
        // Stays hidden until a start attempt without a file or a failed project load shows a
        // message.
        errorLabel.setVisible(false);
        c.insets.bottom = 20;
        content.add(errorLabel, c);

        // Prepare Repository browser
        createRepoBrowser();
    }

    /**
     * Creates a repository browser dialog.
     */
    private void createRepoBrowser() {
        // Owned by the wizard window and modal, so the browse button's setVisible(true) blocks
        // until OK or Cancel hides the dialog.
        repoBrowser = new JDialog(getWizard());
        repoBrowser.setTitle(I18N.getGUILabel("saas_migration.migration_dialog.select_file.label"));
        repoBrowser.setModal(true);
        repoBrowser.setPreferredSize(new Dimension(780, 600));
        repoBrowser.setMinimumSize(new Dimension(780, 600));
        repoBrowser.setLocationRelativeTo(getWizard()); // center it

        RepositoryTreeModel repoModel = new RepositoryTreeModel(RepositoryManager.getInstance(null), false, false, null);

        JTree tree = new JTree(repoModel);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                // Refreshes a folder's children each time it is about to expand. A
                // RepositoryException is only logged and no veto is thrown, so the folder still
                // expands with whatever children it already had.
                if (event.getPath().getLastPathComponent() instanceof Folder) {
                    try {
                        ((Folder) event.getPath().getLastPathComponent()).refresh();
                    } catch (RepositoryException e) {
                        LOGGER.log(Level.INFO, "Refreshing folder failed", e);
                    }
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // nothing to do here
            }

        });
        repoModel.setParentTree(tree);
        tree.setCellRenderer(new RepositoryTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With the root hidden, root handles let the top-level children still be expanded and
        // collapsed.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        JScrollPane verticalScrollbar = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        verticalScrollbar.setBackground(Color.WHITE);
        verticalScrollbar.setViewportBorder(BorderFactory.createEmptyBorder());
        verticalScrollbar.setBorder(BorderFactory.createLineBorder(Colors.RM_BORDER_GRAY));

        JButton collapseBtn = CommonComponents
                .createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.collapse.label"));
        collapseBtn.addActionListener(e -> SwingUtilities.invokeLater(() -> {
            // Walks rows from last to first because collapsing a row removes its descendants' rows
            // and shifts the indexes after it. For example, with rows 0 to 3 where row 1 is
            // expanded into rows 2 and 3, going backwards still reaches row 1 at its original
            // index.
            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                tree.collapseRow(i);
            }
        }));
        JButton cancelBtn = CommonComponents
                .createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.cancel.label"));
        // Cancel clears any previously chosen file rather than keeping it.
        cancelBtn.addActionListener(e -> {
            chooseEntry(null);
            repoBrowser.setVisible(false);
        });

        JButton okBtn = CommonComponents
                .createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.select.label"));
        // The OK button is enabled only while the newly selected path ends at a DataEntry.
        tree.addTreeSelectionListener(tsl -> okBtn.setEnabled(
                tsl.getNewLeadSelectionPath() != null && tsl.getNewLeadSelectionPath().getLastPathComponent() instanceof DataEntry));
        okBtn.addActionListener(e -> {
            TreePath path = tree.getSelectionPath();
            // When nothing is selected or the selection is not a DataEntry, the entry falls back
            // to null, which empties the file field.
            if (path != null) {
                Object selected = path.getLastPathComponent();
                if (selected instanceof DataEntry) {
                    chooseEntry((DataEntry) selected);
                } else {
                    chooseEntry(null);
                }
            } else {
                chooseEntry(null);
            }
            repoBrowser.setVisible(false);
        });
        // Enter in the dialog triggers OK.
        repoBrowser.getRootPane().setDefaultButton(okBtn);

        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                // A row index of -1 means the press was not on a row. A double press on a row goes
                // through OK, so the DataEntry check still applies.
                if (selRow != -1) {
                    if (e.getClickCount() == 2) {
                        okBtn.doClick();
                    }
                }
            }
        });
        // OK stays disabled until the selection listener sees a valid selection.
        okBtn.setEnabled(false);
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        // The collapse cell takes all the extra width, which pushes Cancel and OK to the right.
        gbc.weightx = 1;

        bottomPanel.add(collapseBtn, gbc);
        gbc.weightx = 0;
        bottomPanel.add(cancelBtn, gbc);
        bottomPanel.add(okBtn, gbc);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(verticalScrollbar, BorderLayout.CENTER);
        panel.add(bottomPanel, BorderLayout.SOUTH);
        repoBrowser.add(panel);
    }

    /**
     * Sets the shared selection and mirrors it in the file field. Only a non-null entry clears the
     * error label; null only empties the field.
     */
    private void chooseEntry(DataEntry entry) {
        selectedEntry = entry;
        if (entry == null) {
            chosenFile.setText("");
        } else {
            chosenFile.setText(selectedEntry.getLocation().getAbsoluteLocation());
            errorLabel.setText("");
            errorLabel.setVisible(false);
        }
    }

    @Override
    void initButtonPanel(JPanel buttonPanel) {
        JButton backButton = CommonComponents
                .createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.back.label"));
        // Returns to the file-or-project selection card.
        backButton.addActionListener(e -> getWizard().showCard(this, FileOrProjectSelectionCard.class.getSimpleName()));
        browseButton = CommonComponents
                .createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.browse_file.label"));
        browseButton.addActionListener(e -> repoBrowser.setVisible(true));
        JButton startMigration = CommonComponents
                .createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.start_migration.label"));
        // The old error is cleared first, so a repeated failing start shows only the current
        // message.
        startMigration.addActionListener(e -> {
            errorLabel.setText("");
            errorLabel.setVisible(false);
            if (selectedEntry != null) {
                // getSelectedItem returns null when the combo box has no items, and that value is
                // passed to the wizard unchanged.
                getWizard().startMigration(selectedEntry, (ProjectInfoResponse) projectsComboBox.getSelectedItem());
                getWizard().showCard(this, MigrationProgressCard.class.getSimpleName());
            } else {
                errorLabel.setText(I18N.getGUILabel("saas_migration.migration_dialog.no_file.label"));
                errorLabel.setVisible(true);
            }
        });
        Entry initialEntry = getWizard().getInitialEntry();
        // The back button is added only when the wizard did not start from a non-folder DataEntry,
        // which is the opposite of the case where enterCard preselects the file.
        if (!(initialEntry instanceof DataEntry) || (initialEntry instanceof Folder)) {
            buttonPanel.add(backButton);
        }
        buttonPanel.add(browseButton);
        buttonPanel.add(startMigration);
    }

    @Override
    public void enterCard() {
        // invokeAndWait runs this on the event thread and waits for it, so the preselection and
        // the disabled combo box are in place before the worker starts.
        SwingTools.invokeAndWait(() -> {
            Entry initialEntry = getWizard().getInitialEntry();
            if (initialEntry instanceof DataEntry && !(initialEntry instanceof Folder)) {
                chooseEntry((DataEntry) initialEntry);
            }
            projectsComboBox.setVisible(true);
            // Disabled until done() installs the loaded projects.
            projectsComboBox.setEnabled(false);
            errorLabel.setVisible(false);
        });
        SwingWorker<ProjectInfoResponse[], Void> retrieveProjectList = new SwingWorker<ProjectInfoResponse[], Void>() {
            @Override
            protected ProjectInfoResponse[] doInBackground() throws Exception {
                ProjectInfoListResponse projectInfoResponses = getWizard().getCurrentMigration()
                        .getProjectCatalogClient().listProjects();
                // Keeps only projects whose caller permission is OWNER or WRITE.
                return projectInfoResponses.getContent().stream()
                        .filter(p -> p.getCallerPermission().equals("OWNER") || p.getCallerPermission().equals("WRITE"))
                        .toArray(ProjectInfoResponse[]::new);

            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground wrapped in ExecutionException.
                    // On any failure the combo box stays disabled and keeps its previous model.
                    ProjectInfoResponse[] responses = get();
                    projectsComboBox.setEnabled(true);
                    projectsComboBox.setModel(new DefaultComboBoxModel<>(responses));
                    projectsComboBox.setRenderer(new ProjectInfoListCellRenderer());
                } catch (InterruptedException e) {
                    errorLabel.setText(e.getMessage());
                    errorLabel.setVisible(true);
                    LOGGER.log(Level.SEVERE, "Failed to get Project List", e);
                } catch (ExecutionException e) {
                    // Shows the message of the underlying cause, not the wrapper's message.
                    errorLabel.setText(e.getCause().getMessage());
                    errorLabel.setVisible(true);
                    LOGGER.log(Level.SEVERE, "Failed to get Project List", e);
                }
            }
        };
        // doInBackground runs on a worker thread, and done() runs afterwards on the event dispatch
        // thread, where the Swing updates are made.
        retrieveProjectList.execute();
    }
}
