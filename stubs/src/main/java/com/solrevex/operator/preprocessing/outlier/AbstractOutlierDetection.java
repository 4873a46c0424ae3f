// Stand-in for the SolreVex Studio core: outlier detections; they add the special attribute "outlier" computed from the Euclidean distances of the numerical attributes.
package com.solrevex.operator.preprocessing.outlier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

public abstract class AbstractOutlierDetection extends AbstractExampleSetProcessing {

	public AbstractOutlierDetection(OperatorDescription description) {
		super(description);
	}

	/** The value of the outlier attribute of each example, from the examples' pairwise distances. */
	protected abstract void setOutliers(ExampleSet exampleSet, double[][] distances, Attribute outlier) throws OperatorException;

	/** The type of the outlier attribute. */
	protected abstract int getOutlierType();

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> numerical = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNumerical()) {
				numerical.add(attribute);
			}
		}
		int n = exampleSet.size();
		double[][] points = new double[n][numerical.size()];
		for (int i = 0; i < n; i++) {
			Example example = exampleSet.getExample(i);
			for (int j = 0; j < numerical.size(); j++) {
				double value = example.getValue(numerical.get(j));
				points[i][j] = Double.isNaN(value) ? 0 : value;
			}
		}
		double[][] distances = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				double sum = 0;
				for (int d = 0; d < numerical.size(); d++) {
					double diff = points[i][d] - points[j][d];
					sum += diff * diff;
				}
				distances[i][j] = distances[j][i] = Math.sqrt(sum);
			}
		}
		Attribute outlier = AttributeFactory.createAttribute(Attributes.OUTLIER_NAME, getOutlierType());
		exampleSet.getExampleTable().addAttribute(outlier);
		exampleSet.getAttributes().setSpecialAttribute(outlier, Attributes.OUTLIER_NAME);
		setOutliers(exampleSet, distances, outlier);
		return exampleSet;
	}

	/** The distance of example i to its k-th nearest other example. */
	protected static double kDistance(double[][] distances, int i, int k) {
		double[] others = new double[distances.length - 1];
		for (int j = 0, o = 0; j < distances.length; j++) {
			if (j != i) {
				others[o++] = distances[i][j];
			}
		}
		Arrays.sort(others);
		return others.length == 0 ? 0 : others[Math.min(k, others.length) - 1];
	}
}
