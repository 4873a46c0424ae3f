/*
 * Builds the first step of a model wizard: a left column listing recently used data sets and
 * recently stored results, and a center area with a repository tree, a data info panel and an
 * import button. Selecting a tree entry runs updateDataInfo, which clears the validity flag,
 * resolves the entry on a ProgressThread, then loads its metadata in a MultiSwingWorker and sets
 * the flag again only if the row count and licence checks pass. That shared isDataValid flag gates
 * every path to the next step: tree double click, openLocation and the wizard's own buttons
 * through checkButtons. The recent results list is reloaded asynchronously when the panel is
 * built, each time it gets a new ancestor, and after an entry is removed; a loading label, the
 * list and an empty-list warning are toggled around each reload.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultPersistence;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.extension.modelsimulator.ui.recent.DataOpeningListener;
import com.solrevex.extension.modelsimulator.ui.recent.RecentDataListPanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.studio.io.gui.internal.DataImportWizardBuilder;
import com.solrevex.studio.io.gui.internal.DataImportWizardCallback;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as the DataOpeningListener of its own RecentDataListPanel, so picks in that panel come back
 * here through setRepositoryLocation and openLocation.
 */
@SuppressWarnings({"PMD.GodClass","PMD.TooManyMethods"})
class DataChooserStep extends JPanel implements DataOpeningListener{

    // General stuff
    private static final long serialVersionUID = 1507537928012671200L;
    // Smallest nonzero row count accepted as valid data: 99 rows is rejected and 100 is accepted,
    // while a count of exactly zero is also accepted by the check in updateDataInfo.
    public static final int MIN_ROWS = 100;

    // GUI elements
    private RepositoryTree repositoryTree;
    // Shows the selected entry's metadata or a placeholder; it is reset with
    // updateRepositoryLocation(null, null) whenever the selection holds no usable data.
    private DataChooserInfoPanel infoPanel;
    // Owning wizard panel; this step calls checkButtons, changeToNextStep, openResults, reset and
    // setRepositoryLocation on it.
    private ModelWizardPanel modelWizardPanel;

    // Results listener
    private class ResultsHighlightListener extends MouseAdapter{
        /**
         * Tracks the row under the mouse so the cell renderer can highlight it through
         * getResultsHoveredIndex; repainting only when the index changes avoids a repaint on every
         * pixel of movement.
         */
        @Override
        public void mouseMoved(final MouseEvent me) {
            final Point p = new Point(me.getX(), me.getY());
            final int index = resultsList.locationToIndex(p);
            if (index != resultsHoveredIndex) {
                resultsHoveredIndex = index;
                resultsList.repaint();
            }
        }
        @Override
        public void mouseExited(MouseEvent e) {
            // -1 means no row is hovered, so leaving the list clears the highlight.
            resultsHoveredIndex = -1;
            resultsList.repaint();
        }
    }

    // Set to true only at the end of the metadata worker after all checks pass; it is cleared at
    // the start of every updateDataInfo and whenever a non-data tree entry is selected.
    private boolean isDataValid = false;

    // Recent list panels
    private RecentDataListPanel recentDataListPanel;
    // Shown only while a reload of the recent results runs; the list and the empty warning are
    // hidden during that time.
    private JLabel resultsListLoadingLabel;
    private JTextArea resultsEmptyListWarning;
    private JList<RepositoryLocation> resultsList;
    private DefaultListModel<RepositoryLocation> resultsListModel;
    // Index of the hovered results row, or -1 when the mouse is outside the list.
    private int resultsHoveredIndex = -1;

    DataChooserStep(ModelWizardPanel modelWizardPanel){
        // Must be assigned before initGUI, because the listeners built there read this field and
        // the initial results reload runs inside initGUI.
        this.modelWizardPanel = modelWizardPanel;
        initGUI();
    }

