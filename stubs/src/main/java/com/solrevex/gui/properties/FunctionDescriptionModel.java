// Stand-in for the SolreVex Studio core: the functions of the expression editor by group, filtered by a part of their names; observers are told when the filter changes.
package com.solrevex.gui.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.solrevex.tools.AbstractObservable;
import com.solrevex.tools.expression.FunctionDescription;

public class FunctionDescriptionModel extends AbstractObservable<FunctionDescription> {

	private final Map<String, List<FunctionDescription>> model = new LinkedHashMap<>();
	private String filterNameString = "";

	public void addContent(List<FunctionDescription> descriptions) {
		for (FunctionDescription description : descriptions) {
			model.computeIfAbsent(description.getGroupName(), group -> new ArrayList<>()).add(description);
		}
		fireUpdate();
	}

	public void setFilterNameString(String filter) {
		this.filterNameString = filter == null ? "" : filter;
		fireUpdate();
	}

	public String getFilterNameString() {
		return filterNameString;
	}

	/** The groups with the functions whose name holds the filter (groups without any left out). */
	public Map<String, List<FunctionDescription>> getFilteredModel() {
		Map<String, List<FunctionDescription>> filtered = new LinkedHashMap<>();
		for (String group : model.keySet()) {
			List<FunctionDescription> functions = getFilteredModel(group);
			if (!functions.isEmpty()) {
				filtered.put(group, functions);
			}
		}
		return filtered;
	}

	public List<FunctionDescription> getFilteredModel(String group) {
		String part = filterNameString.toLowerCase(Locale.ENGLISH);
		List<FunctionDescription> functions = new ArrayList<>();
		for (FunctionDescription description : model.getOrDefault(group, List.of())) {
			if (description.getDisplayName().toLowerCase(Locale.ENGLISH).contains(part)) {
				functions.add(description);
			}
		}
		return functions;
	}
}
