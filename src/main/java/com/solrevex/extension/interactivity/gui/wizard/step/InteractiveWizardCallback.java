package com.solrevex.extension.interactivity.gui.wizard.step;

import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;

import java.util.function.Supplier;

/**
 * Callback interface for possible actions the wizard panel has to take after an event is triggered in a {@link
 * InteractiveWizardStepController controller}.
 *
 */
public interface InteractiveWizardCallback {

	/**
	 * Updates the enabled/disabled status of the stepper buttons such as back and next.
	 */
	void updateStepperButtons();

	/**
	 * Shows a message in the top level panel of the wizard.
	 *
	 * @param messageType
	 * 		the message type
	 * @param text
	 * 		the message
	 */
	void showMessage(InteractiveWizardPanel.MessageType messageType, Supplier<String> text);

	/**
	 * Advances from the current step to the next as if the "next" button was pressed by the user.
	 */
	void advanceToNextStep();
}
