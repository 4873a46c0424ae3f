package com.solrevex.extension.saas_migration.migrationgui.tools;

import com.solrevex.extension.saas_migration.migrationgui.tools.ui.ButtonUI;
import com.solrevex.extension.saas_migration.migrationgui.tools.ui.FocusBorderListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Provides methods for common components like buttons or banners with our default style.
 */
public class CommonComponents {

	/**
	 * One listener instance is shared by all styled fields. It keeps no per-component state, only
	 * fixed border suppliers.
	 */
	private static final FocusListener FOCUS_BORDER = new FocusBorderListener();
	/**
	 * 8 px padding at top and bottom, 30 px at left and right.
	 */
	private static final Border BUTTON_BORDER = BorderFactory.createEmptyBorder(8, 30, 8, 30);

	/** Creates the SolreVex banner. */
	public static JLabel createSolreVexBanner() {
		return ImageTools.createSVGImageComponent("img/cloud-banner.svg", 339, 38);
	}

	/** Creates a button with the primary button style. */
	public static JButton createStyledButton(String text) {
		JButton button = new JButton(text);
		button.setBorder(BUTTON_BORDER);
		button.setBackground(Colors.ALTAIR_LIGHT_BLUE);
		button.setForeground(Color.WHITE);
		button.setUI(new ButtonUI());
		Fonts.setBoldFont(button);
		button.setRolloverEnabled(true);
		return button;
	}

	/** Creates a button with the secondary button style. */
	public static JButton createSecondaryStyledButton(String text) {
		JButton button = new JButton(text);
		button.setBorder(BUTTON_BORDER);
		button.setBackground(Colors.GRAY_3);
		button.setForeground(Colors.RM_DARK_BLUE);
		button.setUI(new ButtonUI(Color.WHITE));
		Fonts.setBoldFont(button);
		button.setRolloverEnabled(true);
		return button;
	}

	/** Creates a text field with the default style. */
	public static JTextField createTextField() {
		JTextField textField = new JTextField();
		// A minimum of 200 x 21 px keeps the field usable in layouts that shrink to minimum size.
		textField.setMinimumSize(new Dimension(200, 21));
		// Starts with the same gray border that FOCUS_BORDER sets on focus lost, so the look does
		// not jump.
		textField.setBorder(BorderFactory.createLineBorder(Colors.RM_BORDER_GRAY));
		Fonts.setRegularFont(textField);
		textField.addFocusListener(FOCUS_BORDER);
		return textField;
	}

	/** Creates a combobox with the default style. */
	public static <T> JComboBox<T> createStyledComboBox() {
		JComboBox<T> comboBox = new JComboBox<>();
		Fonts.setRegularFont(comboBox);
		comboBox.setEditable(false);
		// No border is set here, so the combo box keeps its default border until the first focus
		// change replaces it.
		comboBox.addFocusListener(FOCUS_BORDER);
		return comboBox;
	}

	/** Creates a multiline text area with the default style. Tab moves the focus to the next component. */
	public static JTextArea createStyledTextArea() {
		// Preferred size of 5 rows by 20 columns.
		JTextArea textArea = new JTextArea(5, 20);
		textArea.setBorder(BorderFactory.createLineBorder(Colors.RM_BORDER_GRAY));
		textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Tab moves focus to the next component, and the pressed event is consumed rather
				// than passed on to the text area.
				if (e.getKeyChar() == '\t') {
					e.getComponent().transferFocus();
					e.consume();
				}
			}
		});

		Fonts.setRegularFont(textArea);
		textArea.addFocusListener(FOCUS_BORDER);
		return textArea;
	}

	/** Creates a regular label.
	 *
	 * @param text on the label
	 */
	public static JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		Fonts.setRegularFont(label);
		return label;
	}

	/** Creates a label with the headline style
	 *
	 * @param text the text for the label
	 */
	public static JLabel createBigLabel(String text) {
		JLabel label = new JLabel(text);
		Fonts.setSemiboldFont(label);
		// The size is derived after the font change, because setSemiboldFont keeps the old size.
		// 20 pt is applied last.
		label.setFont(label.getFont().deriveFont(20f));
		return label;
	}
}
