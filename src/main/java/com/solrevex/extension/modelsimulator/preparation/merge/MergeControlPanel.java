package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.TitleComponent;
import com.solrevex.extension.modelsimulator.preparation.statistics.MatchCalculator;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class MergeControlPanel extends JPanel {

	private static final long serialVersionUID = -2895564072969817521L;

	/** vertical gap between "group" of GUI components */
	private static final int GROUP_GAP = 36;

	private static final Icon WARNING_ICON;

	private static final String MERGE_TITLE;

	static {
		URL warningURL = Tools.getResource(IconAction.class.getClassLoader(), "com/solrevex/extension/modelsimulator/resources/turbo_prep/", "warning_icon_16.png");
		WARNING_ICON = new ImageIcon(warningURL);
		MERGE_TITLE = I18N.getGUILabel("turbo_prep.merge.title");
	}

	/**
	 * Enumeration to model the different merge types
	 */
	public enum MergeTypes {
		NONE, INNER, OUTER, LEFT, RIGHT, APPEND;

		@Override
		public String toString() {
			// override toString to solve different languages and i18n
			return I18N.getGUILabel("turbo_prep.merge.type." + name().toLowerCase());
		}
	}

	/**
	 * The actual listener for changes of the merge type
	 */
	private class MergeTypeListener implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent e) {
			// some logging if the user changes merge types
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_MERGE_CHANGE_TYPE, ((MergeTypes) mergeTypeComboBox.getSelectedItem()).name());

			// handle special case if APPEND is selected but not possible
			// if this happens, fall back to NONE
			if (MergeTypes.APPEND.equals(mergeTypeComboBox.getSelectedItem())) {
				ExampleSet secondExampleSet = null;
				// Combo index 0 is the placeholder entry, so candidate list index = combo index -
				// 1; for example, combo index 3 maps to secondDataPathCandidates.get(2).
				int dataIndex = data2ComboBox.getSelectedIndex();
				if (dataIndex >= 1) {
					dataIndex -= 1;
					secondExampleSet = secondDataPathCandidates.get(dataIndex).getCurrentExampleSet();
				}
				boolean appendPossible = isAppendPossible(firstDataPath.getCurrentExampleSet(), secondExampleSet);
				// fall back to NONE before the view update
				if (!appendPossible) {
					mergeTypeComboBox.setSelectedItem(MergeTypes.NONE);
				}
			}

			// update view
			checkEnablementStates();
		}
	}

	/**
	 * The renderer for the merge type combo box
	 */
	private class MergeTypeRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 7538700154424007792L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			final JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The renderer component is reused for every cell, so the tooltip is reset here;
			// otherwise the APPEND warning would stick to the other entries.
			result.setToolTipText(null);
			if (MergeTypes.APPEND.equals(value)) {
				// check if append is possible
				ExampleSet secondExampleSet = null;
				int dataIndex = data2ComboBox.getSelectedIndex();
				if (dataIndex >= 1) {
					dataIndex -= 1;
					secondExampleSet = secondDataPathCandidates.get(dataIndex).getCurrentExampleSet();
				}
				boolean appendPossible = isAppendPossible(firstDataPath.getCurrentExampleSet(), secondExampleSet);

				// This only greys the entry out. The combo box still lets it be picked, which is
				// why MergeTypeListener checks the same condition again.
				result.setEnabled(appendPossible);
				// The background is set so an impossible APPEND entry never shows the selection
				// highlight.
				if (isSelected && appendPossible) {
					setBackground(list.getSelectionBackground());
				} else {
					setBackground(list.getBackground());
				}

				// update tooltip
				if (!appendPossible) {
					result.setToolTipText(HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInSpan(
							HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.merge.type.renderer.tip")) + " " + I18N.getGUILabel("turbo_prep.merge.type.renderer.tip2"),
							Pair.of("color", ChartTools.toHex(ChartTools.WARNING_COLOR)))));
				}
			}
			return result;
		}

	}

	private JLabel data2Label;
	private JComboBox<JoinDataMatchElement> data2ComboBox;
	private JLabel mergeTypeLabel;
	private JComboBox<MergeTypes> mergeTypeComboBox;
	private JCheckBox removeDuplicates;
	private JLabel keysLabel;
	private WebButton keyInfoButton;
	private JCheckBox generateIDColumns;
	private JLabel generateIDWarningLabel;
	private WebButton addJoinKeyButton;
	private JoinKeysPanel joinKeysPanel;
	private MergeTypeListener mergeTypeListener;

	private DataPath firstDataPath;
	/**
	 * Kept parallel to data2ComboBox items 1..n in the same order. It must be rebuilt together
	 * with the combo, or index - 1 lookups return the wrong data path.
	 */
	private final List<DataPath> secondDataPathCandidates = new LinkedList<>();

	private final MergePanel mergePanel;


	/**
	 * Constructor for the control panel, which is mainly used to configure the merge
	 * @param mergePanel - the parent merge panel
	 */
	MergeControlPanel(final MergePanel mergePanel) {
		this.mergePanel = mergePanel;
		initGUI();
	}

	private void initGUI() {
		// general layout
		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;

		// add title
		TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, getBackground());
		titleLabel.setTitle(MERGE_TITLE);
		add(titleLabel, c);

		// some gap
		add(Box.createVerticalStrut(72), c);

		// building blocks of GUI
		data2Label = new JLabel(I18N.getGUILabel("turbo_prep.merge.with.label"));
		data2Label.setToolTipText(I18N.getGUILabel("turbo_prep.merge.with.tip"));
		data2Label.setForeground(ChartTools.NEUTRAL3_COLOR);
		data2Label.setFont(data2Label.getFont().deriveFont(Font.BOLD, 18f));
		data2Label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		add(data2Label, c);

		data2ComboBox = new JComboBox<>();
		data2ComboBox.setToolTipText(I18N.getGUILabel("turbo_prep.merge.with.tip"));
		data2ComboBox.setRenderer(new JoinDataMatchRenderer());
		add(data2ComboBox, c);
		add(Box.createVerticalStrut(GROUP_GAP), c);

		mergeTypeListener = new MergeTypeListener();
		mergeTypeLabel = new JLabel(I18N.getGUILabel("turbo_prep.merge.type.label"));
		mergeTypeLabel.setToolTipText(I18N.getGUILabel("turbo_prep.merge.type.tip"));
		mergeTypeLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		mergeTypeLabel.setFont(mergeTypeLabel.getFont().deriveFont(Font.BOLD, 18f));
		mergeTypeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		add(mergeTypeLabel, c);

		// fixed width
		mergeTypeComboBox = new JComboBox<MergeTypes>() {

			private static final long serialVersionUID = 2301701365362561856L;

			@Override
			public Dimension getPreferredSize() {
				// Fixed width of 150 so the box does not resize with the localized type names; the
				// height gets 12 extra pixels of padding.
				return new Dimension(150, super.getPreferredSize().height + 12);
			}
		};
		mergeTypeComboBox.setToolTipText(I18N.getGUILabel("turbo_prep.merge.type.combo_box.tip"));
		mergeTypeComboBox.setRenderer(new MergeTypeRenderer());
		add(mergeTypeComboBox, c);
		add(Box.createVerticalStrut(6), c);

		removeDuplicates = new JCheckBox(I18N.getGUILabel("turbo_prep.merge.check_box.remove_duplicates.label"), true);
		removeDuplicates.setToolTipText(I18N.getGUILabel("turbo_prep.merge.check_box.remove_duplicates.tip"));
		add(removeDuplicates, c);
		add(Box.createVerticalStrut(GROUP_GAP), c);

		JPanel keysLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		keysLabel = new JLabel(I18N.getGUILabel("turbo_prep.merge.join_keys.label"));
		keysLabel.setToolTipText(I18N.getGUILabel("turbo_prep.merge.join_keys.tip"));
		keysLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		keysLabel.setFont(keysLabel.getFont().deriveFont(Font.BOLD, 18f));
		keysLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 1));
		keysLabelPanel.add(keysLabel);

		// action to show the join keys help
		class InfoAction extends IconAction {

			private static final long serialVersionUID = -3601547016631742935L;

			private InfoAction() {
				super(null, "information_icon_16.png", "information_highlight_icon_16.png", "information_disabled_icon_16.png", "information_white_icon_16.png");
				putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.merge.action.info.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				SimpleHelpDialog helpDialog = new SimpleHelpDialog(PluginInitModelSimulator.getMainApplicationFrame(), "join_keys_help.html");
				helpDialog.setSize(600, 400);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);
			}
		};
		keyInfoButton = new WebButton(new InfoAction());
		keysLabelPanel.add(keyInfoButton);
		add(keysLabelPanel, c);

		generateIDColumns = new JCheckBox(I18N.getGUILabel("turbo_prep.merge.check_box.row_no_as_key.label"));
		generateIDColumns.setToolTipText(I18N.getGUILabel("turbo_prep.merge.check_box.row_no_as_key.tip"));
		generateIDColumns.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		add(generateIDColumns, c);

		// add label for different data set sizes
		generateIDWarningLabel = new JLabel(I18N.getGUILabel("turbo_prep.merge.warning.data_set_sizes"), WARNING_ICON, SwingConstants.LEFT);
		generateIDWarningLabel.setFont(generateIDWarningLabel.getFont().deriveFont(Font.ITALIC));
		generateIDWarningLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		generateIDWarningLabel.setVisible(false);
		add(generateIDWarningLabel, c);

		add(Box.createVerticalStrut(6), c);

		joinKeysPanel = new JoinKeysPanel(this);

		// action to add another join key
		class AddJoinKeyAction extends IconAction {

			private static final long serialVersionUID = -4464310135443176166L;

			private AddJoinKeyAction() {
				super(I18N.getGUILabel("turbo_prep.merge.action.add.join_keys"), "add_data_icon_16.png", "add_data_highlight_icon_16.png", "add_data_disabled_icon_16.png",
						"add_data_white_icon_16.png");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_MERGE_ADD_JOIN_KEYS);
				joinKeysPanel.addJoinKey();
			}
		};
		addJoinKeyButton = new WebButton(new AddJoinKeyAction());
		addJoinKeyButton.setToolTipText(I18N.getGUILabel("turbo_prep.merge.action.add.join_keys.tip"));
		addJoinKeyButton.setHorizontalAlignment(SwingConstants.LEFT);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(addJoinKeyButton);
		add(buttonPanel, c);

		// Only the join keys panel takes extra vertical space; all rows above keep their preferred
		// height.
		c.weighty = 1;
		add(joinKeysPanel, c);

		// add listeners to automatically claim enablement states after user selection
		data2ComboBox.addActionListener(e -> {
			// update join keys panel
			int selectedIndex = data2ComboBox.getSelectedIndex();
			// Index 0 is the placeholder and -1 means the combo is empty; in both cases there is
			// no second data set and only NONE is offered.
			if (selectedIndex < 1) {
				joinKeysPanel.updateDataPaths(firstDataPath, null);
				// update possible merge types
				updateMergeTypes(null);
			} else {
				DataPath secondDataPath = secondDataPathCandidates.get(selectedIndex - 1);
				joinKeysPanel.updateDataPaths(firstDataPath, secondDataPath);
				// update possible merge types
				updateMergeTypes(secondDataPath.getCurrentExampleSet());
			}

			checkEnablementStates();
		});
		mergeTypeComboBox.addActionListener(mergeTypeListener);
		removeDuplicates.addActionListener(e -> checkEnablementStates());
		generateIDColumns.addActionListener(e -> {
			MergeTypes mergeType = (MergeTypes) mergeTypeComboBox.getSelectedItem();
			// Row numbers as keys only matter for join types. The warning is shown when the row
			// counts differ, e.g. 100 vs 120 rows; the check box itself stays selected.
			if (!MergeTypes.APPEND.equals(mergeType) && generateIDColumns.isSelected()) {
				// do we have to show a warning here because the two data sets have different sizes?
				int dataIndex = data2ComboBox.getSelectedIndex();
				if (dataIndex >= 1) {
					dataIndex -= 1;
					ExampleSet data2 = secondDataPathCandidates.get(dataIndex).getCurrentExampleSet();
					if (data2.size() != firstDataPath.getCurrentExampleSet().size()) {
						generateIDWarningLabel.setVisible(true);
						checkEnablementStates();
						return;
					}
				}
			}
			// if we reach this point either the data paths are missing (validation in next mth) or we had same data sizes
			generateIDWarningLabel.setVisible(false);
			checkEnablementStates();


		});

		// initial state --> disable all
		checkEnablementStates();
	}

	/**
	 * Update the data paths based on the selected data path and some matching candidates for further combos
	 * @param selectedDataPath - the currently selected data path
	 * @param dataSetsPanel - the panel with all loaded data paths to choose from
	 */
	void updateDataPath(final DataPath selectedDataPath, final DataSetsPanel dataSetsPanel) {
		// remember outer data path
		firstDataPath = selectedDataPath;
		// Cleared here and refilled below in the same order as the combo items, keeping the index
		// - 1 mapping valid.
		secondDataPathCandidates.clear();

		// replace data set match list and disable combos as long as no use sets are requested
		data2ComboBox.removeAllItems();
		// Placeholder with a NaN match and no data path; it always occupies combo index 0.
		data2ComboBox.addItem(new JoinDataMatchElement(I18N.getGUILabel("turbo_prep.merge.combo_box.select_second_data_set"), Double.NaN, null));
		// remember all other candidates to calculate a preference to show early
		// candidates, which might have more attributes in common
		List<JoinDataMatchElement> dataSetCandidates = new LinkedList<>();
		for (int i = 0; i < dataSetsPanel.getNumberOfDataPaths(); i++) {
			// for each data path in the data sets panel, create a new combo box element
			DataPath dataPath = dataSetsPanel.getDataPath(i);

			// for proper matching perform a type unification first
			DataPath.performTypeUnification(dataPath.getCurrentExampleSet());

			String name = dataPath.getDataName();
			double match = calculateDataSetMatch(firstDataPath, dataPath);

			// ignore self ;)
			if (!firstDataPath.getDataName().equals(name)) {
				dataSetCandidates.add(new JoinDataMatchElement(name, match, dataPath));
			}
		}

		// sort combo items by previously computed preference
		Collections.sort(dataSetCandidates);
		for (JoinDataMatchElement element : dataSetCandidates) {
			data2ComboBox.addItem(element);
			secondDataPathCandidates.add(element.getDataPath());
		}

		// select the placeholder entry, no second data set chosen yet
		data2ComboBox.setSelectedIndex(0);
		// after setting the index the table should automatically update
		updateMergeTypes(null);

		// no check enablement states here, handled in parent
	}

	/**
	 * Sets all subcomponents to the desired state
	 * @param enabled - determines whether components should be enabled or not
	 */
	void setAllEnabled(final boolean enabled) {
		data2Label.setEnabled(enabled);
		data2ComboBox.setEnabled(enabled);
		mergeTypeLabel.setEnabled(enabled);
		mergeTypeComboBox.setEnabled(enabled);
		removeDuplicates.setEnabled(enabled);
		keysLabel.setEnabled(enabled);
		keyInfoButton.setEnabled(enabled);
		generateIDColumns.setEnabled(enabled);
		generateIDWarningLabel.setEnabled(enabled);
		addJoinKeyButton.setEnabled(enabled);
		joinKeysPanel.setAllEnabled(enabled);

		// check if we can (de)acivate some sub components because no keys are necessary at all
		checkEnablementStates(false);
	}

	/**
	 * Function to caculate the maximum match value between the attributes of the current data paths
	 * @param firstDataPath - the first data path
	 * @param secondDataPath - the second data path
	 * @return - the highest match value of all attribute pairs, NaN is returned if no match is possible
	 */
	private double calculateDataSetMatch(final DataPath firstDataPath, final DataPath secondDataPath) {
		// abort if one of the data sets is not given
		if (firstDataPath == null) {
			// NaN is the "no match" marker used throughout; callers and the combo elements carry
			// it as is.
			return Double.NaN;
		}
		if (secondDataPath == null) {
			return Double.NaN;
		}

		// Starts at NaN rather than 0 so that "no pair produced a score" stays distinguishable
		// from a real score of 0.
		double bestMatch = Double.NaN;
		// for each pair of attributes between both sets determine attribute match
		Iterator<Attribute> first = firstDataPath.getCurrentExampleSet().getAttributes().allAttributes();
		while (first.hasNext()) {
			Attribute firstAttribute = first.next();

			Iterator<Attribute> second = secondDataPath.getCurrentExampleSet().getAttributes().allAttributes();
			while (second.hasNext()) {
				Attribute secondAttribute = second.next();

				// compare attributes and get a double based score
				double currentMatch = MatchCalculator.calculateMatch(firstAttribute, secondAttribute, firstDataPath.getStatistics(), secondDataPath.getStatistics());
				if (!Double.isNaN(currentMatch)) {
					// if it is the first match
					if (Double.isNaN(bestMatch)) {
						bestMatch = currentMatch;
					} else {
						bestMatch = Math.max(bestMatch, currentMatch);
					}
				}
			}
		}
		return bestMatch;
	}

	/**
	 * Updates the selectable merge types and enables/disables some components according to the second data set
	 * @param exampleSet
	 */
	private void updateMergeTypes(final ExampleSet exampleSet) {
		// The listener is detached while the items are replaced. Otherwise
		// removeAllItems/addItem/setSelectedIndex would fire it, logging a type change the user
		// never made and casting a possibly null selection.
		mergeTypeComboBox.removeActionListener(mergeTypeListener);
		mergeTypeComboBox.removeAllItems();

		// none?
		if (exampleSet == null) {
			// Without a second data set only NONE is offered, which keeps readyForCalculation()
			// false.
			mergeTypeComboBox.addItem(MergeTypes.NONE);
		} else {
			for (MergeTypes type : MergeTypes.values()) {
				mergeTypeComboBox.addItem(type);
			}
		}
		mergeTypeComboBox.setSelectedIndex(0);
		mergeTypeComboBox.addActionListener(mergeTypeListener);

		// Row-number keys and their size warning belong to the previous pair of data sets, so both
		// are reset.
		generateIDColumns.setSelected(false);
		generateIDWarningLabel.setVisible(false);

		// delegate to component enabler
		checkEnablementStates();
	}

	/**
	 * Checks whether some parts of the sub components need to be de/activated because of higher levels
	 */
	void checkEnablementStates() {
		checkEnablementStates(true);
	}

	private void checkEnablementStates(boolean invalidateLastOperation) {
		// update merge view button to be deactivated when the configuration changes again
		if (invalidateLastOperation && mergePanel != null && mergePanel.getMergeViewer() != null) {
			mergePanel.getMergeViewer().invalidateLastOperation();
		}

		// handle merge panel
		mergeTypeLabel.setEnabled(data2ComboBox.getSelectedIndex() > 0);
		mergeTypeComboBox.setEnabled(data2ComboBox.getSelectedIndex() > 0);
		MergeTypes mergeType = (MergeTypes) mergeTypeComboBox.getSelectedItem();
		// Join keys, duplicate removal and row-number keys only apply to real joins; APPEND and
		// NONE need none of them.
		boolean joinKeysEnabled = data2ComboBox.getSelectedIndex() > 0 && !MergeTypes.APPEND.equals(mergeType) && !MergeTypes.NONE.equals(mergeType);
		removeDuplicates.setEnabled(joinKeysEnabled);
		keysLabel.setEnabled(joinKeysEnabled);
		keyInfoButton.setEnabled(joinKeysEnabled);
		generateIDColumns.setEnabled(joinKeysEnabled);
		// clear warning label only here because it could still be used for an instruction if data sets are missing
		if (!joinKeysEnabled) {
			generateIDWarningLabel.setVisible(false);
		}
		if (addJoinKeyButton != null && generateIDColumns != null) {
			// Selected row-number keys replace manual join keys, so adding and editing keys is
			// disabled meanwhile.
			addJoinKeyButton.setEnabled(joinKeysEnabled && !generateIDColumns.isSelected());
		}
		if (joinKeysPanel != null && generateIDColumns != null) {
			joinKeysPanel.setAllEnabled(joinKeysEnabled && !generateIDColumns.isSelected());
		}

		// update button state
		if (mergePanel != null) {
			mergePanel.setUpdateButtonEnabled(readyForCalculation());
			// let the parent be smart about the view of the window
			mergePanel.updateActionStates();
		}
	}

	private boolean isAppendPossible(final ExampleSet exampleSet1, final ExampleSet exampleSet2) {
		// for append, both data sets must have the same number of attributes and all attributes of each must be found in the other
		return exampleSet1.getAttributes().allSize() == exampleSet2.getAttributes().allSize() && allFirstAttributesInSecond(exampleSet1, exampleSet2) && allFirstAttributesInSecond(exampleSet2, exampleSet1);
	}

	private boolean allFirstAttributesInSecond(ExampleSet first, ExampleSet second) {
		Iterator<Attribute> attributes = first.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			Attribute inSecond = second.getAttributes().get(attribute.getName());
			if (inSecond == null) {
				return false;
			}
			// also, the value type must be the same
			if (attribute.getValueType() != inSecond.getValueType()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the accumulated data settings and decides whether a merge can be performed by the view
	 * @return
	 */
	private boolean readyForCalculation() {
		// always need a data set
		int dataIndex = data2ComboBox.getSelectedIndex();
		// Placeholder (0) or an empty combo (-1) means no second data set is chosen.
		if (dataIndex < 1) {
			return false;
		}

		// certain merge type
		MergeTypes mergeType = (MergeTypes) mergeTypeComboBox.getSelectedItem();
		if (MergeTypes.NONE.equals(mergeType)) {
			return false;
		}

		// if the id column is not generated
		if (generateIDColumns != null && joinKeysPanel != null) {
			// APPEND needs no keys. Join types need either generated row-number keys or at least
			// one join key from the panel.
			return MergeTypes.APPEND.equals(mergeType) || generateIDColumns.isSelected() || !joinKeysPanel.getJoinKeys().isEmpty();
		}
		return true;
	}

	/**
	 * Triggered by outside events when data settings are requested to be updated
	 */
	void updateTable() {
		boolean readyForCalculation = readyForCalculation();
		if (readyForCalculation) {
			MergeTypes mergeType = (MergeTypes) mergeTypeComboBox.getSelectedItem();
			// The combo index is shifted by one to skip the placeholder, matching
			// secondDataPathCandidates.
			mergePanel.getMergeViewer().updateTable(firstDataPath, secondDataPathCandidates.get(data2ComboBox.getSelectedIndex() - 1), mergeType, removeDuplicates.isSelected(),
					generateIDColumns.isSelected(), joinKeysPanel.getJoinKeys());
		} else if (firstDataPath != null) {
			// show the current first data set instead
			mergePanel.getMergeViewer().updateDataPath(firstDataPath);
		}
	}
}
