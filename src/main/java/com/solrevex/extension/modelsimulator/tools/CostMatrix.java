package com.solrevex.extension.modelsimulator.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.tools.Tools;

/**
 * The gain of each prediction (row: predicted class, column: true class) of a classification. The initial
 * matrix counts a right prediction as 0 and a wrong one as -1, so the class with the highest summed gain is the
 * one with the fewest errors.
 */
public class CostMatrix implements Serializable, Cloneable {

	private static final long serialVersionUID = -3712286017455834812L;

	private static final double RIGHT = 0;

	private static final double WRONG = -1;

	private List<String> classes;

	private double[][] costs;

	private CostMatrix() {
		// just for serialization
	}

	public CostMatrix(List<String> classes) {
		this.classes = new ArrayList<>(classes);
		this.costs = new double[classes.size()][classes.size()];
		for (int p = 0; p < costs.length; p++) {
			for (int t = 0; t < costs.length; t++) {
				costs[p][t] = p == t ? RIGHT : WRONG;
			}
		}
	}

	public List<String> getClasses() {
		return classes;
	}

	public double getCost(String predictedClass, String trueClass) {
		return costs[classes.indexOf(predictedClass)][classes.indexOf(trueClass)];
	}

	public void setCost(String predictedClass, String trueClass, double cost) {
		costs[classes.indexOf(predictedClass)][classes.indexOf(trueClass)] = cost;
	}

	/** Whether every cost is still the initial one. */
	public boolean isInitialCosts() {
		for (int p = 0; p < costs.length; p++) {
			for (int t = 0; t < costs.length; t++) {
				if (costs[p][t] != (p == t ? RIGHT : WRONG)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Object clone() {
		CostMatrix clone = new CostMatrix(classes);
		for (int p = 0; p < costs.length; p++) {
			clone.costs[p] = costs[p].clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Cost matrix (rows: predicted, columns: true)\n");
		result.append('\t').append(String.join("\t", classes)).append('\n');
		for (int p = 0; p < costs.length; p++) {
			result.append(classes.get(p));
			for (double cost : costs[p]) {
				result.append('\t').append(Tools.formatIntegerIfPossible(cost));
			}
			result.append('\n');
		}
		return result.toString();
	}
}
