/*
 * Turns each example set in an input collection into one row of a new example set, using the
 * shapelets of an input shapelet model. For each shapelet it slides the shapelet over the matching
 * numerical attribute of the current example set, computes a distance at every start position with
 * the chosen metric, and reduces those distances to two or seven columns with the chosen
 * aggregation. The column layout and the row filling both iterate the same key set, which keeps
 * each value aligned with its column. Both inputs are also delivered unchanged on pass-through
 * ports.
 */
package com.solrevex.extension.shapelet.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.shapelet.ioobject.Shapelet;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * The operator transforms a metal unit example set into a feature vector based on an input shapelet model. It computes
 * the distance between each shapelet and time series in a metal unit. This distance is used to transform a metal unit
 * into a feature vector.
 *
 */
public class ShapeletTransformation extends Operator {

    /**
     * The collection is expected to hold example sets, each treated as one time series per
     * numerical attribute, with examples in time order.
     */
    private InputPort collectionInputPort = getInputPorts().createPort("collection", IOObjectCollection.class);
    private InputPort shapeletModelInputPort = getInputPorts().createPort("shapelet model", ShapeletModel.class);
    private OutputPort featureVectorOutputPort = getOutputPorts().createPort("feature vector");
	private OutputPort originalCollectionOutputPort = getOutputPorts().createPort("original collection");
    private OutputPort originalShapeletModelOutputPort = getOutputPorts().createPort("original shapelet model");

    /**
     * The display text doubles as the parameter category value and as part of the generated column
     * names; getMetric maps the chosen text back to the constant.
     */
    public enum Metric {

        SQEUCLIDEAN("squared euclidean"),
        HAMMING("hamming"),
        CROSS_CORRELATION("cross correlation");

        private String text;

