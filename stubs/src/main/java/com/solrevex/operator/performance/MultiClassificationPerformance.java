// Stand-in for the SolreVex Studio core: accuracy (type 0) or classification error (type 1) over a confusion matrix of label against prediction.
package com.solrevex.operator.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class MultiClassificationPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	public static final int ACCURACY = 0;
	public static final int ERROR = 1;

	private final int type;
	private String[] classNames = new String[0];
	private double[][] counter = new double[0][0];
	private Attribute label;
	private Attribute prediction;

	public MultiClassificationPerformance(int type) {
		this.type = type;
	}

	/** The classes are the label's values; counter[label][prediction] counts the examples. */
	public void startCounting(ExampleSet exampleSet, boolean useExampleWeights) {
		label = exampleSet.getAttributes().getLabel();
		prediction = exampleSet.getAttributes().getPredictedLabel();
		classNames = label.getMapping().getValues().toArray(new String[0]);
		counter = new double[classNames.length][classNames.length];
	}

	public void countExample(Example example) {
		int labelIndex = indexOf(example.getNominalValue(label));
		int predictionIndex = indexOf(example.getNominalValue(prediction));
		if (labelIndex >= 0 && predictionIndex >= 0) {
			counter[labelIndex][predictionIndex]++;
		}
	}

	private int indexOf(String value) {
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public String[] getClassNames() {
		return classNames;
	}

	public double[][] getCounter() {
		return counter;
	}

	@Override
	public String getName() {
		return type == ACCURACY ? "accuracy" : "classification_error";
	}

	@Override
	public boolean formatPercent() {
		return true;
	}

	@Override
	public double getFitness() {
		return type == ACCURACY ? getAverage() : -getAverage();
	}

	@Override
	public double getAverage() {
		double correct = 0;
		double total = 0;
		for (int i = 0; i < counter.length; i++) {
			for (int j = 0; j < counter.length; j++) {
				total += counter[i][j];
				if (i == j) {
					correct += counter[i][j];
				}
			}
		}
		double accuracy = total == 0 ? Double.NaN : correct / total;
		return type == ACCURACY ? accuracy : 1 - accuracy;
	}
}
