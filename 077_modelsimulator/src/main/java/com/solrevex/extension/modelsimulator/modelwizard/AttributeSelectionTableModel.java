package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.DiscretizationTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Tupel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per attribute, in insertion order. Every per-row value is looked up by
 * the attribute's name.
 */
public class AttributeSelectionTableModel extends AbstractTableModel {

    private static final long serialVersionUID = -939718441160696078L;

    // Thresholds determine when the IDNess will be considered too high (which means returning RED status)
    private static final double ID_NESS_THRESHOLD_NOMINAL = 0.7;
    private static final double ID_NESS_THRESHOLD_INTEGER = 0.99;

    static final double MISSINGS_THRESHOLD = 0.7;
    static final double STABILITY_THRESHOLD = 0.9;
    static final double MIN_CORRELATION_THRESHOLD = 0.0001;
    static final double MAX_CORRELATION_THRESHOLD = 0.4;

    //  Regulates, after which amount of attributes the smaller sample size should be used for calculation
    private static final int ATTRIBUTE_THRESHOLD_FOR_SMALLER_SAMPLE = 100;

    // Regulates approximately how many examples a sample for different calculations will contain
    // Small sample will only be used if the number of columns is larger than
    //   ATTRIBUTE_THRESHOLD_FOR_SMALLER_SAMPLE
    private static final int SAMPLE_SIZE_SMALL = 50000;
    private static final int SAMPLE_SIZE_LARGE = 150000;

    public enum Status {GREEN, YELLOW, RED}

    private List<Attribute> attributes = new ArrayList<Attribute>();
    private Map<String, Boolean> selections = new HashMap<String, Boolean>();
    private Map<String, Status> status = new HashMap<String, Status>();
    private Map<String, Double> labelCorrelations = new HashMap<String, Double>();
    private Map<String, Double> idNess = new HashMap<String, Double>();
    private Map<String, Double> missingNess = new HashMap<String, Double>();
    private Map<String, Double> stability = new HashMap<String, Double>();
    private Map<String, String> statisticsToolTips = new HashMap<String, String>();
    private Map<String, Double> idNessThresholds = new HashMap<String, Double>();

    void addAttribute(Attribute attribute, ExampleSet exampleSet, Attribute label, ModelWizardProcessModel processModel) {
        attributes.add(attribute);
        selections.put(attribute.getName(), true);

        // sampling
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(true, 1992);
        // The fixed seed makes every addAttribute call draw the same sequence, so all attributes
        // of one example set are measured on the same rows. The generator is only consumed when
        // the set is larger than the sample size. Example: 300000 rows and over 100 attributes
        // give p = 50000 / 300000, about 1/6, so roughly 50000 rows are kept.
        boolean[] samplingSelection = new boolean[exampleSet.size()];
        for (int counter = 0; counter < exampleSet.size(); counter++) {
            // Determine if currently processed example should be included into statistics or not
            if (exampleSet.getAttributes().size() > ATTRIBUTE_THRESHOLD_FOR_SMALLER_SAMPLE) {
                // A smaller sample will be used if there is more attributes than specified above threshold
                samplingSelection[counter] = (exampleSet.size() <= SAMPLE_SIZE_SMALL ||
                        randomGenerator.nextDouble() < (((double) SAMPLE_SIZE_SMALL) / exampleSet.size()));
            } else {
                // Larger sample (but not larger than number of examples) is used for a small number of attributes
                samplingSelection[counter] = (exampleSet.size() <= SAMPLE_SIZE_LARGE ||
                        randomGenerator.nextDouble() < (((double) SAMPLE_SIZE_LARGE) / exampleSet.size()));
            }
        }

        // statistics
        double correlationValue = getCorrelation(attribute, exampleSet, label, samplingSelection, processModel);
        // All statistics maps are keyed by attribute name, so two attributes with the same name
        // overwrite each other's values.
        labelCorrelations.put(attribute.getName(), correlationValue);

        double idNessValue = getIDNess(attribute, exampleSet, samplingSelection);
        idNess.put(attribute.getName(), idNessValue);

        // Real-valued attributes keep the nominal threshold, but their ID-ness is NaN, so it never
        // triggers RED.
        double idNessThreshold = ID_NESS_THRESHOLD_NOMINAL;
        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
            idNessThreshold = ID_NESS_THRESHOLD_INTEGER;
        }
        idNessThresholds.put(attribute.getName(), idNessThreshold);

