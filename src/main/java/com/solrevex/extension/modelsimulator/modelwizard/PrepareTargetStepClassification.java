/*
 * Shows a bar chart of how often each class of a nominal label occurs, lets the user map classes
 * to new values, and offers a choice of the class of highest interest when exactly two classes
 * remain. updateProcessModel stores the model, recalculates the label statistics and calls
 * updateClassificationChart. That method reads per-value counts, merges the counts of classes
 * mapped to the same target, sorts them, and refills the combo box and the chart dataset. It also
 * refills valueList, which updateProcessModel then hands to the mapping editor, so the redraw must
 * run first. The getters report the mapping and the chosen classes.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.PositiveClassHeuristic;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.tools.container.ValueAndCount;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.ui.TextAnchor;

/**
 * Panel to deal with a classification problem in {@link PrepareTargetStep}.
 */
class PrepareTargetStepClassification extends JPanel {

    private static final long serialVersionUID = 6752805723951394966L;

    private static final int CHART_WIDTH = 900;
    private static final int CHART_HEIGHT = 300;
    /**
     * Passed with the sorted counts to ChartTools.createBarDataset, which decides how it limits
     * the bars.
     */
    private static final int MAX_NOMINAL_COUNT = 10;
    /**
     * When the summed length of all shown class names exceeds this, axis labels are drawn at 45
     * degrees: for example, 20 names of 9 characters (180) rotate, while 10 such names (90) stay
     * horizontal.
     */
    private static final int NUMBER_OF_CHARACTERS_WITHOUT_ROTATED_LABELS = 160;

    /**
     * Created without data in initGUI; its dataset is replaced on every chart update.
     */
    private JFreeChart classificationChart;

    /**
     * Decides whether the class mapping is applied to the counts, and is reported by
     * isNominalMappingEnabled and isMapLabel.
     */
    private SwitchButton mappingSwitch;

    private JLabel classOfInterestClassificationLabel;
    /**
     * Holds the class names after mapping, in sorted count order; it is enabled only when exactly
     * two classes remain.
     */
    private JComboBox<String> classOfInterestClassification;
    /**
     * Mapping editor fed with valueList as its source values; its mapping is read only while the
     * switch is on.
     */
    private NominalValueMapping nominalValueMapping = new NominalValueMapping(this);

    /**
     * Original label values; the same list instance is cleared, refilled and sorted on every chart
     * update.
     */
    private List<String> valueList = new LinkedList<>();

    /**
     * Null until updateProcessModel runs; while null, updateClassificationChart does nothing.
     */
    private ModelWizardProcessModel processModel;

    /**
     * Creates a panel with two sub panels for either showing a plot or editing values. Its structure looks like:
     * <p>
     * <pre>
     * +----------------------------------+
     * | classificationChartFlowPanel     |
     * | +-----------------------------+  |
     * | | classificationChartPanel    |  |
     * | +-----------------------------+  |
     * +----------------------------------+
     * | classificationSettingsPanel      |
     * | …                                |
     * +----------------------------------+
     * </pre>
     */
    PrepareTargetStepClassification() {
        initGUI();
    }

