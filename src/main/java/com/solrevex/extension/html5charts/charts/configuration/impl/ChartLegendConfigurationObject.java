/*
 * Holds legend settings: an on/off flag, an optional title, a layout, horizontal and vertical
 * placement, and a text style. A new legend is enabled, laid out horizontally, centered at the
 * bottom, and has a bold text style. The layout, alignment and style setters ignore null, so those
 * fields are never null, while the title may be.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartLegendConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartLegendConfigurationObject implements ChartLegendConfiguration {

	private boolean enabled = true;
	private String title;
	private Layout layout;
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;
	private ChartTextStyleConfiguration style;

	public ChartLegendConfigurationObject() {
		horizontalAlignment = HorizontalAlignment.CENTER;
		layout = Layout.HORIZONTAL;
		style = new ChartTextStyleConfigurationObject();
		// Bold is set on the legend's own style object; a style passed to setStyle replaces that
		// object whole, so boldness then depends only on the new style.
		style.setBold(true);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(final boolean enableTitle) {
		this.enabled = enableTitle;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(final String title) {
		// No null check here, so a null title is stored and later compared through Objects.equals.
		this.title = title;
	}

	@Override
	public Layout getLayout() {
		return layout;
	}

	@Override
	public void setLayout(final Layout layout) {
		if (layout != null) {
			this.layout = layout;
		}
	}

	@Override
	public ChartTextStyleConfiguration getStyle() {
		return style;
	}

	@Override
	public void setStyle(final ChartTextStyleConfiguration style) {
		if (style != null) {
			this.style = style;
		}
	}

	@Override
	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	@Override
	public void setHorizontalAlignment(final HorizontalAlignment alignment) {
		if (alignment != null) {
			this.horizontalAlignment = alignment;
		}
	}

	@Override
	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	@Override
	public void setVerticalAlignment(final VerticalAlignment alignment) {
		if (alignment != null) {
			this.verticalAlignment = alignment;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartLegendConfigurationObject that = (ChartLegendConfigurationObject) o;
		// name() on the layout and both alignments cannot hit null, because the defaults set them
		// and their setters refuse null.
		return enabled == that.enabled &&
				Objects.equals(title, that.title) &&
				Objects.equals(layout.name(), that.layout.name()) &&
				Objects.equals(horizontalAlignment.name(), that.horizontalAlignment.name()) &&
				Objects.equals(verticalAlignment.name(), that.verticalAlignment.name()) &&
				Objects.equals(style, that.style);
	}

	@Override
	public int hashCode() {
		// Hashes the same names and fields that equals compares, so equal legends hash alike.
		return Objects.hash(enabled, title, layout.name(), horizontalAlignment.name(), verticalAlignment.name(), style);
	}
}
