/*
 * Declares the placement settings for plot data labels: horizontal and vertical alignment, anchor
 * point, x and y offsets, rotation and whether labels may overlap. Jackson deserializes this
 * interface as ChartPlotDataLabelPositionConfigurationObject.
 */
package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.AnchorPoint;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotDataLabelPositionConfigurationObject;

@JsonDeserialize(as = ChartPlotDataLabelPositionConfigurationObject.class)
public interface ChartPlotDataLabelPositionConfiguration {

	HorizontalAlignment getHorizontalAlignment();
	void setHorizontalAlignment(HorizontalAlignment horizontalAlignment);

	VerticalAlignment getVerticalAlignment();
	void setVerticalAlignment(VerticalAlignment verticalAlignment);

	AnchorPoint getAnchorPoint();
	void setAnchorPoint(AnchorPoint anchorPoint);

	int getXOffset();

	void setXOffset(int xOffset);

	int getYOffset();

	void setYOffset(int yOffset);

	/**
	 * Rotation is a boxed Integer, so unlike the int offsets it can be null.
	 */
	Integer getRotation();

	void setRotation(Integer rotation);

	boolean isOverlapAllowed();

	void setOverlapAllowed(boolean allowoverlap);
}
