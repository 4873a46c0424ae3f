// Stand-in for the SolreVex Studio core: the documentation of one operator (names, tags, synopsis, text).
package com.solrevex.tools.documentation;

import java.util.ArrayList;
import java.util.List;

public class OperatorDocumentation {

	private final String key;

	private String name;

	private String shortName;

	private List<String> tags = new ArrayList<>();

	private String documentation;

	private String synopsis;

	public OperatorDocumentation(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = new ArrayList<>(tags);
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}
}
