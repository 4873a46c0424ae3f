package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * An enum with no constants, so it cannot be instantiated and only holds static helpers.
 */
public enum TurboPrepGUIUtility {
	;

	/**
	 * Returns JOptionPane.OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog is closed
	 * without a choice.
	 */
	public static int showDiscardChangesDialog(String i18nKey, Object... args) {
		return JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(),
				I18N.getGUIMessage(i18nKey, args),
				I18N.getGUIMessage("gui.dialog.turbo_prep.discard_changes.title"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Prepares a common text field for input in GUI dialog
	 *
	 * @param text value of the text field
	 * @param i18nPromptKey  gui message key for computing a prompt for the text field
	 * @param i18nTooltipKey  gui message key for computing a tooltip for the text field
	 * @param setApplyEnabledIfValid  method for validation of text in the text field
	 * @param applyButton  web button for applying the value to a target
	 *
	 * @return text field prepared for input
	 */
	public static JTextField prepareMissingValuesField(String text, String i18nPromptKey, String i18nTooltipKey,
													   BooleanSupplier setApplyEnabledIfValid, WebButton applyButton) {
		JTextField replacementField = new FilterTextField(10);
		replacementField.setText(text);
		replacementField.setToolTipText(I18N.getGUILabel(i18nTooltipKey));
		SwingTools.setPrompt(I18N.getGUILabel(i18nPromptKey), replacementField);
		replacementField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				// The supplier runs on every key release, so the check runs after each edit. Enter
				// clicks apply only when the supplier returns true.
				boolean entryValid = setApplyEnabledIfValid.getAsBoolean();
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});
		return replacementField;
	}
}
