/*
 * Keeps a shared, most-recent-first list of up to four repository data sets and shows it as a
 * clickable Swing list. The list is saved to a working-directory history file as name/path line
 * pairs. Every panel uses the one static list, whose static mutators lock on the class; the list
 * model copies it under that same lock. Each refresh rereads the file in a MultiSwingWorker and
 * then refills the model. Clicks turn the stored path into a RepositoryLocation before handing it
 * to the DataOpeningListener, and entries that no longer resolve are reported, dropped and saved
 * away.
 */
package com.solrevex.extension.modelsimulator.ui.recent;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Panel showing a list of recently opened data sets that can be selected for use.
 *
 */
public class RecentDataListPanel extends JPanel {

    /**
     * Tracks the row under the mouse so the renderer can draw a hover border. It is registered as
     * both a motion listener and a mouse listener because mouseMoved and mouseExited arrive
     * through different listener types.
     */
    private class HighlightListener extends MouseAdapter {
        @Override
        public void mouseMoved(MouseEvent me) {
            Point p = new Point(me.getX(), me.getY());
            // locationToIndex returns the nearest row, not only the row strictly under the point,
            // and returns -1 only when the list is empty.
            int index = recentDataSetsList.locationToIndex(p);
            // Repaints only when the hovered row changes, rather than on every pixel of movement.
            if(index != hoveredIndex) {
                hoveredIndex = index;
                recentDataSetsList.repaint();
            }
        }

        @Override
        public void mouseExited(MouseEvent me) {
            // -1 matches no row index, so every row falls back to the normal or selected border.
            hoveredIndex = -1;
            recentDataSetsList.repaint();
        }

    }

    /**
     * Read by RecentDataSetListRenderer each time a cell is painted; -1 means nothing is hovered.
     */
    int getHoveredIndex() {
        return hoveredIndex;
    }

    private int hoveredIndex = -1;

    /**
     * cutToLength enforces this cap after every add and every load by dropping entries from the
     * end, where the oldest ones sit.
     */
    private final static int NUMBER_OF_RECENT_FILES = 4;
    /**
     * Resolved against the working directory each time the file is saved or loaded.
     */
    private final static String DATA_SETS_HISTORY_FILE_NAME = "recent_data_sets";
    /**
     * Static, so every panel instance shows and edits the same history; index 0 is the most
     * recently opened entry. All access goes through static synchronized methods or a block
     * synchronized on RecentDataListPanel.class.
     */
    private static final LinkedList<RecentDataListEntry> recentDataLocations = new LinkedList<>();

    private static final String ADD_ICON_NAME = "add_data_icon_16.png";
    private static final Icon ADD_ICON;
    static {
        // Loaded once for the class and used as the icon of the Open item in the context menu.
        URL imageURL = Tools.getResource(IconAction.class.getClassLoader(), "com/solrevex/extension/modelsimulator/resources/turbo_prep/", ADD_ICON_NAME);
        ADD_ICON = new ImageIcon(imageURL);
    }

    private JLabel listLoadingLabel;
    private JTextArea emptyListWarning;
    private JList<RecentDataListEntry> recentDataSetsList;
    private DefaultListModel<RecentDataListEntry> recentDataSetsListModel;
    /**
     * Receives the chosen location: a single click calls setRepositoryLocation, and opening calls
     * openLocation.
     */
    private final DataOpeningListener dataOpener;

    /**
     * Create a panel.
     */
    public RecentDataListPanel(DataOpeningListener dataOpener, Color bgColor, boolean addTitle) {
        this.dataOpener = dataOpener;
        initGUI(bgColor, addTitle);
    }

