package com.solrevex.extension.datastructure.problemcontext;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The schema adjustments of a use case, each under the name of the operator that made it. */
public class ProblemContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, SchemaAdjustmentContainer> adjustments = new LinkedHashMap<>();

	public void addOrUpdate(String name, SchemaAdjustmentContainer container) {
		adjustments.put(name, container);
	}

	public SchemaAdjustmentContainer get(String name) {
		return adjustments.get(name);
	}

	public Map<String, SchemaAdjustmentContainer> getAdjustments() {
		return adjustments;
	}

	public ProblemContext createClone() {
		ProblemContext clone = new ProblemContext();
		adjustments.forEach((name, container) -> clone.adjustments.put(name, container.createClone()));
		return clone;
	}
}
