package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A tree edge with the respective edge value definition
 */
public class DecisionTreeEdge {

	/** list of values, set if edge-by-value, null if an edge-by-range */
	private List<TreeValue> edgeValueList;
	/** range of values, set if edge-by-range, null if an edge-by-value */
	@JsonSerialize(using = AdvancedDecisionTreeSerialization.RangeJsonSerializer.class)
	@JsonDeserialize(using = AdvancedDecisionTreeSerialization.RangeJsonDeserializer.class)
	private EdgeValueRange<?> edgeValueRange;
	/** frequencies only set if edge-by-values */
	private List<ValueFrequency> edgeFrequenciesList;
	/** frequencies only set if edge-by-range */
	private List<ValueFrequency> edgeFrequenciesRange;


	private DecisionTree child;

	/**
	 * Default constructor for deserialization
	 */
	private DecisionTreeEdge() {
	}

	/**
	 * Creates an edge with either a list OR range of values
	 *
	 * @param edgeValueList
	 * 		list of values for edge-by-values, or {@code null}
	 * @param edgeValueRange
	 * 		range of values for edge-by-range, or {@code null}
	 * @param edgeFrequenciesList
	 *        list of frequencies for edge-by-values
	 * @param edgeFrequenciesRange
	 * 		    list of frequencies for edge-by-range
	 * @param child
	 * 		the child node matching the list or range of values
	 */
	public DecisionTreeEdge(List<TreeValue> edgeValueList, EdgeValueRange<?> edgeValueRange, List<ValueFrequency> edgeFrequenciesList, List<ValueFrequency> edgeFrequenciesRange, DecisionTree child) {
		// Only the value list may be null. The frequency lists below are copied unconditionally
		// and must be non-null.
		this.edgeValueList = edgeValueList == null ? null : new ArrayList<>(edgeValueList);
		this.edgeValueRange = edgeValueRange;
		this.edgeFrequenciesList = new ArrayList<>(edgeFrequenciesList);
		this.edgeFrequenciesRange = new ArrayList<>(edgeFrequenciesRange);
		this.child = child;
	}


	public List<ValueFrequency> getEdgeFrequenciesRange() {
		return edgeFrequenciesRange;
	}

	public List<ValueFrequency> getEdgeFrequenciesList() {
		return edgeFrequenciesList;
	}

	public List<TreeValue> getEdgeValueList() {
		return edgeValueList;
	}

	public EdgeValueRange<?> getEdgeValueRange() {
		return edgeValueRange;
	}

	public DecisionTree getChild() {
		return child;
	}

	/**
	 * The range takes precedence. With neither a range nor a value list set, this throws
	 * NullPointerException.
	 */
	@Override
	public String toString() {
		if (edgeValueRange != null) {
			return edgeValueRange.toString();
		}
		// For example, values 1, missing and other display as "1, ?, ###".
		return edgeValueList.stream().map(TreeValue::toDisplayString).collect(Collectors.joining(", "));
	}

}
