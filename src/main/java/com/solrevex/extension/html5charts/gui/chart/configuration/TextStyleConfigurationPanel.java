/*
 * Edits the font size, color, bold and italic settings of a text style, and each control writes
 * straight into the ChartTextStyleConfiguration. Every change fires firePlotChangedEvent for
 * plotIndex when it is zero or more, and fireSettingChangedEvent otherwise. The font size is
 * committed on permanent focus loss, on Enter or through the reset button of the resettable field.
 * Focus loss and reset fire only when the stored value actually changes, while Enter always fires.
 * The color button and the reset label share state: choosing a different color enables the label,
 * and clicking the enabled label clears the color and disables the label again.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.color.ColorChooserUtilities;
import com.solrevex.gui.tools.components.ColorIcon;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Panel offering settings for a {@link ChartTextStyleConfiguration}.
 */
public class TextStyleConfigurationPanel extends AbstractConfigPanel {

	/**
	 * A value of -1 sends changes as setting events instead of plot events.
	 */
	private int plotIndex;
	private ChartTextStyleConfiguration textStyleConfig;

	/**
	 * Creates a new panel offering settings for a {@link ChartTextStyleConfiguration}.
	 *
	 * @param plotIndex
	 * 		the index of the plot configuration, can be {@code -1} if the style belongs to no specific plot
	 * @param textStyleConfig
	 * 		the {@link ChartTextStyleConfiguration} to configure
	 * @param provider
	 * 		the configuration provider
	 * @param eventDistributor
	 * 		the event distributor
	 * @param availablePlotTypes
	 * 		the available plot types, must not be empty
	 */
	public TextStyleConfigurationPanel(int plotIndex, ChartTextStyleConfiguration textStyleConfig,
									   ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
									   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		if (textStyleConfig == null) {
			throw new IllegalArgumentException("textStyleConfig must not be null!");
		}
		this.plotIndex = plotIndex;
		this.textStyleConfig = textStyleConfig;
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1d;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 5, 3);

