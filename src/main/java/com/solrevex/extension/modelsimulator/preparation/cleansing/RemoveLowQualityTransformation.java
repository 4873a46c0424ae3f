/*
 * Finds and removes columns whose quality measures reach user-set thresholds.
 * addParameterComponents builds five spinners, and the instance getOperator turns their values
 * into thresholds and delegates to the static getOperator. That method asks getColumnsToRemove for
 * the matching columns and wraps them in an inverted AttributeFilter; when none match, it returns
 * null and can show a dialog. getColumnsToRemove reads ID-ness, stability, missing ratio and
 * nominal value counts from the PreparationStatistics handlers and tags each removed column with
 * the first reason it meets. The static methods also accept a set of column names to keep and can
 * run without the dialog.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.dataviewer.ColumnAnnotation;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Operator choice which removes low quality attributes

 */
public class RemoveLowQualityTransformation extends Transformation {


    /**
     * serial version uid
     */
    private static final long serialVersionUID = 1105998604517974583L;
    /**
     * The spinner holding the nominal ID-ness threshold for removal
     */
    private JSpinner nominalIDNessSpinner;
    /**
     * the spinner holding the integer ID-ness threshold for removal
     */
    private JSpinner integerIDNessSpinner;
    /**
     * The spinner holding the stability threshold for removal
     */
    private JSpinner stabilitySpinner;
    /**
     * The spinner holding the missings threshold for removal
     */
    private JSpinner missingSpinner;
    /**
     * The spinner holding the maximum number of nominal values
     */
    private JSpinner nominalValuesSpinner;


    RemoveLowQualityTransformation() {
        super("turbo_prep.cleansing.remove.low_quality");
    }

