/*
 * Defines a single-value, non-numerical parameter type with no default or range, which collects
 * observed parameter names like the database type but has no expert-flag constructor and keeps the
 * inherited XML writing.
 */
package com.solrevex.extension.hive.parameter;

import com.google.common.collect.Lists;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import java.util.List;

import org.w3c.dom.Element;

public class ParameterTypeHiveTable extends ParameterTypeSingle implements ObserverParameterType {

	private static final long serialVersionUID = 5512460664454788462L;
	/**
	 * Filled only through addObservedParameter; getObservedParameters returns this list itself, so
	 * callers share it.
	 */
	private List<String> observedParameters = Lists.newArrayList();
	
	public ParameterTypeHiveTable(Element element) throws XMLException {
		super(element);
	}

	public ParameterTypeHiveTable(String key, String description) {
		super(key, description);
	}

	public void addObservedParameter(String parameterName) {
		observedParameters.add(parameterName);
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
	 * Discards the value; getDefaultValue always returns null.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
	}

	@Override
	public List<String> getObservedParameters() {
		return observedParameters;
	}

}
