/*
 * Holds chart-wide settings: orientation and polar flags, a print flag, optional dimensions, a
 * zoom type and a nested style object. Fields start at their declared defaults, with width and
 * height null until set. The zoom type and style setters ignore null, so those two fields stay
 * non-null.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralStyleConfiguration;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartGeneralConfigurationObject implements ChartGeneralConfiguration {

	private boolean inverted = false;
	private boolean polar = false;
	private boolean optimizedForPrinting = false;
	/**
	 * Boxed so that null can mean unset; setWidth and setHeight accept null, and equals compares
	 * them through Objects.equals.
	 */
	private Integer width;
	private Integer height;
	private ZoomType zoomType = ZoomType.XY;
	private ChartGeneralStyleConfiguration styleConfig = new ChartGeneralStyleConfigurationObject();

	@Override
	public boolean isInverted() {
		return inverted;
	}

	@Override
	public void setInverted(final boolean inverted) {
		this.inverted = inverted;
	}

	@Override
	public boolean isPolar() {
		return polar;
	}

	@Override
	public void setPolar(final boolean polar) {
		this.polar = polar;
	}

	@Override
	public Integer getWidth() {
		return width;
	}

	@Override
	public void setWidth(final Integer width) {
		this.width = width;
	}

	@Override
	public Integer getHeight() {
		return height;
	}

	@Override
	public void setHeight(final Integer height) {
		this.height = height;
	}

	@Override
	public ZoomType getZoomType() {
		return zoomType;
	}

	@Override
	public void setZoomType(final ZoomType zoomType) {
		// Ignoring null keeps the XY default or the last value, which equals and hashCode rely on
		// when they call name().
		if (zoomType != null) {
			this.zoomType = zoomType;
		}
	}

	@Override
	public boolean isOptimizedForPrinting() {
		return optimizedForPrinting;
	}

	@Override
	public void setOptimizedForPrinting(final boolean optimizedForPrinting) {
		this.optimizedForPrinting = optimizedForPrinting;
	}

	@Override
	public ChartGeneralStyleConfiguration getStyle() {
		return styleConfig;
	}

	@Override
	public void setStyle(final ChartGeneralStyleConfiguration styleConfig) {
		if (styleConfig != null) {
			this.styleConfig = styleConfig;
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
		ChartGeneralConfigurationObject that = (ChartGeneralConfigurationObject) o;
		// Class equality is checked first, so an instance of a subclass never equals an instance
		// of this class.
		return inverted == that.inverted &&
				polar == that.polar &&
				optimizedForPrinting == that.optimizedForPrinting &&
				Objects.equals(width, that.width) &&
				Objects.equals(height, that.height) &&
				Objects.equals(zoomType.name(), that.zoomType.name()) &&
				Objects.equals(styleConfig, that.styleConfig);
	}

	@Override
	public int hashCode() {
		// Uses zoomType.name() just as equals does, so equal objects hash alike.
		return Objects.hash(inverted, polar, optimizedForPrinting, width, height, zoomType.name(), styleConfig);
	}
}
