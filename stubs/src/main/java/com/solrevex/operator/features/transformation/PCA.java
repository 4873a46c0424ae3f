// Stand-in for the SolreVex Studio core: principal components of the numerical regular attributes (centred), which replace them as pc_1, pc_2, ...: enough to keep a share of the variance, a fixed number, or all.
package com.solrevex.operator.features.transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class PCA extends AbstractDataProcessing {

	public static final String[] REDUCTION_METHODS = { "none", "keep variance", "fixed number" };

	public PCA(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = new ArrayList<>();
		exampleSet.getAttributes().iterator().forEachRemaining(attribute -> {
			if (attribute.isNumerical()) {
				attributes.add(attribute);
			}
		});
		int rows = exampleSet.size();
		int columns = attributes.size();
		double[][] data = new double[rows][columns];
		int row = 0;
		for (Example example : exampleSet) {
			for (int j = 0; j < columns; j++) {
				data[row][j] = example.getValue(attributes.get(j));
			}
			row++;
		}
		for (int j = 0; j < columns; j++) {
			double mean = 0;
			for (double[] values : data) {
				mean += values[j] / rows;
			}
			for (double[] values : data) {
				values[j] -= mean;
			}
		}
		Matrix centred = new Matrix(data);
		Matrix covariance = centred.transpose().times(centred).times(1.0 / Math.max(1, rows - 1));
		EigenvalueDecomposition eigen = covariance.eig();
		double[] eigenvalues = eigen.getRealEigenvalues();
		Integer[] order = new Integer[columns];
		for (int j = 0; j < columns; j++) {
			order[j] = j;
		}
		java.util.Arrays.sort(order, (a, b) -> Double.compare(eigenvalues[b], eigenvalues[a]));
		int keep = components(eigenvalues, order);
		Set<String> removed = new HashSet<>();
		attributes.forEach(attribute -> removed.add(attribute.getName()));
		ExampleSet result = copy(exampleSet, removed, example -> true);
		Matrix vectors = eigen.getV();
		for (int k = 0; k < keep; k++) {
			Attribute component = AttributeFactory.createAttribute("pc_" + (k + 1), Ontology.REAL);
			List<Double> values = new ArrayList<>();
			for (double[] values1 : data) {
				double score = 0;
				for (int j = 0; j < columns; j++) {
					score += values1[j] * vectors.get(j, order[k]);
				}
				values.add(score);
			}
			result = com.solrevex.operator.preprocessing.filter.AttributeCopy.addColumn(result, component, values);
		}
		return result;
	}

	private int components(double[] eigenvalues, Integer[] order) throws OperatorException {
		String method = getParameterAsString("dimensionality_reduction");
		if (REDUCTION_METHODS[2].equals(method)) {
			return Math.min(getParameterAsInt("number_of_components"), order.length);
		}
		if (REDUCTION_METHODS[1].equals(method)) {
			double total = 0;
			for (double value : eigenvalues) {
				total += Math.max(0, value);
			}
			double threshold = getParameterAsDouble("variance_threshold");
			double cumulative = 0;
			for (int k = 0; k < order.length; k++) {
				cumulative += Math.max(0, eigenvalues[order[k]]);
				if (total == 0 || cumulative / total >= threshold) {
					return k + 1;
				}
			}
		}
		return order.length;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("dimensionality_reduction", "How many components are kept.",
				REDUCTION_METHODS, 1));
		types.add(new ParameterTypeDouble("variance_threshold", "The share of variance kept.", 0, 1, 0.95));
		types.add(new ParameterTypeInt("number_of_components", "The number of components kept.", 1, Integer.MAX_VALUE, 1));
		return types;
	}
}
