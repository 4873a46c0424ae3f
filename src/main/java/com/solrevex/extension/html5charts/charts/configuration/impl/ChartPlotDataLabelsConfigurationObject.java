/*
 * Holds data label settings for a plot: whether labels show, a format string, a text style and a
 * filter section. Labels start disabled with no format, and style and filter start as fresh
 * default objects, which their setters keep non-null. The setters store the given section object
 * itself, so the caller still holds a reference into this configuration. Equality and hash cover
 * all four fields and use the style's and the filter's own equals.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelFilterConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotDataLabelsConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotDataLabelsConfigurationObject implements ChartPlotDataLabelsConfiguration {

	private boolean enabled = false;
	/**
	 * Null means no format was set; nothing here checks the string's syntax.
	 */
	private String format;
	private ChartTextStyleConfiguration style = new ChartTextStyleConfigurationObject();
	/**
	 * Created per instance, so each label section's filter starts disabled and is separate from
	 * every other section's filter.
	 */
	private ChartPlotDataLabelFilterConfiguration filter = new ChartPlotDataLabelFilterConfigurationObject();

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public ChartTextStyleConfiguration getStyle() {
		return style;
	}

	@Override
	public void setStyle(ChartTextStyleConfiguration style) {
		// null is ignored, so the section is never null
		if (style != null) {
			this.style = style;
		}
	}

	@Override
	public ChartPlotDataLabelFilterConfiguration getFilter() {
		return filter;
	}

	@Override
	public void setFilter(ChartPlotDataLabelFilterConfiguration filter) {
		// null is ignored, so the section is never null
		if (filter != null) {
			this.filter = filter;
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
		ChartPlotDataLabelsConfigurationObject that = (ChartPlotDataLabelsConfigurationObject) o;
		return enabled == that.enabled &&
				Objects.equals(format, that.format) &&
				Objects.equals(style, that.style) &&
				Objects.equals(filter, that.filter);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, format, style, filter);
	}
}
