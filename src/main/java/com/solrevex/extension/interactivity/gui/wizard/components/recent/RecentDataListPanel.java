/*
 * Shows up to five recently used repository data entries in a scrollable list and lets the user
 * hand one to the wizard. The panel registers with RecentDataManager in its constructor and
 * rebuilds its list model when an entry is added, moved or deleted, and also each time the panel
 * gains an ancestor. Callers must call freeResources to unregister it. A single left click passes
 * a checked location to the DataOpeningListener through setRepositoryLocation, a double click
 * passes it through openLocation, and a popup menu offers open or remove. Entries that no longer
 * resolve are reported in a dialog and dropped from the recent data, while mouse motion keeps a
 * hovered index that RecentDataSetListRenderer reads when painting.
 */
package com.solrevex.extension.interactivity.gui.wizard.components.recent;

import com.solrevex.extension.interactivity.gui.wizard.WebButton;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.recent.RecentDataEntry;
import com.solrevex.repository.recent.RecentDataListener;
import com.solrevex.repository.recent.RecentDataManager;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * ListPanel to show recently used data sets that can be loaded into the wizard.
 *
 */
public class RecentDataListPanel extends JPanel {

	/**
	 * Upper limit on the entries requested from the manager on each rebuild.
	 */
	private static final int NUMBER_OF_RECENT_FILES = 5;
	private JTextArea emptyListWarning;
	private JList<RecentDataEntry> recentDataSetsList;
	private DefaultListModel<RecentDataEntry> recentDataSetsListModel;

	/**
	 * -1 means no row is hovered; HighlightListener writes it and the renderer reads it through
	 * getHoveredIndex.
	 */
	private int hoveredIndex = -1;
	private final DataOpeningListener dataOpener;

	/**
	 * Every change event rebuilds the whole model rather than editing it, so the row order always
	 * follows the manager's list.
	 */
	private final RecentDataListener recentDataListener = new RecentDataListener() {

		@Override
		public void entryAdded(RecentDataEntry added) {
			updateRecentFileList();
		}

		@Override
		public void entryMoved(RecentDataEntry moved) {
			updateRecentFileList();
		}

		@Override
		public void entryDeleted(RecentDataEntry deleted) {
			updateRecentFileList();
		}

	};

	/**
	 * Constructor.
	 *
	 * @param dataOpener
	 * 		implementation of the dataOpening listener
	 * @param bgColor
	 * 		background color for this panel
	 */
	public RecentDataListPanel(DataOpeningListener dataOpener, Color bgColor) {
		this.dataOpener = dataOpener;
		initGUI(bgColor);
		// Registering after initGUI means any callback finds the list model and warning label
		// already created, since updateRecentFileList uses both.
		RecentDataManager.INSTANCE.registerListener(recentDataListener);
	}

	/**
	 * Until this is called, the singleton manager keeps a reference to this panel and keeps
	 * rebuilding its list on every change.
	 */
	public void freeResources() {
		RecentDataManager.INSTANCE.removeListener(recentDataListener);
	}

	/**
	 * Compares each entry's absolute path string with the location's absolute location and selects
	 * the first match. If nothing matches, the selection is cleared. The location must not be
	 * null.
	 */
	public void tryToSelectInList(RepositoryLocation location) {
		for (int i = 0; i < recentDataSetsListModel.getSize(); i++) {
			if (recentDataSetsListModel.get(i).getAbsoluteRepositoryPath().equals(location.getAbsoluteLocation())) {
				recentDataSetsList.setSelectedIndex(i);
				return;
			}
		}
		recentDataSetsList.setSelectedIndices(new int[0]);
		recentDataSetsList.repaint();
	}

	/**
	 * Can be used to get the current hovered index of the recent data list panel.
	 *
	 * @return current index or -1, if none is hovered
	 */
	int getHoveredIndex() {
		return hoveredIndex;
	}

	/**
	 * After the dialog, the usage is removed, which should make the manager fire entryDeleted and
	 * so rebuild the list. A malformed path is ignored, and the entry then stays listed.
	 */
	private void handleMissingEntry(RecentDataEntry entry) {
		SwingTools.showMessageDialog(ApplicationFrame.getApplicationFrame(),
				"interactive_wizard.step.load_data.recent_data.cannot_load");
		try {
			RecentDataManager.INSTANCE.removeDataUsage(new RepositoryLocationBuilder()
					.buildFromAbsoluteLocation(entry.getAbsoluteRepositoryPath()));
		} catch (MalformedRepositoryLocationException e) {
			// we tried. if this also fails, something else is going on here.
		}
	}

