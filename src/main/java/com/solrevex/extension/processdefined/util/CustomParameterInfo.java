/*
 * Describes one inner operator parameter exposed by a custom operator, identified by operator name
 * and parameter key. Equality, hashing and ordering use only those two fields, so alias,
 * documentation, flags and dependency can change without affecting membership in sets or maps or
 * sort position. Sorting is by operator name first, then parameter key.
 */
package com.solrevex.extension.processdefined.util;

import com.solrevex.tools.container.Pair;

import java.util.Objects;

public class CustomParameterInfo implements Comparable<CustomParameterInfo> {

	private final String operator;
	private final String parameterKey;
	private String alias;
	private String documentation;
	private boolean optional;
	private boolean expert;
	/**
	 * Neither constructor sets this, so it stays null until setDependency is called.
	 */
	private Pair<String, String> dependency;

	public CustomParameterInfo(String operator, String parameterKey) {
		// The alias defaults to the parameter key, and the entry starts as not optional, not
		// expert, with no documentation.
		this(operator, parameterKey, parameterKey, null, false, false);
	}

	public CustomParameterInfo(String operator,
							   String parameterKey,
							   String alias,
							   String documentation,
							   boolean optional,
							   boolean expert) {
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.alias = alias;
		this.documentation = documentation;
		this.optional = optional;
		this.expert = expert;
	}

	@Override
	public String toString() {
		return operator + "." + parameterKey + ": " + alias;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CustomParameterInfo that = (CustomParameterInfo) o;
		return Objects.equals(operator, that.operator) &&
				Objects.equals(parameterKey, that.parameterKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(operator, parameterKey);
	}

	@Override
	public int compareTo(CustomParameterInfo o) {
		// compareTo returns 0 exactly when both operator and key are equal, which matches equals.
		int result = operator.compareTo(o.operator);
		if (result != 0) {
			return result;
		}
		return parameterKey.compareTo(o.parameterKey);
	}

	public String getParameter() {
		return parameterKey;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * Inserts an underscore between any character and a following capital, then lower-cases
	 * everything, e.g. "maxDepth" gives "max_depth"; matches do not overlap, so "ABC" gives
	 * "a_bc".
	 */
	public String getAlias() {
		// camelCase to lower_case
		return alias.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public Pair<String, String> getDependency() {
		return dependency;
	}

	public void setDependency(Pair<String, String> dependency) {
		this.dependency = dependency;
	}
}
