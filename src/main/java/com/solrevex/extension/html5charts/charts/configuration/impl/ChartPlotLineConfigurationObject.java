/*
 * Holds one line drawn across the plot at a value: its position, colour, width, line type,
 * optional text with rotation, and a text style. The defaults are value 0, width 1.0, a SOLID line
 * and a fresh text style, while colour, text and rotation start null. Line type and text style
 * cannot be set to null; the other fields can. Equality compares the doubles with Double.compare
 * and the rest with Objects.equals, which matches what the hash uses.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotLineConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotLineConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotLineConfigurationObject implements ChartPlotLineConfiguration {

	/**
	 * Primitive, so a line always has a position; a line whose value is never set sits at 0.
	 */
	private double value = 0;
	private String color;
	private double width = 1.0;
	private LineType lineType = LineType.SOLID;
	private String text;
	/**
	 * Boxed, so null means no rotation was chosen, which differs from 0.
	 */
	private Integer rotation;
	private ChartTextStyleConfiguration textStyle = new ChartTextStyleConfigurationObject();

	@Override
	public double getValue() {
		return value;
	}

	@Override
	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public String getColor() {
		return color;
	}

	@Override
	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public void setWidth(double width) {
		this.width = width;
	}

	@Override
	public LineType getLineType() {
		return lineType;
	}

	@Override
	public void setLineType(LineType lineType) {
		// null is ignored, so the section is never null
		if (lineType != null) {
			this.lineType = lineType;
		}
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Integer getRotation() {
		return rotation;
	}

	@Override
	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	@Override
	public ChartTextStyleConfiguration getTextStyle() {
		return textStyle;
	}

	@Override
	public void setTextStyle(ChartTextStyleConfiguration textStyle) {
		// null is ignored, so the section is never null
		if (textStyle != null) {
			this.textStyle = textStyle;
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
		ChartPlotLineConfigurationObject that = (ChartPlotLineConfigurationObject) o;
		// Double.compare makes NaN equal NaN and separates 0.0 from -0.0, the same way
		// Double.equals does. Objects.hash boxes these values, so equal objects still get equal
		// hashes.
		return Double.compare(value, that.value) == 0 &&
				Objects.equals(color, that.color) &&
				Double.compare(width, that.width) == 0 &&
				Objects.equals(lineType, that.lineType) &&
				Objects.equals(text, that.text) &&
				Objects.equals(rotation, that.rotation) &&
				Objects.equals(textStyle, that.textStyle);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, color, width, lineType, text, rotation, textStyle);
	}
}
