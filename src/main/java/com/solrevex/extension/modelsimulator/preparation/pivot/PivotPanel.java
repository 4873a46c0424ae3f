/*
 * Hosts the pivot screen: three drop targets (grouping, column header and values) above a
 * PivotViewer, plus a wait screen with a progress bar, swapped through a CardLayout. Columns
 * dragged from the control panel on the left land on a target, which records them for display and
 * forwards them to the viewer. The viewer calls back into this panel to update target labels, show
 * or hide the index target, switch screens and enable the commit action. Commit hands the viewer's
 * current operator and result to the main view as one transformation.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.CustomFilter.CustomFilters;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameDropTarget;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 * The pivot view: columns dragged from the left bar onto the grouping, column header (index) and values targets
 * make the pivot table or, without a column header, the aggregation table; committing replaces the data set's data
 * by it.
 */
public class PivotPanel extends JPanel implements ViewProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * The action labels also serve as the keys by which the action bar enables or disables the
	 * actions.
	 */
	private static final String COMMIT_ACTION_KEY = I18N.getGUILabel("turbo_prep.pivot.action.commit");
	private static final String CANCEL_ACTION_KEY = I18N.getGUILabel("turbo_prep.pivot.action.cancel");
	/**
	 * Card names for the two screens held in contentPanel.
	 */
	private static final String PIVOT_VIEW = "pivot";
	private static final String PREP_VIEW = "prep";

	private final MainView mainView;
	/**
	 * One transfer handler is shared by the control panel and all three targets, so drags started
	 * in the left bar can be dropped on the targets.
	 */
	private final ColumnNameTransferHandler transferHandler = new ColumnNameTransferHandler();
	private final PivotControlPanel controlPanel = new PivotControlPanel(transferHandler);
	private final ActionBar actionBar = new ActionBar();
	private final PivotViewer pivotViewer;
	private final CardLayout contentLayout = new CardLayout();
	private final JPanel contentPanel = new JPanel(contentLayout);
	private final DropTargetPanel groupingTarget;
	private final DropTargetPanel indexTarget;
	private final DropTargetPanel aggregateTarget;

	public PivotPanel(MainView mainView) {
		this.mainView = mainView;
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		actionBar.addAction(COMMIT_ACTION_KEY, new CommitAction(), true);
		actionBar.addAction(CANCEL_ACTION_KEY, new AbstractAction(CANCEL_ACTION_KEY) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				mainView.cancel();
			}
		});
		// The anonymous targets read pivotViewer only when a drop or removal happens; the field is
		// assigned further down in this constructor, before any drag can reach them.
		groupingTarget = new DropTargetPanel(I18N.getGUILabel("turbo_prep.pivot.grouping"),
				PivotViewer.getGroupingPlusIcon(), ChartTools.TABLE_ALTERNATIVE1_COLOR, false) {

			private static final long serialVersionUID = 1L;

			@Override
			void dropped(SelectedColumn column) {
				pivotViewer.addGroupingColumn(column);
			}

			@Override
			void removed(Object entry) {
				pivotViewer.removeGroupingColumn((SelectedColumn) entry);
			}
		};
		// The index target is single, so a new drop replaces the column already there.
		indexTarget = new DropTargetPanel(I18N.getGUILabel("turbo_prep.pivot.index"), PivotViewer.getIndexPlusIcon(),
				ChartTools.TABLE_ALTERNATIVE3_COLOR, true) {

			private static final long serialVersionUID = 1L;

			@Override
			void dropped(SelectedColumn column) {
				pivotViewer.setIndexColumn(column);
			}

			@Override
			void removed(Object entry) {
				pivotViewer.removeIndexColumn();
			}
		};
		aggregateTarget = new DropTargetPanel(I18N.getGUILabel("turbo_prep.pivot.aggregates"),
				PivotViewer.getAggregatePlusIcon(), ChartTools.TABLE_ALTERNATIVE2_COLOR, false) {

			private static final long serialVersionUID = 1L;

			@Override
			void dropped(SelectedColumn column) {
				// Aggregates start with the first function the value type allows: sum for numbers,
				// minimum for dates and count for everything else.
				Attribute attribute = pivotViewer.getOriginalExampleSet().getAttributes().get(column.getAttributeName());
				String function = AggregationFunctionManager.getDefaultFunction(column.getValueType());
				AggregationAttribute aggregate = new AggregationAttribute(column.getAttributeName(), column.getValueType(),
						function, attribute);
				// A second drop of the same column with the same default function is ignored, so
				// dropping sales twice keeps one sum(sales); the entry is added here because
				// acceptColumn leaves this target's map alone.
				if (isFunctionUnused(function, column.getAttributeName(), pivotViewer.getAggregateColumns())) {
					entries.put(aggregate, aggregate.toString());
					refresh();
					pivotViewer.addAggregateColumn(aggregate);
				}
			}

			@Override
			void removed(Object entry) {
				pivotViewer.removeAggregateColumn((AggregationAttribute) entry);
			}
		};
		for (DropTargetPanel target : new DropTargetPanel[] { groupingTarget, indexTarget, aggregateTarget }) {
			target.setTransferHandler(transferHandler);
			transferHandler.addDropTarget(target);
		}
		JPanel targets = new JPanel(new GridLayout(1, 3, 10, 0));
		targets.setBackground(Color.WHITE);
		targets.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		targets.add(groupingTarget);
		targets.add(indexTarget);
		targets.add(aggregateTarget);
		// Created after the targets; the viewer is given this panel so it can call back into it.
		pivotViewer = new PivotViewer(this);
		JPanel pivotScreen = new JPanel(new BorderLayout());
		pivotScreen.add(targets, BorderLayout.NORTH);
		pivotScreen.add(pivotViewer, BorderLayout.CENTER);
		contentPanel.add(pivotScreen, PIVOT_VIEW);
		// The wait screen, shown while the viewer prepares a result, holds only an indeterminate
		// progress bar.
		JPanel prepScreen = new JPanel(new FlowLayout(FlowLayout.CENTER));
		prepScreen.setBackground(Color.WHITE);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		prepScreen.add(progress);
		contentPanel.add(prepScreen, PREP_VIEW);
		add(contentPanel, BorderLayout.CENTER);
	}

	/** Starts the view on the data set's data, with empty targets. */
	public void updateDataPath(DataPath dataPath) {
		// The targets and table are emptied after the viewer gets the new data, so nothing from a
		// previous data set stays selected.
		pivotViewer.setOriginalExampleSet(dataPath.getCurrentExampleSet());
		pivotViewer.setOriginalStatistics(dataPath.getStatistics());
		controlPanel.updateDataPath(dataPath);
		groupingTarget.clear();
		indexTarget.clear();
		aggregateTarget.clear();
		pivotViewer.clearTable();
		// Returning to the pivot screen also resets the action states.
		switchToPivotScreen();
	}

	/** Asks for a condition on the column and hands the filter on where one is given. */
	static void createAddFilterDialog(String columnName, Consumer<PivotFilter> callback, ExampleSet exampleSet,
			PreparationStatistics statistics) {
		// The combo lists every filter label; PivotFilter later maps the chosen label back through
		// CustomFilters.getByLabel.
		JComboBox<String> condition = new JComboBox<>();
		for (CustomFilters filter : CustomFilters.values()) {
			condition.addItem(filter.getLabel());
		}
		JTextField value = new JTextField(15);
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
		panel.add(new JLabel(columnName));
		panel.add(condition);
		panel.add(value);
		int result = JOptionPane.showConfirmDialog(null, panel, I18N.getGUILabel("turbo_prep.pivot.add_filter", columnName),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancelling, closing the dialog or having no selection passes nothing to the callback; an
		// empty text field still makes a filter with empty text.
		if (result == JOptionPane.OK_OPTION && condition.getSelectedItem() != null) {
			callback.accept(new PivotFilter((String) condition.getSelectedItem(), value.getText()));
		}
	}

	/** Whether no aggregate of the column uses the function yet. */
	static boolean isFunctionUnused(String function, String columnName, List<AggregationAttribute> aggregates) {
		// Matches on both column name and function, so sum(sales) and count(sales) can coexist.
		for (AggregationAttribute aggregate : aggregates) {
			if (aggregate.getName().equals(columnName) && aggregate.getFunction().equals(function)) {
				return false;
			}
		}
		return true;
	}

	void removeGroupingColumnFromDropTarget(SelectedColumn column) {
		// This only updates the display; unlike the row's remove button it does not call
		// removed(), so nothing goes back to the viewer.
		groupingTarget.remove(column);
	}

	void removeAggregateColumnFromDropTarget(AggregationAttribute aggregate) {
		aggregateTarget.remove(aggregate);
	}

	void removeIndexColumn() {
		// Clears the displayed entry before telling the viewer.
		indexTarget.clear();
		pivotViewer.removeIndexColumn();
	}

	/** Aggregates the column by another function. */
	void changeAggregationFunction(AggregationAttribute aggregate, String function) {
		// A new aggregate with the same column and original value type replaces the old one.
		AggregationAttribute changed = new AggregationAttribute(aggregate.getName(), aggregate.getOriginalValueType(),
				function, pivotViewer.getOriginalExampleSet().getAttributes().get(aggregate.getName()));
		Map<Object, String> entries = new LinkedHashMap<>();
		// The map is rebuilt in order so the changed aggregate keeps its position; the old entry
		// is found by identity, and its text becomes the new aggregate's plain label.
		aggregateTarget.entries.forEach((entry, text) -> entries.put(entry == aggregate ? changed : entry,
				entry == aggregate ? changed.toString() : text));
		aggregateTarget.entries.clear();
		aggregateTarget.entries.putAll(entries);
		aggregateTarget.refresh();
		// The viewer drops the old aggregate before the new one is added.
		pivotViewer.removeAggregateColumn(aggregate);
		pivotViewer.addAggregateColumn(changed);
	}

	void setIndexDropTargetVisible(boolean visible) {
		if (visible) {
			// When the target is shown again, it starts empty.
			indexTarget.clear();
		}
		indexTarget.setVisible(visible);
	}

	void updateGroupingSubtitle(SelectedColumn column) {
		PivotFilter filter = pivotViewer.getGroupingFilter(column);
		// Putting an existing key replaces its text but keeps its place in the LinkedHashMap.
		groupingTarget.entries.put(column, column.getAttributeName() + subtitle(filter));
		groupingTarget.refresh();
	}

	void updateIndexSubtitle() {
		SelectedColumn index = pivotViewer.getIndexColumn();
		// There is nothing to label when no index column is set.
		if (index != null) {
			indexTarget.entries.put(index, index.getAttributeName() + subtitle(pivotViewer.getIndexFilter()));
			indexTarget.refresh();
		}
	}

	void updateAggregationSubtitle(AggregationAttribute aggregate) {
		aggregateTarget.entries.put(aggregate, aggregate + subtitle(pivotViewer.getAggregationFilter(aggregate)));
		aggregateTarget.refresh();
	}

	private static String subtitle(PivotFilter filter) {
		// With no filter the label is the name alone; otherwise, for example, filter type T with
		// text 5 appends " | T 5".
		return filter == null ? "" : " | " + filter.getFilterType() + " " + filter.getFilterText();
	}

	void updateActionStates() {
		// Commit is possible only while the viewer has an operator to apply.
		actionBar.setActionEnabled(COMMIT_ACTION_KEY, pivotViewer.getCurrentTransformationOperator() != null);
	}

	void switchToPreparationWaitScreen() {
		// All actions are off while the viewer is preparing, so nothing can be committed mid-run.
		actionBar.setAllActionsEnabled(false);
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	void switchToPivotScreen() {
		actionBar.setAllActionsEnabled(true);
		contentLayout.show(contentPanel, PIVOT_VIEW);
		// Enabling all actions also turns commit on, so this call must come after it to turn
		// commit off again when there is no operator.
		updateActionStates();
	}

	PivotViewer getPivotViewer() {
		return pivotViewer;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	@Override
	public Component getLeftBarComponent() {
		return controlPanel;
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public void cleanUp() {
		// Leaving the view drops the shown table.
		pivotViewer.clearTable();
	}

	/** Replaces the data set's data by the shown pivot or aggregation table. */
	private class CommitAction extends IconAction {

		private static final long serialVersionUID = 1L;

		private CommitAction() {
			super(COMMIT_ACTION_KEY, "aggregate_icon_16.png", "aggregate_highlight_icon_16.png",
					"aggregate_disabled_icon_16.png", "aggregate_white_icon_16.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without an operator the click does nothing.
			DataPathOperator operator = pivotViewer.getCurrentTransformationOperator();
			if (operator != null) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_COMMIT, MainView.Views.PIVOT.name());
				// The viewer's single step goes in as a one-element list, together with its result
				// example set and the table's column widths.
				List<DataPathOperator> steps = new LinkedList<>();
				steps.add(operator);
				mainView.applyTransformations(steps, pivotViewer.getCurrentExampleSet(), null, true,
						pivotViewer.getColumnWidths());
			}
		}
	}

	/**
	 * A target columns are dropped on: it lists them (each with a button that removes it) and is framed while a
	 * column it takes is dragged; the index target holds one column.
	 */
	private abstract class DropTargetPanel extends JPanel implements ColumnNameDropTarget {

		private static final long serialVersionUID = 1L;

		/**
		 * Keys are SelectedColumns or, on the values target, AggregationAttributes; the values are
		 * the displayed labels, kept in drop order.
		 */
		final Map<Object, String> entries = new LinkedHashMap<>();
		private final JPanel list = new JPanel(new GridLayout(0, 1));
		private final Color color;
		private final boolean single;

		DropTargetPanel(String title, Icon icon, Color color, boolean single) {
			super(new BorderLayout());
			this.color = color;
			this.single = single;
			setBackground(Color.WHITE);
			add(new JLabel(title, icon, SwingConstants.LEFT), BorderLayout.NORTH);
			list.setBackground(Color.WHITE);
			add(list, BorderLayout.CENTER);
			// The target starts with a border in its own colour.
			setHighlighting(false);
		}

		abstract void dropped(SelectedColumn column);

		abstract void removed(Object entry);

		@Override
		public boolean isAcceptingDataFlavors(DataFlavor[] flavors) {
			// Any one of the nominal, numerical or date column flavours is enough for the target
			// to accept the drag.
			for (DataFlavor flavor : flavors) {
				if (NOMINAL_COLUMN_FLAVOR.equals(flavor) || NUMERICAL_COLUMN_FLAVOR.equals(flavor)
						|| DATE_COLUMN_FLAVOR.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void setHighlighting(boolean highlighting) {
			// Draws a two-pixel frame in the highlight colour during a drag, otherwise in the
			// target's own colour.
			setBorder(BorderFactory.createLineBorder(highlighting ? ChartTools.HIGHLIGHT_COLOR : color, 2));
		}

		@Override
		public void acceptColumn(SelectedColumn column, TransferHandler.DropLocation dropLocation) {
			// The values target fills its map itself in dropped, keyed by aggregate, so only the
			// other two targets record the plain column here.
			if (this != aggregateTarget) {
				if (single) {
					// The single (index) target holds at most one column.
					entries.clear();
				}
				entries.put(column, column.getAttributeName());
				refresh();
			}
			// dropped is always called, even on the values target, which may then ignore the
			// column.
			dropped(column);
		}

		void remove(Object entry) {
			// Display only; removed is not called.
			entries.remove(entry);
			refresh();
		}

		void clear() {
			entries.clear();
			refresh();
		}

		void refresh() {
			// Rows are rebuilt from scratch on every change.
			list.removeAll();
			for (Map.Entry<Object, String> entry : entries.entrySet()) {
				JPanel row = new JPanel(new BorderLayout());
				row.setBackground(Color.WHITE);
				row.add(new JLabel(entry.getValue()), BorderLayout.CENTER);
				JButton remove = new JButton("\u00d7");
				// A click removes the entry, redraws the list, then tells the subclass so it can
				// update the viewer.
				remove.addActionListener(e -> {
					entries.remove(entry.getKey());
					refresh();
					removed(entry.getKey());
				});
				row.add(remove, BorderLayout.EAST);
				list.add(row);
			}
			// Needed after children are removed and added so Swing lays out and paints the new
			// rows.
			revalidate();
			repaint();
		}
	}
}
