// Stand-in for the SolreVex Studio core: the performance criteria of a model or run, by name.
package com.solrevex.operator.performance;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.ResultObjectAdapter;

public class PerformanceVector extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, PerformanceCriterion> criteria = new LinkedHashMap<>();

	public void addCriterion(PerformanceCriterion criterion) {
		criteria.put(criterion.getName(), criterion);
	}

	public PerformanceCriterion getCriterion(String name) {
		return criteria.get(name);
	}

	/** The criterion named main, else the first criterion added, or null. */
	public PerformanceCriterion getMainCriterion() {
		if (mainCriterionName != null && criteria.containsKey(mainCriterionName)) {
			return criteria.get(mainCriterionName);
		}
		return criteria.isEmpty() ? null : criteria.values().iterator().next();
	}

	public PerformanceCriterion getCriterion(int index) {
		return new java.util.ArrayList<>(criteria.values()).get(index);
	}

	public String[] getCriteriaNames() {
		return criteria.keySet().toArray(new String[0]);
	}

	public int getSize() {
		return criteria.size();
	}

	@Override
	public String getName() {
		return "PerformanceVector";
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("PerformanceVector:");
		for (Map.Entry<String, PerformanceCriterion> entry : criteria.entrySet()) {
			text.append('\n').append(entry.getValue());
		}
		return text.toString();
	}

	private String mainCriterionName;

	public void setMainCriterionName(String name) {
		this.mainCriterionName = name;
	}
}