    /**
     * Initialize GUI
     *
     * @param bgColor background panel colour
     * @param addTitle should add title or not
     */
    private void initGUI(Color bgColor, boolean addTitle) {
        setLayout(new BorderLayout());
        setBackground(bgColor);

        JPanel recentDataHeaderPanel = new JPanel(new BorderLayout());
        recentDataHeaderPanel.setBackground(bgColor);
        this.add(recentDataHeaderPanel, BorderLayout.NORTH);

        // The title label is optional; the warning panel takes the header's center either way.
        if (addTitle) {
            JLabel recentDataLabel = new JLabel(I18N.getGUILabel("model_explorer.recent.data"));
            recentDataLabel.setToolTipText(I18N.getGUILabel("model_explorer.recent.data.tip"));
            recentDataLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
            recentDataLabel.setFont(recentDataLabel.getFont().deriveFont(Font.BOLD, 18f));
            recentDataLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
            recentDataHeaderPanel.add(recentDataLabel, BorderLayout.NORTH);
        }

        JPanel warningPanel = new JPanel(new BorderLayout());
        warningPanel.setBackground(bgColor);
        recentDataHeaderPanel.add(warningPanel, BorderLayout.CENTER);

        this.listLoadingLabel = new JLabel(I18N.getGUILabel("model_explorer.recent.list.label"));
        warningPanel.add(listLoadingLabel, BorderLayout.NORTH);
        // Stays hidden until updateRecentFileList starts a load.
        listLoadingLabel.setVisible(false);

        // Shown only when the loaded list is empty; the worker's done step decides its visibility
        // after each reload.
        this.emptyListWarning = new JTextArea(I18N.getGUILabel("model_explorer.recent.list.warning"), 5, 45);
        emptyListWarning.setBackground(bgColor);
        emptyListWarning.setWrapStyleWord(true);
        emptyListWarning.setLineWrap(true);
        // Read-only, borderless and without a selection colour, so the wrapped warning text reads
        // like a plain label.
        emptyListWarning.setEditable(false);
        emptyListWarning.setBorder(null);
        emptyListWarning.setSelectionColor(null);
        warningPanel.add(emptyListWarning, BorderLayout.CENTER);

        recentDataSetsList = new JList<>();
        recentDataSetsList.setBackground(bgColor);

        recentDataSetsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recentDataSetsListModel = new DefaultListModel<>();
        recentDataSetsList.setModel(recentDataSetsListModel);

        // mouseMoved only reaches it through the motion listener, and mouseExited only through the
        // mouse listener.
        HighlightListener highlightListener = new HighlightListener();
        recentDataSetsList.addMouseMotionListener(highlightListener);
        recentDataSetsList.addMouseListener(highlightListener);

        // The preferred size is the pane's current size, the minimum height is 0 and the maximum
        // height is Short.MAX_VALUE. This lets the BorderLayout size the pane by the space
        // available rather than by the number of rows.
        ExtendedJScrollPane recentDataSetsListPane = new ExtendedJScrollPane(recentDataSetsList) {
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
        recentDataSetsListPane.setBorder(null);
        // Long paths never scroll sideways; only vertical scrolling is possible.
        recentDataSetsListPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        recentDataSetsListPane.setBackground(bgColor);
        recentDataSetsListPane.getViewport().setBackground(bgColor);
        this.add(recentDataSetsListPane, BorderLayout.CENTER);

        recentDataSetsList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                RecentDataListEntry entry = null;
                // A press below the last row still maps to the last row; only an empty list yields
                // -1 and no entry.
                int index = recentDataSetsList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    entry = recentDataSetsList.getModel().getElementAt(index);
                }

                if (entry != null) {
                    // Covers platforms that raise the popup trigger on press; triggers raised on
                    // release are handled in mouseReleased.
                    potentiallyHandlePopup(e, entry, index);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                RecentDataListEntry entry = null;
                int index = recentDataSetsList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    entry = recentDataSetsList.getModel().getElementAt(index);
                }

                if (entry != null) {
                    // The first click of a double click also arrives here with a count of 1. A
                    // double click therefore first sets the tree location, then opens the data on
                    // the second release.
                    if (e.getClickCount() == 1) {
                        useSelectedRecentDataSetInTree(entry);
                    } else if (!e.isPopupTrigger() && e.getClickCount() > 1) {
                        openSelectedRecentDataSet(entry);
                    }
                    potentiallyHandlePopup(e, entry, index);
                }
            }