    /*-----------------------------------------------------------------------------------------------------------------
     GUI Creation
     ---------------------------------------------------------------------------------------------------------------*/
    private void initGUI() {
        // The history column goes WEST and the new run area CENTER, so the center gets all width
        // not taken by the column.
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        /*-------------------------------------------------------------------------------------------------------------
         History
         -----------------------------------------------------------------------------------------------------------*/
        JPanel historyPanel = new JPanel(new GridBagLayout());
        historyPanel.setBackground(Color.WHITE);
        historyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 15, 0));
        // A preferred width of 280 keeps the history column narrow; the minimum lets it shrink
        // vertically down to 250.
        historyPanel.setPreferredSize(new Dimension(280, 600));
        historyPanel.setMinimumSize(new Dimension(280, 250));
        add(historyPanel, BorderLayout.WEST);

        // Constraints for the elements of the history panel
        GridBagConstraints historyC = new GridBagConstraints();
        // One constraints object is reused for every row; each add sets gridwidth REMAINDER so
        // each component sits on its own row, and only rows with weighty 1 (the two lists) share
        // spare vertical space.
        historyC.fill = GridBagConstraints.BOTH;
        historyC.anchor = GridBagConstraints.NORTHWEST;
        historyC.insets = new Insets(0, 0, 0, 0);

        // Recently used data sets label
        JLabel recentDataTitleLabel = new JLabel(getGuiLabelWithColor("model_explorer.data_chooser_step.recent_sets.label"));
        recentDataTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JPanel recentDataTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        recentDataTitlePanel.setBackground(Color.WHITE);
        recentDataTitlePanel.add(recentDataTitleLabel);
        historyC.weightx = 1;
        historyC.weighty = 0;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(recentDataTitlePanel, historyC);

        // Recently used data sets list
        recentDataListPanel = new RecentDataListPanel(this, Color.WHITE,false);
        recentDataListPanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 25));
        historyC.weightx = 1;
        historyC.weighty = 1;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(recentDataListPanel, historyC);

        // Recently used model results label
        JLabel recentResultsTitleLabel = new JLabel(getGuiLabelWithColor("model_explorer.data_chooser_step.recent_results.label"));
        recentResultsTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JPanel recentResultsTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        recentResultsTitlePanel.setBackground(Color.WHITE);
        recentResultsTitlePanel.add(recentResultsTitleLabel);
        historyC.weightx = 1;
        historyC.weighty = 0;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(recentResultsTitlePanel, historyC);

        // Holds the loading label at the top and the empty-list warning below it;
        // updateRecentResultsList switches between them.
        JPanel recentResultsWarningPanel = new JPanel(new BorderLayout());
        recentResultsWarningPanel.setBackground(Color.WHITE);
        recentResultsWarningPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        historyC.weightx = 1;
        historyC.weighty = 0;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(recentResultsWarningPanel, historyC);

        // Loading label to be shown while loading the recent results
        resultsListLoadingLabel = new JLabel(I18N.getGUILabel("model_explorer.data_chooser_step.recent_results_loading.label"));
        recentResultsWarningPanel.add(resultsListLoadingLabel, BorderLayout.NORTH);
        resultsListLoadingLabel.setVisible(false);

        // Warning label to be shown when the recent results list is empty, i.e. after loading is finished
        resultsEmptyListWarning = new JTextArea(I18N.getGUILabel("model_explorer.data_chooser_step.no_recent_results.label"), 3, 45);
        resultsEmptyListWarning.setBackground(getBackground());
        resultsEmptyListWarning.setWrapStyleWord(true);
        resultsEmptyListWarning.setLineWrap(true);
        resultsEmptyListWarning.setEditable(false);
        resultsEmptyListWarning.setBorder(null);
        resultsEmptyListWarning.setSelectionColor(null);
        recentResultsWarningPanel.add(resultsEmptyListWarning, BorderLayout.CENTER);

        // List with recently calculated models (has similar design to the data recents list)
        resultsList = new JList<>();
        resultsList.setBackground(getBackground());
        resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultsListModel = new DefaultListModel<>();
        resultsList.setModel(resultsListModel);
        // The same listener is added twice because mouseMoved arrives as a mouse motion event and
        // mouseExited as a plain mouse event.
        ResultsHighlightListener highlightListener = new ResultsHighlightListener();
        resultsList.addMouseMotionListener(highlightListener);
        resultsList.addMouseListener(highlightListener);
        // The renderer gets this step so it can read the hovered index.
        resultsList.setCellRenderer(new RecentResultsListCellRenderer(this));
        // Popups are checked on both press and release because the popup trigger arrives on press
        // on some platforms and on release on others.
        resultsList.addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                RepositoryLocation entry = null;
                // locationToIndex returns the nearest row even for a click below the last one, and
                // -1 only when the list is empty.
                int index = resultsList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    entry = resultsList.getModel().getElementAt(index);
                }
                if (entry != null) {
                    potentiallyHandlePopup(e, entry, index);
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                RepositoryLocation entry = null;
                int index = resultsList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    entry = resultsList.getModel().getElementAt(index);
                }
                if (entry != null) {
                    // open on double click
                    if (!e.isPopupTrigger() && e.getClickCount() > 1) {
                        openSelectedRecentResult(entry);
                    }
                    potentiallyHandlePopup(e, entry, index);
                }
            }

            /**
             * Creates the popup menu and handles showing it if needed
             */
            private void potentiallyHandlePopup(MouseEvent e, RepositoryLocation entry, int index) {
                // Selecting the row first marks which entry the menu acts on; entry and index are
                // captured by the local action classes below.
                if (e.isPopupTrigger() && !e.isConsumed()) {
                    resultsList.setSelectedIndex(index);
                    JPopupMenu popupMenu = new JPopupMenu();
                    popupMenu.setBackground(Color.WHITE);

                    // Open results
                    class OpenAction extends AbstractAction{
                        private static final long serialVersionUID = 5964139777378259814L;

                        private OpenAction() {
                            super(I18N.getGUILabel("model_explorer.data_chooser_step.load_results.label"));
                            putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.data_chooser_step.load_results.description"));
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Opens the same location the double click would, then closes the
                            // menu.
                            openSelectedRecentResult(entry);
                            popupMenu.setVisible(false);
                        }
                    }

                    JMenuItem openItem = new JMenuItem(new OpenAction());
                    openItem.setFont(openItem.getFont().deriveFont(Font.BOLD));
                    openItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                    popupMenu.add(openItem);

                    // Remove from list
                    class RemoveFromListAction extends AbstractAction {
                        private static final long serialVersionUID = -8010800998950636604L;
                        private RemoveFromListAction() {
                            super(I18N.getGUILabel("model_explorer.data_chooser_step.remove_recent_result.label"));
                            putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.data_chooser_step.remove_recent_result.description"));
                        }
                        public void actionPerformed(ActionEvent e) {
                            // Removes the entry from the persisted recents first, so the
                            // asynchronous reload that follows no longer contains it.
                            ResultPersistence.removeFromRecentResults(entry);
                            updateRecentResultsList();
                            popupMenu.setVisible(false);
                        }
                    }

                    JMenuItem removeFromListItem = new JMenuItem(new RemoveFromListAction());
                    removeFromListItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                    popupMenu.add(removeFromListItem);


                    popupMenu.show(resultsList, e.getX(), e.getY());
                    e.consume(); // prevents more than one menu being shown
                }
            }
        });

        // Create and add scroll pane of results list
        ExtendedJScrollPane recentResultsListPane = new ExtendedJScrollPane(resultsList) {
                        private static final long serialVersionUID = 4411466653160181449L;

                        // Reporting the current size as preferred stops the scroll pane from
                        // asking for the full list height, so the grid bag sizes it by weighty; a
                        // minimum height of 0 lets it shrink fully and the maximum leaves the
                        // height unbounded.
                        @Override
                        public Dimension getPreferredSize() {
                            return new Dimension(getWidth(), getHeight());
                        }

                        @Override
                        public Dimension getMinimumSize() {
                            return new Dimension(getWidth(), 0);
                        }

                        @Override
                        public Dimension getMaximumSize() {
                            return new Dimension(getWidth(), Short.MAX_VALUE);
                        }
                    };
        recentResultsListPane.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 25));
        // Without horizontal scrolling, long entries are clipped to the column width.
        recentResultsListPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        recentResultsListPane.setBackground(getBackground());
        recentResultsListPane.getViewport().setBackground(getBackground());
        historyC.weightx = 1;
        historyC.weighty = 1;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(recentResultsListPane, historyC);

        // Button to load results folder to History
        Action loadResultsFolderAction = new AbstractAction() {

            private static final long serialVersionUID = 3993130822349452244L;

            // The chooser returns an absolute location string, or null when cancelled; the chosen
            // path is built as a FOLDER location and opened exactly like a recent result.
            public void actionPerformed(ActionEvent e) {
                String folderLocation = RepositoryLocationChooser.selectLocation(null, null, DataChooserStep.this, false, true);
                if (folderLocation != null) {
                    try {
                        RepositoryLocation location = new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.FOLDER).buildFromAbsoluteLocation(folderLocation);
                        openSelectedRecentResult(location);
                    } catch (MalformedRepositoryLocationException e1) {
                        // A path that cannot be parsed into a location shows an information dialog
                        // and opens nothing.
                        JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.message"), I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.title"), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        };
        // Name and tooltip are set afterwards because the anonymous action uses the no-argument
        // constructor.
        loadResultsFolderAction.putValue(Action.NAME,I18N.getGUILabel("model_explorer.data_chooser_step.select_results_folder.label"));
        loadResultsFolderAction.putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.data_chooser_step.select_results_folder.description"));

        WebButton selectResultsFolderButton = new WebButton(loadResultsFolderAction);
        selectResultsFolderButton.setShowBorder(true);
        JPanel selectResultsFolderButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectResultsFolderButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        selectResultsFolderButtonPanel.setBackground(Color.WHITE);
        selectResultsFolderButtonPanel.add(selectResultsFolderButton);
        historyC.weightx = 1;
        historyC.weighty = 0;
        historyC.gridwidth = GridBagConstraints.REMAINDER;
        historyPanel.add(selectResultsFolderButtonPanel, historyC);

        /*-------------------------------------------------------------------------------------------------------------
         New Run Panel
         -----------------------------------------------------------------------------------------------------------*/

        JPanel newRunPanel = new JPanel(new GridBagLayout());
        newRunPanel.setBackground(Color.WHITE);
        newRunPanel.setBorder(BorderFactory.createEmptyBorder(0, 32, 16, 0));
        add(newRunPanel, BorderLayout.CENTER);

        // Constraints for the elements of the new run panel
        GridBagConstraints newRunC = new GridBagConstraints();
        newRunC.fill = GridBagConstraints.BOTH;
        newRunC.anchor = GridBagConstraints.NORTHWEST;
        newRunC.insets = new Insets(0, 0, 0, 0);

        // Select data label
        JLabel firstTitleLabel = new JLabel(getGuiLabelWithColor("model_explorer.data_chooser_step.select_data.label"));
        firstTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JPanel firstTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        firstTitlePanel.setBackground(Color.WHITE);
        firstTitlePanel.add(firstTitleLabel);
        newRunC.weightx = 1;
        newRunC.weighty = 0;
        newRunC.gridwidth = GridBagConstraints.REMAINDER;
        newRunPanel.add(firstTitlePanel, newRunC);

        // Tree to select repository data
        repositoryTree = new RepositoryTree(null,false,false,false,Color.WHITE);
        repositoryTree.setToolTipText(I18N.getGUILabel("model_explorer.data_chooser_step.click_repository.tip"));
        // Single selection keeps getSelectedEntry pointing at exactly one entry, which
        // updateDataInfo and getEntry rely on.
        repositoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Any entry that is not an IOObjectEntry, such as a folder, invalidates the data at once;
        // a data entry starts the asynchronous check and marks the same location in the recent
        // data list.
        repositoryTree.addTreeSelectionListener(e -> {
            Entry entry = repositoryTree.getSelectedEntry();
            if (!(entry instanceof IOObjectEntry)) {
                isDataValid = false;
                modelWizardPanel.checkButtons();
                infoPanel.updateRepositoryLocation(null, null);
            } else {
                updateDataInfo();
                recentDataListPanel.tryToSelectInList(entry.getLocation());
            }
        });
        repositoryTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Because validation finishes asynchronously, a double click made before the
                // metadata check completes does nothing.
                if (e.getClickCount() == 2 && isDataValid) {
                    modelWizardPanel.changeToNextStep();
                }
            }
        });
        ExtendedJScrollPane treePane = new ExtendedJScrollPane(repositoryTree);
        treePane.setBackground(Color.WHITE);
        treePane.getViewport().setBackground(Color.WHITE);
        treePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 16), BorderFactory.createMatteBorder(1, 1, 1, 1, ChartTools.NEUTRAL_LIGHT_COLOR)));
        // The tree takes 0.8 and the info panel 0.2 of spare width; RELATIVE makes the tree the
        // next-to-last cell so the info panel's REMAINDER ends the row.
        newRunC.weightx = 0.8;
        newRunC.weighty = 1;
        newRunC.gridwidth = GridBagConstraints.RELATIVE;
        newRunPanel.add(treePane, newRunC);

        // Show data information
        infoPanel = new DataChooserInfoPanel();
        infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 24));
        newRunC.weightx = 0.2;
        newRunC.weighty = 1;
        newRunC.gridwidth = GridBagConstraints.REMAINDER;
        newRunPanel.add(infoPanel, newRunC);


        // Import new data
        DataImportWizardCallback importWizardCallback = ( wizard, location) -> {
            // Only a non-null location from the import wizard is forwarded, so the wizard panel
            // can select the newly stored data.
            if (location != null) {
                modelWizardPanel.setRepositoryLocation(location);
            }
        };
        Action importDataAction = new AbstractAction() {
            private static final long serialVersionUID = 8286627244418979760L;
            public void actionPerformed(ActionEvent e) {
                // A new import wizard is built on every click, using the main application frame as
                // its parent; usage is logged after the dialog is made visible.
                DataImportWizardBuilder builder = new DataImportWizardBuilder();
                builder.setCallback(importWizardCallback);
                JDialog wizard = builder.build(PluginInitModelSimulator.getMainApplicationFrame()).getDialog();
                SwingTools.setDialogIcon(wizard);
                wizard.setVisible(true);
                UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_DATA_IMPORT);
            }
        };
        importDataAction.putValue(Action.NAME,I18N.getGUILabel("model_explorer.data_chooser_step.import_new_data.label"));
        importDataAction.putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.data_chooser_step.import_new_data.description"));

        WebButton importDataButton = new WebButton(importDataAction);
        importDataButton.setShowBorder(true);
        JPanel importDataButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        importDataButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        importDataButtonPanel.setBackground(Color.WHITE);
        importDataButtonPanel.add(importDataButton);
        newRunC.weightx = 1;
        newRunC.weighty = 0;
        newRunC.gridwidth = GridBagConstraints.REMAINDER;
        newRunPanel.add(importDataButtonPanel, newRunC);

        // Initial fill of both lists; the ancestor listener below reloads the results each time
        // the step is added to a container again, so results stored in the meantime appear.
        recentDataListPanel.updateRecentFileList();
        updateRecentResultsList();

        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                updateRecentResultsList();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // do nothing
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                // do nothing
            }
        });
    }

    /*-----------------------------------------------------------------------------------------------------------------
     Getters, Settings, Listeners, ...
     ---------------------------------------------------------------------------------------------------------------*/

    RecentDataListPanel getRecentDataListPanel() {
        return recentDataListPanel;
    }

    // Moves the tree selection to the location when it exists, then re-evaluates whatever entry
    // the tree now has selected; if the location is absent, the previous selection is checked
    // again.
    @Override
    public void setRepositoryLocation(RepositoryLocation location){
        repositoryTree.expandAndSelectIfExists(location);
        repositoryTree.expandAndSelectIfExists(location);
        updateDataInfo();
    }

    @Override
    public void openLocation(RepositoryLocation location){
        // A null location is ignored. Otherwise the wizard moves on only if the data is valid.
        if(location != null && isDataValid){
            // The flag reflects the last finished check, so this only advances once the check for
            // the current selection has completed with success.
            modelWizardPanel.changeToNextStep();
        }
    }

    // Read by RecentResultsListCellRenderer to paint the hover highlight.
    int getResultsHoveredIndex(){
        return resultsHoveredIndex;
    }

    private void openSelectedRecentResult(RepositoryLocation location) {
        // Shared by double click, the popup's open action and the folder chooser, so all three
        // open results through the wizard panel.
        modelWizardPanel.openResults(location);
    }

    // Called when a results location cannot be loaded: tells the user, removes it from the
    // persisted recents, reloads the list, clears the selection and resets the wizard. Removal
    // comes before the reload so the entry does not return.
    void handleProblematicResultFolder(RepositoryLocation location) {
        JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                                      I18N.getGUIMessage("gui.dialog.message.model_explorer.result_loading_not_possible.message"),
                                      I18N.getGUIMessage("gui.dialog.message.model_explorer.result_loading_not_possible.title"),
                                      JOptionPane.INFORMATION_MESSAGE);
        ResultPersistence.removeFromRecentResults(location);
        updateRecentResultsList();
        // An empty index array clears the selection.
        resultsList.setSelectedIndices(new int[0]);
        resultsList.repaint();
        modelWizardPanel.reset();
    }

    private void updateRecentResultsList() {
        // Hides the list and the warning and shows the loading label until the worker's done step
        // swaps them back.
        resultsList.setVisible(false);
        resultsEmptyListWarning.setVisible(false);
        resultsListLoadingLabel.setVisible(true);

        MultiSwingWorker<Void, Void> loadRepoEntriesWorker = new MultiSwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground(){
                // Only loads the persisted recents into ResultPersistence; done then reads them
                // through getRecentResultsLocations.
                ResultPersistence.loadRecentResultsList();
                return null;
            }
            public void done() {
                resultsList.setVisible(true);
                resultsListLoadingLabel.setVisible(false);
                // The model is cleared before refilling, so repeated reloads never duplicate
                // entries; each finished reload rebuilds the list from scratch.
                resultsListModel.clear();
                for(RepositoryLocation recentEntry: ResultPersistence.getRecentResultsLocations()){
                    resultsListModel.addElement(recentEntry);
                }
                // The warning appears only once loading is over and the list has no entries.
                resultsEmptyListWarning.setVisible(resultsListModel.getSize() == 0);
            }
        };
        loadRepoEntriesWorker.execute();
    }

    // Read by the wizard panel to decide whether the step may be left.
    boolean isDataValid() {
        return isDataValid;
    }

    private void updateDataInfo(){
        // The flag is cleared and the buttons refreshed first, so moving on is blocked for the
        // whole check even if it later fails.
        isDataValid = false;
        modelWizardPanel.checkButtons();
        Entry entry = getEntry();
        if (!(entry instanceof IOObjectEntry)) {
            infoPanel.updateRepositoryLocation(null, null);
            return;
        }
        // The entry's absolute location is rebuilt with IOObjectEntry as expected type; a null
        // path or a malformed one clears the info panel and leaves the data invalid.
        final String locationString = entry.getLocation().getAbsoluteLocation();
        if (locationString == null) {
            infoPanel.updateRepositoryLocation(null, null);
            return;
        }
        final RepositoryLocation location;
        try {
            location = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(locationString);
        } catch (MalformedRepositoryLocationException e1) {
            infoPanel.updateRepositoryLocation(null, null);
            return;
        }

        // Locating data can hit the repository, so it runs on a ProgressThread; each info panel
        // update from run is passed through invokeLater.
        ProgressThread pT = new ProgressThread("turbo_prep.update_selection") {
            public void run() {
                final IOObjectEntry ioObjectEntry;
                try {
                    ioObjectEntry = location.locateData();
                    // A location that resolves to no entry, or a repository failure, clears the
                    // info panel; the failure is also logged.
                    if (ioObjectEntry == null) {
                        SwingUtilities.invokeLater(() -> infoPanel.updateRepositoryLocation(null, null));
                        return;
                    }
                } catch (RepositoryException e1) {
                    SwingUtilities.invokeLater(() -> infoPanel.updateRepositoryLocation(null, null));
                    LogService.getRoot().log(Level.SEVERE, "Cannot read data", e1);
                    return;
                }

                Class<? extends IOObject> objectClass =  ioObjectEntry.getObjectClass();
                // A null object class shows the no-metadata text; a class that is not an
                // IODataTable clears the panel; only table data goes on to show the wait text and
                // load metadata.
                if (objectClass == null) {
                    SwingUtilities.invokeLater(() -> infoPanel.showNoMetaDataText());
                    return;
                }
                if (!IODataTable.class.isAssignableFrom(objectClass)) {
                    SwingUtilities.invokeLater(() -> infoPanel.updateRepositoryLocation(null, null));
                    return;
                } else {
                    SwingUtilities.invokeLater(() -> infoPanel.showWaitText());
                }

                // A second worker retrieves the metadata and converts it to ExampleSetMetaData,
                // getting null when it is not example set metadata.
                new MultiSwingWorker<ExampleSetMetaData, Void>() {
                    @Override
                    protected ExampleSetMetaData doInBackground() throws Exception {
                        MetaData metaData = ioObjectEntry.retrieveMetaData();
                        return BeltConversionTools.asExampleSetMetaDataOrNull(metaData);
                    }

                    public void done() {
                        // skip the result if the selection has changed in the meantime
                        try {
                            // Drops stale results: the current selection is rebuilt with the same
                            // expected type and duplicate flag as the loaded entry so equals
                            // compares like with like. If the user picked A and then B before A's
                            // worker finished, A's result is discarded here and the flag stays
                            // cleared from B's own check.
                            Entry currentEntry = getEntry();
                            if (currentEntry == null) {
                                return;
                            }
                            String locationString = currentEntry.getLocation().getAbsoluteLocation();
                            RepositoryLocation location = new RepositoryLocationBuilder()
                                    .withExpectedDataEntryType(ioObjectEntry.getLocation().getExpectedDataEntryType())
                                    .withFailIfDuplicateIOObjectExists(ioObjectEntry.getLocation().isFailIfDuplicateIOObjectExists())
                                    .buildFromAbsoluteLocation(locationString);
                            if (!ioObjectEntry.getLocation().equals(location)) {
                                return;
                            }
                        } catch (MalformedRepositoryLocationException e) {
                            return;
                        }

                        ExampleSetMetaData metaData = null;
                        try {
                            // A failed get is logged and leaves metaData null, so the next branch
                            // clears the info panel.
                            metaData = get();
                        } catch (InterruptedException | ExecutionException e) {
                            infoPanel.updateRepositoryLocation(null, null);
                            LogService.getRoot().log(Level.SEVERE, "Cannot read meta data", e);
                        }
                        if (metaData == null){
                            infoPanel.updateRepositoryLocation(null, null);
                            return;
                        }

                        // The number of examples from the metadata is cast to int before the
                        // checks.
                        int numberOfRows = (int) metaData.getNumberOfExamples().getNumber();

                        // More rows than licensed

                        Product product = ProductConstraintManager.INSTANCE.getProduct();

                        // Asks the licence manager whether this row count breaks the row
                        // constraint of the current product.
                        LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(product, LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);

                        // Valid only with no violation (null) and either zero rows or at least
                        // MIN_ROWS: zero and 250 pass, 50 fails, and any violation fails whatever
                        // the count.
                        if (violation == null && (numberOfRows == 0 || numberOfRows >= MIN_ROWS)) {
                            isDataValid = true;
                            modelWizardPanel.checkButtons();
                        }

                        // The info panel is updated whether or not the data passed, so rejected
                        // data still shows its details.
                        infoPanel.updateRepositoryLocation(ioObjectEntry, metaData);
                    }
                }.execute();
            }
        };
        // The progress is indeterminate because the duration of locating data is not known.
        pT.setIndeterminate(true);
        pT.start();
    }

    Entry getEntry() {
        // Returns the tree's selected entry, or null when nothing is selected.
        if (repositoryTree.getSelectedEntry() != null) {
            return repositoryTree.getSelectedEntry();
        }
        return null;
    }

    private static String getGuiLabelWithColor(String i18Nkey){
        // Wraps the localized label in an HTML h1 tag with the neutral chart color and a 20px
        // font, used for the section titles of this step.
        return HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel(i18Nkey), Pair.of("color", ChartTools.NEUTRAL2_COLOR_HEX), Pair.of("style", "font-size:20px")));

    }
}