        Metric(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    /**
     * The display text is both the parameter category value and the key that getAggregationType
     * matches to pick the constant.
     */
    public enum AggregationType {

        MIN("minimum"),
        MAX("maximum"),
        STATS("descriptive statistics");

        private String text;

        AggregationType(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    // Parameter definitions
    public static final String PARAMETER_METRIC = "metric";
    public static final String PARAMETER_AGGREGATION = "aggregation";

    public ShapeletTransformation(OperatorDescription description) {
        super(description);

		// Requires at design time that the collection holds example sets, so a mismatch is flagged
		// before execution.
		collectionInputPort.addPrecondition(new CollectionPrecondition(new SimplePrecondition(collectionInputPort, new MetaData(ExampleSet.class))));

		getTransformer().addPassThroughRule(collectionInputPort, originalCollectionOutputPort);
        getTransformer().addPassThroughRule(shapeletModelInputPort, originalShapeletModelOutputPort);
		getTransformer().addGenerationRule(featureVectorOutputPort, ExampleSet.class);
		// The metadata rule adds only the ID attribute, because the distance columns depend on the
		// shapelet model that is only read at run time.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(featureVectorOutputPort) {
			@Override public MetaData modifyMetaData(ExampleSetMetaData emd) {
				emd.addAttribute(new AttributeMetaData("Metal Unit ID", Ontology.NOMINAL, "id"));
				return emd;
			}
		});
    }

    /**
     * Does the actual work.
     */
    @Override public void doWork() throws OperatorException {
        // Collect all the input variables.
        IOObjectCollection<ExampleSet> inputCollection = collectionInputPort.getData(IOObjectCollection.class);
		getProgress().setTotal(inputCollection.size());
		originalCollectionOutputPort.deliver(inputCollection);

        ShapeletModel shapeletModel = shapeletModelInputPort.getData(ShapeletModel.class);
        originalShapeletModelOutputPort.deliver(shapeletModel);
        // Parameters are stored as display text, so they are converted back to enum constants by
        // matching that text.
        Metric metric = this.getMetric(this.getParameterAsString(PARAMETER_METRIC));
        AggregationType aggregation = this.getAggregationType(this.getParameterAsString(PARAMETER_AGGREGATION));
        Set<String> shapeletModelKeys = shapeletModel.keys();
        List<Attribute> listOfAtts = new LinkedList<>();
        // The ID of each row is the index of its example set in the collection, stored as a
        // nominal value.
        Attribute idAttribute = AttributeFactory.createAttribute("Metal Unit ID", Ontology.NOMINAL);
		listOfAtts.add(idAttribute);
        // Appends the distance columns after the ID, in key order, two per shapelet for MIN or MAX
        // and seven for STATS.
        this.addAttributesToList(listOfAtts, metric, aggregation, shapeletModelKeys);
        ExampleSetBuilder builder = ExampleSets.from(listOfAtts);

        ExampleSet currentExampleSet;
        double[] row;
        List<Double> currentShapeletArray;
        double[] exampleData;

		for (int currentExampleSetNumber = 0; currentExampleSetNumber < inputCollection.size(); currentExampleSetNumber++) {
			// Progress is reported when the index is an exact multiple of a tenth of the size;
			// with 20 sets that is 0, 2, 4, ..., while with 7 sets only index 0 matches exactly.
			if (currentExampleSetNumber % (inputCollection.size() / 10.) == 0) {
				getProgress().setCompleted(currentExampleSetNumber);
			}

			currentExampleSet = null;
			try {
				// An element that is not an example set surfaces as a ClassCastException and is
				// reported as a user error naming its index.
				currentExampleSet = inputCollection.getElement(currentExampleSetNumber, false);
			} catch (ClassCastException e) {
				throw new UserError(this, "shapelet_extension.shapelet.not_example_set", currentExampleSetNumber);
			}
            // One slot per column: the ID first, then the aggregation values of each shapelet in
            // the same order as the columns.
            row = new double[listOfAtts.size()];

            int index = 0;
			// mapString registers the index string in the nominal mapping and returns its numeric
			// code, which is what the row stores.
			row[index] = idAttribute.getMapping().mapString(String.valueOf(currentExampleSetNumber));
            index++;
            for (String key : shapeletModelKeys) {
                Shapelet currentShapelet = shapeletModel.getShapelet(key);
                currentShapeletArray = shapeletModel.getValues(key);
                // Each shapelet names the attribute it was taken from; a missing attribute or a
                // non-numerical one stops the run with an error.
                Attribute attribute = currentExampleSet.getAttributes().get(currentShapelet.getAttributeName());


				if (attribute == null) {
					throw new UserError(this, "shapelet_extension.shapelet.attribute_not_in_example_set", currentExampleSetNumber, currentShapelet.getAttributeName());
				}
                if (!attribute.isNumerical()) {
                    throw new AttributeWrongTypeError(this, attribute, Ontology.NUMERICAL);
                }

                exampleData = getCurrentExampleData(currentExampleSet, attribute);
                int currentShapeletLength = currentShapeletArray.size();
                DescriptiveStatistics statistic = new DescriptiveStatistics();
                // There are size minus length plus one windows; 10 examples and a shapelet of
                // length 3 give start positions 0 to 7. A shapelet longer than the series gives no
                // windows, so the statistics stay empty and the aggregation yields NaN.
                for (int startPosition = 0; startPosition < (currentExampleSet.size() - currentShapeletLength + 1); startPosition++) {
                    statistic.addValue(getDistance(startPosition, exampleData, currentShapeletArray, metric));
                }
                // Values are written consecutively from index, so their count must match the
                // columns created for this shapelet.
                double[] aggregationResults = this.getAggregationResults(statistic, aggregation);
				for (double aggregationResult : aggregationResults) {
					row[index] = aggregationResult;
					index++;
                }
            }
            builder.addRow(row);
        }
		// The ID role is set after all rows are added, just before the example set is built.
		builder.withRole(idAttribute, "id");
        featureVectorOutputPort.deliver(builder.build());

		getProgress().complete();
	}

    /**
     * @param statistic
     *            the statistics object containing the distances for the current shapelet
     * @param aggregation
     *            the desired aggregation of the distances
     * @return an array with the aggregation values
     */
    private double[] getAggregationResults(DescriptiveStatistics statistic, AggregationType aggregation) {
        // An empty statistic gets NaN for every column of this shapelet, two for MIN or MAX and
        // seven for STATS, so the row keeps its length.
        if (statistic.getN() == 0 && (aggregation == AggregationType.MIN || aggregation == AggregationType.MAX)) {
            return new double[] { Double.NaN, Double.NaN };
        } else if (statistic.getN() == 0 && aggregation == AggregationType.STATS) {
            return new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        }

        double[] results = null;
        switch (aggregation) {
            case MIN:
                results = new double[2];
                // The start value lets any real distance replace it; the strict comparison keeps
                // the first position on ties, so distances [3, 1, 1] give [1, 1]. Position i is
                // the window start, since distances were added in start-position order.
                results[0] = Double.MAX_VALUE;
                results[1] = -1;

                for (int i = 0; i < statistic.getN(); i++) {
                    double d = statistic.getElement(i);
                    if (d < results[0]) {
                        results[0] = d;
                        results[1] = i;
                    }
                }
                return results;
            case MAX:
                results = new double[2];
                // Mirrors MIN with the most negative finite start value; ties again keep the
                // earliest window start.
                results[0] = -Double.MAX_VALUE;
                results[1] = -1;
                for (int i = 0; i < statistic.getN(); i++) {
                    double d = statistic.getElement(i);
                    if (d > results[0]) {
                        results[0] = d;
                        results[1] = i;
                    }
                }
                return results;
            case STATS:
                // The order Min, Max, Mean, Median, Std, Skew, Kurt matches the column order built
                // in addAttributesToList.
                results = new double[7];
                results[0] = statistic.getMin();
                results[1] = statistic.getMax();
                results[2] = statistic.getMean();
                results[3] = statistic.getPercentile(50);
                results[4] = statistic.getStandardDeviation();
                results[5] = statistic.getSkewness();
                results[6] = statistic.getKurtosis();
                break;
            default:
                throw new IllegalArgumentException("Provided aggregation method is not supported: " + aggregation);
        }
        return results;
    }

    /**
     * Calculates the distance between one shapelet and a part of the metal unit with the given metric
     *
     * @param startPosition
     *            start position of currently compared sub-time series
     * @param exampleData
     *            the example data of the current attribute
     * @param currentShapelet
     *            the currently selected shapelet
     * @return the distance between the sub-time series at the start position and the currently selected shapelet
     */
    private double getDistance(int startPosition, double[] exampleData, List<Double> currentShapelet, Metric metric) {
        // The caller only passes start positions where the whole shapelet fits inside exampleData.
        double distance = 0.0;
        for (int j = 0; j < currentShapelet.size(); j++) {
            switch (metric) {
                case SQEUCLIDEAN:
                    // Sum of squared differences; shapelet [1, 2] against window [2, 4] gives 1 +
                    // 4 = 5.
                    distance = distance + Math.pow(currentShapelet.get(j) - exampleData[startPosition + j], 2);
                    break;
                case HAMMING:
                    // The Double is unboxed for the comparison, so values are compared
                    // numerically; each mismatch adds 1/length, so one mismatch out of 4 gives
                    // 0.25.
                    if (currentShapelet.get(j) != exampleData[startPosition + j]) {
                        distance = distance + (1 / (double) currentShapelet.size());
                    }
                    break;
                case CROSS_CORRELATION:
                    // Sum of products; shapelet [1, 2] against window [2, 4] gives 2 + 8 = 10, so
                    // here a larger value means a closer match.
                    distance = distance + (currentShapelet.get(j) * exampleData[startPosition + j]);
                    break;
            }
        }
        return distance;
    }

    /**
     * Column names follow a different pattern for MIN than for MAX and STATS; position columns are
     * INTEGER, values REAL. The per-key column count must equal the array length returned by
     * getAggregationResults.
     */
    private List<Attribute> addAttributesToList(List<Attribute> listOfAtts, Metric metric,
            AggregationType aggregation, Set<String> shapeletModelKeys) {
        for (String key : shapeletModelKeys) {
            switch (aggregation) {
                case MIN:
                    listOfAtts.add(AttributeFactory.createAttribute("Minimum(" + metric + ") of " + key, Ontology.REAL));
                    listOfAtts.add(
                            AttributeFactory.createAttribute("Position Minimum(" + metric + ") of " + key, Ontology.INTEGER));
                    break;
                case MAX:
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Max " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " MaxPosition " + metric, Ontology.INTEGER));
                    break;
                case STATS:
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Min " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Max " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Mean " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Median " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Std " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Skew " + metric, Ontology.REAL));
                    listOfAtts.add(AttributeFactory.createAttribute(key + " Kurt " + metric, Ontology.REAL));
                    break;
            }
        }
        return listOfAtts;
    }

