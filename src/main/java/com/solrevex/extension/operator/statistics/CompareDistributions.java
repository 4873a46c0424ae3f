/*
 * Compares, attribute by attribute, the distribution of the numerical attributes selected from the
 * left set against same-named attributes in the right set. It outputs one weight per compared
 * attribute: a p-value for the chi-square, Kolmogorov–Smirnov, F and t tests, or a divergence for
 * Kullback-Leibler and Jensen-Shannon. When its port is connected, it also collects a two-column
 * set of left and right values for each compared attribute. The attribute selector drives both the
 * design-time precondition on the right port and the run-time loop. fail_on_error decides whether
 * a missing or non-numerical right attribute stops the operator or is skipped.
 */
package com.solrevex.extension.operator.statistics;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.exceptions.MissingValueException;
import com.solrevex.extension.utility.Binning;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import smile.stat.hypothesis.ChiSqTest;
import smile.stat.hypothesis.FTest;
import smile.stat.hypothesis.KSTest;
import smile.stat.hypothesis.TTest;

public class CompareDistributions extends Operator implements CapabilityProvider {

    private InputPort leftInput = getInputPorts().createPort("left", ExampleSet.class);
    private InputPort rightInput = getInputPorts().createPort("right", ExampleSet.class);

    /**
     * "wei" carries the per-attribute weights; "col" carries the optional collection of paired
     * value sets.
     */
    private OutputPort attsWeightsOut = getOutputPorts().createPort("wei");
    private OutputPort collectionOut = getOutputPorts().createPort("col");

    public static final String PARAMETER_TEST_TYPE = "test_type";
    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";
    public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
    public static final String PARAMETER_ASSUME_EQUAL_VARIANCES = "assume_equal_variances";

    public enum HypothesisTestValue {
        /**
         * These display texts double as the values of the test_type category and are mapped back
         * by getMethod, so editing a text changes which parameter values are accepted.
         */
        CHI_SQUARE("Chi-Square"), KOLMOGOROV_SMIRNOV("Kolmogorov\u2013Smirnov"), F_TEST("F-Test"), T_TEST("T-Test"), KL("Kullback-Leibler"), JS("Jensen-Shannon");
        private String text;

        HypothesisTestValue(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }

        /**
         * Matches the text exactly against each constant's display text and throws
         * IllegalArgumentException when none matches. It reads no instance state, so any constant
         * can serve as the receiver.
         */
        public HypothesisTestValue getMethod(String text) {
            for (HypothesisTestValue method : HypothesisTestValue.values()) {
                if (text.equals(method.text)) {
                    return method;
                }
            }
            throw new IllegalArgumentException("Provided text (" + text + ") does not match with a HypothesisTestValue. Allowed texts are: " + HypothesisTestValue.values());
        }
    }

