/*
 * Shows per-model results of a model wizard run: a bar chart of the chosen performance criterion,
 * a bar chart of runtimes, and a sortable table below them. The panel is itself the TableModel of
 * that table, so rows come from modelTypes and cells from the performances and runTimes maps.
 * Callers register each model with addModelType, which adds a pending row and placeholder bars,
 * then call addProcessResults as results arrive; clear resets everything. The criterion combo box
 * is filled from the first result, and each change of its selection rebuilds the table header and
 * the performance chart. Nested renderers turn raw values into display text.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ExtendedJTableSorterModel;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.lang.WordUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.chart.ui.TextAnchor;

/**
 * Panel that compares the performance and runtime of the models.
 */
public class ModelComparisonPanel extends JPanel implements TableModel {
    private static final long serialVersionUID = -1087040479913143204L;
    /**
     * Shared formatter for percentage cells and tooltips; the static block pins it to one decimal
     * place, so an average of 0.8734 is shown as 87.3 percent.
     */
    private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();

    static {
        PERCENT_FORMAT.setMinimumFractionDigits(1);
        PERCENT_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Gives the table's row order and the category order of both charts. A type added twice gets
     * two rows that share one map entry.
     */
    private List<ModelWizardProcessModel.ModelType> modelTypes = new LinkedList<>();
    /**
     * A null value marks a model that is registered but has no result yet; the table shows the
     * calculating label for it.
     */
    private Map<ModelWizardProcessModel.ModelType, PerformanceVector> performances = new HashMap<>();
    /**
     * NEGATIVE_INFINITY marks a pending runtime and NaN an unknown one; getTimeString and the
     * tooltip read these markers.
     */
    private Map<ModelWizardProcessModel.ModelType, Double> runTimes = new HashMap<>();
    /**
     * Stays true until the first result has filled the criterion combo box; clear sets it back.
     */
    private boolean firstResult = true;
    /**
     * Items are raw criterion keys with underscores. Only the display replaces the underscores, so
     * getCriterion lookups by the selected item still match. The selection drives the column 1
     * header, the cell text, the sorting and the performance chart.
     */
    private JComboBox<String> performanceCriteriaNames = new JComboBox<>();
    /**
     * Filled by the JTable through addTableModelListener; these listeners only ever get
     * structure-change events.
     */
    private List<TableModelListener> tableModelListeners = new LinkedList<>();
    /**
     * Kept as a field so firePerformanceChartChanged can switch its label format between percent
     * and plain numbers.
     */
    private BarRenderer performanceRenderer;
    /**
     * Kept for the same reason as the renderer: its tick format follows the selected criterion.
     */
    private NumberAxis performanceRangeAxis;
    private ChartHeaderPanel performanceChartHeaderPanel;
    /**
     * Both datasets use the single row key "" and the model type as column key, so each chart has
     * one series with one bar per model.
     */
    private DefaultCategoryDataset performanceChartDataset = new DefaultCategoryDataset();
    private DefaultCategoryDataset runtimesChartDataset = new DefaultCategoryDataset();

    /**
     * Create a new panel without any results displayed yet.
     */
    ModelComparisonPanel() {
        // Set background color
        setBackground(Color.WHITE);
        // Both charts share the first grid row (RELATIVE, then REMAINDER) and the selector and
        // table panel fills the second. A weighty of 0.5 on each row splits the height evenly.
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;

        // Evenly split the charts on top with the table on the bottom.
        c.weightx = 1;
        c.weighty = 0.5;

        // Margins
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(10, 10, 10, 10);

        // No title, axis labels, legend, tooltips or URLs; all styling is applied below.
        final JFreeChart performanceChart = ChartFactory.createBarChart(null, null, null, performanceChartDataset,
                PlotOrientation.VERTICAL, false, false, false);

        ChartTools.setDefaultChartFonts(performanceChart);

        // A null paint and zero image alpha let the panel's white background show through.
        performanceChart.setBackgroundPaint(null);
        performanceChart.setBackgroundImageAlpha(0.0f);

        final CategoryAxis performanceAxis = performanceChart.getCategoryPlot().getDomainAxis();
        // Model names on the category axis are tilted 45 degrees so long names do not overlap.
        performanceAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        CategoryPlot performancePlot = (CategoryPlot) performanceChart.getPlot();
        performancePlot.setRangeGridlinesVisible(false);
        performancePlot.setDomainGridlinesVisible(false);
        performancePlot.setOutlineVisible(false);
        performancePlot.setRangeZeroBaselineVisible(false);
        performancePlot.setDomainGridlinesVisible(false);
        performancePlot.setBackgroundPaint(Color.WHITE);
        performancePlot.setBackgroundImageAlpha(0.0f);

        // Cached so the tick format can be swapped when the criterion changes.
        performanceRangeAxis = (NumberAxis) performancePlot.getRangeAxis();

        performanceRenderer = (BarRenderer) performancePlot.getRenderer();
        performanceRenderer.setBarPainter(new StandardBarPainter());
        // Series 0 is the only series, because every value is added with the row key "".
        performanceRenderer.setSeriesPaint(0, ChartTools.HIGHLIGHT_COLOR);


        performanceRenderer.setDrawBarOutline(true);
        performanceRenderer.setShadowVisible(false);

        // "{2}" is the value placeholder of the label generator. This plain number format is
        // replaced each time firePerformanceChartChanged runs.
        performanceRenderer.setDefaultItemLabelGenerator(
                new StandardCategoryItemLabelGenerator(
                        "{2}",
                        NumberFormat.getNumberInstance())
        );
        performanceRenderer.setDefaultItemLabelsVisible(true);

        // Puts the white bold label inside the top of each bar. Only the positive position is set,
        // so bars for negative values keep the renderer's default placement.
        ItemLabelPosition performancePosition = new ItemLabelPosition(
                ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
        performanceRenderer.setDefaultPositiveItemLabelPosition(performancePosition);

        performanceRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
        performanceRenderer.setDefaultItemLabelPaint(Color.WHITE);
        performancePlot.setRenderer(performanceRenderer);

        ChartPanel performanceChartPanel = ChartTools.createChartPanel(performanceChart, Color.WHITE, true,
                false);
        performanceChartPanel.setPreferredSize(new Dimension(500, 500));

        // The header text "Performance" is replaced by the selected criterion name once a
        // selection exists.
        performanceChartHeaderPanel = new ChartHeaderPanel("Performance", performanceChartPanel);
        c.weighty = 0.5;
        // RELATIVE makes this chart the last but one in its row; the runtime chart's REMAINDER
        // then closes the row.
        c.gridwidth = GridBagConstraints.RELATIVE;

        add(performanceChartHeaderPanel, c);

        // Built the same way as the performance chart but with NORMAL_COLOR. No references are
        // kept, because its number format never changes.
        final JFreeChart runtimeChart = ChartFactory.createBarChart(null, null, null, runtimesChartDataset,
                PlotOrientation.VERTICAL, false, false, false);

        ChartTools.setDefaultChartFonts(runtimeChart);

        runtimeChart.setBackgroundPaint(null);
        runtimeChart.setBackgroundImageAlpha(0.0f);

        final CategoryAxis runtimeAxis = runtimeChart.getCategoryPlot().getDomainAxis();
        runtimeAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        CategoryPlot runtimePlot = (CategoryPlot) runtimeChart.getPlot();
        runtimePlot.setRangeGridlinesVisible(false);
        runtimePlot.setDomainGridlinesVisible(false);
        runtimePlot.setOutlineVisible(false);
        runtimePlot.setRangeZeroBaselineVisible(false);
        runtimePlot.setDomainGridlinesVisible(false);
        runtimePlot.setBackgroundPaint(Color.WHITE);
        runtimePlot.setBackgroundImageAlpha(0.0f);

        final BarRenderer runtimeRenderer = (BarRenderer) runtimePlot.getRenderer();
        runtimeRenderer.setBarPainter(new StandardBarPainter());
        runtimeRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);

        runtimeRenderer.setDrawBarOutline(true);
        runtimeRenderer.setShadowVisible(false);
        runtimeRenderer.setDefaultItemLabelGenerator(
                new StandardCategoryItemLabelGenerator(
                        "{2}",
                        NumberFormat.getNumberInstance())
        );
        runtimeRenderer.setDefaultItemLabelsVisible(true);

        ItemLabelPosition runtimePosition = new ItemLabelPosition(
                ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
        runtimeRenderer.setDefaultPositiveItemLabelPosition(runtimePosition);

        runtimeRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
        runtimeRenderer.setDefaultItemLabelPaint(Color.WHITE);
        runtimePlot.setRenderer(runtimeRenderer);

        ChartPanel runtimeChartPanel = ChartTools.createChartPanel(runtimeChart, Color.WHITE, true,
                false);
        runtimeChartPanel.setPreferredSize(new Dimension(500, 500));

        ChartHeaderPanel runtimeChartHeaderPanel =
                new ChartHeaderPanel("Runtime (ms)", runtimeChartPanel);
        c.weighty = 0.5;
        c.gridwidth = GridBagConstraints.REMAINDER;

        add(runtimeChartHeaderPanel, c);

        // The table reads all its data from this panel as its model.
        ExtendedJTable performanceTable = new PerformanceTable(this);
        performanceTable.setAutoResizeMode(ExtendedJTable.AUTO_RESIZE_ALL_COLUMNS);
        performanceTable.setBackground(Color.WHITE);
        performanceTable.setRowHeight(32);

        ExtendedJScrollPane performancePane = new ExtendedJScrollPane(performanceTable);
        performancePane.setBackground(Color.WHITE);
        performancePane.setBorder(null);

        // Paints the table's and scroll pane's direct children, such as the viewport, white to
        // match the panel.
        for (Component comp : performanceTable.getComponents()) {
            comp.setBackground(Color.WHITE);
        }
        for (Component comp : performancePane.getComponents()) {
            comp.setBackground(Color.WHITE);
        }

        JPanel selectorTablePanel = new JPanel(new BorderLayout());
        selectorTablePanel.setBackground(Color.WHITE);

        performanceCriteriaNames.setRenderer(new PerformanceCriterionComboboxRenderer());
        // A new criterion changes both the column 1 header and the chart values, so both are
        // refreshed. This also runs when addProcessResults selects the main criterion.
        performanceCriteriaNames.addActionListener(e -> {
            fireTableStructureChanged();
            firePerformanceChartChanged();
        });

        // The combo box sits at the top of this west column, and the vertical glue below it takes
        // all spare height so the box stays pinned to the top left.
        JPanel bottomWestPanel = new JPanel(new GridBagLayout());
        bottomWestPanel.setBackground(Color.WHITE);

        GridBagConstraints bottomC = new GridBagConstraints();
        bottomC.fill = GridBagConstraints.BOTH;
        bottomC.weightx = 0.0d;
        bottomC.weighty = 0.0d;
        bottomC.anchor = GridBagConstraints.NORTHWEST;
        bottomC.insets = new Insets(0, 0, 0, 10);
        bottomC.weighty = 0.0;
        bottomC.gridwidth = GridBagConstraints.REMAINDER;
        bottomWestPanel.add(performanceCriteriaNames, bottomC);
        // Only the glue gets vertical weight, so the combo box keeps its preferred height.
        bottomC.weighty = 1.0;
        bottomC.gridwidth = GridBagConstraints.REMAINDER;
        bottomWestPanel.add(Box.createVerticalGlue(), bottomC);

        selectorTablePanel.add(bottomWestPanel, BorderLayout.WEST);
        selectorTablePanel.add(performancePane, BorderLayout.CENTER);

        c.weighty = 0.5;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(selectorTablePanel, c);

    }

    /**
     * Rebuilds the performance dataset from scratch for the selected criterion, adding one value
     * per entry of modelTypes in row order. Models without a result get a NaN value.
     */
    private void firePerformanceChartChanged() {
        // Performance chart
        performanceChartDataset.clear();

        String displayName = (String) performanceCriteriaNames.getSelectedItem();
        if (displayName != null) {
            // Turns a key into a title for the chart header, for example "squared_error" into
            // "Squared Error".
            displayName = WordUtils.capitalize(displayName.replace('_', ' '));
            performanceChartHeaderPanel.setHeaderText(displayName);
        }

        // The flag ends up as the value of the last model in modelTypes that has a result, and it
        // sets the format for every bar and for the axis.
        boolean formatPercent = false;
        for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
            double value = Double.NaN;
            PerformanceVector performanceVector = performances.get(modelType);
            if (performanceVector != null) {
                PerformanceCriterion performanceCriterion = performanceVector.getCriterion(
                        (String) performanceCriteriaNames.getSelectedItem());
                value = performanceCriterion.getAverage();
                formatPercent = performanceCriterion.formatPercent();
            }
            performanceChartDataset.addValue(value, "", modelType);
        }

        // The percent instance multiplies by 100, so a value of 0.85 is labelled 85 percent on the
        // bars and on the axis.
        if (formatPercent) {
            performanceRenderer.setDefaultItemLabelGenerator(
                    new StandardCategoryItemLabelGenerator(
                            "{2}",
                            NumberFormat.getPercentInstance())
            );
            performanceRangeAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
        } else {
            performanceRenderer.setDefaultItemLabelGenerator(
                    new StandardCategoryItemLabelGenerator(
                            "{2}",
                            NumberFormat.getNumberInstance())
            );
            performanceRangeAxis.setNumberFormatOverride(NumberFormat.getNumberInstance());
        }
    }

    /**
     * HEADER_ROW tells the JTable that the structure changed, so it rebuilds its columns and reads
     * the header names again. Every data change uses this event, because no finer-grained events
     * are fired.
     */
    private void fireTableStructureChanged() {
        TableModelEvent e = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
        for (TableModelListener l : tableModelListeners) {
            l.tableChanged(e);
        }
    }

    /**
     * Returns the panel to its state right after construction: no rows, empty charts, hidden
     * selector. firstResult is reset so the next result fills the combo box again.
     */
    public void clear() {
        modelTypes.clear();
        performances.clear();
        runTimes.clear();
        firstResult = true;
        // Emptying the combo box can clear its selection and fire the action listener, which
        // refreshes the empty table and chart.
        performanceCriteriaNames.removeAllItems();
        performanceCriteriaNames.setVisible(false);
        fireTableStructureChanged();

        performanceChartDataset.clear();
        runtimesChartDataset.clear();
    }

    /**
     * Registers a pending model: the table shows it as calculating, and the performance chart gets
     * a NaN value for it. Call it before addProcessResults for the same type so the type has a
     * row.
     */
    void addModelType(ModelWizardProcessModel.ModelType modelType) {
        modelTypes.add(modelType);
        performances.put(modelType, null);
        runTimes.put(modelType, Double.NEGATIVE_INFINITY);
        fireTableStructureChanged();

        firePerformanceChartChanged();

        // Placeholder bar until the runtime is known
        runtimesChartDataset.addValue(Double.NaN, "", modelType);
    }

    /**
     * Stores one finished result. The performance vector replaces the null placeholder and the
     * measured runtime replaces the pending marker.
     */
    void addProcessResults(AnalyticsProcess process, PerformanceVector performanceVector) {
        // Only show the selector once we get results
        performanceCriteriaNames.setVisible(true);

        ModelWizardProcessModel.ModelType modelType = process.getModelType();
        performances.put(modelType, performanceVector);

        double runtime = process.getRunTime();
        runTimes.put(modelType, runtime);

        // The criterion list is taken only from the first result; names that appear only in later
        // results are never offered.
        if (firstResult) {
            for (String criterion : performanceVector.getCriteriaNames()) {
                performanceCriteriaNames.addItem(criterion);
            }
            // Selecting the main criterion fires the combo listener, so the header and chart
            // already follow it before the refresh below.
            performanceCriteriaNames.setSelectedItem(performanceVector.getMainCriterion().getName());
            firstResult = false;
        }

        fireTableStructureChanged();

        firePerformanceChartChanged();

        // DefaultCategoryDataset.addValue with existing keys overwrites a value, so this replaces
        // the NaN placeholder bar added by addModelType.
        runtimesChartDataset.addValue(runtime, "", modelType);
    }

    @Override
    public int getRowCount() {
        return modelTypes.size();
    }

    @Override
    public int getColumnCount() {
        // Fixed columns: model, selected criterion, runtime.
        return 3;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Model";
            case 1:
                // The header follows the combo selection and is formatted like the chart header;
                // with nothing selected, as after clear, it reads Unknown.
                String originalName = (String) performanceCriteriaNames.getSelectedItem();
                if (originalName != null) {
                    String transformedName = originalName.replace('_', ' ');
                    transformedName = WordUtils.capitalize(transformedName);
                    return transformedName;
                }
                return "Unknown";
            case 2:
                return "Runtime";
            default:
                return "Unknown";
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // These classes decide which comparator PerformanceTable's sorter applies to each column
        // and which value type the renderer gets.
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return PerformanceVector.class;
            case 2:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The table is read-only; all data comes from addModelType and addProcessResults.
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex is an index into modelTypes. Cells hold raw objects, and column 1 holds the
        // whole vector, so switching criterion needs no data change, only a repaint through the
        // structure event.
        ModelWizardProcessModel.ModelType modelType = modelTypes.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return modelType;
            case 1:
                return performances.get(modelType);
            case 2:
                return runTimes.get(modelType);
            default:
                return "Unknown";
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        tableModelListeners.add(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        tableModelListeners.remove(l);
    }

    /**
     * Picks a unit by size after rounding to whole milliseconds. Examples: 750 gives 750 ms;
     * 42,400 rounds to 42 seconds; 125,000 gives 2 minutes and 5 seconds (the remainder is 5,000
     * ms); 3,723,000 gives 1 hour, 2 minutes and 3 seconds.
     */
    private static String getTimeString(double runTimeDouble) {
        String text;
        if (Double.isNaN(runTimeDouble)) {
            text = "?";
        } else if (runTimeDouble == Double.NEGATIVE_INFINITY) {
            // NEGATIVE_INFINITY is the pending marker set by addModelType.
            text = I18N.getGUILabel("result.model_comparison.calculating.label");
        } else {
            long runTime = Math.round(runTimeDouble);
            if (runTime < 1000L) {
                text = runTime + " ms";
            } else if (runTime < 1000L * 60L) {
                // Rounds to whole seconds, so 59,600 ms shows as 60 seconds rather than moving to
                // the minutes branch, which is chosen from the millisecond value.
                text = Tools.formatIntegerIfPossible(Math.round(runTime / 1000.0)) + " s";
            } else if (runTime < 1000L * 60L * 60L) {
                // Floor keeps whole minutes; the remainder in milliseconds then gives the seconds,
                // also floored.
                int minutes = (int) Math.floor(runTime / (1000.0 * 60.0));
                long residual = runTime - (minutes * 1000 * 60);
                int seconds = (int) Math.floor(residual / 1000.0);
                text = Tools.formatIntegerIfPossible(minutes) + " min " + Tools.formatIntegerIfPossible(seconds)
                        + " s";
            } else {
                // Hours, minutes and seconds are peeled off in turn, each by floor division of the
                // remaining milliseconds.
                int hours = (int) Math.floor(runTime / (3600.0 * 1000.0));
                long residual = runTime - (hours * 60 * 1000 * 60);
                int minutes = (int) Math.floor(residual / (1000.0 * 60.0));
                residual = residual - (minutes * 1000 * 60);
                int seconds = (int) Math.floor(residual / 1000.0);
                text = Tools.formatIntegerIfPossible(hours) + " hours " + Tools.formatIntegerIfPossible(minutes)
                        + " min " + Tools.formatIntegerIfPossible(seconds) + " s";
            }
        }
        return text;
    }

    /**
     * Returns "?" for a NaN average. Percent criteria use the one-decimal PERCENT_FORMAT, so
     * 0.9123 becomes 91.2 percent; all other criteria go through Tools.formatIntegerIfPossible.
     */
    private static String getPerformanceString(PerformanceCriterion performanceCriterion) {
        boolean formatPercent = performanceCriterion.formatPercent();
        if (formatPercent) {
            double percentage = performanceCriterion.getAverage();
            if (Double.isNaN(percentage)) {
                return "?";
            } else {
                return PERCENT_FORMAT.format(percentage);
            }
        } else {
            double performance = performanceCriterion.getAverage();
            if (Double.isNaN(performance)) {
                return "?";
            } else {
                return Tools.formatIntegerIfPossible(performance);
            }
        }
    }

    /**
     * Changes only the displayed text; the combo items stay raw keys.
     */
    private class PerformanceCriterionComboboxRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 970230139181814286L;

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            JLabel superComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            // Replaces underscores with spaces and capitalizes each word, the same transform used
            // for the headers.
            superComponent.setText(WordUtils.capitalize(superComponent.getText().replace('_', ' ')));
            return superComponent;
        }
    }

