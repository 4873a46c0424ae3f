package com.solrevex.extension.html5charts.gui.chart.configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Helpers of the chart configuration panels: number fields, fields with a reset button, and the colors of the
 * configuration, written as {@code rgba(r,g,b,a)} (alpha from 0 to 1) and read from that form or {@code #rrggbb}.
 */
public enum ChartConfigGUIUtilities {

	INSTANCE;

	private static final Pattern RGBA = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

	/**
	 * Keeps the field's text a number of the given type within [min, max], or empty: when the focus leaves it, text
	 * that is no number is cleared and a number outside the range is set to the nearest bound.
	 */
	public void setNumericInputVerifier(JTextField field, double min, double max, Class<? extends Number> type) {
		field.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(JComponent input) {
				String text = ((JTextField) input).getText().trim();
				if (text.isEmpty()) {
					return true;
				}
				Double value = parse(text);
				return value != null && value >= min && value <= max;
			}

			@Override
			public boolean shouldYieldFocus(JComponent input) {
				if (!verify(input)) {
					JTextField textField = (JTextField) input;
					Double value = parse(textField.getText().trim());
					textField.setText(value == null ? "" : format(Math.max(min, Math.min(max, value))));
				}
				return true;
			}

			private Double parse(String text) {
				try {
					return type == Integer.class ? (double) Integer.parseInt(text) : Double.parseDouble(text);
				} catch (NumberFormatException e) {
					return null;
				}
			}

			private String format(double value) {
				return type == Integer.class ? String.valueOf((int) value) : String.valueOf(value);
			}
		});
	}

	/**
	 * @return the field with a reset button beside it, which clears the field and runs the reset
	 */
	public JComponent createResettableTextFieldComponent(JTextField field, Runnable onReset) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(field, BorderLayout.CENTER);
		JLabel resetLabel = new JLabel(AbstractConfigPanel.RESET_COLOR_ICON);
		if (AbstractConfigPanel.RESET_COLOR_ICON == null) {
			resetLabel.setText("x");
		}
		resetLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				field.setText("");
				onReset.run();
			}
		});
		panel.add(resetLabel, BorderLayout.EAST);
		return panel;
	}

	/**
	 * @return the color, or {@code null} for null or text that is no color
	 */
	public Color convertStringToColor(String color) {
		if (color == null) {
			return null;
		}
		String text = color.trim();
		try {
			if (text.startsWith("#") && text.length() == 7) {
				return new Color(Integer.parseInt(text.substring(1), 16));
			}
			Matcher matcher = RGBA.matcher(text.toLowerCase(Locale.ENGLISH));
			if (matcher.matches()) {
				float alpha = matcher.group(4) != null ? Float.parseFloat(matcher.group(4)) : 1f;
				return new Color(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
						Integer.parseInt(matcher.group(3)), Math.round(Math.max(0, Math.min(1, alpha)) * 255));
			}
		} catch (IllegalArgumentException e) {
			// no color
		}
		return null;
	}

	/**
	 * @return the color as {@code rgba(r,g,b,a)}, or {@code null} for null
	 */
	public String convertColorToString(Color color) {
		if (color == null) {
			return null;
		}
		return "rgba(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ","
				+ Math.round(color.getAlpha() / 255d * 100) / 100d + ")";
	}
}
