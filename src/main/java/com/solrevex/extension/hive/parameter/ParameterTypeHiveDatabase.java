/*
 * Defines a single-value, non-numerical parameter type with no default value or range, which
 * collects names of other parameters it observes and returns them through the observer interface.
 */
package com.solrevex.extension.hive.parameter;

import com.google.common.collect.Lists;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import java.util.List;

import org.w3c.dom.Element;

public class ParameterTypeHiveDatabase extends ParameterTypeSingle implements ObserverParameterType {

	private static final long serialVersionUID = 6406018009156985538L;
	/**
	 * Starts empty and accepts duplicates; getObservedParameters returns this same list, not a
	 * copy.
	 */
	private List<String> observedParameters = Lists.newArrayList();
	
	public ParameterTypeHiveDatabase(Element element) throws XMLException {
		super(element);
	}

	/**
	 * Delegates to the two-argument constructor, then marks the parameter as expert.
	 */
	public ParameterTypeHiveDatabase(String key, String description, boolean expert) {
		this(key, description);
		setExpert(expert);
	}
	
	public ParameterTypeHiveDatabase(String key, String description) {
		super(key, description);
	}

	public void addObservedParameter(String parameterName) {
		observedParameters.add(parameterName);
	}
	
	/**
	 * Adds nothing to the type element.
	 */
	@Override
	protected void writeDefinitionToXML(Element typeElement) {
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public String getRange() {
		return null;
	}

	/**
	 * Ignores the value given, so getDefaultValue still returns null.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
	}

	@Override
	public List<String> getObservedParameters() {
		return observedParameters;
	}

}