    private void initGUI() {
        // create dummy chart and change some settings
        classificationChart = ChartFactory.createBarChart(null, null, null, null, PlotOrientation.VERTICAL, false,
                false, false);
        mappingSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

        classOfInterestClassificationLabel = new JLabel("   Class of Highest Interest: ");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // modify chart settings
        ChartTools.setDefaultChartFonts(classificationChart);
        classificationChart.setBackgroundPaint(null);
        CategoryPlot classificationPlot = (CategoryPlot) classificationChart.getPlot();
        classificationPlot.setRangeGridlinesVisible(false);
        classificationPlot.setDomainGridlinesVisible(false);
        classificationPlot.setOutlineVisible(false);
        classificationPlot.setRangeZeroBaselineVisible(false);
        classificationPlot.setDomainGridlinesVisible(false);
        classificationPlot.setBackgroundPaint(getBackground());
        BarRenderer classificationRenderer = (BarRenderer) classificationPlot.getRenderer();
        classificationRenderer.setBarPainter(new StandardBarPainter());
        classificationRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
        classificationRenderer.setDrawBarOutline(true);
        classificationRenderer.setShadowVisible(false);
        // The "{2}" pattern prints each bar's value, so every bar shows its count in the default
        // locale's number format.
        classificationRenderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}",
                NumberFormat.getNumberInstance()));
        classificationRenderer.setDefaultItemLabelsVisible(true);
        // Anchors each label inside the top of its bar, where the bold white text below stays
        // readable on the bar color.
        ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
        classificationRenderer.setDefaultPositiveItemLabelPosition(position);
        classificationRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
        classificationRenderer.setDefaultItemLabelPaint(Color.WHITE);
        classificationPlot.setRenderer(classificationRenderer);

        // classification chart panel on top
        ChartPanel classificationChartPanel = ChartTools.createChartPanel(classificationChart, getBackground(), false,
                false);
        classificationChartPanel.setPreferredSize(new Dimension(CHART_WIDTH, CHART_HEIGHT));
        JPanel classificationChartFlowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        classificationChartFlowPanel.add(classificationChartPanel);
        classificationChartFlowPanel.add(Box.createHorizontalGlue());
        add(classificationChartFlowPanel);

        // classification settings panel below the chart
        JPanel classificationSettingsPanel = new JPanel(new GridBagLayout());

        // One constraints object is reused for every add; GridBagLayout copies the constraints at
        // each add, so later changes do not affect components already added.
        GridBagConstraints classificationC = new GridBagConstraints();
        classificationC.fill = GridBagConstraints.BOTH;
        classificationC.weightx = 0.0f;
        classificationC.weighty = 0.0f;
        classificationC.anchor = GridBagConstraints.WEST;
        classificationC.insets = new Insets(10, 10, 10, 10);

        // Each row ends with glue of weight 1 that takes the REMAINDER of the row, pushing that
        // row's content to the left.
        classificationC.gridwidth = GridBagConstraints.REMAINDER;
        classificationC.weightx = 1.0f;
        classificationSettingsPanel.add(Box.createHorizontalGlue(), classificationC);

        // create configuration panel for classification scenario
        classOfInterestClassificationLabel.setEnabled(false);
        classificationC.weightx = 0.0f;
        classificationC.gridwidth = 1;
        classificationSettingsPanel.add(classOfInterestClassificationLabel, classificationC);

        classOfInterestClassification = new JComboBox<>();
        classOfInterestClassification.setEnabled(false);
        classificationC.weightx = 0.0f;
        classificationC.gridwidth = GridBagConstraints.RELATIVE;
        classificationSettingsPanel.add(classOfInterestClassification, classificationC);

        classificationC.gridwidth = GridBagConstraints.REMAINDER;
        classificationC.weightx = 1.0f;
        classificationSettingsPanel.add(Box.createHorizontalGlue(), classificationC);

        JPanel mappingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mappingPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        mappingPanel.add(mappingSwitch);
        JLabel mappingLabel = new JLabel("Map Classes to New Values");
        // Clicking the label toggles the switch by hand and repeats the enable and redraw steps of
        // the switch's action listener, without its usage logging.
        mappingLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                mappingSwitch.setSelected(!mappingSwitch.isSelected());
                nominalValueMapping.setComponentsEnabled(mappingSwitch.isSelected());
                updateClassificationChart();
            }
        });
        mappingLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        mappingPanel.add(mappingLabel);

        classificationC.gridwidth = GridBagConstraints.RELATIVE;
        classificationC.weightx = 0.0f;
        classificationSettingsPanel.add(mappingPanel, classificationC);

        classificationC.gridwidth = GridBagConstraints.REMAINDER;
        classificationC.weightx = 1.0f;
        classificationSettingsPanel.add(Box.createHorizontalGlue(), classificationC);

        classificationC.gridwidth = GridBagConstraints.RELATIVE;
        classificationC.weightx = 0.0f;
        classificationSettingsPanel.add(nominalValueMapping, classificationC);

        classificationC.gridwidth = GridBagConstraints.REMAINDER;
        classificationC.weightx = 1.0f;
        classificationSettingsPanel.add(Box.createHorizontalGlue(), classificationC);

        classificationC.weightx = 1.0f;
        classificationC.weighty = 1.0f;
        classificationC.gridwidth = GridBagConstraints.REMAINDER;
        // The vertical glue takes all extra height, so the rows stay at the top.
        classificationSettingsPanel.add(Box.createVerticalGlue(), classificationC);

        mappingSwitch.addActionListener(e -> {
            nominalValueMapping.setComponentsEnabled(mappingSwitch.isSelected());
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_MAP_CLASSES, mappingSwitch.isSelected() + "");
            updateClassificationChart();
        });
        add(classificationSettingsPanel);
    }

    void updateProcessModel(ModelWizardProcessModel processModel, ExampleSet exampleSet, Attribute label) {
        // Switching mapping off first makes the redraw below count the unmapped classes.
        mappingSwitch.setSelected(false);
        this.processModel = processModel;
        // addToCounts reads the "count" statistic per value, so the statistics must be current
        // before the redraw.
        exampleSet.recalculateAttributeStatistics(label);
        updateClassificationChart();
        // Runs after the redraw, because that redraw refilled valueList with this label's values.
        nominalValueMapping.clearMapping();
        nominalValueMapping.updateValues(valueList);
    }

    void updateClassificationChart() {
        if (processModel != null) {
            ExampleSet exampleSet = processModel.getExampleSet();
            String labelName = processModel.getLabelName();
            Attribute label = exampleSet.getAttributes().get(labelName);

            // if label does not exists or is not nominal then leave
            if (label == null || !label.isNominal()) {
                return;
            }


            // Refilled with every value of the label, whether or not it is mapped.
            valueList.clear();
            Map<String, String> mapping = null;
            // Stays null while the switch is off, so each value is counted under its own name.
            if (mappingSwitch.isSelected()) {
                mapping = nominalValueMapping.getMapping();
            }

            List<ValueAndCount> nominalValues = new LinkedList<>();
            for (String value : label.getMapping().getValues()) {
                valueList.add(value);
                String mappedValue = null;
                if (mapping != null) {
                    mappedValue = mapping.get(value);
                }
                // Unmapped values keep their name. For example, with yes mapped to positive and y
                // mapped to positive, counts of yes 30, y 5 and no 20 give the entries positive 35
                // and no 20.
                if (mappedValue != null) {
                    addToCounts(nominalValues, mappedValue, value, exampleSet, label);
                } else {
                    addToCounts(nominalValues, value, value, exampleSet, label);
                }
            }

            Collections.sort(valueList);
            // Sorted by ValueAndCount's natural order, which fixes the order of both the combo
            // items and the bars.
            Collections.sort(nominalValues);

            // The listener is detached while the combo box is refilled, so the item events from
            // removing and adding items and from the heuristic selection do not reach it; it is
            // attached again afterwards.
            classOfInterestClassification.removeItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);
            classOfInterestClassification.removeAllItems();
            int totalNumberOfCharacters = 0;
            List<String> comboBoxValueList = new LinkedList<>();
            for (ValueAndCount valueAndCount : nominalValues) {
                String value = valueAndCount.getValue();
                comboBoxValueList.add(value);
                classOfInterestClassification.addItem(value);
                totalNumberOfCharacters += value.length();
            }
            // The index refers to comboBoxValueList, whose order matches the combo items. A
            // negative result leaves the first added item selected, which the combo model selects
            // by default.
            int positiveIndex = PositiveClassHeuristic.getPositiveClassIndex(comboBoxValueList);
            if (positiveIndex >= 0) {
                classOfInterestClassification.setSelectedIndex(positiveIndex);
            }
            classOfInterestClassification.addItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);

            CategoryAxis axis = classificationChart.getCategoryPlot().getDomainAxis();
            if (totalNumberOfCharacters > NUMBER_OF_CHARACTERS_WITHOUT_ROTATED_LABELS) {
                axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
            } else {
                axis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
            }

            // Uses the same sorted, merged counts as the combo box.
            CategoryDataset barData = ChartTools.createBarDataset(nominalValues, MAX_NOMINAL_COUNT);
            classificationChart.getCategoryPlot().setDataset(barData);

            // A class of interest is offered only for a binary result, possibly one produced by
            // merging classes through the mapping.
            if (nominalValues.size() == 2) {
                classOfInterestClassificationLabel.setEnabled(true);
                classOfInterestClassification.setEnabled(true);
            } else {
                classOfInterestClassificationLabel.setEnabled(false);
                classOfInterestClassification.setEnabled(false);
            }
        }
    }

    /**
     * Merges the count of one original value into the entry named valueToCheck. An existing entry
     * is found by linear search, removed and re-added with the summed count, so it moves to the
     * end of the list; the sort afterwards makes that order irrelevant. The statistic is cast to
     * int.
     */
    private void addToCounts(List<ValueAndCount> nominalValues, String valueToCheck, String value, ExampleSet exampleSet,
                             Attribute label) {
        boolean alreadyInList = false;
        int oldCount = 0;
        for (Iterator<ValueAndCount> valueIterator = nominalValues.iterator(); valueIterator.hasNext(); ) {
            ValueAndCount valueAndCount = valueIterator.next();
            if (valueAndCount.getValue().equals(valueToCheck)) {
                oldCount = valueAndCount.getCount();
                valueIterator.remove();
                alreadyInList = true;
                break;
            }
        }

        if (alreadyInList) {
            nominalValues.add(new ValueAndCount(valueToCheck,
                    (int) exampleSet.getStatistics(label, "count", value) + oldCount));
        } else {
            nominalValues.add(new ValueAndCount(valueToCheck,
                    (int) exampleSet.getStatistics(label, "count", value)));
        }
    }

    /**
     * Returns the same switch state as isMapLabel.
     */
    boolean isNominalMappingEnabled() {
        return mappingSwitch.isSelected();
    }

    boolean isMapLabel() {
        return mappingSwitch.isSelected();
    }

    /**
     * Returns the editor's mapping whether or not the switch is on; callers check
     * isNominalMappingEnabled to know if it applies.
     */
    Map<String, String> getClassMapping() {
        return nominalValueMapping.getMapping();
    }

    /**
     * True only after an update that found exactly two classes.
     */
    boolean isDefiningPositiveClass() {
        return classOfInterestClassification.isEnabled();
    }

    String getPositiveClass() {
        return (String) classOfInterestClassification.getSelectedItem();
    }

    /**
     * Assumes two items and returns the one not selected: a selection of 0 gives item 1, and a
     * selection of 1 or no selection (-1) gives item 0.
     */
    String getNegativeClass() {
        int selectedIndex = classOfInterestClassification.getSelectedIndex();
        if (selectedIndex == 0) {
            return classOfInterestClassification.getItemAt(1);
        } else {
            return classOfInterestClassification.getItemAt(0);
        }
    }
}
