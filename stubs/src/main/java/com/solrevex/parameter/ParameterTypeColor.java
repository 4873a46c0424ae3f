// Stand-in for the SolreVex Studio core: a colour parameter, kept as the text "red,green,blue".
package com.solrevex.parameter;

import java.awt.Color;

public class ParameterTypeColor extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeColor(String key, String description, Color defaultValue) {
		super(key, description, color2String(defaultValue));
	}

	public static String color2String(Color color) {
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}

	/** The colour of a text "red,green,blue"; black for a missing or unreadable text. */
	public static Color string2Color(String text) {
		String[] parts = text == null ? new String[0] : text.split(",");
		try {
			return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		} catch (RuntimeException e) {
			return Color.BLACK;
		}
	}
}