    /**
     * Get all the numerical example data for the given attribute depending on the actual iteration of the examples.
     *
     * @param exampleSet
     *            the current example set
     * @param attribute
     *            the current attribute
     * @return double[] with an entry for each example of the attribute
     */
    private double[] getCurrentExampleData(ExampleSet exampleSet, Attribute attribute) {
        // Values follow the example set's iteration order, which defines the time order the
        // shapelet is slid along.
        double[] exampleData = new double[exampleSet.size()];
        int i = 0;
        for (Example e : exampleSet) {
            exampleData[i] = e.getValue(attribute);
            i++;
        }
        return exampleData;
    }

    /**
     * Adds the parameter types of the operator.
     */
    @Override public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Default index 0 selects the first constant, so the defaults are squared euclidean and
        // minimum.
        types.add(new ParameterTypeCategory(PARAMETER_METRIC,
                "Metric used for calculating the distance of the sub time series and the shapelet candidates.",
                Arrays.stream(Metric.class.getEnumConstants()).map(Metric::toString).toArray(String[]::new), 0, false));
        types.add(new ParameterTypeCategory(PARAMETER_AGGREGATION,
                "Aggregation used for transforming the calculated distances into a feature vector.", Arrays
                .stream(AggregationType.class.getEnumConstants()).map(AggregationType::toString).toArray(String[]::new), 0, false));
        return types;
    }

    /**
     * Reverse lookup by display text; unmatched text throws IllegalArgumentException rather than
     * returning null.
     */
    private AggregationType getAggregationType(String text) {
        for (AggregationType type : AggregationType.values()) {
            if (text.equals(type.toString())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Aggregation type for String " + text + " could not be found.");
    }

    /**
     * Same reverse lookup as getAggregationType, applied to the metric parameter.
     */
    private Metric getMetric(String text) {
        for (Metric type : Metric.values()) {
            if (text.equals(type.toString())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Metric for String " + text + " could not be found.");
    }
}
