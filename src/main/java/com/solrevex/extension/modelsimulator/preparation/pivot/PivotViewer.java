/*
 * Builds and shows the result of a pivot or aggregation over an input example set, configured by
 * grouping columns, at most one index (column header) column and aggregation columns, each of
 * which can carry a filter. Each mutator changes this configuration and then calls updateTable.
 * updateTable clears the previous result and runs the matching operator in a MultiSwingWorker; its
 * done step stores the result in the last* fields and picks the visible view and which chart
 * buttons are enabled. Two CardLayouts are used: the outer one switches between an empty hint and
 * the results, and the inner one switches between the pivot table, the aggregation table and the
 * plot. The worker reads originalExampleSet and, for a nominal index column, originalStatistics,
 * so both setters have to run before any column is added.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.extension.modelsimulator.ui.DataInfoLine;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebIconToggleButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Swing panel that owns the pivot configuration and the three result views; the PivotPanel passed
 * in supplies the drop targets, their subtitles and the switch between the wait screen and the
 * pivot screen.
 */
@SuppressWarnings("CanBeFinal")
class PivotViewer extends JPanel {

	private static final long serialVersionUID = 3683538958698296094L;

	/**
	 * Highlight colors for the three drop roles; the empty view uses them to color each box name
	 * in its hint text.
	 */
	public static final Color GROUPING_COLOR = ChartTools.TABLE_ALTERNATIVE1_COLOR;
	public static final Color AGGREGATE_COLOR = ChartTools.TABLE_ALTERNATIVE2_COLOR;
	public static final Color INDEX_COLOR = ChartTools.TABLE_ALTERNATIVE3_COLOR;

	/**
	 * Maximum number of columns for the result table of a pivot operation.
	 */
	private static final int MAX_RESULT_ATTRIBUTES = 10000;

	/**
	 * Upper bound on the estimated cell count, which is groups × (aggregates × index values),
	 * checked before the pivot runs; for example 20,000 groups × 30,000 columns = 600,000,000 is
	 * refused.
	 */
	private static final int MAX_RESULT_CELLS = 500000000;

	/**
	 * Charts are offered only when rows × regular attributes of the result stay strictly below
	 * this; for example 9 rows × 11 columns = 99 passes, but 10 × 10 = 100 does not.
	 */
	private static final int MAX_NUMBER_OF_BARS_FOR_PLOT = 100;