	/** Updates the list of recently used files */
	private void updateRecentFileList() {
		// The model is refilled on the calling thread; only the visibility change and repaint are
		// deferred with invokeLater.
		recentDataSetsListModel.clear();
		for (RecentDataEntry recentEntry : RecentDataManager.INSTANCE.getRecentDataEntries(NUMBER_OF_RECENT_FILES)) {
			recentDataSetsListModel.addElement(recentEntry);
		}
		SwingTools.invokeLater(() -> {
			// The empty-list text is visible only when the manager returned no entries.
			emptyListWarning.setVisible(recentDataSetsListModel.getSize() == 0);
			recentDataSetsList.setVisible(true);
			recentDataSetsList.revalidate();
			recentDataSetsList.repaint();
		});
	}

	/** Initializes the gui */
	private void initGUI(Color bgColor) {
		this.setLayout(new BorderLayout());
		this.setBackground(bgColor);

		JPanel recentDataHeaderPanel = new JPanel(new BorderLayout());
		recentDataHeaderPanel.setBackground(bgColor);
		add(recentDataHeaderPanel, BorderLayout.NORTH);
		JPanel warningPanel = new JPanel(new BorderLayout());
		warningPanel.setBackground(bgColor);
		recentDataHeaderPanel.add(warningPanel, BorderLayout.CENTER);

		emptyListWarning = new JTextArea(WizardTools.createGUILabelForStep("recent_data.empty.label", "load_data"), 5,
				45);
		emptyListWarning.setBackground(bgColor);
		emptyListWarning.setWrapStyleWord(true);
		emptyListWarning.setLineWrap(true);
		emptyListWarning.setEditable(false);
		emptyListWarning.setBorder(null);
		warningPanel.add(emptyListWarning, BorderLayout.CENTER);

		recentDataSetsList = new JList<>();
		recentDataSetsList.setBackground(bgColor);
		recentDataSetsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		recentDataSetsListModel = new DefaultListModel<>();
		recentDataSetsList.setModel(recentDataSetsListModel);
		HighlightListener highlightListener = new HighlightListener();
		recentDataSetsList.addMouseMotionListener(highlightListener);
		recentDataSetsList.addMouseListener(highlightListener);

		// Preferred size equals the current size, minimum height is 0 and maximum height is
		// Short.MAX_VALUE, so the pane takes the space the BorderLayout center gives it instead of
		// growing with the list.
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
		recentDataSetsListPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		recentDataSetsListPane.setBackground(bgColor);
		recentDataSetsListPane.getViewport().setBackground(bgColor);
		add(recentDataSetsListPane, BorderLayout.CENTER);

		// Handles clicks and popups, separately from the hover tracking. Popups are checked on
		// both press and release because platforms differ in which of the two events is the popup
		// trigger.
		recentDataSetsList.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				RecentDataEntry entry = null;
				// locationToIndex returns the closest row, so a click below the last row still
				// hits the last row; it returns -1 only for an empty list.
				int index = recentDataSetsList.locationToIndex(e.getPoint());
				if (index >= 0) {
					entry = recentDataSetsList.getModel().getElementAt(index);
				}
				if (entry != null) {
					potentiallyHandlePopup(e, entry, index);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				RecentDataEntry entry = null;
				int index = recentDataSetsList.locationToIndex(e.getPoint());
				if (index >= 0) {
					entry = recentDataSetsList.getModel().getElementAt(index);
				}
				if (entry != null) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						// Because the first click of a double click already arrives with count 1,
						// a double click calls setRepositoryLocation and then openLocation.
						if (e.getClickCount() == 1) {
							useSelectedRecentDataSetInTree(entry);
						} else {
							openSelectedRecentDataSet(entry);
						}
					} else {
						// Any other button may open the popup menu on release.
						potentiallyHandlePopup(e, entry, index);
					}
				}
			}

			private void potentiallyHandlePopup(final MouseEvent e, final RecentDataEntry entry, int index) {
				// Consuming the event after showing the menu marks it as handled, and an event
				// that is already consumed is skipped.
				if (e.isPopupTrigger() && !e.isConsumed()) {
					// Selects the row under the pointer so the popup's target row is highlighted.
					recentDataSetsList.setSelectedIndex(index);
					// popup actions
					final JPopupMenu popupMenu = new JPopupMenu();
					popupMenu.setBackground(Color.WHITE);

					JMenuItem openItem = new JMenuItem(
							new ResourceAction("interactive_wizard.step.load_data.recent_data.open") {

								@Override
								protected void loggedActionPerformed(ActionEvent e) {
									openSelectedRecentDataSet(entry);
									popupMenu.setVisible(false);
								}
							});
					openItem.setFont(openItem.getFont().deriveFont(Font.BOLD));
					openItem.setForeground(WebButton.NORMAL_FONT_COLOR);
					popupMenu.add(openItem);

					JMenuItem removeFromListItem = new JMenuItem(
							new ResourceAction("interactive_wizard.step.load_data.recent_data.remove") {

								@Override
								protected void loggedActionPerformed(ActionEvent e) {

									try {
										// A successful removal reaches recentDataListener as a
										// deletion, and the list is rebuilt without this entry.
										RecentDataManager.INSTANCE
												.removeDataUsage(new RepositoryLocationBuilder()
														.buildFromAbsoluteLocation(entry.getAbsoluteRepositoryPath()));
									} catch (MalformedRepositoryLocationException e1) {
										// we tried at least
									}
									popupMenu.setVisible(false);
								}
							});
					removeFromListItem.setForeground(WebButton.NORMAL_FONT_COLOR);
					popupMenu.add(removeFromListItem);

					popupMenu.show(recentDataSetsList, e.getX(), e.getY());
					e.consume();
				}
			}
		});
		// The renderer gets this panel so it can read hoveredIndex while painting.
		recentDataSetsList.setCellRenderer(new RecentDataSetListRenderer(this, bgColor));
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// nothing
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				// nothing
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// The constructor never fills the model itself, so this listener provides the
				// first fill. It also refreshes the list whenever the panel is added to a
				// hierarchy again.
				updateRecentFileList();
			}
		});
	}

	/**
	 * Get a {@link RepositoryLocation} for the recent data entry if it is still valid.
	 *
	 * @param entry
	 * 		the entry
	 * @return a valid repository location or {@code null} if the entry no longer exists
	 */
	private RepositoryLocation getLocationIfValid(RecentDataEntry entry) {
		RepositoryLocation location = null;
		try {
			// The location is returned only if the path parses and locateData returns a non-null
			// entry. Both failures are logged as warnings and give null. For example, an entry
			// whose data was deleted from the repository fails here, and the caller then removes
			// it through handleMissingEntry.
			location = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class)
					.buildFromAbsoluteLocation(entry.getAbsoluteRepositoryPath());
		} catch (MalformedRepositoryLocationException e) {
			LogService.getRoot().log(Level.WARNING,
					"Cannot create repository location (" + entry.getAbsoluteRepositoryPath() + ")", e);
		}
		if (location != null) {
			IOObjectEntry actualEntry = null;
			try {
				actualEntry = location.locateData();
			} catch (RepositoryException e) {
				LogService.getRoot().log(Level.WARNING,
						"Cannot locate entry for repository location (" + entry.getAbsoluteRepositoryPath() + ")", e);
			}
			if (actualEntry != null) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Single-click path: passes a checked location to setRepositoryLocation without opening the
	 * data.
	 */
	private void useSelectedRecentDataSetInTree(RecentDataEntry entry) {
		RepositoryLocation location = getLocationIfValid(entry);
		if (location != null) {
			dataOpener.setRepositoryLocation(location);
		} else {
			handleMissingEntry(entry);
		}
	}

	private void openSelectedRecentDataSet(RecentDataEntry entry) {
		RepositoryLocation location = getLocationIfValid(entry);
		if (location != null) {
			dataOpener.openLocation(location);
		} else {
			handleMissingEntry(entry);
		}
	}

	/**
	 * Repaints the list only when the hovered row changes, not on every motion event. Leaving the
	 * list resets the index to -1, so no row stays highlighted.
	 */
	private class HighlightListener extends MouseAdapter {

		@Override
		public void mouseMoved(MouseEvent me) {
			Point p = new Point(me.getX(), me.getY());
			// Because locationToIndex returns the closest row, hovering over the empty space below
			// the list highlights the last row.
			int index = recentDataSetsList.locationToIndex(p);

			if (index != hoveredIndex) {
				hoveredIndex = index;
				recentDataSetsList.repaint();
			}
		}

		@Override
		public void mouseExited(MouseEvent me) {
			hoveredIndex = -1;
			recentDataSetsList.repaint();
		}
	}
}
