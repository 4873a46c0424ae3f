/*
 * Adds to the regular axis settings the name of the column that feeds the x axis, which is null
 * until set. Equality and hash extend the inherited ones with that name.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartXAxisConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartXAxisConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartXAxisConfigurationObject extends ChartRegularAxisConfigurationObject implements ChartXAxisConfiguration {

	private String column;

	@Override
	public String getColumn() {
		return column;
	}

	@Override
	public void setColumn(String column) {
		this.column = column;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Because this check and the inherited one both use getClass, an x axis never equals a
		// plain regular axis, even with the same settings.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartXAxisConfigurationObject that = (ChartXAxisConfigurationObject) o;
		return super.equals(o) &&
				Objects.equals(column, that.column);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), column);
	}
}
