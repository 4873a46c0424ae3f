/*
 * Describes one parameter of a custom operator by operator name and parameter key. It also holds
 * an alias, documentation text, an optional flag and a dependency pair, which package-private
 * setters can change. Equality, hashing and ordering use only the operator and key.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.tools.container.Pair;

import java.util.Objects;

/**
 * An info about a parameter from the custom operator.
 *
 */
public class CustomParameterInfo implements Comparable<CustomParameterInfo> {

	private final String operator;
	private final String parameterKey;
	private String alias;

	private String documentation;

	private boolean optional;
	private Pair<String, String> dependency;

	CustomParameterInfo(String operator, String parameterKey) {
		// The alias defaults to the parameter key, there is no documentation and the parameter is
		// marked required.
		this(operator, parameterKey, parameterKey, null, false);
	}

	CustomParameterInfo(String operator, String parameterKey, String alias, String documentation, boolean optional) {
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.alias = alias;
		this.documentation = documentation;
		this.optional = optional;
	}

	@Override
	public String toString() {
		return operator + "." + parameterKey + ": " + alias;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CustomParameterInfo that = (CustomParameterInfo) o;
		// Alias, documentation, optional flag and dependency are ignored, so infos that differ
		// only in those are equal.
		return Objects.equals(operator, that.operator) &&
				Objects.equals(parameterKey, that.parameterKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(operator, parameterKey);
	}

	@Override
	public int compareTo(CustomParameterInfo o) {
		// Sorts by operator name first, then by parameter key, which agrees with equals.
		int result = operator.compareTo(o.operator);
		if(result != 0) {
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

	public String getAlias() {
		// Turns a camel-case alias into lower snake case by putting an underscore before each
		// uppercase letter that follows any character, so maxDepth and MaxDepth both become
		// max_depth.
		return alias.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
	}

	public String getDocumentation() {
		return documentation;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public boolean isOptional() {
		return optional;
	}

	void setOptional(boolean optional) {
		this.optional = optional;
	}

	public Pair<String, String> getDependency() {
		return dependency;
	}

	void setDependency(Pair<String, String> dependency) {
		this.dependency = dependency;
	}
}
