package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.StandardActionBar.DataAction;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel represents the "Data Sets" list.
 *
 */
public class DataSetsPanel extends JPanel {

	private static final long serialVersionUID = 3822452836383595710L;

	private static final String DATA_SETS_TITLE = I18N.getGUILabel("turbo_prep.data_sets.data_sets_title.label");

	private MainView mainDataView;

	private JList<DataPath> dataSetList;
	private DefaultListModel<DataPath> dataSetListModel;
	/**
	 * Stays -1 until the first mouse move over the list. The shared renderer reads it through
	 * getHoveredIndex.
	 */
	private int hoveredIndex = -1;

	private WebButton addDataButton;

	/**
	 * Forwards each selection change to the main view. It is detached while entries are added or
	 * deleted, so those programmatic selections do not notify the main view.
	 */
	private ListSelectionListener selectionListener = new ListSelectionListener() {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			mainDataView.setSelectedDataPath(dataSetList.getSelectedValue(), null);
		}
	};

	DataSetsPanel(MainView mainDataView) {
		this.mainDataView = mainDataView;
		initGUI();
	}

	/**
	 * sets up the UI of the DataSetsPanel
	 */
	private void initGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);

		TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, getBackground());
		titleLabel.setTitle(DATA_SETS_TITLE);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(titleLabel, c);

		add(Box.createVerticalStrut(39), c);

		addDataButton = new WebButton(new IconAction(I18N.getGUILabel("turbo_prep.data_sets.load_data_button.label"), "add_data_icon_16.png",
				"add_data_highlight_icon_16.png", "add_data_disabled_icon_16.png", "add_data_white_icon_16.png") {

			private static final long serialVersionUID = 5558417059334615516L;

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA_OPEN, "button");
				addNewData();
			}
		});
		addDataButton.setToolTipText(I18N.getGUILabel("turbo_prep.data_sets.load_data_button.tip"));
		addDataButton.setHorizontalAlignment(SwingConstants.LEFT);
		addDataButton.setHighlighted(true);
		add(addDataButton, c);

		add(Box.createVerticalStrut(22), c);

		dataSetListModel = new DefaultListModel<>();
		dataSetList = new JList<>(dataSetListModel);
		dataSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dataSetList.setBackground(getBackground());
		dataSetList.addMouseMotionListener(new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent me) {
				Point p = new Point(me.getX(), me.getY());
				int index = dataSetList.locationToIndex(p);
				// Repaints only when the hovered cell changes, not on every mouse move.
				if (index != hoveredIndex) {
					hoveredIndex = index;
					dataSetList.repaint();
				}
			}
		});
		ExtendedJScrollPane listPane = new ExtendedJScrollPane(dataSetList);
		listPane.setBorder(null);
		listPane.setBackground(getBackground());
		listPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		c.weighty = 1.0;
		add(listPane, c);

		dataSetList.setCellRenderer(new DataSetsListRenderer(this));
		dataSetList.addListSelectionListener(selectionListener);
		// Both press and release are checked because platforms differ in which event is the popup
		// trigger.
		dataSetList.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				potentiallyHandlePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				potentiallyHandlePopup(e);
			}
		});
	}

	/**
	 * returns the currently selected element
	 *
	 * @return the currently selected element
	 */
	public DataPath getSelectedDataPath() {
		return dataSetList.getSelectedValue();
	}

	/**
	 * removes the data path with the given description
	 *
	 * @param dataPath
	 *            the description of the data set
	 */
	public void deleteDataPath(DataPath dataPath) {

		// Returns before the listener is detached, so a null argument leaves it attached.
		if (dataPath == null) {
			return;
		}

		dataSetList.removeListSelectionListener(selectionListener);

		DataPath selectedDataPath = getSelectedDataPath();
		int selectedIndex = -1;
		// The index is remembered only when the deleted entry is the selected one. Otherwise the
		// selection is left to the list model.
		if (dataPath.equals(selectedDataPath)) {
			selectedIndex = dataSetList.getSelectedIndex();
		}
		dataSetListModel.removeElement(dataPath);

		// check if the selection needs to be changed in order to give a result
		if (dataSetListModel.getSize() > 0 && selectedIndex != -1) {
			// select the element now at the removed index, or the last one if
			// the removed element was the last
			int newSelectionIndex = Math.max(0, Math.min(selectedIndex, dataSetListModel.getSize() - 1));
			// Example: with 4 entries and the last one (index 3) selected, removal leaves 3
			// entries, and min(3, 2) selects index 2.
			dataSetList.setSelectedIndex(newSelectionIndex);
		}

		dataSetList.addListSelectionListener(selectionListener);

		updateAddDataHighlighting();
	}

	/**
	 * Updates the data set entry representing the given {@link DataPath}
	 *
	 * @param toUpdate
	 *            the data set representation to update
	 */
	void updateDataPath(DataPath toUpdate) {
		// toUpdate must already be in the list. indexOf matches by equals, and setElementAt
		// replaces the entry so the list redraws it.
		int index = dataSetListModel.indexOf(toUpdate);
		dataSetListModel.setElementAt(toUpdate, index);
	}

	/**
	 * returns the number of contained data paths
	 *
	 * @return the number of contained data paths
	 */
	public int getNumberOfDataPaths() {
		return dataSetList.getModel().getSize();
	}

	/**
	 * returns the data path at the given index
	 *
	 * @param index
	 *            the index of the data path
	 * @return the data path at the given index
	 */
	public DataPath getDataPath(int index) {
		return dataSetListModel.get(index);
	}

	/**
	 * return the index of the hovered element
	 *
	 * @return the index of the hovered element
	 */
	int getHoveredIndex() {
		return hoveredIndex;
	}

	/**
	 * Adds a data path to the data path list.
	 *
	 * @param dataPath
	 *            the data path that should be added
	 */
	void addDataPath(DataPath dataPath) {
		dataSetList.removeListSelectionListener(selectionListener);

		// New entries go to the top and become selected and scrolled into view, without notifying
		// the main view.
		dataSetListModel.insertElementAt(dataPath, 0);
		dataSetList.setSelectedValue(dataPath, true);

		dataSetList.addListSelectionListener(selectionListener);

		updateAddDataHighlighting();
	}

	/**
	 * creates a unique name for the new element based on the given name of the imported data
	 *
	 * @param originalName
	 *            the name of the imported data
	 * @return the unique name
	 */
	String createUniqueName(String originalName) {
		// Example for "Data": with "Data", "Data (2)" and "Data (4)" listed, the gap gives "Data
		// (3)". With only "Data" listed, it gives "Data (2)". With only "Data (2)" listed, "Data"
		// itself is free and is returned.
		int counter = 0; // how often the name is already used
		boolean originalNameUsed = false; // true iff the name originalName is
											// already used
		int maxIntegerUsed = 0;
		Set<Integer> usedIntegers = new HashSet<>();

		for (int i = 0; i < dataSetListModel.getSize(); i++) {
			DataPath dataPath = dataSetListModel.get(i);
			if (dataPath.getOriginalName().equals(originalName)) { // then name
																	// originalName
																	// is
																	// already
																	// in the
																	// list
				if (dataPath.getDataName().length() > dataPath.getOriginalName().length()) { // check
																								// if
																								// it
																								// is
																								// not
																								// originalName
																								// itself
					// get the integer that is inside the round brackets
					int p1Index = dataPath.getDataName().lastIndexOf('(');
					int p2Index = dataPath.getDataName().lastIndexOf(')');
					if (p1Index >= 0 && p2Index > p1Index) {
						int currentCounter = Integer.parseInt(dataPath.getDataName().substring(p1Index + 1, p2Index));
						usedIntegers.add(currentCounter);
						maxIntegerUsed = Math.max(currentCounter, maxIntegerUsed);
					}
				} else { // name exactly uses the originalName
					originalNameUsed = true;
				}
				counter++;
			}
		}

		// create the unique name
		if (!originalNameUsed || counter == 0) { // originalName is still free
			return originalName;
		}

		// search if there is a gap, because it can be because of deleting a
		// data path and later adding a data path with the same originalName via
		// replacement, which may lead in a name with only a high counter
		for (int i = 2; i <= maxIntegerUsed; i++) {
			if (!usedIntegers.contains(i)) {
				return originalName + " (" + i + ")";
			}
		}

		// no gap found in the integer counting, so we can just increase the
		// counter
		return originalName + " (" + (maxIntegerUsed == 0 ? 2 : maxIntegerUsed + 1) + ")";
	}

	/**
	 * update the highlighting of the add data button
	 */
	private void updateAddDataHighlighting() {
		// The button stays highlighted only while no data set is loaded.
		if (dataSetList.getModel().getSize() == 0) {
			addDataButton.setHighlighted(true);
		} else {
			addDataButton.setHighlighted(false);
		}
	}

	/**
	 * add new data by switching to the import view
	 */
	private void addNewData() {
		// add new data
		mainDataView.changeView(MainView.Views.IMPORT, null);
	}


	/**
	 * Show popup at event if necessary
	 */
	private void potentiallyHandlePopup(MouseEvent e) {
		// Ignores events that do not open a popup on this platform, and events another listener
		// has already handled.
		if (!e.isPopupTrigger()) {
			return;
		}
		if (e.isConsumed()) {
			return;
		}


		int itemIndexForPoint = dataSetList.locationToIndex(e.getPoint());

		// Right-clicking a row selects it first so the actions apply to that row. locationToIndex
		// returns the nearest row, so a click below the last row selects the last row.
		if(itemIndexForPoint != -1) {
			dataSetList.setSelectedIndex(itemIndexForPoint);
		}

		// build the popup with the data actions
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.setBackground(Color.WHITE);
		boolean first = true;
		for (DataAction dataAction : DataAction.values()) {
			// OPEN_PROCESS never appears in this menu.
			if(!DataAction.OPEN_PROCESS.equals(dataAction)) {
				// A separator goes before each group start, except when it would be the first item
				// in the menu.
				if (!first && dataAction.isFirstInGroup()) {
					popupMenu.addSeparator();
				}

				Action action = dataAction.getAction();
				Icon icon = null;
				if (action instanceof IconAction) {
					icon = ((IconAction) action).getNormalIcon();
				}
				JMenuItem dataActionItem = new JMenuItem(action);
				// Only actions with an icon are shown in bold.
				if (icon != null) {
					dataActionItem.setFont(dataActionItem.getFont().deriveFont(Font.BOLD));
					dataActionItem.setIcon(icon);
				}
				dataActionItem.setForeground(WebButton.NORMAL_FONT_COLOR);
				// Closes the menu once an action runs.
				dataActionItem.addActionListener(e1 -> popupMenu.setVisible(false));
				popupMenu.add(dataActionItem);

				first = false;
			}

		}
		Component invoker = (Component)e.getSource();
		popupMenu.show(invoker, e.getX(), e.getY());
		// Marks the event as handled so later listeners of this event skip it.
		e.consume();
	}

}
