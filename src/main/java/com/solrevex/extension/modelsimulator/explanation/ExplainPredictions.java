/*
 * Explains one prediction by sampling synthetic data around it. From the chosen example it builds
 * sampleSize rows: nominal values are drawn by their recorded counts, and numerical values are
 * jittered with Gaussian noise scaled to a tenth of the min–max range. The model is applied to
 * these rows, and each attribute is weighted by the Pearson correlation between its values and the
 * model output. That output is the confidence of the requested class for nominal predictions, or
 * the predicted value otherwise. The PreparationStatistics must hold counts, min, max and average
 * for every regular attribute. The generator uses a fixed seed, so repeated calls on the same
 * input give the same weights.
 */
package com.solrevex.extension.modelsimulator.explanation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.OperatorException;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Model;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExplainPredictions {

    private static final int DEFAULT_SAMPLE_SIZE = 2500;
    private Model model;
    private PreparationStatistics statistics;
    private int sampleSize = DEFAULT_SAMPLE_SIZE;

    public ExplainPredictions(Model model, PreparationStatistics statistics) {
        this.model = model;
        this.statistics = statistics;
    }

    /**
     * There is no check on the value. Use at least 1: with 0 rows and no differing predictions,
     * getCorrelation reads x2[0] of an empty array.
     */
    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public List<KeyAndValue> getLocalAttributeWeightsForSingleExample(ExampleSet predictionData, String classToExplain) throws OperatorException {
        // Explains the first example of the set.
        return getLocalAttributeWeightsForSingleExample(predictionData, 0, classToExplain);
    }

    public List<KeyAndValue> getLocalAttributeWeightsForSingleExample(ExampleSet predictionData, int exampleIndex, String classToExplain) throws OperatorException {
        // The model adds prediction and confidence columns to the synthetic rows, and
        // getCorrelation reads those columns.
        ExampleSet randomData = getRandomData(predictionData, exampleIndex);
        randomData = model.apply(randomData);
        AttributeWeights weights = new AttributeWeights(randomData);
        for (Attribute attribute : randomData.getAttributes()) {
            // The attribute of the same name in the original set gives the original value as a
            // string. For nominal attributes this string becomes the reference in the 1/0
            // indicator.
            Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
            // For regression the confidence lookup is not used, because getCorrelation reads it
            // only when the predicted label is nominal.
            double correlation = getCorrelation(randomData, attribute, predictionData.getExample(exampleIndex).getValueAsString(predictionAttribute), randomData.getAttributes().getPredictedLabel(), randomData.getAttributes().getConfidence(classToExplain));
            weights.setWeight(attribute.getName(), correlation);
        }

        List<KeyAndValue> resultWeights = new LinkedList<>();
        for (String name : weights.getAttributeNames()) {
            double weight = weights.getWeight(name);
            resultWeights.add(new KeyAndValue(name, weight, false, true));
        }
        return resultWeights;
    }

    /**
     * Builds sampleSize rows with one column per regular, non-special attribute, in the iterator's
     * order.
     */
    private ExampleSet getRandomData(ExampleSet predictionSet, int exampleIndex) {
        Example predictionExample = predictionSet.getExample(exampleIndex);
        List<Attribute> newAttributes = new LinkedList<>();
        Iterator<AttributeRole> roles = predictionSet.getAttributes().regularAttributes();

        while (roles.hasNext()) {
            AttributeRole role = roles.next();
            if (!role.isSpecial()) {
                // The synthetic set is built from clones, and mapString on each attribute's
                // mapping turns drawn nominal strings into stored indices.
                newAttributes.add(role.getAttribute().clone());
            }
        }
        ExampleSetBuilder builder = ExampleSets.from(newAttributes);

        // With a fixed seed, every call draws the same random sequence.
        RandomGenerator rand = new RandomGenerator(1992);

        for (int i = 0; i < sampleSize; i++) {
            double[] row = new double[newAttributes.size()];
            int index = 0;
            // The iterator is fetched again for each row so that index walks the columns in the
            // same order they were created.
            roles = predictionSet.getAttributes().regularAttributes();
            while (roles.hasNext()) {
                Attribute attribute = roles.next().getAttribute();
                double oldValue = predictionExample.getValue(attribute);
                nominalSelection:
                if (attribute.isNominal()) {
                    // Weighted draw by running sum. With counts a=3 and b=1 (total 4), selectors 0
                    // to 2 reach 3>selector at a, and selector 3 passes on to b at 4. The original
                    // nominal value is ignored here.
                    int randomSelector = rand.nextIntInRange(0, statistics.getNominalValueCountHandler().getTotalSizeMap().get(attribute.getName()));
                    int countSum = 0;
                    for (String nominalValue : statistics.getNominalValueCountHandler().getValueCounts(attribute.getName()).keySet()) {
                        int nominalValueCount = statistics.getNominalValueCountHandler().getValueCounts(attribute.getName()).get(nominalValue);
                        countSum += nominalValueCount;
                        if (countSum > randomSelector) {
                            row[index] = attribute.getMapping().mapString(nominalValue);
                            break nominalSelection;
                        }
                    }
                } else if (attribute.isNumerical()) {
                    // A missing numeric value is centred on the attribute's average instead.
                    if (Double.isNaN(oldValue)) {
                        oldValue = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.AVG);
                    }
                    // Integer attributes are rounded after jitter. With min 0 and max 100 the
                    // range is 10, so old value 50 with a Gaussian draw of 0.37 gives 53.7, which
                    // rounds to 54.
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
                        double min = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MIN);
                        double max = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MAX);
                        // When min equals max the range is 0 and the value stays the original.
                        double range = Math.abs(max - min)/10;
                        double gaussian = rand.nextGaussian();
                        row[index] = Math.round(oldValue + gaussian * range);
                    } else {
                        double min = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MIN);
                        double max = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MAX);
                        double range = Math.abs(max - min)/10;
                        double gaussian = rand.nextGaussian();
                        row[index] = oldValue + gaussian * range;
                    }
                } else {
                    // Attributes that are neither nominal nor numerical keep their original value
                    // in every row.
                    row[index] = oldValue;
                }
                index++;
            }
            builder.addRow(row);
        }
        return builder.build();
    }


    /**
     * Returns the Pearson correlation between the attribute column x1 and the model-output column
     * x2 over all sample rows.
     */
    private double getCorrelation(ExampleSet randomData, Attribute attribute, String attributeValueFromOriginal, Attribute predictedLabel, Attribute confidenceForClassToExplain) {
        // With no predicted label there is nothing to correlate, so the weight is 0.
        if (predictedLabel == null){
            return 0;
        }

        double[] x1 = new double[randomData.size()];
        double[] x2 = new double[randomData.size()];
        int index = 0;
        boolean differentValues = false;
        for (Example e : randomData) {
            // Nominal attributes become an indicator: 1 where the sample row matches the explained
            // example's value, 0 otherwise.
            if (attribute.isNominal()) {
                String attributeValue = e.getValueAsString(attribute);
                if (attributeValue.equals(attributeValueFromOriginal)) {
                    x1[index] = 1;
                } else {
                    x1[index] = 0;
                }
            } else {
                x1[index] = e.getValue(attribute);
            }

            if (predictedLabel.isNominal()) {
                double confidenceValue = e.getValue(confidenceForClassToExplain);
                x2[index] = confidenceValue;
                // differentValues becomes true once any pair of neighbouring outputs differs.
                if (!differentValues && index >= 1 && x2[index - 1] != x2[index]) {
                    differentValues = true;
                }
            } else {
                x2[index] = e.getValue(predictedLabel);
                if (!differentValues && index >= 1 && x2[index - 1] != x2[index]) {
                    differentValues = true;
                }
            }

            index++;
        }
        if (!differentValues) {
            // nudge one value so that not all predictions are equal
            x2[0] += 1e-8;
        }

        int counter = 0;
        double sum1 = 0.0;
        double sum2 = 0.0;
        double sumS1 = 0.0;
        double sumS2 = 0.0;
        for (int i = 0; i < x1.length; i++) {
            sum1 += x1[i];
            sum2 += x2[i];
            counter++;
        }
        // counter equals x1.length at this point.
        double mean1 = sum1 / counter;
        double mean2 = sum2 / counter;
        double sum = 0.0;
        counter = 0;
        for (int i = 0; i < x1.length; i++) {
            sum = sum + (x1[i] - mean1) * (x2[i] - mean2);
            sumS1 += (x1[i] - mean1) * (x1[i] - mean1);
            sumS2 += (x2[i] - mean2) * (x2[i] - mean2);
            counter++;
        }
        // A zero variance is replaced by 1e-8 to avoid dividing by zero. When x1 is constant, sum
        // is 0, so the weight comes out as 0.
        if (sumS1 == 0.0)
            sumS1 = 1e-8;
        if (sumS2 == 0.0)
            sumS2 = 1e-8;
        // Example: x1=[0,1] and x2=[0.2,0.6] give means 0.5 and 0.4, sum=0.2, sumS1=0.5 and
        // sumS2=0.08, so 0.2/sqrt(0.04)=1.0.
        return (sum / (Math.sqrt(sumS1 * sumS2)));
    }


}