        double stabilityValue = getStability(attribute, exampleSet, samplingSelection);
        stability.put(attribute.getName(), stabilityValue);

        double missingNessValue = getMissingNess(attribute, exampleSet);
        missingNess.put(attribute.getName(), missingNessValue);

        // Status calculation
        Status statusValue;
        // The RED checks come before the YELLOW checks, so RED always wins. Comparisons with NaN
        // are false, so a NaN ID-ness (real-valued attributes) or a NaN missing ratio (empty
        // example set) never causes RED here.
        if (idNessValue >= idNessThreshold) {
            statusValue = Status.RED;
        } else if (missingNessValue >= MISSINGS_THRESHOLD) {
            statusValue = Status.RED;
        } else if (stabilityValue >= STABILITY_THRESHOLD) {
            statusValue = Status.RED;
        } else if (!Double.isNaN(correlationValue) && correlationValue <= MIN_CORRELATION_THRESHOLD) {
            statusValue = Status.YELLOW;
        } else if (!Double.isNaN(correlationValue) && correlationValue >= MAX_CORRELATION_THRESHOLD) {
            statusValue = Status.YELLOW;
        } else {
            statusValue = Status.GREEN;
        }
        status.put(attribute.getName(), statusValue);

        // Tool tip for quality column
        StringBuilder toolTip = new StringBuilder();
        toolTip.append("<html>");
        toolTip.append("<b>").append(attribute.getName()).append("</b>");
        toolTip.append("<br><b>Type:</b> ")
                .append(Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
        int missingCount = (int) exampleSet.getStatistics(attribute, "unknown");
        // A fully missing attribute has no meaningful mode or range, so only a notice is shown.
        if (missingCount != exampleSet.size()) {
            if (attribute.isNominal()) {
                int modeIndex = (int) exampleSet.getStatistics(attribute, "mode");
                // A negative index means there is no mode to map back to a value.
                if (modeIndex >= 0) {
                    String modeValue = attribute.getMapping().mapIndex(modeIndex);
                    toolTip.append("<br><b>Mode:</b> ").append(modeValue);
                }
                int leastIndex = (int) exampleSet.getStatistics(attribute, "least");
                if (leastIndex >= 0) {
                    String leastValue = attribute.getMapping().mapIndex(leastIndex);
                    toolTip.append("<br><b>Least:</b> ").append(leastValue);
                }
            } else if (attribute.isNumerical()) {
                String minValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "minimum"));
                String maxValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "maximum"));
                String avgValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "average"));
                toolTip.append("<br><b>Min:</b> ").append(minValue);
                toolTip.append("<br><b>Max:</b> ").append(maxValue);
                toolTip.append("<br><b>Mean:</b> ").append(avgValue);
            }
            toolTip.append("<br><b>Missing:</b> ").append(missingCount);
        } else {
            toolTip.append("<br><b>All values missing!</b>");
        }
        toolTip.append("</html>");
        statisticsToolTips.put(attribute.getName(), toolTip.toString());
    }

    /**
     * Every map keyed by attribute name must be cleared here as well, or stale values would appear
     * for a re-added name.
     */
    void clear() {
        attributes.clear();
        selections.clear();
        missingNess.clear();
        idNess.clear();
        idNessThresholds.clear();
        stability.clear();
        labelCorrelations.clear();
        status.clear();
        statisticsToolTips.clear();
    }

    Attribute getAttribute(int row) {
        return attributes.get(row);
    }

    String getStatisticsToolTip(int row) {
        Attribute attribute = attributes.get(row);
        return statisticsToolTips.get(attribute.getName());
    }

    void setSelected(int row, boolean selected) {
        Attribute attribute = attributes.get(row);
        selections.put(attribute.getName(), selected);
    }

    boolean isSelected(int row) {
        Attribute attribute = attributes.get(row);
        return selections.get(attribute.getName());
    }

    double getLabelCorrelation(int row) {
        Attribute attribute = attributes.get(row);
        return labelCorrelations.get(attribute.getName());
    }

    double getIDNess(int row) {
        Attribute attribute = attributes.get(row);
        return idNess.get(attribute.getName());
    }

    double getIDNessThreshold(int row) {
        Attribute attribute = attributes.get(row);
        return idNessThresholds.get(attribute.getName());
    }

    double getMissingNess(int row) {
        Attribute attribute = attributes.get(row);
        return missingNess.get(attribute.getName());
    }

    double getStability(int row) {
        Attribute attribute = attributes.get(row);
        return stability.get(attribute.getName());
    }

    @Override
    public int getRowCount() {
        return attributes.size();
    }

    @Override
    public int getColumnCount() {
        // This count must match the cases in getColumnName and getValueAt.
        return 8;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Selected";
            case 1:
                return "Status";
            case 2:
                return "Quality";
            case 3:
                return "Name";
            case 4:
                return "Correlation";
            case 5:
                return "ID-ness";
            case 6:
                return "Stability";
            case 7:
                return "Missing";
            default:
                return null;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Attribute attribute = attributes.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return selections.get(attribute.getName());
            case 1:
                return status.get(attribute.getName());
            case 2:
                // C, I, S and M are correlation, ID-ness, stability and missing ratio, in that
                // order.
                return "C: " + labelCorrelations.get(attribute.getName()) + " / " +
                        "I: " + idNess.get(attribute.getName()) + " / " +
                        "S: " + stability.get(attribute.getName()) + " / " +
                        "M: " + missingNess.get(attribute.getName());
            case 3:
                return attribute.getName();
            case 4:
                return labelCorrelations.get(attribute.getName());
            case 5:
                return idNess.get(attribute.getName());
            case 6:
                return stability.get(attribute.getName());
            case 7:
                return missingNess.get(attribute.getName());
            default:
                return null;
        }
    }

    private double getCorrelation(Attribute attribute, ExampleSet exampleSet, Attribute label, boolean[] sampleSelection, ModelWizardProcessModel processModel) {
        if (label == null) {
            return Double.NaN;
        }

        Map<String, Double> calculatedCorrelations = new HashMap<>();

        if (label.isNominal()) {
            // Nominal labels can be mapped if decided so
            Map<String, String> mapping = processModel.getClassMapping();

            for (String labelValue : label.getMapping().getValues()) {
                // Check if the original label value needs to be mapped
                String labelValueToUse = labelValue;
                if (mapping != null) {
                    labelValueToUse = mapping.get(labelValue);
                }
                // Several original label values can map to the same class, so each class is
                // computed once.
                calculatedCorrelations.putIfAbsent(labelValueToUse,
                        getCorrelationForSingleClass(attribute, exampleSet, label, sampleSelection, processModel, null, labelValueToUse));
            }
        } else {
            // Numeric labels have to be discretized if label should be discretized in order to get the correlation
            DiscretizationModel discretizationModel = getDiscretizationModel(processModel);

            if (discretizationModel != null) {
                // Identify ranges for label by discretization model
                Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();

                SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(label.getName());

                // For each range, compute a separate correlation
                for (Tupel<Double, String> rangePair : labelRanges) {
                    // Rearranged order, because only upper bound is contained in first slot
                    String currentRange = rangePair.getSecond();

                    double correlation = getCorrelationForSingleClass(attribute, exampleSet, label, sampleSelection, processModel, discretizationModel, currentRange);
                    calculatedCorrelations.put(currentRange, correlation);
                }
            } else {
                // Without discretization the raw Pearson r² is returned directly, without the
                // maximum over classes, and it may be NaN.
                return getCorrelationForSingleClass(attribute, exampleSet, label, sampleSelection, processModel, null, null);
            }
        }

        // Evaluate overall correlation by taking the maximum of all possible correlation values
        // Classes with a NaN correlation are skipped; the result is NaN only if every class is NaN.
        double finalCorrelation = calculatedCorrelations.isEmpty() ? 0 : Double.NaN;
        for (Map.Entry<String, Double> singleCorrelation: calculatedCorrelations.entrySet()) {
            double value = singleCorrelation.getValue();
            if (Double.isNaN(value)) {
                continue;
            }
            finalCorrelation = Double.isNaN(finalCorrelation) ? value : Math.max(finalCorrelation, value);
        }

        return finalCorrelation;
    }


    private double getCorrelationForSingleClass(Attribute attribute, ExampleSet exampleSet, Attribute label, boolean[] sampleSelection, ModelWizardProcessModel processModel, DiscretizationModel discretizationModel, String currentClass) {
        double sumProd = 0, sumFirst = 0, sumSecond = 0, sumFirstSquared = 0, sumSecondSquared = 0;

        int counter = 0;
        int exampleCounter = 0;
        for (Example example : exampleSet) {
            // The sample array is indexed by iteration position, so the set must iterate the same
            // rows in the same order as when the array was built.
            if (!sampleSelection[exampleCounter++]) {
                continue;  // Filter randomly to improve performance
            }

            // For all nominal attributes: missings are setup to the minimum known value -1
            double first = example.getValue(attribute);
            if (!attribute.isNumerical() && Double.isNaN(first)) {
                // Nominal indices start at 0, so -1 keeps missing values as a separate category
                // that still counts. Numerical missing values stay NaN and drop the row through
                // the NaN product below.
                first = -1;
            }

            double second;
            if (label.isNominal()) {
                // NOTE: we consider data point only if it has a label. Unlabeled data points are NOT considered
                if (Double.isNaN(example.getValue(label))) {
                    second = Double.NaN;
                } else {
                    // Determine label value for current example
                    String labelValue = example.getValueAsString(label);

                    // If label mapping is enabled, the original label value has to be mapped if needed
                    if (processModel.isMapLabel()) {
                        Map<String, String> mapping = processModel.getClassMapping();
                        if (mapping != null) {
                            labelValue = mapping.get(labelValue);
                        }
                    }

                    // Check what to set for correlation for the current label value
                    second = labelValue.equals(currentClass) ? 1 : 0;
                }
            } else {
                // Label is numeric
                if (discretizationModel == null) {
                    // Consider label without discretizing
                    second = example.getValue(label);
                } else {
                    // Use discretization model to determine the label value
                    second = Double.NaN;
                    double value = example.getValue(label);
                    if (!Double.isNaN(value)) {
                        Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
                        SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(label.getName());

                        // NOTE: we assume that intervals discretized intervals are ordered properly in the list
                        String thisLabelRange = null;
                        for (Tupel<Double, String> rangePair : labelRanges) {
                            // Ranges are tried in ascending order of their upper bound, and the
                            // first bound not below the value wins. Example: with bounds 10, 20
                            // and infinity, the value 15 falls into the second range. A value
                            // above every bound leaves second as NaN, and the row is not counted.
                            if (value <= rangePair.getFirst()) {
                                thisLabelRange = rangePair.getSecond();
                                break;
                            }
                        }
                        if (thisLabelRange != null) {
                            // In the discretized case, the indicator is 1 when the value's range
                            // is the current class.
                            second = thisLabelRange.equals(currentClass) ? 1 : 0;
                        }
                    }
                }
            }

            // NOTE: Variance/standard deviation equals zero if attribute is constant for all data points (number of points larger than 0)
            // NOTE: otherwise correlation is NaN
            double prod = first * second;
            // A NaN on either side makes the product NaN, so rows with a missing attribute or
            // label value, or with a label outside all ranges, are left out of every sum together.
            if (!(Double.isNaN(prod))) {
                sumProd += prod;
                sumFirst += first;
                sumFirstSquared += first * first;
                sumSecond += second;
                sumSecondSquared += second * second;

                counter++;
            }
        }

        // This is Pearson's r from running sums, over the rows where both values are present.
        // Example: first = 0,1,2 and second = 0,1,1 give n=3, sums 3 and 2, squares 5 and 2,
        // product 3. The divisor is sqrt((15-9)*(6-4)) = 3.46, r = (9-6)/3.46 = 0.866 and r² =
        // 0.75. A constant side, or fewer than two counted rows, makes the divisor 0 and the
        // result NaN.
        double divisor = Math.sqrt(
                (counter * sumFirstSquared - sumFirst * sumFirst)
                        * (counter * sumSecondSquared - sumSecond * sumSecond)
        );
        double r;
        if (divisor == 0) {
            r = Double.NaN;
        } else {
            r = (counter * sumProd - sumFirst * sumSecond) / divisor;
        }

        // NOTE: we do not consider negative correlation, therefore square the values
        return r * r;
    }

    private DiscretizationModel getDiscretizationModel(ModelWizardProcessModel processModel) {
        if (processModel.isDiscretizeLabel()) {
            // Discretize label and compute correlation for each class/range
            try {
                // The discretization uses the process model's example set, not the one passed to
                // addAttribute, and is rebuilt for each attribute.
                return DiscretizationTools.getDiscretizationModel(
                        processModel.getExampleSet(),
                        processModel.getLabelName(),
                        processModel.getDiscretizationType(),
                        processModel.getNumberOfDiscretizedClasses()
                );
            } catch (OperatorException e) {
                LogService.getRoot().log(Level.SEVERE, "Error during discretization.", e);
                // On failure the caller falls back to the undiscretized numeric correlation.
                return null;
            }
        }
        // Discretization not selected
        return null;
    }

    private double getIDNess(Attribute attribute, ExampleSet exampleSet, boolean[] sampleSelection) {
        if (!(attribute.isNominal() || Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER))) {
            // We are interested numeric ID-ness only in nominal and integer values,
            // because it does not make any sense for real values
            return Double.NaN;
        }

        Set<String> values = new HashSet<String>();
        int exampleCounter = 0;
        int sampledCount = 0;
        for (Example example : exampleSet) {
            if (!sampleSelection[exampleCounter++]) {
                continue; // Filter randomly to improve performance
            }
            sampledCount++;
            // NOTE: we do not distinguish whether data ponts have missing labels here,
            // because it falls into the MissingNess indicator
            double doubleValue = example.getValue(attribute);
            if (Double.isNaN(doubleValue)) {
                continue;  // We are only interested in actual values, so missings do not count for our value set
            }
            String value = example.getValueAsString(attribute);
            values.add(value);
        }

        // The numerator counts distinct values from the sampled rows, and the denominator is the
        // number of sampled rows. An empty example set gives 0/0 = NaN.
        return ((double) values.size()) / sampledCount;
    }

    private double getMissingNess(Attribute attribute, ExampleSet exampleSet) {
        // NOTE: we do not use the sample here, because this is a base-line indicator
        return exampleSet.getStatistics(attribute, "unknown") / exampleSet.size();
    }

    private double getStability(Attribute attribute, ExampleSet exampleSet, boolean[] sampleSelection) {
        // We are mainly interested in nominal stability, but extend it to numeric values too
        Map<String, Integer> valueCounts = new HashMap<String, Integer>();
        int counter = 0;
        int exampleCounter = 0;
        for (Example e : exampleSet) {
            if (!sampleSelection[exampleCounter++]) {
                continue; // Filter randomly to improve performance
            }

            double doubleValue = e.getValue(attribute);
            if (Double.isNaN(doubleValue)) {
                continue; // Missing values are not considered into the stability ratio
            }
            String value = e.getValueAsString(attribute);
            Integer currentCount = valueCounts.get(value);
            if (currentCount == null) {
                valueCounts.put(value, 1);
            } else {
                valueCounts.put(value, currentCount + 1);
            }
            counter++;
        }
        // Search for maximum occurrence count for one value
        int maxCount = 1;
        for (Integer count : valueCounts.values()) {
            if (count > maxCount) {
                maxCount = count;
            }
        }
        // With no sampled non-missing value, counter is 0 and maxCount stays 1, so this yields
        // Infinity. That is at least STABILITY_THRESHOLD, and the attribute gets RED. Example: 900
        // of 1000 counted values equal gives 0.9, which is also RED.
        return ((double) maxCount) / counter;
    }
}
