package com.solrevex.extension.datasearch.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The reply of the unconstrained and the correlation based search: the found relation as columns, each a list of the
 * column name followed by its values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JSONUnconstrainedAndCorrelationBasedResponse {

	private List<List<String>> relation;

	public List<List<String>> getRelation() {
		return relation;
	}

	public void setRelation(List<List<String>> relation) {
		this.relation = relation;
	}
}
