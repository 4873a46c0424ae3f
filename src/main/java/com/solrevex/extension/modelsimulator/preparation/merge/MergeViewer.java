package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.MergeDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.ui.DataInfoLine;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The preview of a merge: the first data set until the merge is set up, then the merged data, its key columns and
 * the first data set's columns set apart in the table. The last merge stays available for committing until a
 * setting changes.
 */
public class MergeViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	/** How the merged rows and columns are coloured: appended rows, or joined columns. */
	public enum MergeMode {
		APPEND, JOIN
	}

	private final MergePanel mergePanel;
	private final MergeTable table = new MergeTable();
	private final DataInfoLine dataInfoLine = new DataInfoLine();
	private MergeDataPathOperator currentMergeOperator;
	private ExampleSet currentExampleSet;

	MergeViewer(MergePanel mergePanel) {
		this.mergePanel = mergePanel;
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		add(new ExtendedJScrollPane(table), BorderLayout.CENTER);
		add(dataInfoLine, BorderLayout.SOUTH);
	}

	/** Shows the first data set; no merge is set up. */
	void updateDataPath(DataPath dataPath) {
		currentMergeOperator = null;
		currentExampleSet = dataPath.getCurrentExampleSet();
		show(currentExampleSet, null, 0, new HashSet<>(), new HashSet<>());
		mergePanel.updateActionStates();
	}

	/** Merges the two data sets in the background and shows the result. */
	void updateTable(DataPath first, DataPath second, MergeControlPanel.MergeTypes mergeType, boolean removeDuplicates,
			boolean generateIds, List<String[]> joinKeys) {
		boolean append = MergeControlPanel.MergeTypes.APPEND.equals(mergeType);
		String type = append ? MergeDataPathOperator.APPEND : mergeType.name().toLowerCase();
		List<UsageStatisticsEntry> usage = new LinkedList<>();
		usage.add(new UsageStatisticsEntry("merge_type", mergeType.name()));
		usage.add(new UsageStatisticsEntry("remove_duplicates", Boolean.toString(removeDuplicates)));
		MergeDataPathOperator operator = new MergeDataPathOperator(
				"Merge with " + second.getDataName() + " (" + type + ")", second, type, removeDuplicates, generateIds,
				joinKeys, usage);
		mergePanel.switchToPreparationWaitScreen();
		new MultiSwingWorker<ExampleSet, Void>() {

			private DataPathOperationException failure;

			@Override
			protected ExampleSet doInBackground() {
				try {
					return operator.applyOperator(first.getCurrentExampleSet());
				} catch (DataPathOperationException e) {
					failure = e;
					return null;
				}
			}

			@Override
			protected void done() {
				ExampleSet merged = null;
				try {
					merged = get();
				} catch (Exception e) {
					failure = new DataPathOperationException(e.getMessage(), e);
				}
				if (merged == null) {
					currentMergeOperator = null;
					JOptionPane.showMessageDialog(MergeViewer.this, failure != null ? failure.getMessage() : "",
							I18N.getGUIMessage("gui.dialog.turbo_prep.merge_failed.title"), JOptionPane.ERROR_MESSAGE);
				} else {
					currentMergeOperator = operator;
					currentExampleSet = merged;
					Set<String> keys = new HashSet<>();
					joinKeys.forEach(pair -> keys.add(pair[0]));
					Set<String> firstAttributes = new HashSet<>();
					Iterator<Attribute> attributes = first.getCurrentExampleSet().getAttributes().allAttributes();
					attributes.forEachRemaining(attribute -> firstAttributes.add(attribute.getName()));
					show(merged, append ? MergeMode.APPEND : MergeMode.JOIN, first.getCurrentExampleSet().size(), keys,
							firstAttributes);
				}
				mergePanel.switchToMergeScreen();
			}
		}.execute();
	}

	private void show(ExampleSet exampleSet, MergeMode mode, int firstSize, Set<String> keys, Set<String> firstAttributes) {
		table.setExampleSet(exampleSet, mode, firstSize, keys, firstAttributes);
		dataInfoLine.updateDataInfo(exampleSet);
	}

	/** A setting changed: the shown merge is no longer the one the settings describe. */
	void invalidateLastOperation() {
		currentMergeOperator = null;
		mergePanel.updateActionStates();
	}

	MergeDataPathOperator getCurrentMergeOperator() {
		return currentMergeOperator;
	}

	ExampleSet getCurrentExampleSet() {
		return currentExampleSet;
	}

	Map<String, Integer> getColumnWidths() {
		return table.getColumnWidths();
	}
}