    private class PerformanceTable extends ExtendedJTable {

        private static final long serialVersionUID = -1063441142923539925L;

        /**
         * The renderer formats the cells, and the comparators below give the sorter an order for
         * each column class.
         */
        PerformanceTable(TableModel model) {
            super(model, true, false, true, true, true);
            PerformanceTableRenderer performanceTableRenderer = new PerformanceTableRenderer();
            setColoredTableCellRenderer(performanceTableRenderer);
            setRowHighlighting(true);

            ExtendedJTableSorterModel sorterModel = getTableSorter();
            sorterModel.setColumnComparator(String.class, Comparator.naturalOrder());
            // Reads the selected criterion at compare time, so sorting follows the current
            // criterion. A null vector or a missing criterion counts as NaN, and Double.compare
            // ranks NaN above every number, so pending rows sort after all real values when
            // ascending.
            sorterModel.setColumnComparator(PerformanceVector.class, (firstPerformance, secondPerformance) -> {
                PerformanceCriterion performanceCriterion1 = firstPerformance == null ? null : firstPerformance.getCriterion((String)performanceCriteriaNames.getSelectedItem());
                double value1 = performanceCriterion1 == null ? Double.NaN : performanceCriterion1.getAverage();

                PerformanceCriterion performanceCriterion2 = secondPerformance == null ? null : secondPerformance.getCriterion((String)performanceCriteriaNames.getSelectedItem());
                double value2 = performanceCriterion2 == null ? Double.NaN : performanceCriterion2.getAverage();

                return Double.compare(value1, value2);
            });
            // Runtimes are compared as Doubles, so pending rows (NEGATIVE_INFINITY) come first
            // when ascending and unknown ones (NaN) come last.
            sorterModel.setColumnComparator(Double.class, Comparator.naturalOrder());
        }