		// The increment comes before the first component, so row 0 stays empty and the controls
		// start at row 1.
		gbc.gridy++;
		JTextField fontSizeField = new JTextField(3);
		fontSizeField.setToolTipText(I18N.getGUILabel("persistent_charts.configuration.text_style.font_size.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("persistent_charts.configuration.text_style.font_size.prompt"), fontSizeField);
		// An unset size shows as empty text, and empty text is read back as null.
		fontSizeField.setText(textStyleConfig.getFontSize() != null ? String.valueOf(textStyleConfig.getFontSize()) : "");
		// The parseInt calls below throw on non-numeric text, so the field's text is expected to
		// pass this verifier.
		ChartConfigGUIUtilities.INSTANCE.setNumericInputVerifier(fontSizeField, 6, 28, Integer.class);
		fontSizeField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus loss, such as switching windows, does not commit the value.
				if (!e.isTemporary()) {
					String text = fontSizeField.getText();
					Integer fontSize;
					// Blank text, including text with only spaces, clears the size instead of
					// being parsed.
					if (text.trim().isEmpty()) {
						fontSize = null;
					} else {
						fontSize = Integer.parseInt(text);
					}
					// Objects.equals handles null on either side; typing 12 over a stored 12 fires
					// nothing.
					if (!Objects.equals(textStyleConfig.getFontSize(), fontSize)) {
						textStyleConfig.setFontSize(fontSize);
						if (plotIndex > -1) {
							eventDistributor.firePlotChangedEvent(plotIndex);
						} else {
							eventDistributor.fireSettingChangedEvent();
						}
					}
				}
			}
		});
		fontSizeField.addActionListener(e -> {
			// Runs the verifier before the text is read; its boolean result is not used.
			fontSizeField.getInputVerifier().shouldYieldFocus(fontSizeField);
			String text = fontSizeField.getText();
			if (text.trim().isEmpty()) {
				textStyleConfig.setFontSize(null);
			} else {
				textStyleConfig.setFontSize(Integer.parseInt(text));
			}
			// Unlike focus loss, Enter fires an event even when the size has not changed.
			if (plotIndex > -1) {
				eventDistributor.firePlotChangedEvent(plotIndex);
			} else {
				eventDistributor.fireSettingChangedEvent();
			}
		});
		add(ChartConfigGUIUtilities.INSTANCE.createResettableTextFieldComponent(fontSizeField, () -> {
			// This is a null check, so resetting a size that is already unset fires nothing.
			if (!Objects.equals(textStyleConfig.getFontSize(), null)) {
				textStyleConfig.setFontSize(null);
				if (plotIndex > -1) {
					eventDistributor.firePlotChangedEvent(plotIndex);
				} else {
					eventDistributor.fireSettingChangedEvent();
				}
			}
		}), gbc);

		gbc.gridy++;
		gbc.gridwidth = 1;
		// Created before the color action because that action enables the label.
		JLabel deleteLabel = new JLabel();
		JButton colorButton = new JButton();
		colorButton.setAction(new ResourceAction("persistent_charts.configuration.text_style.color") {

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				// The stored color string is converted so the chooser opens on the current color.
				java.awt.Color color = ChartConfigGUIUtilities.INSTANCE.convertStringToColor(textStyleConfig.getColor());
				java.awt.Color selectedColor = ColorChooserUtilities.INSTANCE.chooseColor(color);
				// A null result means the chooser was closed without a choice, and nothing
				// changes.
				if (selectedColor == null) {
					// aborted
					return;
				}
				String colorString = ChartConfigGUIUtilities.INSTANCE.convertColorToString(selectedColor);
				// The icon is updated even when the same color is chosen again; the config update
				// and event are skipped in that case.
				colorButton.setIcon(new ColorIcon(selectedColor));
				if (!Objects.equals(textStyleConfig.getColor(), colorString)) {
					deleteLabel.setEnabled(true);
					textStyleConfig.setColor(colorString);
					if (plotIndex > -1) {
						eventDistributor.firePlotChangedEvent(plotIndex);
					} else {
						eventDistributor.fireSettingChangedEvent();
					}
				}
			}
		});
		// Builds the initial icon from the stored color, which may be unset.
		Color color = ChartConfigGUIUtilities.INSTANCE.convertStringToColor(textStyleConfig.getColor());
		colorButton.setIcon(new ColorIcon(color));
		add(colorButton, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0d;
		gbc.fill = GridBagConstraints.NONE;
		// The reset label is active only while a color is set.
		deleteLabel.setEnabled(textStyleConfig.getColor() != null);
		deleteLabel.setIcon(RESET_COLOR_ICON);
		deleteLabel.setToolTipText(I18N.getGUIMessage("gui.label.persistent_charts.configuration.text_style.reset_color.tip"));
		deleteLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A disabled JLabel still gets mouse events, so this check is what makes the
				// disabled label ignore clicks.
				if (!deleteLabel.isEnabled()) {
					return;
				}
				// Shows the same icon the button starts with when no color is stored.
				colorButton.setIcon(new ColorIcon(null));
				deleteLabel.setEnabled(false);
				textStyleConfig.setColor(null);
				if (plotIndex > -1) {
					eventDistributor.firePlotChangedEvent(plotIndex);
				} else {
					eventDistributor.fireSettingChangedEvent();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// The hover icon is swapped in on entry even when the label is disabled.
				deleteLabel.setIcon(RESET_COLOR_ICON_HOVERED);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				deleteLabel.setIcon(RESET_COLOR_ICON);
			}
		});
		add(deleteLabel, gbc);

		// The bold box returns to column 0 and spans both columns of a new row below the color
		// controls.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridwidth = 2;
		gbc.weightx = 1d;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JCheckBox boldBox = new JCheckBox(I18N.getGUILabel("persistent_charts.configuration.text_style.bold.label"));
		boldBox.setToolTipText(I18N.getGUILabel("persistent_charts.configuration.text_style.bold.tip"));
		boldBox.setSelected(textStyleConfig.isBold());
		boldBox.addActionListener(e -> {
			// Every toggle writes the new state and fires an event.
			textStyleConfig.setBold(boldBox.isSelected());
			if (plotIndex > -1) {
				eventDistributor.firePlotChangedEvent(plotIndex);
			} else {
				eventDistributor.fireSettingChangedEvent();
			}
		});
		add(boldBox, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 0, 0);
		// Italics uses a single column while keeping the full horizontal weight from the bold row.
		gbc.gridwidth = 1;
		JCheckBox italicsBox = new JCheckBox(I18N.getGUILabel("persistent_charts.configuration.text_style.italic.label"));
		italicsBox.setToolTipText(I18N.getGUILabel("persistent_charts.configuration.text_style.italic.tip"));
		italicsBox.setSelected(textStyleConfig.isItalic());
		italicsBox.addActionListener(e -> {
			// Works the same way as the bold box, but sets the italic flag.
			textStyleConfig.setItalic(italicsBox.isSelected());
			if (plotIndex > -1) {
				eventDistributor.firePlotChangedEvent(plotIndex);
			} else {
				eventDistributor.fireSettingChangedEvent();
			}
		});
		add(italicsBox, gbc);
	}
}
