/*
 * Holds everything about one plot: the data columns it draws, extra columns keyed by name, a plot
 * type, the id of the y axis it uses, a stacking mode, and three nested sections for style,
 * type-specific options and aggregation. Every collection and section starts as a new object, and
 * the setters refuse null for them, so readers can walk nested getters without null checks; only
 * plotType and yAxisId may be null. Collection setters copy their input, while section setters
 * keep the given object itself. Equality and hash run through all eight fields and use the nested
 * sections' own equals.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration.StackingType;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotTypeSpecificConfiguration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotConfigurationObject implements ChartPlotConfiguration {

	/**
	 * Kept as a list copied as given, so order is preserved and duplicates stay.
	 */
	private List<String> columns = new ArrayList<>();
	/**
	 * LinkedHashMap keeps insertion order, so iterating the additional columns follows the order
	 * they were added; the setter copies into a new LinkedHashMap, which keeps the source map's
	 * iteration order.
	 */
	private Map<String, String> additionalColumns = new LinkedHashMap<>();
	private String plotType;
	/**
	 * Not checked here against any axis id; a value with no matching axis is stored as is.
	 */
	private String yAxisId;
	/**
	 * Starts at NONE, and the setter below keeps it from becoming null.
	 */
	private StackingType stackingType = StackingType.NONE;
	private ChartPlotStyleConfiguration styleConfiguration = new ChartPlotStyleConfigurationObject();
	private ChartPlotTypeSpecificConfiguration typeSpecificConfiguration = new ChartPlotTypeSpecificConfigurationObject();
	private ChartPlotAggregationConfiguration aggregationConfiguration = new ChartPlotAggregationConfigurationObject();

	@Override
	public List<String> getColumns() {
		return columns;
	}

	@Override
	public void setColumns(List<String> columns) {
		// null is ignored, so the section is never null
		if (columns != null) {
			// The copy detaches this plot from the caller's list, so later edits on either side
			// are not shared.
			this.columns = new ArrayList<>(columns);
		}
	}

	@Override
	public Map<String, String> getAdditionalColumns() {
		return additionalColumns;
	}

	@Override
	public void setAdditionalColumns(Map<String, String> additionalColumns) {
		// null is ignored, so the section is never null
		if (additionalColumns != null) {
			this.additionalColumns = new LinkedHashMap<>(additionalColumns);
		}
	}

	@Override
	public String getPlotType() {
		return plotType;
	}

	@Override
	public void setPlotType(String plotType) {
		this.plotType = plotType;
	}

	@Override
	public String getYAxisId() {
		return yAxisId;
	}

	@Override
	public void setYAxisId(String yAxisId) {
		this.yAxisId = yAxisId;
	}

	@Override
	public StackingType getStackingType() {
		return stackingType;
	}

	@Override
	public void setStackingType(StackingType stackingType) {
		// null is ignored, so the section is never null
		if (stackingType != null) {
			this.stackingType = stackingType;
		}
	}

	@Override
	public ChartPlotStyleConfiguration getStyleConfiguration() {
		return styleConfiguration;
	}

	@Override
	public void setStyleConfiguration(ChartPlotStyleConfiguration styleConfiguration) {
		// null is ignored, so the section is never null
		if (styleConfiguration != null) {
			// Stores the given object, not a copy, so the caller and this plot share it
			// afterwards.
			this.styleConfiguration = styleConfiguration;
		}
	}

	@Override
	public ChartPlotTypeSpecificConfiguration getTypeSpecificConfiguration() {
		return typeSpecificConfiguration;
	}

	@Override
	public void setTypeSpecificConfiguration(ChartPlotTypeSpecificConfiguration typeSpecificConfiguration) {
		// null is ignored, so the section is never null
		if (typeSpecificConfiguration != null) {
			this.typeSpecificConfiguration = typeSpecificConfiguration;
		}
	}

	@Override
	public ChartPlotAggregationConfiguration getAggregationConfiguration() {
		return aggregationConfiguration;
	}

	@Override
	public void setAggregationConfiguration(ChartPlotAggregationConfiguration aggregationConfiguration) {
		// null is ignored, so the section is never null
		if (aggregationConfiguration != null) {
			this.aggregationConfiguration = aggregationConfiguration;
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
		ChartPlotConfigurationObject that = (ChartPlotConfigurationObject) o;
		return Objects.equals(columns, that.columns) &&
				Objects.equals(additionalColumns, that.additionalColumns) &&
				Objects.equals(plotType, that.plotType) &&
				Objects.equals(yAxisId, that.yAxisId) &&
				Objects.equals(stackingType, that.stackingType) &&
				Objects.equals(styleConfiguration, that.styleConfiguration) &&
				Objects.equals(typeSpecificConfiguration, that.typeSpecificConfiguration) &&
				Objects.equals(aggregationConfiguration, that.aggregationConfiguration);
	}

	/**
	 * The hash spans the mutable nested sections, so editing any of them after the plot is used as
	 * a hash key changes its hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(columns, additionalColumns, plotType, yAxisId, stackingType, styleConfiguration, typeSpecificConfiguration, aggregationConfiguration);
	}
}
