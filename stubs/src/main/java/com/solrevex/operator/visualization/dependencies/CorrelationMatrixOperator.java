// Stand-in for the SolreVex Studio core: the Pearson correlations between the numerical attributes, as a matrix.
package com.solrevex.operator.visualization.dependencies;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class CorrelationMatrixOperator extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private final OutputPort matrixOutput = getOutputPorts().createPort("matrix");

	public CorrelationMatrixOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		List<Attribute> numerical = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNumerical()) {
				numerical.add(attribute);
			}
		}
		int n = numerical.size();
		double[][] values = new double[n][exampleSet.size()];
		for (int row = 0; row < exampleSet.size(); row++) {
			Example example = exampleSet.getExample(row);
			for (int a = 0; a < n; a++) {
				values[a][row] = example.getValue(numerical.get(a));
			}
		}
		double[][] correlations = new double[n][n];
		String[] names = new String[n];
		for (int a = 0; a < n; a++) {
			names[a] = numerical.get(a).getName();
			for (int b = 0; b < n; b++) {
				correlations[a][b] = correlation(values[a], values[b]);
			}
		}
		exampleSetOutput.deliver(exampleSet);
		matrixOutput.deliver(new NumericalMatrix("Correlation", names, correlations, true));
	}

	/** The Pearson correlation of the two attributes' values over the examples where both are present. */
	public static double correlation(ExampleSet exampleSet, Attribute first, Attribute second) {
		double[] x = new double[exampleSet.size()];
		double[] y = new double[exampleSet.size()];
		for (int row = 0; row < x.length; row++) {
			x[row] = exampleSet.getExample(row).getValue(first);
			y[row] = exampleSet.getExample(row).getValue(second);
		}
		return correlation(x, y);
	}

	/** The Pearson correlation over the places where both values are present (NaN where one side is constant). */
	public static double correlation(double[] x, double[] y) {
		double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
		for (int i = 0; i < x.length; i++) {
			if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
				n++;
				sx += x[i];
				sy += y[i];
				sxx += x[i] * x[i];
				syy += y[i] * y[i];
				sxy += x[i] * y[i];
			}
		}
		return (n * sxy - sx * sy) / Math.sqrt((n * sxx - sx * sx) * (n * syy - sy * sy));
	}
}
