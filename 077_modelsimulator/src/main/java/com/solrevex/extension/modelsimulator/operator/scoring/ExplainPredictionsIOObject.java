/*
 * Holds the outcome of a prediction explanation run: the explained example set and, for each row,
 * a list of attribute and weight pairs, both returned by getters for display code. Its text form
 * states how many rows were explained and then appends the data's result string.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Tools;

import java.util.List;

/**
 * SolreVex result object for local explanations of predictions.
 *
 *
 */
public class ExplainPredictionsIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = -7573647565275848089L;
	private ExampleSet data;
	private List<List<KeyAndValue>> allSortedWeights;

	public ExplainPredictionsIOObject(ExampleSet data, List<List<KeyAndValue>> allSortedWeights) {
		this.data = data;
		this.allSortedWeights = allSortedWeights;
	}

	/**
	 * @return the data
	 */
	public ExampleSet getData() {
		return data;
	}

	/**
	 * @return the weights
	 */
	public List<List<KeyAndValue>> getWeights() {
		return allSortedWeights;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Local explanations for the data below.\n");
		// The row count comes from the size of the weights list, not from the data, so it reports
		// one entry per explained row.
		builder.append(Tools.formatIntegerIfPossible(allSortedWeights.size(), 0, true) + " explained rows.\n\n");
		builder.append(data.toResultString());
		return builder.toString();
	}

}
