// Stand-in for the SolreVex Studio core: the definition of one operator parameter (key, default, range, conditions).
package com.solrevex.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.parameter.conditions.ParameterCondition;

public abstract class ParameterType implements Comparable<ParameterType>, Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String description;
	private boolean optional = true;
	private boolean expert;
	private boolean hidden;
	private boolean primary;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	public ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	/** Puts the type under another key (a copy shown under an alias, say). */
	public void setKey(String key) {
		this.key = key;
	}

	/** The conditions the type depends on (the list itself). */
	public List<ParameterCondition> getDependencyConditions() {
		return conditions;
	}

	/** The element naming the type's class and key. */
	public org.w3c.dom.Element getDefinitionAsXML(org.w3c.dom.Document document) {
		org.w3c.dom.Element element = document.createElement("parameterType");
		element.setAttribute("class", getClass().getName());
		element.setAttribute("key", key);
		return element;
	}

	/** Types are not made from their XML definitions here; callers copy them by hand instead. */
	public static ParameterType createType(org.w3c.dom.Element element) throws com.solrevex.tools.XMLException {
		throw new com.solrevex.tools.XMLException("Cannot make the parameter type " + element.getAttribute("class")
				+ " from its definition.");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	/** Whether every dependency condition holds, i.e. the parameter is shown and in force. */
	public boolean isDependencyConditionFulfilled() {
		for (ParameterCondition condition : conditions) {
			if (!condition.dependencyMet()) {
				return false;
			}
		}
		return true;
	}

	/** A parameter whose conditions hold and that has no default must be set. */
	public boolean isMandatory() {
		for (ParameterCondition condition : conditions) {
			if (condition.dependencyMet() && condition.becomeMandatory()) {
				return true;
			}
		}
		return !isOptional();
	}

	public abstract Object getDefaultValue();

	public abstract void setDefaultValue(Object defaultValue);

	/** Writes the type's own definition into its XML element (for types stored with a process). */
	protected void writeDefinitionToXML(org.w3c.dom.Element typeElement) {}

	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	public String toString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** Brings a newly set value into the stored form (e.g. clamps numbers to the range). */
	public String transformNewValue(String value) {
		return value;
	}

	public boolean isNumerical() {
		return false;
	}

	public String getRange() {
		return "";
	}

	@Override
	public int compareTo(ParameterType o) {
		return key.compareTo(o.key);
	}

	@Override
	public String toString() {
		return key;
	}
}