	private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/turbo_prep/";
	/**
	 * Loaded once in the static block below; all three highlight icons load the same image file.
	 */
	private static final Icon groupingPlusIcon;
	private static final Icon groupingPlusHighlightIcon;
	private static final Icon indexPlusIcon;
	private static final Icon indexPlusHighlightIcon;
	private static final Icon aggregatePlusIcon;
	private static final Icon aggregatePlusHighlightIcon;
	static {
		// Resources are resolved through IconAction's class loader under RESOURCE_PREFIX.
		URL groupingURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "add_data_grouping_icon_16.png");
		groupingPlusIcon = new ImageIcon(groupingURL);
		URL groupingHighlightURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX,
				"add_data_highlight_icon_16.png");
		groupingPlusHighlightIcon = new ImageIcon(groupingHighlightURL);

		URL indexURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "add_data_pivot_icon_16.png");
		indexPlusIcon = new ImageIcon(indexURL);
		URL indexHighlightURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX,
				"add_data_highlight_icon_16.png");
		indexPlusHighlightIcon = new ImageIcon(indexHighlightURL);

		URL valueURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX,
				"add_data_aggregation_icon_16.png");
		aggregatePlusIcon = new ImageIcon(valueURL);
		URL valueHighlightURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX,
				"add_data_highlight_icon_16.png");
		aggregatePlusHighlightIcon = new ImageIcon(valueHighlightURL);
	}

	/**
	 * Card names of contentPanel: the results panel, or the hint shown when nothing is configured.
	 */
	private static final String RESULTS_VIEW = "results";
	private static final String EMPTY_VIEW = "empty";

	/**
	 * Card names of tableSwitcherPanel inside the results panel.
	 */
	private static final String AGGREGATION_TABLE_VIEW = "aggregation_table";
	private static final String PIVOT_TABLE_VIEW = "pivot_table";
	private static final String PIVOT_PLOT_VIEW = "pivot_plot";

	private PivotTable pivotTable;
	private PivotAggregationTable aggregationTable;
	private PivotPlot pivotPlot;
	private WebIconToggleButton tableButton;
	private WebIconToggleButton barChartButton;
	private WebIconToggleButton stackedChartButton;
	private DataInfoLine dataInfoLine;

	/**
	 * Input of every computation; updateTable always applies its operators to this set, never to
	 * an earlier result.
	 */
	private ExampleSet originalExampleSet;
	private PreparationStatistics originalStatistics;

	/**
	 * The ordering of the column header in the pivot table.
	 */
	public enum IndexOrder {
		ORIGINAL, ASCENDING, DESCENDING
	}

	/**
	 * List of currently active columns in the grouping drop target
	 */
	private final List<SelectedColumn> groupingColumns = new LinkedList<>();
	/**
	 * List of currently active column in the index drop target (normally no more than one)
	 */
	private SelectedColumn indexColumn;
	/**
	 * Currently active aggregations
	 */
	private final List<AggregationAttribute> aggregateColumns = new LinkedList<>();

	/**
	 * Passed to both the pivot operator and the pivot table model; it is reset to ORIGINAL
	 * whenever a different index column is set and by clearTable.
	 */
	private IndexOrder indexOrder = IndexOrder.ORIGINAL;

	/**
	 * Keyed by grouping column; an entry is removed together with its column in
	 * removeGroupingColumn.
	 */
	private final Map<SelectedColumn, PivotFilter> groupingFilters = new HashMap<>();
	// an index filter is a filter applied to values of the index column
	private PivotFilter indexFilter = null;
	private final Map<AggregationAttribute, PivotFilter> aggregateFilters = new HashMap<>();


	/**
	 * Changing it through setSkipConstants triggers a recompute.
	 */
	private boolean skipConstants = false;

	/**
	 * Outer card panel switching between EMPTY_VIEW and RESULTS_VIEW.
	 */
	private JPanel contentPanel;
	private CardLayout contentLayout;

	/**
	 * Inner card panel switching between the pivot table, the aggregation table and the plot.
	 */
	private JPanel tableSwitcherPanel;
	private CardLayout tableSwitcherLayout;

	private final PivotPanel pivotPanel;

	/**
	 * Result of the last successful computation. These fields are null while a computation runs,
	 * after a failure and after clearTable, so the getCurrent* accessors return null in those
	 * states.
	 */
	private DataPathOperator lastDataPathOperator;
	private ExampleSet lastExampleSet;
	private Attribute[] lastAttributes;


	PivotViewer(PivotPanel pivotPanel) {
		super();

		this.pivotPanel = pivotPanel;

		initGUI();
	}

	/**
	 * Lays out the results panel (views in the center, info line below, view buttons on the right)
	 * and the empty hint panel, then starts on the empty view.
	 */
	private void initGUI() {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		contentLayout = new CardLayout();
		contentPanel = new JPanel(contentLayout);
		contentPanel.setBackground(Color.WHITE);
		add(contentPanel, BorderLayout.CENTER);

		// RESULTS PANEL
		final JPanel pivotViewerPanel = new JPanel(new BorderLayout());
		pivotViewerPanel.setBackground(Color.WHITE);
		// Leaves 20 pixels of space below the results.
		pivotViewerPanel.setBorder(
				BorderFactory.createEmptyBorder(0, 0, 20, 0));
		tableSwitcherLayout = new CardLayout();
		tableSwitcherPanel = new JPanel(tableSwitcherLayout);
		pivotViewerPanel.add(tableSwitcherPanel, BorderLayout.CENTER);
		// pivot table
		pivotTable = new PivotTable(this);
		pivotTable.setBackground(Color.WHITE);
		pivotTable.getTableHeader().setBackground(Color.WHITE);
		ExtendedJScrollPane pivotTablePane = new ExtendedJScrollPane(pivotTable);
		pivotTablePane.setBorder(null);
		pivotTablePane.setBackground(Color.WHITE);
		pivotTablePane.getViewport().setBackground(Color.WHITE);
		tableSwitcherPanel.add(pivotTablePane, PIVOT_TABLE_VIEW);
		// aggregation table
		aggregationTable = new PivotAggregationTable(this);
		aggregationTable.setBackground(Color.WHITE);
		aggregationTable.getTableHeader().setBackground(Color.WHITE);
		ExtendedJScrollPane aggregationTablePane = new ExtendedJScrollPane(aggregationTable);
		aggregationTablePane.setBorder(null);
		aggregationTablePane.setBackground(Color.WHITE);
		aggregationTablePane.getViewport().setBackground(Color.WHITE);
		tableSwitcherPanel.add(aggregationTablePane, AGGREGATION_TABLE_VIEW);
		// plot
		pivotPlot = new PivotPlot();
		tableSwitcherPanel.add(pivotPlot, PIVOT_PLOT_VIEW);
		// The table card is shown first; showTableView below decides between the two tables.
		tableSwitcherLayout.show(tableSwitcherPanel, PIVOT_TABLE_VIEW);

		// data info line
		dataInfoLine = new DataInfoLine();
		pivotViewerPanel.add(dataInfoLine, BorderLayout.SOUTH);

		// box holding the result type buttons
		Box resultTypeBox = new Box(BoxLayout.Y_AXIS);
		resultTypeBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// show table button
		class TableAction extends IconAction {

			private static final long serialVersionUID = -4389188237441593287L;

			private TableAction() {
				super(null, "table_chart_24_normal.png", "table_chart_24_highlight.png", "table_chart_24_disabled.png", "table_chart_24_white.png");
				updateToolTip();
			}

			private void updateToolTip() {
				 putValue(Action.SHORT_DESCRIPTION,	I18N.getGUILabel("turbo_prep.pivot.viewer.action.table.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows whichever table matches the current index state.
				showTableView();
			}
		}
		tableButton = new WebIconToggleButton(new TableAction());
		resultTypeBox.add(tableButton);

		// show bar chart button
		class BarChartAction extends IconAction {

			private static final long serialVersionUID = -4389188237441593287L;

			private BarChartAction() {
				super(null, "bar_chart_24_normal.png", "bar_chart_24_highlight.png", "bar_chart_24_disabled.png", "bar_chart_24_white.png");
				updateToolTip();
			}

			private void updateToolTip() {
				 putValue(Action.SHORT_DESCRIPTION,	I18N.getGUILabel("turbo_prep.pivot.viewer.action.bar_chart.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				showPlotView(PivotPlot.BarType.REGULAR);
			}
		}
		barChartButton = new WebIconToggleButton(new BarChartAction());
		resultTypeBox.add(barChartButton);

		// show stacked chart button
		class StackedChartAction extends IconAction {

			private static final long serialVersionUID = -4389188237441593287L;

			private StackedChartAction() {
				super(null, "stacked_chart_24_normal.png", "stacked_chart_24_highlight.png", "stacked_chart_24_disabled.png", "stacked_chart_24_white.png");
				updateToolTip();
			}

			private void updateToolTip() {
				 putValue(Action.SHORT_DESCRIPTION,	I18N.getGUILabel("turbo_prep.pivot.viewer.action.stacked_chart.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				showPlotView(PivotPlot.BarType.STACKED);
			}
		}
		stackedChartButton = new WebIconToggleButton(new StackedChartAction());
		resultTypeBox.add(stackedChartButton);

		// glue at the bottom
		resultTypeBox.add(Box.createVerticalGlue());

		// The group makes the three toggles mutually exclusive. The chart buttons stay disabled
		// until a computation yields a result small and complete enough to plot.
		ButtonGroup resultTypeGroup = new ButtonGroup();
		resultTypeGroup.add(tableButton);
		resultTypeGroup.add(barChartButton);
		resultTypeGroup.add(stackedChartButton);
		tableButton.setSelected(true);
		barChartButton.setEnabled(false);
		stackedChartButton.setEnabled(false);
		// No index column exists yet, so this shows the aggregation table card.
		showTableView();

		pivotViewerPanel.add(resultTypeBox, BorderLayout.EAST);

		contentPanel.add(pivotViewerPanel, RESULTS_VIEW);

		// EMPTY PANEL
		JPanel emptyPanel = new JPanel(new GridBagLayout());
		emptyPanel.setBackground(Color.WHITE);
		// One hint line per drop target, joined with HTML line breaks.
		StringJoiner centeredContent = new StringJoiner(HTMLStringUtils.brTag());
		centeredContent.add(getDropOnBoxText("left", GROUPING_COLOR));
		centeredContent.add(getDropOnBoxText("top", INDEX_COLOR));
		centeredContent.add(getDropOnBoxText("bottom", AGGREGATE_COLOR));

		// The whole hint is centered and wrapped in HTML so that JLabel renders the colored spans.
		String label = HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInTag(
				"center",
				centeredContent.toString(),
				Pair.of("color", ChartTools.toHex(ChartTools.NEUTRAL_LIGHT_COLOR))
		));
		JLabel messageLabel = new JLabel(label, JLabel.CENTER);
		messageLabel.setForeground(ChartTools.NEUTRAL_LIGHT_COLOR);
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD, (float) 18.0));
		emptyPanel.add(messageLabel);
		contentPanel.add(emptyPanel, EMPTY_VIEW);

		contentLayout.show(contentPanel, EMPTY_VIEW);
	}

	PivotPanel getPivotPanel() {
		return pivotPanel;
	}

	void setOriginalExampleSet(ExampleSet originalExampleSet) {
		this.originalExampleSet = originalExampleSet;
	}

	@SuppressWarnings("unused")
	ExampleSet getOriginalExampleSet() {
		return originalExampleSet;
	}

	void setOriginalStatistics(PreparationStatistics originalStatistics) {
		this.originalStatistics = originalStatistics;
	}

	@SuppressWarnings("unused")
	PreparationStatistics getOriginalStatistics() {
		return originalStatistics;
	}


	/**
	 * Recomputes only when the flag actually changes.
	 */
	void setSkipConstants(boolean skipConstants) {
		if (this.skipConstants != skipConstants) {
			this.skipConstants = skipConstants;
			updateTable();
		}
	}

	/**
	 * Add a new attribute to group by.  If the attribute is already part of the grouping, nothing is changed.
	 *
	 * @param selectedColumn column to add to the grouping by attributes
	 */
	void addGroupingColumn(SelectedColumn selectedColumn) {
		// Null, or a column already present by equals, leaves everything unchanged and triggers no
		// recompute.
		if (selectedColumn == null || groupingColumns.contains(selectedColumn)) {
			return;
		}

		// check whether it was added as index before → in this case, remove it from there
		if (indexColumn != null && indexColumn.getAttributeName().equals(selectedColumn.getAttributeName())) {
			pivotPanel.setIndexDropTargetVisible(true);
			indexColumn = null;
			indexFilter = null;
		}

		groupingColumns.add(selectedColumn);

		updateTable();
	}

	/**
	 * List of currently selected grouping columns
	 * @return list of columns
	 */
	List<SelectedColumn> getGroupingColumns() {
		// Returns the live list; changes made through it bypass updateTable.
		return groupingColumns;
	}

	void removeGroupingColumn(SelectedColumn selectedColumn) {
		// The column's filter is dropped as well, so a later re-add starts unfiltered.
		groupingColumns.remove(selectedColumn);
		groupingFilters.remove(selectedColumn);
		updateTable();
	}

	/**
	 * A second filter for the same column replaces the first. The subtitle is refreshed before the
	 * recompute starts.
	 */
	void addGroupingFilter(SelectedColumn groupingColumn, PivotFilter filter) {
		groupingFilters.put(groupingColumn, filter);
		pivotPanel.updateGroupingSubtitle(groupingColumn);
		updateTable();
	}

	void removeGroupingFilter(SelectedColumn groupingColumn) {
		// The subtitle is always refreshed, but a recompute happens only if a filter was actually
		// removed.
		boolean update = groupingFilters.containsKey(groupingColumn);
		groupingFilters.remove(groupingColumn);
		pivotPanel.updateGroupingSubtitle(groupingColumn);
		if (update) {
			updateTable();
		}
	}

	PivotFilter getGroupingFilter(SelectedColumn groupingColumn) {
		return groupingFilters.get(groupingColumn);
	}



	/**
	 * Add a new attribute as pivot column (there can only be one).
	 *
	 * @param selectedColumn column to add as pivot index column
	 */
	void setIndexColumn(SelectedColumn selectedColumn) {
		// Null means clear the index, which also drops its filter.
		if (selectedColumn == null) {
			removeIndexColumn();
			return;
		}

		// Setting the same column again keeps the current order and triggers no recompute.
		if (selectedColumn.equals(indexColumn)) {
			return;
		}

		// check whether it was added as group by before → in this case, remove it from there
		Iterator<SelectedColumn> groupingIterator = groupingColumns.iterator();
		while (groupingIterator.hasNext()) {
			SelectedColumn groupingColumn = groupingIterator.next();
			if (groupingColumn.equals(selectedColumn)) {
				pivotPanel.removeGroupingColumnFromDropTarget(groupingColumn);
				groupingIterator.remove();
			}
		}

		this.indexColumn = selectedColumn;
		// automatically revert the index order to the original
		indexOrder = IndexOrder.ORIGINAL;
		updateTable();
	}

	SelectedColumn getIndexColumn() {
		return indexColumn;
	}

	void removeIndexColumn() {
		this.indexColumn = null;
		indexFilter = null;	// automatically remove, as it is linked to the value of the column
		updateTable();
	}

	void addIndexFilter(PivotFilter filter) {
		indexFilter = filter;
		pivotPanel.updateIndexSubtitle();
		updateTable();
	}

	void removeIndexFilter() {
		boolean update = indexFilter != null;
		indexFilter = null;
		pivotPanel.updateIndexSubtitle();
		if (update) {
			updateTable();
		}
	}

	PivotFilter getIndexFilter() {
		return indexFilter;
	}


	/**
	 * Add a new attribute to the aggregates.  Aggregations already present are not accepted, and nothing is done in this case.
	 * @param aggregationAttribute new pair of source attributes and aggregation function
	 */
	void addAggregateColumn(AggregationAttribute aggregationAttribute) {
		if (aggregationAttribute == null || aggregateColumns.contains(aggregationAttribute)) {
			return;
		}

		aggregateColumns.add(aggregationAttribute);

		updateTable();
	}

	void removeAggregateColumn(AggregationAttribute aggregationAttribute) {
		if (aggregationAttribute == null || (!aggregateColumns.contains(aggregationAttribute))) {
			return;
		}

		aggregateColumns.remove(aggregationAttribute);
		aggregateFilters.remove(aggregationAttribute);
		updateTable();
	}

	List<AggregationAttribute> getAggregateColumns() {
		return aggregateColumns;
	}

	void addAggregateFilter(AggregationAttribute aggregateAttribute, PivotFilter filter) {
		aggregateFilters.put(aggregateAttribute, filter);
		pivotPanel.updateAggregationSubtitle(aggregateAttribute);
		updateTable();
	}

	void removeAggregationFilter(AggregationAttribute aggregateAttribute) {
		boolean update = aggregateFilters.containsKey(aggregateAttribute);
		aggregateFilters.remove(aggregateAttribute);
		pivotPanel.updateAggregationSubtitle(aggregateAttribute);
		if (update) {
			updateTable();
		}
	}

	PivotFilter getAggregationFilter(AggregationAttribute aggregateAttribute) {
		return aggregateFilters.get(aggregateAttribute);
	}


	public IndexOrder getIndexOrder() {
		return indexOrder;
	}

	@SuppressWarnings("unused")
	public void setIndexOrder(IndexOrder indexOrder) {
		// Recomputes only for a different order; note that setIndexColumn resets the order anyway.
		if (!this.indexOrder.equals(indexOrder)) {
			this.indexOrder = indexOrder;
			updateTable();
		}
	}

	Map<String, Integer> getColumnWidths() {
		// The index column decides which table is visible, so the widths come from that table.
		if (indexColumn != null) {
			return pivotTable.getColumnWidths();
		} else {
			return aggregationTable.getColumnWidths();
		}
	}


	/**
	 * Resets every part of the configuration, all filters, the views and the buttons. The final
	 * updateTable then finds nothing configured and shows the empty view without starting a
	 * worker.
	 */
	void clearTable() {
		lastDataPathOperator = null;
		lastExampleSet = null;
		lastAttributes = null;
		groupingColumns.clear();
		indexColumn = null;
		aggregateColumns.clear();
		dataInfoLine.clearLegend();
		dataInfoLine.updateDataInfo(null);
		tableButton.setSelected(true);
		barChartButton.setEnabled(false);
		stackedChartButton.setEnabled(false);
		pivotPlot.clear();
		groupingFilters.clear();
		aggregateFilters.clear();
		indexFilter = null;
		pivotPanel.updateIndexSubtitle();
		indexOrder = IndexOrder.ORIGINAL;
		updateTable();
	}


	/**
	 * These accessors return null until a computation has succeeded.
	 */
	DataPathOperator getCurrentTransformationOperator() {
		return lastDataPathOperator;
	}

	ExampleSet getCurrentExampleSet() {
		return lastExampleSet;
	}

	Attribute[] getCurrentAttributes() {
		return lastAttributes;
	}


	/**
	 * Sets the legend counts with singular or plural keys; for example 3 aggregates use the
	 * "aggregates" key with 3, while 0 clears that legend entry.
	 */
	private void updateDataInfoLine(ExampleSet transformationResult) {
		dataInfoLine.updateDataInfo(transformationResult);
		// and the legend
		dataInfoLine.clearLegend();
		if (aggregateColumns.size() == 1) {
			dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, I18N.getGUILabel("turbo_prep.pivot.viewer.aggregate", 1));
		} else if (aggregateColumns.size() > 1) {
			dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, I18N.getGUILabel("turbo_prep.pivot.viewer.aggregates", aggregateColumns.size()));
		} else {
			dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, null);
		}
		if (groupingColumns.size() == 1) {
			dataInfoLine.setLegendText(DataInfoLine.Legend.BLUE, I18N.getGUILabel("turbo_prep.pivot.viewer.group_by_column", 1));
		} else if (groupingColumns.size() > 1) {
			dataInfoLine.setLegendText(DataInfoLine.Legend.BLUE, I18N.getGUILabel("turbo_prep.pivot.viewer.group_by_columns", groupingColumns.size()));
		} else {
			dataInfoLine.setLegendText(DataInfoLine.Legend.BLUE, null);
		}
		if (indexColumn != null) {
			dataInfoLine.setLegendText(DataInfoLine.Legend.PURPLE, I18N.getGUILabel("turbo_prep.pivot.viewer.column_header", indexColumn.getAttributeName()));
		} else {
			dataInfoLine.setLegendText(DataInfoLine.Legend.PURPLE, null);
		}
	}

	/**
	 * Update the displayed pivoted table and keep the result in {@link #lastExampleSet}.
	 */
	synchronized void updateTable() {
		// Old results are cleared first, so the getters do not return stale data while the worker
		// runs.
		lastDataPathOperator = null;
		lastExampleSet = null;
		lastAttributes = null;
		barChartButton.setEnabled(false);
		stackedChartButton.setEnabled(false);

		// Nothing is configured, so no worker is started and the empty hint is shown.
		if ((groupingColumns.isEmpty() && indexColumn == null && aggregateColumns.isEmpty())) {
			contentLayout.show(contentPanel, EMPTY_VIEW);
			updateDataInfoLine(null);
			pivotPanel.updateActionStates();
			return;
		}

		// Grouping attribute names in drop order. They are passed to reorderAttributes for the
		// result and the group set; the index mapping below expects the grouping attributes in the
		// first positions.
		final List<String> desiredOrder = new LinkedList<>();
		for (SelectedColumn groupingColumn : groupingColumns) {
			desiredOrder.add(groupingColumn.getAttributeName());
		}

		// The wait screen stays up until done() switches back to the pivot screen.
		pivotPanel.switchToPreparationWaitScreen();

		// doInBackground computes into the worker's own fields; done() then copies them into the
		// viewer's fields and updates the widgets.
		MultiSwingWorker<Void, Void> operatorApplication = new MultiSwingWorker<Void, Void>() {

			private SimpleDataPathOperator currentTransformationOperator;
			private Throwable transformationException;
			private ExampleSet transformationResult;
			private Attribute[] transformationResultAttributes;
			private AggregationAttribute[] transformationAggregationAttributes;
			private PivotTableModel transformationResultModel;
			private ExampleSet groupCombinationSet;

			@Override
			protected Void doInBackground() {
				// An index column selects the pivot path, which builds a PivotTableModel; without
				// one, only an aggregation result is produced.
				if (indexColumn != null) {
					// PIVOT TABLE
					try {
						// calculate the number of columns before even starting the calculation
						int expectedIndexNumber;
						// The number of index values is estimated first, so that oversized pivots
						// are refused before the expensive operator runs.
						Attribute originalIndexAttribute = originalExampleSet.getAttributes().get(indexColumn.getAttributeName());
						if (originalIndexAttribute.isNominal()) {
							// nominal attributes: use the value counts of the statistics
							expectedIndexNumber = originalStatistics.getNominalValueCountHandler().getValueCounts(originalExampleSet.getAttributes().get(indexColumn.getAttributeName())).size();
						} else {
							// otherwise count the distinct values by iterating over all examples
							Set<String> expectedIndexValues = new HashSet<>();
							for (Example example : originalExampleSet) {
								expectedIndexValues.add(example.getValueAsString(originalIndexAttribute));
							}
							expectedIndexNumber = expectedIndexValues.size();
						}
						// Without grouping columns the result has a single group. Otherwise a
						// simple aggregate over the grouping columns and their filters yields one
						// row per value combination, and that set is also handed to the table
						// model.
						int expectedGroupsNumber = 1;
						if (!groupingColumns.isEmpty()) {
							SimpleDataPathOperator simpleAggregateOnGroups = AggregationOperatorProvider.createSimpleAggregateOperator(groupingColumns, groupingFilters);
							groupCombinationSet = simpleAggregateOnGroups.applyOperator(originalExampleSet);
							if (groupCombinationSet != null) {
								expectedGroupsNumber = groupCombinationSet.size();
							}
						}

						// For example, 3 aggregates × 12 index values = 36 estimated columns.
						int potentialNumberOfColumns = aggregateColumns.size() * expectedIndexNumber;
						// refuse results with too many columns
						if (potentialNumberOfColumns > 30000) {
							throw new DataPathOperationException("Result data will likely have too many columns.  Reduce the number of column headers or values.");
						}

						// The cast to long keeps the product from overflowing int before it is
						// compared.
						long potentialNumberOfCells = (long) expectedGroupsNumber * potentialNumberOfColumns;
						// refuse results with too many cells
						if (potentialNumberOfCells > MAX_RESULT_CELLS) {
							throw new DataPathOperationException("Result data will likely be too big.  Reduce the number of rows, column "
									+ "headers, or values.");
						}

						// With no aggregates, no pivot operator runs and transformationResult
						// stays null; the table model is still built from the group set.
						if (!aggregateColumns.isEmpty()) {
							currentTransformationOperator = PivotOperatorProvider.createPivotOperator(originalExampleSet,
									groupingColumns, indexColumn, aggregateColumns, indexOrder, groupingFilters,
									indexFilter, aggregateFilters);
							transformationResult = currentTransformationOperator.applyOperator(originalExampleSet);
						}
						if (transformationResult != null) {
							// check for too many attributes, as this is an internal limit
							if (transformationResult.getAttributes().allSize() > MAX_RESULT_ATTRIBUTES) {
								throw new DataPathOperationException("Result data has " + FormatTools.formatInt(transformationResult.getAttributes().allSize()) + " columns, the supported maximum is "
										+ FormatTools.formatInt(MAX_RESULT_ATTRIBUTES) + ".");
							}

							// reorder the attributes
							SimpleDataPathOperator.reorderAttributes(desiredOrder, transformationResult);

							// for each attribute of the result set, keep track to which column aggregation it belongs
							transformationAggregationAttributes = new AggregationAttribute[transformationResult.getAttributes().allSize()];
							// the grouping attributes actually have no associated aggregations, so they remain null
							for (int i = 0; i < groupingColumns.size(); ++i) {
								transformationAggregationAttributes[i] = null;
							}
							// The actual column count is used here, not the estimate, since
							// filters can remove index values. Each aggregate is expected to fill
							// one contiguous block: with 2 grouping columns, 3 aggregates and 14
							// attributes this gives 4 values, so indices 2–5 map to aggregate 0,
							// 6–9 to aggregate 1 and 10–13 to aggregate 2.
							int numberOfActualIndexValues = (transformationResult.getAttributes().allSize() - groupingColumns.size()) / aggregateColumns.size();
							for (int i = groupingColumns.size(); i < transformationAggregationAttributes.length; ++i) {
								transformationAggregationAttributes[i] = aggregateColumns.get((int) Math.floor((double) (i - groupingColumns.size()) / numberOfActualIndexValues));
							}

							// Captures the attributes in their order after reordering, matching
							// the aggregation mapping above.
							transformationResultAttributes = new Attribute[transformationResult.getAttributes().allSize()];
							Iterator<Attribute> attributeIterator = transformationResult.getAttributes().allAttributes();
							int counter = 0;
							while (attributeIterator.hasNext()) {
								transformationResultAttributes[counter++] = attributeIterator.next();
							}
						}
					} catch (Throwable e) {
						// Any failure is logged and kept for done(); the code still goes on to
						// build the table model below.
						LogService.getRoot().log(Level.SEVERE, "Cannot create pivot.", e);
						transformationException = e;
					}

					// with an index column there is a separate table for the pivot, so we can create the table model here
					if (groupCombinationSet != null) {
						// The group set gets the same grouping order as the result, so its rows
						// line up with the model's columns.
						SimpleDataPathOperator.reorderAttributes(desiredOrder, groupCombinationSet);
					}
					try {
						// The model is built even when the result is null. A failure here replaces
						// any earlier exception with a wrapped message.
						transformationResultModel = new PivotTableModel(transformationResult, transformationResultAttributes,
								transformationAggregationAttributes, groupingColumns, groupCombinationSet, indexColumn,
								indexOrder, originalExampleSet, indexFilter);
					} catch (Throwable e) {
						LogService.getRoot().log(Level.SEVERE, "Problem with creation of pivot table model: ", e);
						transformationException = new DataPathOperationException("Problem with creation of pivot table model: " + e.getMessage());
					}
				} else {
					// AGGREGATION TABLE
					try {
						// Aggregation path: one operator groups and aggregates with all filters
						// applied. No table model or attribute array is produced, so
						// lastAttributes stays null here.
						currentTransformationOperator = AggregationOperatorProvider.createAggregateOperator(groupingColumns,
								aggregateColumns, groupingFilters, aggregateFilters);
						transformationResult = currentTransformationOperator.applyOperator(originalExampleSet);
						if (transformationResult != null) {
							// reorder the attributes
							List<String> desiredOrder = new LinkedList<>();
							for (SelectedColumn groupingColumn : groupingColumns) {
								desiredOrder.add(groupingColumn.getAttributeName());
							}
							SimpleDataPathOperator.reorderAttributes(desiredOrder, transformationResult);
						}
					} catch (DataPathOperationException e) {
						transformationException = e;
					}
				}
				return null;
			}

			@Override
			public void done() {
				barChartButton.setEnabled(false);
				stackedChartButton.setEnabled(false);
				// On failure the message is shown in a dialog, all results stay null and the table
				// toggle is selected. The results view is still shown below.
				if (transformationException != null) {
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							transformationException.getMessage(), "Pivot Failed", JOptionPane.ERROR_MESSAGE);
					lastExampleSet = null;
					lastAttributes = null;
					lastDataPathOperator = null;
					tableButton.setSelected(true);
				} else {
					lastDataPathOperator = currentTransformationOperator;
					lastExampleSet = transformationResult;
					lastAttributes = transformationResultAttributes;
					boolean usePlot = false;
					if (transformationResult != null) {
						// Uses regular attributes only (size, not allSize) against
						// MAX_NUMBER_OF_BARS_FOR_PLOT.
						usePlot = transformationResult.size() * transformationResult.getAttributes().size() < MAX_NUMBER_OF_BARS_FOR_PLOT;
					}
					// A non-null model means the pivot path ran.
					if (transformationResultModel != null) {
						pivotTable.setPivotTableModel(transformationResultModel);
						// we can create also the plot, if also a grouping attribute is selected, by using one of the category attributes
						if (usePlot) {
							pivotPlot.setPivotTableModel(transformationResultModel, groupingColumns, indexColumn, aggregateColumns);
						}
						barChartButton.setEnabled(false);
						stackedChartButton.setEnabled(false);
						// Both chart types need grouping, aggregates and an index column;
						// otherwise the view falls back to the table.
						if (usePlot && (!groupingColumns.isEmpty() && !aggregateColumns.isEmpty() && indexColumn != null)) {
							barChartButton.setEnabled(true);
							stackedChartButton.setEnabled(true);
						} else {
							tableButton.setSelected(true);
						}
						// If a chart toggle is still selected, the plot card stays visible and
						// already holds the new data.
						if (tableButton.isSelected()) {
							tableSwitcherLayout.show(tableSwitcherPanel, PIVOT_TABLE_VIEW);
						}
					} else {	// aggregation only
						if (usePlot) {
							// Aggregation path: a selected stacked chart is replaced by a regular
							// bar chart.
							if (stackedChartButton.isSelected()) {
								// the stacked chart does no make sense without index, so automatically switch to regular
								barChartButton.setSelected(true);
								pivotPlot.setBarType(PivotPlot.BarType.REGULAR);
							}
							// The bar chart needs at least one grouping column and one aggregate.
							if (!groupingColumns.isEmpty() && !aggregateColumns.isEmpty()) {
								barChartButton.setEnabled(true);
							} else {
								tableButton.setSelected(true);
							}
							stackedChartButton.setEnabled(false);
							if (groupingColumns.isEmpty() || aggregateColumns.isEmpty()) {
								tableButton.setSelected(true);
								barChartButton.setEnabled(false);
							}
						} else {
							tableButton.setSelected(true);
							barChartButton.setEnabled(false);
							stackedChartButton.setEnabled(false);
						}
						// The table always gets the result; the plot gets it only when the result
						// is small enough.
						if (transformationResult != null) {
							aggregationTable.setExampleSet(transformationResult);
							if (usePlot) {
								pivotPlot.setAggregationData(transformationResult, groupingColumns, aggregateColumns);
							}
						}
						if (tableButton.isSelected()) {
							tableSwitcherLayout.show(tableSwitcherPanel, AGGREGATION_TABLE_VIEW);
						}
					}
					// The info line and legend are updated only when the computation succeeded.
					updateDataInfoLine(transformationResult);
				}
				// Both success and failure end on the results view and the pivot screen.
				contentLayout.show(contentPanel, RESULTS_VIEW);
				pivotPanel.switchToPivotScreen();
				pivotPanel.updateActionStates();
			}
		};
		operatorApplication.execute();
	}

	private void showTableView() {
		dataInfoLine.setVisible(true);
		if (indexColumn == null) {
			tableSwitcherLayout.show(tableSwitcherPanel, AGGREGATION_TABLE_VIEW);
		} else {
			tableSwitcherLayout.show(tableSwitcherPanel, PIVOT_TABLE_VIEW);
		}
	}

	private void showPlotView(PivotPlot.BarType barType) {
		// The info line is hidden while a chart is visible and shown again by showTableView.
		dataInfoLine.setVisible(false);
		tableSwitcherLayout.show(tableSwitcherPanel, PivotViewer.PIVOT_PLOT_VIEW);
		pivotPlot.setBarType(barType);
	}


	/**
	 * Helper method to create the texts on the pivot background, when nothing is dropped on the targets.
	 * @param boxName the box key, used as translation keys (the following keys should be available: <code>"turbo_prep.pivot.viewer.message.<br/>
	 *                <i>{boxName}</i>_box"</code> referring to the box name, <code>"turbo_prep.pivot.viewer.<br/>
	 *                message.drop_<i>{boxName}</i>"</code> referring to the drop message)
	 * @param color the color of the words referring to the relative drop target box (used to highlight)
	 * @return the final message completely translated, highlighted and in HTML format, including the box and the message
	 */
	private String getDropOnBoxText(String boxName, Color color) {
		// The box name is colored with a span and passed, with spaces on both sides, as the
		// argument of the drop message.
		String box = HTMLStringUtils.encloseInSpan(
				I18N.getGUILabel("turbo_prep.pivot.viewer.message." + boxName + "_box"),
				Pair.of("color", ChartTools.toHex(color))
		);
		return I18N.getGUILabel("turbo_prep.pivot.viewer.message.drop_" + boxName, " " + box + " ");
	}

	/**
	 * Static accessors for the icons loaded once in the static block, shared by every viewer
	 * instance.
	 */
	public static Icon getGroupingPlusIcon() {
		return groupingPlusIcon;
	}

	public static Icon getGroupingPlusHighlightIcon() {
		return groupingPlusHighlightIcon;
	}

	public static Icon getIndexPlusIcon() {
		return indexPlusIcon;
	}

	public static Icon getIndexPlusHighlightIcon() {
		return indexPlusHighlightIcon;
	}

	public static Icon getAggregatePlusIcon() {
		return aggregatePlusIcon;
	}

	public static Icon getAggregatePlusHighlightIcon() {
		return aggregatePlusHighlightIcon;
	}
}
