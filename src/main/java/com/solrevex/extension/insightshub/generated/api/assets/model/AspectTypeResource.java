package com.solrevex.extension.insightshub.generated.api.assets.model;

import java.util.List;

/**
 * An aspect type: its id, name and variables.
 */
public class AspectTypeResource {

	private String id;
	private String name;
	private List<AspectVariable> variables;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<AspectVariable> getVariables() {
		return variables;
	}
}