        /**
         * Shows the formatted performance and runtime values as tool tips.
         */
        @Override
        protected String getToolTipText(int colIndex, int rowIndex) {
            if (colIndex == 1) {
                // Maps the view row to the model row before indexing modelTypes, so tooltips stay
                // right after sorting.
                int row = getModelIndex(rowIndex);
                PerformanceVector performanceVector = performances.get(modelTypes.get(row));
                if (performanceVector != null) {
                    PerformanceCriterion performanceCriterion = performanceVector.getCriterion(
                            (String)performanceCriteriaNames.getSelectedItem());
                    // The combo box is filled before any vector is stored, so a selection exists
                    // here.
                    return getPerformanceString(performanceCriterion);
                } else {
                    return I18N.getGUILabel("result.model_comparison.wait.label");
                }
            } else if (colIndex == 2) {
                int row = getModelIndex(rowIndex);
                // runTimes has an entry for every registered model, so the unboxing finds a value.
                double runTimeDouble = runTimes.get(modelTypes.get(row));
                if (Double.isNaN(runTimeDouble)) {
                    return "?";
                } else if (runTimeDouble == Double.NEGATIVE_INFINITY) {
                    return I18N.getGUILabel("result.model_comparison.wait.label");
                } else {
                    // Rounds here and passes the result back as a double; getTimeString rounds
                    // again with no effect. Pending runtimes show the wait label here, while the
                    // cells show the calculating label.
                    long runTime = Math.round(runTimeDouble);
                    return getTimeString(runTime);
                }
            }
            // The model column falls back to the table's default tooltip.
            return super.getToolTipText(colIndex, rowIndex);
        }


    }

    private class PerformanceTableRenderer extends ColoredTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);


            // Text stays null when a runtime is missing or when the vector lacks the selected
            // criterion.
            String text = null;
            switch (column) {
                case 0:
                    // Column 0 holds a ModelType, and its toString is shown as the model name.
                    text = value.toString();
                    break;
                case 1:
                    if (value != null) {
                        PerformanceVector performanceVector = (PerformanceVector) value;
                        PerformanceCriterion performanceCriterion = performanceVector.getCriterion(
                                (String) performanceCriteriaNames.getSelectedItem());
                        if (performanceCriterion != null) {
                            text = getPerformanceString(performanceCriterion);
                        }
                    } else {
                        // A null vector is the pending placeholder from addModelType.
                        text = I18N.getGUILabel("result.model_comparison.calculating.label");
                    }
                    break;
                case 2:
                    if (value != null) {
                        double runTimeDouble = (Double) value;
                        // Unboxed and passed to getTimeString, which turns the pending and unknown
                        // markers into labels.
                        text = getTimeString(runTimeDouble);
                    }
                    break;
                default:
                    text = "?";
            }
            cellRendererComponent.setText(text);
            return cellRendererComponent;
        }

    }
}
