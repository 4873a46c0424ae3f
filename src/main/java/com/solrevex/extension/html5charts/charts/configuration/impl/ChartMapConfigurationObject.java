/*
 * Holds map settings: a map key, whether navigation is allowed, and a border width. Navigation
 * starts allowed and the border width starts at 1.0, so JSON without those properties keeps those
 * values. Unknown JSON properties are skipped, and equality and hash cover all three fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartMapConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartMapConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartMapConfigurationObject implements ChartMapConfiguration {

	/**
	 * Left null until set; nothing here checks that it names a known map.
	 */
	private String mapKey;
	private boolean navigationAllowed = true;
	/**
	 * equals compares this with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ;
	 * hashCode boxes the value, which agrees with that.
	 */
	private double borderWidth = 1.0;

	@Override
	public String getMapKey() {
		return mapKey;
	}

	@Override
	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	@Override
	public boolean isNavigationAllowed() {
		return navigationAllowed;
	}

	@Override
	public void setNavigationAllowed(boolean navigationAllowed) {
		this.navigationAllowed = navigationAllowed;
	}

	@Override
	public double getBorderWidth() {
		return borderWidth;
	}

	@Override
	public void setBorderWidth(double borderWidth) {
		this.borderWidth = borderWidth;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartMapConfigurationObject that = (ChartMapConfigurationObject) o;
		return Objects.equals(mapKey, that.mapKey) &&
				navigationAllowed == that.navigationAllowed &&
				Double.compare(borderWidth, that.borderWidth) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mapKey, navigationAllowed, borderWidth);
	}
}
