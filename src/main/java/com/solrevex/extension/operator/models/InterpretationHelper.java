/*
 * Supports sampling around a single reference example. It records each attribute's minimum and
 * maximum and draws uniform random samples in the 0 to 1 normalized space. It also maps sets
 * between the real and normalized scales, weights samples by their distance to the reference, and
 * keeps only samples whose weight passes a threshold. storeMinMax must run before normalize,
 * deNormalize or getRandom, since all three iterate over the attribute names it records and look
 * up its bounds. setKernel_width must run before addWeights, because the kernel divides by a width
 * that otherwise stays 0.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.AttributeValueFilter;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.normalization.DenormalizationModel;
import com.solrevex.operator.preprocessing.normalization.MinMaxNormalizationModel;
import com.solrevex.operator.tools.ExpressionEvaluationException;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.math.similarity.numerical.EuclideanDistance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InterpretationHelper {

    private MinMaxNormalizationModel norm;
    private DenormalizationModel denorm;
    /**
     * Maps each attribute name to a two-element list: minimum at index 0, maximum at index 1.
     */
    private HashMap<String,LinkedList<Double>> minMaxList;
    /**
     * Regular attribute names in the order recorded, which also fixes the column order of
     * getRandom's rows.
     */
    private LinkedList<String> listOfUsedAtt = new LinkedList<>();
    private double kernel_width;
    private RandomGenerator randomGenerator;

    public InterpretationHelper(ExampleSet exa){
        minMaxList = new HashMap<>();
    }

    public InterpretationHelper(ExampleSet exa, RandomGenerator randomGenerator){
        this(exa);
        this.randomGenerator = randomGenerator;
    }

    public void storeMinMax(ExampleSet exa){
        Iterator<AttributeRole> attributeIterator = exa.getAttributes().regularAttributes();
        while(attributeIterator.hasNext()){
            Attribute currentAtt = attributeIterator.next().getAttribute();
            // Statistics are recalculated so the stored bounds reflect the set's current values.
            exa.recalculateAttributeStatistics(currentAtt);
            listOfUsedAtt.add(currentAtt.getName());

            LinkedList<Double> minmax = new LinkedList<>();
            minmax.add(exa.getStatistics(currentAtt, "minimum"));
            minmax.add(exa.getStatistics(currentAtt, "maximum"));
            minMaxList.put(currentAtt.getName(), minmax);
        }
    }

    /**
     * Pairs the i-th example of exa with the i-th of deNormRandom: the distance is measured from
     * exa's example to the reference, but the weight is written onto deNormRandom, which must hold
     * at least as many examples as exa. Unlike normalize, this changes the passed set in place.
     */
    public ExampleSet addWeights(ExampleSet exa, ExampleSet deNormRandom, Example reference){
        Attributes attributes = deNormRandom.getAttributes();
        Attribute weightAttribute = AttributeFactory.createAttribute("weight", Ontology.REAL);
        weightAttribute.setTableIndex(attributes.size());
        AttributeRole role = new AttributeRole(weightAttribute);
        // The special "weight" role is what lets filterForWeights find this attribute through
        // getWeight.
        role.setSpecial("weight");
        attributes.add(role);
        deNormRandom.getExampleTable().addAttribute(weightAttribute);

        EuclideanDistance ed = new EuclideanDistance();
        int i = 0;
        for(Example e : exa){
            Example deNormalizedRandomExample = deNormRandom.getExample(i);
            double distance = ed.calculateDistance(e,reference);
            deNormalizedRandomExample.setValue(weightAttribute,kernel(distance));
            i++;
        }
        return deNormRandom;
    }

    public ExampleSet normalize(ExampleSet exa){
        // Works on a materialized copy, so the input set keeps its original values.
        ExampleSet copy = MaterializeDataInMemory.materializeExampleSet(exa);
        for(Example e : copy){
            for(String aName : listOfUsedAtt){
                Attribute att = e.getAttributes().get(aName);
                double orig = e.getValue(att);


                double min = minMaxList.get(aName).get(0);
                double max = minMaxList.get(att.getName()).get(1);

                // Min-max scaling, for example min 10, max 30 and value 25 give (25 - 10) / 20 =
                // 0.75.
                double value = (orig - min)/(max-min);
                e.setValue(att, value);

            }
        }
        return copy;
    }

    public ExampleSet deNormalize(ExampleSet exa){
        ExampleSet copy = MaterializeDataInMemory.materializeExampleSet(exa);
        for(Example e : copy){
            for(String aName : listOfUsedAtt){
                Attribute att = e.getAttributes().get(aName);
                double value = e.getValue(att);

                double min = minMaxList.get(att.getName()).get(0);
                double max = minMaxList.get(att.getName()).get(1);

                // Inverse of normalize: 0.75 with min 10 and max 30 gives 0.75 * 20 + 10 = 25.
                value = (value * (max - min)) + min;
                e.setValue(att, value);
            }
        }
        return copy;
    }

    public ExampleSet getRandom(int n, ExampleSet referenceExa){
        List<Attribute> usedAtts = new LinkedList<Attribute>();
        for(String aName : listOfUsedAtt){
            // Clones keep the generated set from sharing attribute objects with referenceExa.
            usedAtts.add(referenceExa.getAttributes().get(aName).clone());
        }

        ExampleSetBuilder builder = ExampleSets.from(usedAtts);
        // Without a generator from the caller, the fixed seed makes every call produce the same
        // sample. Values lie between 0 and 1, the normalized range, so callers need deNormalize to
        // get real-scale values.
        RandomGenerator rand = randomGenerator != null ? randomGenerator : new RandomGenerator(1992);

        for(int i = 0; i < n; i++){
            // Index j matches the j-th attribute in usedAtts, since both follow listOfUsedAtt.
            double[] row = new double[listOfUsedAtt.size()];
            for(int j = 0; j < listOfUsedAtt.size(); j++){
                row[j] = rand.nextDoubleInRange(0,1);
            }
            builder.addRow(row);
        }
        return builder.build();
    }

    public ConditionedExampleSet filterForWeights(ExampleSet exa, double threshold) throws ExpressionEvaluationException {

        // Relies on the attribute with the special weight role, such as the one addWeights adds.
        Attribute weightAttribute = exa.getAttributes().getWeight();
        AttributeValueFilter filter = new AttributeValueFilter(weightAttribute, 6, Double.toString(threshold));
        return new ConditionedExampleSet(exa, filter);

    }

    private double kernel(double d){
        // Equals exp(-d² / (2w²)): distance 0 gives weight 1, and with width 2 a distance of 2
        // gives sqrt(e^-1) ≈ 0.61, so weight falls as distance grows.
        return Math.sqrt(Math.exp(-(Math.pow(d,2)/Math.pow(kernel_width,2))));
    }

    public void setKernel_width(double new_KernelWidth){
        kernel_width = new_KernelWidth;
    }
}
