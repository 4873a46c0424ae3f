/*
 * Holds the text look used by other sections. The color and font size stay null until set, and the
 * bold and italic flags default to false. When Jackson reads it, unknown properties are skipped.
 * Equality and hash cover all four fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartTextStyleConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartTextStyleConfigurationObject implements ChartTextStyleConfiguration {

	private String color;
	/**
	 * Null means no font size was set, which an int field could not express.
	 */
	private Integer fontSize;
	private boolean bold = false;
	private boolean italic = false;

	@Override
	public String getColor() {
		return color;
	}

	@Override
	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public Integer getFontSize() {
		return fontSize;
	}

	@Override
	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	@Override
	public boolean isBold() {
		return bold;
	}

	@Override
	public void setBold(boolean bold) {
		this.bold = bold;
	}

	@Override
	public boolean isItalic() {
		return italic;
	}

	@Override
	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartTextStyleConfigurationObject that = (ChartTextStyleConfigurationObject) o;
		// Two fresh objects are equal: both colors and sizes are null and all flags are false.
		return Objects.equals(color, that.color) &&
				Objects.equals(fontSize, that.fontSize) &&
				bold == that.bold &&
				italic == that.italic;
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, fontSize, bold, italic);
	}
}
