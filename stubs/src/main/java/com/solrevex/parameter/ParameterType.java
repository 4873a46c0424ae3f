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

	public java.util.Collection<ParameterCondition> getDependencyConditions() {
		return java.util.Collections.unmodifiableList(conditions);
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

	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	public String toString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** The value with the process's macros replaced. */
	public String substituteMacros(String parameterValue, com.solrevex.MacroHandler mh) throws UndefinedParameterError {
		return mh.resolveMacros(parameterValue);
	}

	/** The value with the operator's predefined macros replaced; the stand-in has none beyond the process's. */
	public String substitutePredefinedMacros(String parameterValue, com.solrevex.operator.Operator operator)
			throws UndefinedParameterError {
		return parameterValue;
	}

	/** Writes the type's own definition into its XML element (nothing by default). */
	protected void writeDefinitionToXML(org.w3c.dom.Element typeElement) {
		// no definition beyond key and description
	}

	/** Brings a newly set value into the stored form (e.g. clamps numbers to the range). */
	public String transformNewValue(String value) {
		return value;
	}

	/** The value as a process XML element: parameter with key and value (the default where the value is null). */
	public org.w3c.dom.Element getXML(String key, String value, boolean hideDefault, org.w3c.dom.Document doc) {
		org.w3c.dom.Element element = doc.createElement("parameter");
		element.setAttribute("key", key);
		String text = value != null ? value : getDefaultValueAsString();
		if (text != null && !(hideDefault && value == null)) {
			element.setAttribute("value", text);
		}
		return element;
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
