/*
 * Holds axis label settings: whether labels show, a format string, a label interval and a text
 * style section. Fields start with defaults (enabled, interval 0, a fresh style), so an object
 * that Jackson builds from partial JSON keeps those values for any property that is absent, and
 * unknown properties are skipped. equals and hashCode cover every field and rely on the style's
 * own equality.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartAxisLabelsConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartAxisLabelsConfigurationObject implements ChartAxisLabelsConfiguration {

	private boolean enabled = true;
	private String format;
	private int labelInterval = 0;
	/**
	 * Each instance gets its own style object, so changing one label section's style never touches
	 * another's.
	 */
	private ChartTextStyleConfiguration style = new ChartTextStyleConfigurationObject();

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
	public int getLabelInterval() {
		return labelInterval;
	}

	@Override
	public void setLabelInterval(int labelInterval) {
		this.labelInterval = labelInterval;
	}

	@Override
	public ChartTextStyleConfiguration getStyle() {
		// Returns the stored style itself, so edits made through it change this object and its
		// equality.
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
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartAxisLabelsConfigurationObject that = (ChartAxisLabelsConfigurationObject) o;
		return enabled == that.enabled &&
				Objects.equals(format, that.format) &&
				labelInterval == that.labelInterval &&
				Objects.equals(style, that.style);
	}

	/**
	 * The hash includes the mutable style, so changing the style after this object is used as a
	 * hash key changes its hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(enabled, format, labelInterval, style);
	}
}