    /**
     * Selection is made only on the left input and restricted to numerical attributes.
     */
    private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, leftInput, Ontology.NUMERICAL);

    /**
     * Supplies the names of the left-side selected attributes as the names the right port must
     * provide. It returns an empty array when the left metadata is not example set metadata.
     */
    private class NameProvider extends AttributeSetPrecondition.AttributeNameProvider {
        @Override
        public String[] getRequiredAttributeNames() {
            MetaData leftInputMD = leftInput.getMetaData();
            String[] names = new String[0];
            if (leftInputMD instanceof ExampleSetMetaData) {
                Collection<AttributeMetaData> selectedAttributes = attributeSelector.getMetaDataSubset((ExampleSetMetaData) leftInputMD, false).getAllAttributes();
                names = new String[selectedAttributes.size()];
                int i = 0;
                for (AttributeMetaData amd : selectedAttributes) {
                    names[i] = amd.getName();
                    i++;
                }
            }
            return names;
        }
    }

    private class CompareDistributionsAttributeSetPrecondition extends AttributeSetPrecondition {
        private static final String ATTRIBUTE_POSTSTRING = " (will be skipped) ";

        public CompareDistributionsAttributeSetPrecondition(InputPort inputPort,
                                                            String... requiredAttributeNames) {
            // The right port's precondition is constructed with no fixed names, so only the names
            // from NameProvider are checked.
            super(inputPort, new NameProvider(), Ontology.NUMERICAL,
                    requiredAttributeNames);
        }

        @Override
        protected void createError(ProcessSetupError.Severity severity, List<? extends QuickFix> fixes, String i18nKey, Object... i18nArgs) {
            // Without fail_on_error, a missing attribute becomes a warning, and " (will be
            // skipped) " is appended to the first message argument, matching the run-time skip.
            // This edits i18nArgs in place and reads element 0.
            if (!getParameterAsBoolean("fail_on_error")) {
                severity = ProcessSetupError.Severity.WARNING;
                i18nArgs[0] = i18nArgs[0] + ATTRIBUTE_POSTSTRING;
            }
            super.createError(severity, fixes, i18nKey, i18nArgs);
        }
    }

    public CompareDistributions(OperatorDescription description) {
        super(description);

        // Attribute weights are declared as always generated, independent of the inputs.
        getTransformer().addGenerationRule(attsWeightsOut, AttributeWeights.class);
        // Right input has to support the attributes from the selection of the left
        rightInput.addPrecondition(new CompareDistributionsAttributeSetPrecondition(rightInput));
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // Collection metadata is produced only when both inputs are connected and at least
                // one attribute is selected.
                if (!leftInput.isConnected() || !rightInput.isConnected()) {
                    return;
                }

                MetaData leftInputMD = leftInput.getMetaData();
                MetaData rightInputMD = rightInput.getMetaData();
                if (leftInputMD instanceof ExampleSetMetaData && rightInputMD instanceof ExampleSetMetaData) {
                    Collection<AttributeMetaData> selectedAttributes = attributeSelector.getMetaDataSubset((ExampleSetMetaData) leftInputMD, false).getAllAttributes();
                    if (selectedAttributes.isEmpty()) {
                        return;
                    }

                    ExampleSetMetaData newEMD = new ExampleSetMetaData();
                    newEMD.setNumberOfExamples(((ExampleSetMetaData) leftInputMD).getNumberOfExamples());
                    // Only the first selected attribute, in iteration order, is described. Its
                    // left copy is renamed "left(name)", and a "right(name)" column is added only
                    // if the right metadata has an attribute with the same name.
                    AttributeMetaData oldLeftAMD = (AttributeMetaData) selectedAttributes.toArray()[0];
                    AttributeMetaData oldRightAMD = ((ExampleSetMetaData) rightInputMD).getAttributeByName(oldLeftAMD.getName());

                    // Clones are renamed so that the input metadata is not altered.
                    AttributeMetaData leftAMD = oldLeftAMD.clone();
                    leftAMD.setName("left(" + oldLeftAMD.getName() + ")");
                    newEMD.addAttribute(leftAMD);
                    if (oldRightAMD != null) {
                        AttributeMetaData rightAMD = oldRightAMD.clone();
                        rightAMD.setName("right(" + rightAMD.getName() + ")");
                        newEMD.addAttribute(rightAMD);
                    }
                    collectionOut.deliverMD(new CollectionMetaData(newEMD));
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet leftExa = leftInput.getData(ExampleSet.class);
        ExampleSet rightExa = rightInput.getData(ExampleSet.class);

        AttributeWeights attributeWeights = new AttributeWeights();

        Set<Attribute> chosenAttributes = attributeSelector.getAttributeSubset(leftExa, false);
        IOObjectCollection<ExampleSet> collection = null;
        // The collection stays null when its port is unconnected, which skips building the paired
        // sets in the loop.
        if (collectionOut.isConnected()) {
            collection = new IOObjectCollection<>();
        }
        for (Attribute leftAtt : chosenAttributes) {

            double[] x = new double[0];
            try {
                // Missing values always abort with UserError 139 naming the attribute, whatever
                // fail_on_error is set to.
                x = SmileHelper.attributeValuesToArray(leftExa, leftAtt, true);
            } catch (MissingValueException e) {
                throw new UserError(this, 139, e.getAttribute());
            }

            // The right attribute is matched by name only, so differing value types are caught by
            // the numerical check below.
            Attribute rightAtt = rightExa.getAttributes().get(leftAtt.getName());
            if (rightAtt == null) {
                if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                    throw new UserError(this, 962, leftAtt.getName());
                } else {
                    getLog().log("Cannot find " + leftAtt.getName() + " in right hand side example set. Skipping attribute.");
                    continue;
                }
            }
            // The error reports the expected type (numerical) and the actual value type name of
            // the right attribute.
            if (!rightAtt.isNumerical()) {
                if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                    throw new UserError(this, 963, rightAtt.getName(), Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL], Ontology.VALUE_TYPE_NAMES[rightAtt.getValueType()]);
                } else {
                    getLog().log("Attribute " + rightAtt.getName() + " in right hand side example set is not numerical. Skipping attribute.");
                    continue;
                }
            }
            double[] y = new double[0];
            try {
                y = SmileHelper.attributeValuesToArray(rightExa, rightAtt, true);
            } catch (MissingValueException e) {
                throw new UserError(this, 139, e.getAttribute());
            }

            if (collection != null) {
                Attribute newLeft = AttributeFactory.createAttribute(leftAtt, "left");
                Attribute newRight = AttributeFactory.createAttribute(rightAtt, "right");
                ExampleSetBuilder builder = ExampleSets.from(newLeft, newRight);
                // The two sides may differ in length, so the shorter column is padded with NaN.
                // For example, with 3 left values and 5 right values, rows 3 and 4 have NaN on the
                // left.
                int maxLength = smile.math.Math.max(x.length, y.length);
                builder.withExpectedSize(maxLength);
                for (int i = 0; i < maxLength; i++) {
                    builder.addRow(new double[]{i >= x.length ? Double.NaN : x[i],
                            i >= y.length ? Double.NaN : y[i]});
                }
                collection.add(builder.build());
            }

            // The test type is parsed from its display text on each iteration. CHI_SQUARE is only
            // the receiver of getMethod.
            HypothesisTestValue testValue = HypothesisTestValue.CHI_SQUARE.getMethod(getParameterAsString(PARAMETER_TEST_TYPE));

            switch (testValue) {
                case CHI_SQUARE:
                    // Both samples go into a single binning call with number_of_bins bins, and
                    // element [2] of each result is taken as that sample's bin frequencies.
                    List<double[][]> binnedData = Binning.binEqually(Arrays.asList(new double[][]{x, y}), getParameterAsInt(PARAMETER_NUMBER_OF_BINS));
                    double[] x5 = Binning.frequencyToPdf(binnedData.get(0)[2], true); // x-frequencies are normalized to a pdf
                    double[] y5 = binnedData.get(1)[2];

                    // The right side's frequencies are rounded because ChiSqTest takes integer
                    // observed counts; these are tested against the left side's normalized
                    // probabilities.
                    int[] FrequencyOfy5 = Arrays.stream(y5).mapToInt(d -> (int) smile.math.Math.round(d)).toArray(); // y-frequencies are rounded to counts
                    ChiSqTest chisqTs = ChiSqTest.test(FrequencyOfy5, x5);

                    attributeWeights.setWeight(leftAtt.getName(), chisqTs.pvalue);
                    break;
                case KOLMOGOROV_SMIRNOV:
                    // The two-sample test works on the raw values without binning, so
                    // number_of_bins does not affect it.
                    KSTest kS = KSTest.test(x, y);
                    attributeWeights.setWeight(leftAtt.getName(), kS.pvalue);
                    break;
                case F_TEST:
                    FTest ft = FTest.test(x, y);
                    attributeWeights.setWeight(leftAtt.getName(), ft.pvalue);
                    break;
                case T_TEST:
                    // Welch's unequal-variance form is used unless assume_equal_variances is true.
                    TTest tt = TTest.test(x, y, getParameterAsBoolean(PARAMETER_ASSUME_EQUAL_VARIANCES));
                    attributeWeights.setWeight(leftAtt.getName(), tt.pvalue);
                    break;
                case KL:
                    List<double[][]> binnedData1 = Binning.binEqually(Arrays.asList(new double[][]{x, y}), getParameterAsInt(PARAMETER_NUMBER_OF_BINS));
                    // Kullback-Leibler divergence is asymmetric: the left distribution is the
                    // first argument. It is zero for identical binned distributions and grows as
                    // they differ, so unlike the p-values, a larger weight means a larger
                    // difference.
                    double KLdistance = smile.math.Math.KullbackLeiblerDivergence(Binning.frequencyToPdf(binnedData1.get(0)[2], false), Binning.frequencyToPdf(binnedData1.get(1)[2], false));
                    attributeWeights.setWeight(leftAtt.getName(), KLdistance);
                    break;
                case JS:
                    List<double[][]> binnedData2 = Binning.binEqually(Arrays.asList(new double[][]{x, y}), getParameterAsInt(PARAMETER_NUMBER_OF_BINS));
                    // Jensen-Shannon divergence is symmetric in its two binned distributions. As
                    // with Kullback-Leibler, larger values mean more different.
                    double JSDistance = smile.math.Math.JensenShannonDivergence(Binning.frequencyToPdf(binnedData2.get(0)[2], false), Binning.frequencyToPdf(binnedData2.get(1)[2], false));
                    attributeWeights.setWeight(leftAtt.getName(), JSDistance);
                    break;
            }
        }
        // Weights are delivered even when every attribute was skipped, in which case they are
        // empty.
        attsWeightsOut.deliver(attributeWeights);
        if (collection != null) {
            collectionOut.deliver(collection);
        }
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        switch (capability) {
            // Missing values and weighted examples are reported as unsupported; every other
            // capability is accepted.
            case MISSING_VALUES:
                return false;
            case WEIGHTED_EXAMPLES:
                return false;
            default:
                return true;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(attributeSelector.getParameterTypes());
        // Default index 1 selects Kolmogorov–Smirnov, the second enum constant.
        types.add(new ParameterTypeCategory(PARAMETER_TEST_TYPE, "Used test statistics", Arrays.stream(HypothesisTestValue.values()).map(HypothesisTestValue::toString).toArray(String[]::new), 1, false));
        // Range 1 to Integer.MAX_VALUE with a default of 10. It is shown only for the binned
        // methods: chi-square, Kullback-Leibler and Jensen-Shannon.
        ParameterTypeInt numberOfBinsParameter = new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS, "Number of bins for test evaluation", 1, Integer.MAX_VALUE, 10, false);
        types.add(numberOfBinsParameter);
        numberOfBinsParameter.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TEST_TYPE, true, HypothesisTestValue.CHI_SQUARE.toString(), HypothesisTestValue.KL.toString(), HypothesisTestValue.JS.toString()));
        // Defaults to false, is marked expert, and is shown only for the t-test.
        ParameterTypeBoolean equalVariances = new ParameterTypeBoolean(PARAMETER_ASSUME_EQUAL_VARIANCES, "If set to true, equal variances are assumed.", false, true);
        equalVariances.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TEST_TYPE, true, HypothesisTestValue.T_TEST.toString()));
        types.add(equalVariances);
        // Defaults to false, so missing or non-numerical right attributes are logged and skipped
        // instead of failing the run.
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "If set to true, the operator will fail on errors. An error can be a missing attribute.", false, true));
        return types;
    }
}
