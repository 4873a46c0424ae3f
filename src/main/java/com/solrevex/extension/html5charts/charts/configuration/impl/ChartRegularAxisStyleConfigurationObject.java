/*
 * Holds the look of one regular axis. This covers the title text and style, label settings,
 * placement flags (opposite side, reversed, decimals allowed, visible), tick interval, axis color,
 * and grid line type, color and width. The nested sections and the grid line type start non-null
 * with defaults, and their setters ignore null. The plain object fields stay null until set,
 * meaning not configured. Equality and hash take every field in the same order, comparing the
 * nested sections by their own equals.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import java.util.Objects;

/**
 * Implementation of {@link ChartRegularAxisStyleConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartRegularAxisStyleConfigurationObject implements ChartRegularAxisStyleConfiguration {

	private String title;
	/**
	 * Each instance gets its own new text style and label section, so editing one axis's defaults
	 * does not touch another's.
	 */
	private ChartTextStyleConfiguration titleStyle = new ChartTextStyleConfigurationObject();
	private ChartAxisLabelsConfiguration labelConfiguration = new ChartAxisLabelsConfigurationObject();
	private boolean opposite = false;
	private boolean reversed = false;
	/**
	 * Decimals are allowed and the axis is shown by default; the other two flags default to false.
	 */
	private boolean decimalsAllowed = true;
	private boolean visible = true;
	/**
	 * Null means no fixed tick interval is set; as a Double it keeps that apart from any explicit
	 * value.
	 */
	private Double tickInterval;
	private String axisColor;
	/**
	 * Defaults to a solid grid line.
	 */
	private LineType gridLineType = LineType.SOLID;
	private String gridLineColor;
	private Double gridLineWidth;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public ChartTextStyleConfiguration getTitleStyle() {
		return titleStyle;
	}

	@Override
	public void setTitleStyle(ChartTextStyleConfiguration titleStyle) {
		// null is ignored, so the section is never null
		if (titleStyle != null) {
			// Stored as given, not copied: an axis handed another axis's title style object shares
			// its later changes.
			this.titleStyle = titleStyle;
		}
	}

	@Override
	public ChartAxisLabelsConfiguration getLabelConfiguration() {
		return labelConfiguration;
	}

	@Override
	public void setLabelConfiguration(ChartAxisLabelsConfiguration labelConfiguration) {
		// null is ignored, so the section is never null
		if (labelConfiguration != null) {
			// Also stored by reference, like the title style.
			this.labelConfiguration = labelConfiguration;
		}
	}

	@Override
	public boolean isOpposite() {
		return opposite;
	}

	@Override
	public void setOpposite(boolean opposite) {
		this.opposite = opposite;
	}

	@Override
	public boolean isReversed() {
		return reversed;
	}

	@Override
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	@Override
	public boolean isDecimalsAllowed() {
		return decimalsAllowed;
	}

	@Override
	public void setDecimalsAllowed(boolean decimalsAllowed) {
		this.decimalsAllowed = decimalsAllowed;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public Double getTickInterval() {
		return tickInterval;
	}

	@Override
	public void setTickInterval(Double tickInterval) {
		this.tickInterval = tickInterval;
	}

	@Override
	public String getAxisColor() {
		return axisColor;
	}

	@Override
	public void setAxisColor(String axisColor) {
		this.axisColor = axisColor;
	}

	@Override
	public LineType getGridLineType() {
		return gridLineType;
	}

	@Override
	public void setGridLineType(LineType gridLineType) {
		// null is ignored, so the section is never null
		if (gridLineType != null) {
			this.gridLineType = gridLineType;
		}
	}

	@Override
	public String getGridLineColor() {
		return gridLineColor;
	}

	@Override
	public void setGridLineColor(String gridLineColor) {
		this.gridLineColor = gridLineColor;
	}

	@Override
	public Double getGridLineWidth() {
		return gridLineWidth;
	}

	@Override
	public void setGridLineWidth(Double gridLineWidth) {
		this.gridLineWidth = gridLineWidth;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartRegularAxisStyleConfigurationObject that = (ChartRegularAxisStyleConfigurationObject) o;
		// Booleans are compared with == and nullable fields with Objects.equals, so two axes whose
		// titles are both null still match.
		return Objects.equals(title, that.title) &&
				Objects.equals(titleStyle, that.titleStyle) &&
				Objects.equals(labelConfiguration, that.labelConfiguration) &&
				opposite == that.opposite &&
				reversed == that.reversed &&
				decimalsAllowed == that.decimalsAllowed &&
				visible == that.visible &&
				Objects.equals(tickInterval, that.tickInterval) &&
				Objects.equals(axisColor, that.axisColor) &&
				Objects.equals(gridLineType, that.gridLineType) &&
				Objects.equals(gridLineColor, that.gridLineColor) &&
				Objects.equals(gridLineWidth, that.gridLineWidth);
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes the booleans. It lists the same fields as equals, so equal axes get
		// equal hashes.
		return Objects.hash(title, titleStyle, labelConfiguration, opposite, reversed, decimalsAllowed, visible, tickInterval, axisColor, gridLineType, gridLineColor, gridLineWidth);
	}
}