    @Override
    public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // Always applicable, because the columns come from the statistics rather than from the
        // user's selection, which getOperator ignores.
        return true;
    }

    @Override
    public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // Null because checkIfApplicable never returns false.
        return null;
    }

    @Override
    public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
        // A nested grid panel holds the five label and spinner rows, so they are added to the
        // caller's panel as one component under parameterC.
        JPanel parameters = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 0, 0, 0);

        // The first four defaults are percentages, so 70 means a nominal ID-ness of 0.7 and 99 an
        // integer ID-ness of 0.99. The last spinner counts distinct nominal values directly, from
        // 50 up to a maximum of 1000.
        nominalIDNessSpinner = createAndAddSpinner(c, parameters, "turbo_prep.cleansing.remove.low_quality.spinner.nominal_idness", 70, 100);
        integerIDNessSpinner = createAndAddSpinner(c, parameters, "turbo_prep.cleansing.remove.low_quality.spinner.integer_idness", 99, 100);
        stabilitySpinner = createAndAddSpinner(c, parameters, "turbo_prep.cleansing.remove.low_quality.spinner.stability", 90, 100);
        missingSpinner = createAndAddSpinner(c, parameters, "turbo_prep.cleansing.remove.low_quality.spinner.missing", 70, 100);
        nominalValuesSpinner = createAndAddSpinner(c, parameters, "turbo_prep.cleansing.remove.low_quality.spinner.nominal_values", 50, 1000);

        parameterPanel.add(parameters, parameterC);
    }

    /**
     * Adds one row to parameters and returns its spinner, which ranges from 0 to maximum in steps
     * of 1. It mutates the shared constraints: RELATIVE places the label in the next-to-last cell
     * and REMAINDER ends the row with the spinner, so c is left at REMAINDER after each call.
     */
    private JSpinner createAndAddSpinner(GridBagConstraints c, JPanel parameters, String i18nLabelKey, int value, int maximum) {
        JLabel label = new JLabel(I18N.getGUILabel(i18nLabelKey));
        c.gridwidth = GridBagConstraints.RELATIVE;
        parameters.add(label, c);
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, 0, maximum, 1)) {

            @Override
            public Dimension getPreferredSize() {
                // Keeps the default width but makes the spinner 8 pixels taller than its default
                // height.
                return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 8);
            }
        };
        c.gridwidth = GridBagConstraints.REMAINDER;
        parameters.add(spinner, c);
        return spinner;
    }

    @Override
    public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics stats) throws OperatorCreationException {
        // A SpinnerNumberModel built from int arguments holds Integer values, which explains the
        // cast. Dividing by 100.0 keeps the result a fraction: 70 becomes 0.7, where integer
        // division would give 0.
        double nominalIDNessThreshold = ((Integer) nominalIDNessSpinner.getValue()) / 100.0;
        double integerIDNessThreshold = ((Integer) integerIDNessSpinner.getValue()) / 100.0;
        double stabilityThreshold = ((Integer) stabilitySpinner.getValue()) / 100.0;
        double missingThreshold = ((Integer) missingSpinner.getValue()) / 100.0;
        // Not divided, because this threshold is compared against a raw count of values.
        int maxNominalValuesThreshold = (int) nominalValuesSpinner.getValue();

        // Passes an empty keep set and showWarning true, so in the dialog every column is a
        // candidate and an empty result shows the information message.
        return getOperator(getName(), currentExampleSet, stats,
                nominalIDNessThreshold, integerIDNessThreshold, stabilityThreshold, missingThreshold, maxNominalValuesThreshold, new HashSet<>(), true);

    }

    /**
     * Gets the operator that removes low quality attributes
     * @param name the operator name
     * @param currentExampleSet the example set
     * @param stats the preparation statistics
     * @param nominalIDNessThreshold maximum allowed nominal idness value
     * @param integerIDNessThreshold maximum allowed integer idness value
     * @param stabilityThreshold maximum allowed stability value
     * @param missingThreshold maximum allowed missings value
     * @param maxNominalValuesThreshold maximum allowed number of nominal values
     * @param columnsToKeep set containing all columns that should be kept
     * @param showWarning whether a warning should be shown if no columns are removed
     * @return the operator or {@code null}
     * @throws OperatorCreationException if the operator could not be created
     */
    public static SimpleDataPathOperator getOperator(String name, ExampleSet currentExampleSet, PreparationStatistics stats,
                                                     double nominalIDNessThreshold, double integerIDNessThreshold, double stabilityThreshold, double missingThreshold,
                                                     int maxNominalValuesThreshold, Set<String> columnsToKeep, boolean showWarning) throws OperatorCreationException {
        List<SelectedColumn> columnsToRemove = getColumnsToRemove(currentExampleSet, stats, nominalIDNessThreshold, integerIDNessThreshold, stabilityThreshold,
                missingThreshold, maxNominalValuesThreshold, columnsToKeep);

        // Null is returned whenever no column qualifies, so callers must handle a null operator.
        if (!columnsToRemove.isEmpty()) {
            Operator removeOperator = OperatorService.createOperator(AttributeFilter.class);
            // Inverting the selection makes the filter drop the listed columns and pass all
            // others.
            removeOperator.setParameter("invert_selection", "true");
            String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(removeOperator, columnsToRemove);

            List<UsageStatisticsEntry> usageStats = new LinkedList<>();
            // The thresholds are recorded as they were received: fractions such as 0.7 for the
            // four ratios and a raw count such as 50 for nominal values.
            usageStats.add(new UsageStatisticsEntry("nominal_id_ness_threshold", nominalIDNessThreshold + ""));
            usageStats.add(new UsageStatisticsEntry("integer_id_ness_threshold", integerIDNessThreshold + ""));
            usageStats.add(new UsageStatisticsEntry("stability_threshold", stabilityThreshold + ""));
            usageStats.add(new UsageStatisticsEntry("missing_threshold", missingThreshold + ""));
            usageStats.add(new UsageStatisticsEntry("max_nominal_threshold", maxNominalValuesThreshold + ""));

            return new SimpleDataPathOperator(name, removeOperator,
                    "Remove low quality columns " + noteString,
                    new LinkedList<>(), usageStats);
        } else if (showWarning){
            // With showWarning false, the empty case just returns null with no message.
            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "No columns have been removed.", "No Columns Removed", JOptionPane.INFORMATION_MESSAGE);
        }
        return null;
    }

    /**
     * Computes the list of columns that have to be removed for the given statistics and thresholds
     * @param currentExampleSet the example set
     * @param stats the preparation statistics
     * @param nominalIDNessThreshold maximum allowed nominal idness value
     * @param integerIDNessThreshold maximum allowed integer idness value
     * @param stabilityThreshold maximum allowed stability value
     * @param missingThreshold maximum allowed missings value
     * @param maxNominalValuesThreshold maximum allowed number of nominal values
     * @param columnsToKeep set containing all columns that should be kept
     * @return the list of columns to be removed
     */
    public static List<SelectedColumn> getColumnsToRemove(ExampleSet currentExampleSet, PreparationStatistics stats,
                                                          double nominalIDNessThreshold, double integerIDNessThreshold, double stabilityThreshold, double missingThreshold,
                                                          int maxNominalValuesThreshold, Set<String> columnsToKeep) {
        List<SelectedColumn> columnsToRemove = new LinkedList<>();
        Iterator<Attribute> attributeIterator = currentExampleSet.getAttributes().allAttributes();
        while (attributeIterator.hasNext()) {
            Attribute attribute = attributeIterator.next();
            // A null keep set keeps nothing back. Names must match exactly for a column to be
            // skipped.
            if (columnsToKeep != null && columnsToKeep.contains(attribute.getName())) {
                continue;
            }

            // -1 marks a measure that does not apply to this attribute or came back NaN. Against
            // thresholds of 0 or more it never satisfies >=, so ID-ness is tested only for nominal
            // or integer attributes, and the value count only for nominal ones.
            double nominalIDNess = -1;
            double integerIDNess = -1;
            int nominalValuesCount = -1;
            if (attribute.isNominal()) {
                nominalIDNess = stats.getQualityMeasurementsHandler().getIDNess(attribute);
                if (Double.isNaN(nominalIDNess)) {
                    nominalIDNess = -1;
                }
                // The value count is the size of the collection returned for this attribute by the
                // nominal value count handler.
                nominalValuesCount = stats.getNominalValueCountHandler().getValueCounts(attribute).size();
            } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
                integerIDNess = stats.getQualityMeasurementsHandler().getIDNess(attribute);
                if (Double.isNaN(integerIDNess)) {
                    integerIDNess = -1;
                }
            }
            // Stability and the missing ratio are read for every attribute type.
            double stability = stats.getQualityMeasurementsHandler().getStability(attribute);
            if (Double.isNaN(stability)) {
                stability = -1;
            }
            double missing = stats.getQualityMeasurementsHandler().getMissing(attribute);
            if (Double.isNaN(missing)) {
                missing = -1;
            }

            // The checks run in priority order, so each column is added at most once, with only
            // its first matching reason. For example, stability 0.95 and missing 0.8 against
            // thresholds 0.9 and 0.7 give "High stability", not "Many missing". Comparisons are
            // inclusive: an ID-ness of exactly 0.7 at a 0.7 threshold is removed.
            if (nominalIDNess >= nominalIDNessThreshold ||
                    integerIDNess >= integerIDNessThreshold) {
                SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
                selectedColumn.setColumnAnnotation(new ColumnAnnotation("ID-like", ColumnAnnotation.Style.ERROR));
                columnsToRemove.add(selectedColumn);
            } else if (stability >= stabilityThreshold) {
                SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
                selectedColumn.setColumnAnnotation(new ColumnAnnotation("High stability", ColumnAnnotation.Style.ERROR));
                columnsToRemove.add(selectedColumn);
            } else if (missing >= missingThreshold) {
                SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
                selectedColumn.setColumnAnnotation(new ColumnAnnotation("Many missing", ColumnAnnotation.Style.ERROR));
                columnsToRemove.add(selectedColumn);
            } else if (nominalValuesCount >= maxNominalValuesThreshold) {
                SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
                selectedColumn.setColumnAnnotation(new ColumnAnnotation("Many values", ColumnAnnotation.Style.ERROR));
                columnsToRemove.add(selectedColumn);
            }
        }
        // Columns appear in the order the attribute iterator returned them. The list is empty when
        // nothing qualifies.
        return columnsToRemove;
    }
}