            private void potentiallyHandlePopup(MouseEvent e, RecentDataListEntry entry, int index) {
                // Only an unconsumed popup-trigger event opens a menu, and the event is consumed
                // afterwards so that later handling of it does not show a second one.
                if (e.isPopupTrigger() && !e.isConsumed()) {
                    // Selects the row first so the entry the menu acts on is visibly marked.
                    recentDataSetsList.setSelectedIndex(index);

                    JPopupMenu popupMenu = new JPopupMenu();
                    popupMenu.setBackground(Color.WHITE);

                    // The local action classes capture entry, so the menu acts on the row it was
                    // opened for even if the selection changes later.
                    class OpenAction extends AbstractAction {
                        private OpenAction() {
                            super(I18N.getGUILabel("model_explorer.recent.action.load"));
                            putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.recent.action.load.tip"));
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openSelectedRecentDataSet(entry);
                            popupMenu.setVisible(false);
                        }
                    }
                    JMenuItem openItem = new JMenuItem(new OpenAction());
                    openItem.setIcon(ADD_ICON);
                    openItem.setFont(openItem.getFont().deriveFont(Font.BOLD));
                    openItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                    popupMenu.add(openItem);

                    class RemoveFromListAction extends AbstractAction {
                        private RemoveFromListAction() {
                            super(I18N.getGUILabel("model_explorer.recent.action.remove"));
                            putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.recent.action.remove.tip"));
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Removes every equal entry and saves the file, then reloads the list
                            // from that file so the view matches it.
                            removeFromRecentDataSets(entry);
                            updateRecentFileList();
                            popupMenu.setVisible(false);
                        }
                    }
                    JMenuItem removeFromListItem = new JMenuItem(new RemoveFromListAction());
                    removeFromListItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                    popupMenu.add(removeFromListItem);

                    popupMenu.show(recentDataSetsList, e.getX(), e.getY());
                    e.consume();
                }
            }
        });

        recentDataSetsList.setCellRenderer(new RecentDataSetListRenderer(this, bgColor));

        // Reloads the history whenever the panel or one of its ancestors is added or made visible.
        // This picks up entries that the static addToRecentDataSets added while the panel was not
        // shown.
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                updateRecentFileList();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                return;
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                return;
            }
        });

        // The initial load also runs when the panel is built, before it is shown anywhere.
        updateRecentFileList();
    }

    /**
     * See if the selected item in the recent data list is the given location and if so, selected it.
     *
     * @param location the location to select
     */
    public void tryToSelectInList(RepositoryLocation location) {
        // Compares absolute path strings; the first match is selected and ends the search.
        for (int i = 0; i < recentDataSetsListModel.getSize(); i++) {
            if (recentDataSetsListModel.get(i).getAbsoluteRepositoryPath().equals(location.getAbsoluteLocation())) {
                recentDataSetsList.setSelectedIndex(i);
                return;
            }
        }
        // When nothing matches, any selection is cleared so no earlier choice stays highlighted.
        recentDataSetsList.setSelectedIndices(new int[]{});
        recentDataSetsList.repaint();
    }

    /**
     * Remove a missing entry and show a dialog that tells the user that the entry cannot be accessed anymore.
     *
     * @param entry the missing entry
     */
    private void handleMissingEntry(RecentDataListEntry entry) {
        // The modal message blocks until it is dismissed; only then is the entry removed, the file
        // saved and the list reloaded.
        JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.recent.no_access.message"),
                I18N.getGUIMessage("gui.dialog.model_explorer.recent.no_access.title"), JOptionPane.INFORMATION_MESSAGE);
        removeFromRecentDataSets(entry);
        updateRecentFileList();
        recentDataSetsList.setSelectedIndices(new int[]{});
        recentDataSetsList.repaint();
    }

    /**
     * Update the list of recently opened data sets.
     */
    public void updateRecentFileList() {
        // While loading, only the loading label is visible; done() restores the list and decides
        // whether to show the warning.
        recentDataSetsList.setVisible(false);
        emptyListWarning.setVisible(false);
        listLoadingLabel.setVisible(true);
        MultiSwingWorker<Void, Void> loadRepoEntriesWorker = new MultiSwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Rereads the history file under the class lock. If there is no file, the
                // in-memory list stays as it was.
                loadRecentDataSetsList();
                return null;
            }

            @Override
            public void done() {
                // fill list with data
                recentDataSetsList.setVisible(true);
                listLoadingLabel.setVisible(false);
                // The copy is made in list order under the same lock as the static mutators, so
                // the model never sees a half-applied add or remove.
                recentDataSetsListModel.clear();
                synchronized (RecentDataListPanel.class) {
                    for (RecentDataListEntry recentEntry: recentDataLocations) {
                        recentDataSetsListModel.addElement(recentEntry);
                    }
                }

                // update warning for empty list
                emptyListWarning.setVisible(recentDataSetsListModel.getSize() == 0);

                // calling revalidate and repaint ensures the list is updated
                recentDataSetsList.revalidate();
                recentDataSetsList.repaint();
            }
        };
        loadRepoEntriesWorker.execute();
    }

    /**
     * Returns a location only when the stored path parses as an absolute location expecting an
     * IOObjectEntry and locateData finds data there. A malformed path, a RepositoryException or a
     * null result all yield null; the first two also log a warning.
     */
    private RepositoryLocation getLocationIfValid(RecentDataListEntry entry) {
        RepositoryLocation location = null;
        try {
            location = new RepositoryLocationBuilder()
                    .withExpectedDataEntryType(IOObjectEntry.class)
                    .buildFromAbsoluteLocation(entry.getAbsoluteRepositoryPath());
        } catch (MalformedRepositoryLocationException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot create repository location ("+ entry.getAbsoluteRepositoryPath() +")", e);
        }
        if (location != null) {
            IOObjectEntry actualEntry = null;
            try {
                actualEntry = location.locateData();
            } catch (RepositoryException e) {
                LogService.getRoot().log(Level.WARNING, "Cannot locate entry for repository location ("+ entry.getAbsoluteRepositoryPath() +")", e);
            }
            if (actualEntry != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * On a single click, a valid location goes to the listener without changing the history order;
     * an unresolvable entry is reported and removed.
     */
    private void useSelectedRecentDataSetInTree(RecentDataListEntry entry) {
        RepositoryLocation location = getLocationIfValid(entry);
        if (location != null) {
            dataOpener.setRepositoryLocation(location);
        } else {
            handleMissingEntry(entry);
        }
    }

    /**
     * Opening logs a usage event and moves the entry to the top of the history before the listener
     * opens it.
     */
    private void openSelectedRecentDataSet(RecentDataListEntry entry) {
        RepositoryLocation location = getLocationIfValid(entry);
        if (location != null) {
            UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA, "recent");
            addToRecentDataSets(location);
            dataOpener.openLocation(location);
        } else {
            handleMissingEntry(entry);
        }
    }

    /**
     * Removes the given entry from the history file.
     *
     * @param entry the entry to be removed from the history file
     */
    private static synchronized void removeFromRecentDataSets(RecentDataListEntry entry) {
        // contains and remove use entry equality, and remove drops only the first match, so the
        // loop repeats until none is left. A null entry does nothing and does not save.
        if (entry != null) {
            while (recentDataLocations.contains(entry)) {
                recentDataLocations.remove(entry);
            }
            saveRecentDataSetsList();
        }
    }

    /**
     * Removes the given location from the history file.
     *
     * @param location the entry to be removed from the history file
     */
    private static synchronized void removeFromRecentDataSets(RepositoryLocation location) {
        if (location != null) {
            // Matches by absolute path string rather than by entry equality, so an entry with the
            // same path under another name is also removed.
            recentDataLocations.removeIf(entry -> entry.getAbsoluteRepositoryPath().equals(location.getAbsoluteLocation()));
            saveRecentDataSetsList();
        }
    }

    /**
     * Adds a location to the history file.
     *
     * @param location the location to be added to the history file
     */
    public static synchronized void addToRecentDataSets(RepositoryLocation location) {
        if (location != null) {
            // Locations in the temporary repository are detected by repository name and never
            // recorded. If the location's repository cannot be determined, that is logged at info
            // level and the location is added anyway.
            Repository tempRepo = TemporaryRepositoryManager.getTempRepositoryWithoutCheck();
            if (tempRepo != null) {
                try {
                    if (tempRepo.getName().equals(location.getRepository().getName())) { // excludes temp repository
                        return;
                    }
                } catch (RepositoryException e) {
                    LogService.getRoot().log(Level.INFO, "Cannot determine the repository of a recent file entry.");
                }
            }

            // With [A, B, C, D], adding C gives [A, B, D] and then [C, A, B, D]. Adding a new E
            // gives [E, A, B, C, D], which cutToLength trims to [E, A, B, C]. The nested
            // synchronized calls reuse the lock already held on the class.
            removeFromRecentDataSets(location); // remove, if present, to put it at the top of the list
            recentDataLocations.addFirst(new RecentDataListEntry(location.getName(), location.getAbsoluteLocation()));
            cutToLength();
            saveRecentDataSetsList();
        }
    }

    private static synchronized void cutToLength() {
        // Removes from the end, where the oldest entries sit.
        while (recentDataLocations.size() > NUMBER_OF_RECENT_FILES) {
            recentDataLocations.removeLast();
        }
    }

    /**
     * Saves the recent locations to history file.
     */
    private static synchronized void saveRecentDataSetsList() {
        // Overwrites the whole file with two lines per entry, the name and then the absolute path,
        // in list order. A write failure shows an error message and leaves the in-memory list
        // unchanged.
        File file = DirectoryService.resolveWorkingDir(DATA_SETS_HISTORY_FILE_NAME).toFile();
        try (FileWriter fw = new FileWriter(file); PrintWriter out = new PrintWriter(fw);) {
            for (RecentDataListEntry entry: recentDataLocations) {
                out.println(entry.getEntryName());
                out.println(entry.getAbsoluteRepositoryPath());
            }
        } catch (IOException e) {
            SwingTools.showSimpleErrorMessage("cannot_write_history_file", e);
        }
    }

    /**
     * Loads the recent locations from the history file.
     */
    private static synchronized void loadRecentDataSetsList() {
        File file = DirectoryService.resolveWorkingDir(DATA_SETS_HISTORY_FILE_NAME).toFile();
        // If there is no history file yet, the in-memory list is left untouched.
        if (!file.exists()) {
            return;
        }

        BufferedReader in = null;
        try {
            try (FileReader fr = new FileReader(file)) {
                in = new BufferedReader(fr);
                String line;
                // The list is cleared only after the file has opened, so a file that cannot be
                // opened keeps the previous entries.
                recentDataLocations.clear();

                // Reads name/path pairs in file order, which is most-recent-first. A final name
                // line without a path line is dropped.
                while ((line = in.readLine()) != null) {
                    String pathLine = in.readLine();
                    if (pathLine != null) {
                        RecentDataListEntry newEntry = new RecentDataListEntry(line, pathLine);
                        recentDataLocations.add(newEntry);
                    }
                }
            }
        } catch (IOException e) {
            // A read error is logged, and the entries read before it stay in the list.
            LogService.getRoot().log(
                        Level.WARNING,
                        I18N.getMessage(LogService.getRoot().getResourceBundle(),
                                "com.solrevex.gui.SolreVexGUI.reading_history_file_error"),
                        e);
        } finally {
            // Closes the buffered reader separately and logs a failure to close with the same
            // message as a read error.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogService.getRoot().log(
                            Level.WARNING,
                            I18N.getMessage(LogService.getRoot().getResourceBundle(),
                                    "com.solrevex.gui.SolreVexGUI.reading_history_file_error"),
                            e);
                }
            }
        }
        // A history file holding more than four pairs is trimmed to its first four.
        cutToLength();
    }

}
