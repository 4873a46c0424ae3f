/*
 * Holds an example set together with one list of key/value weights per data point, its local
 * explanation, as a storable result object. The example set goes through dedicated JSON serializer
 * and deserializer classes, and the private no-argument constructor gives the JSON layer an empty
 * instance to fill.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.storage.hdf5.ExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.ExampleSetJsonSerializer;
import com.solrevex.tools.Tools;

import java.util.Collections;
import java.util.List;

/**
 * Contains data and corresponding local explanations.
 */
public class ExplainPredictionsIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = -7573647565275848089L;
	/**
	 * The example set is written and read by the hdf5 package's JSON serializer pair instead of
	 * default field handling.
	 */
	@JsonSerialize(using = ExampleSetJsonSerializer.class)
	@JsonDeserialize(using = ExampleSetJsonDeserializer.class)
	private ExampleSet data;
	private List<List<KeyAndValue>> allSortedWeights;

	private ExplainPredictionsIOObject() {
	}

	/**
	 * Constructor.
	 *
	 * @param data
	 * 		the data
	 * @param allSortedWeights
	 * 		the sorted weights for each data point
	 */
	public ExplainPredictionsIOObject(ExampleSet data, List<List<KeyAndValue>> allSortedWeights) {
		this.data = data;
		this.allSortedWeights = allSortedWeights;
	}

	public ExampleSet getData() {
		return data;
	}

	/**
	 * Get the weights as an unmodifiable list.
	 *
	 * @return the weights
	 */
	public List<List<KeyAndValue>> getWeights() {
		// A missing weight list is passed on as null, not as an empty list.
		if (allSortedWeights == null) {
			return null;
		}
		// Wraps without copying, so later changes to the stored list show through; only the outer
		// list is read-only.
		return Collections.unmodifiableList(allSortedWeights);
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("Local explanations for the data below.\n");
		if (allSortedWeights != null) {
			// The row count is the number of weight lists, for example three lists give "3
			// explained rows."; the line is left out when the weights are null.
			res.append(Tools.formatIntegerIfPossible(allSortedWeights.size(), 0, true)).append(" explained rows.\n\n");
		}
		res.append(data.toResultString());
		return res.toString();
	}
}
