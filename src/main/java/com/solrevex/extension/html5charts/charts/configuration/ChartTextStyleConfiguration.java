package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartTextStyleConfigurationObject;

/**
 * The style configuration of a text element.
 * 
 */
@JsonDeserialize(as = ChartTextStyleConfigurationObject.class)
public interface ChartTextStyleConfiguration {

	/**
	 * Get the HEX color for the text.
	 */
	String getColor();

	/**
	 * Set the HEX color for the text.
	 */
	void setColor(String color);

	/**
	 * Get the font size of the text in pixels.
	 */
	Integer getFontSize();

	/**
	 * Set the font size of the text in pixels.
	 */
	void setFontSize(Integer fontSize);

	/**
	 * Returns <tt>true</tt> if the bold text option is selected; <tt>false</tt> otherwise.
	 */
	boolean isBold();

	/**
	 * Set to <tt>true</tt> to select the bold text option; <tt>false</tt> otherwise.
	 */
	void setBold(boolean bold);

	/**
	 * Returns <tt>true</tt> if the italic text option is selected; <tt>false</tt> otherwise.
	 */
	boolean isItalic();

	/**
	 * Set to <tt>true</tt> to select the italic text option; <tt>false</tt> otherwise.
	 */
	void setItalic(boolean italic);

}
