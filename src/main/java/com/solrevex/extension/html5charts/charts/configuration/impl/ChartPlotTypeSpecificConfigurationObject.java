/*
 * Stores the free-form settings of one plot type as a key-to-value map that keeps insertion order.
 * Single keys are read and written through getValue and setValue, and the whole map through
 * getConfiguration and setConfiguration. Equality and hash depend only on the map's contents.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotTypeSpecificConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotTypeSpecificConfiguration}: the settings of a plot type, by key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotTypeSpecificConfigurationObject implements ChartPlotTypeSpecificConfiguration {

	/**
	 * Because this is a LinkedHashMap, putting an existing key replaces its value but keeps its
	 * place. So setValue("a",1), setValue("b",2), setValue("a",3) iterates as a=3, b=2.
	 */
	private Map<String, Object> configuration = new LinkedHashMap<>();

	@Override
	public Object getValue(String key) {
		// A missing key and a key mapped to null both give null.
		return configuration.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		configuration.put(key, value);
	}

	@Override
	public Map<String, Object> getConfiguration() {
		// Returns the live map, not a copy, so keys removed or added through it change this
		// configuration.
		return configuration;
	}

	@Override
	public void setConfiguration(Map<String, Object> configurationAsMap) {
		// null is ignored, so the map is never null
		if (configurationAsMap != null) {
			// The given map is copied, so later changes to the caller's map do not reach this
			// configuration; the copy keeps the given map's iteration order.
			configuration = new LinkedHashMap<>(configurationAsMap);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Objects.equals(configuration, ((ChartPlotTypeSpecificConfigurationObject) o).configuration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(configuration);
	}
}
