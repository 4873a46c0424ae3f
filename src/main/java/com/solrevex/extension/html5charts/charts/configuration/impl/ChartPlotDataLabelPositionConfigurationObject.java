/*
 * Holds where a data label sits: horizontal and vertical alignment, an anchor point, x and y
 * offsets, an optional rotation, and whether labels may overlap. Alignment, anchor and rotation
 * start null and their setters accept null, so an unset value means none was chosen rather than a
 * default. The offsets start at 0 and overlap starts disallowed. Unlike the sibling classes, no
 * setter here guards against null, and equality and hash cover all seven fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelPositionConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.AnchorPoint;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotDataLabelPositionConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotDataLabelPositionConfigurationObject implements ChartPlotDataLabelPositionConfiguration {

	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;
	/**
	 * One of LEFT, CENTER or RIGHT, or null when not set.
	 */
	private AnchorPoint anchorPoint;
	/**
	 * Primitive ints, so an offset can never be unset; 0 serves as the default.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	/**
	 * Boxed, so null can mark that no rotation was given, which differs from an explicit 0.
	 */
	private Integer rotation;
	private boolean overlapAllowed = false;

	@Override
	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	@Override
	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	@Override
	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	@Override
	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}

	@Override
	public void setAnchorPoint(AnchorPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	@Override
	public int getXOffset() {
		return xOffset;
	}

	@Override
	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	@Override
	public int getYOffset() {
		return yOffset;
	}

	@Override
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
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
	public boolean isOverlapAllowed() {
		return overlapAllowed;
	}

	@Override
	public void setOverlapAllowed(boolean overlapAllowed) {
		this.overlapAllowed = overlapAllowed;
	}

	/**
	 * Uses Objects.equals for the nullable fields and == for the primitive ints and the boolean;
	 * enums compare by identity either way.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartPlotDataLabelPositionConfigurationObject that = (ChartPlotDataLabelPositionConfigurationObject) o;
		return Objects.equals(horizontalAlignment, that.horizontalAlignment) &&
				Objects.equals(verticalAlignment, that.verticalAlignment) &&
				Objects.equals(anchorPoint, that.anchorPoint) &&
				xOffset == that.xOffset &&
				yOffset == that.yOffset &&
				Objects.equals(rotation, that.rotation) &&
				overlapAllowed == that.overlapAllowed;
	}

	@Override
	public int hashCode() {
		return Objects.hash(horizontalAlignment, verticalAlignment, anchorPoint, xOffset, yOffset, rotation, overlapAllowed);
	}
}
