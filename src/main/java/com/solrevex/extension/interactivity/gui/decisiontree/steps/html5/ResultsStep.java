/*
 * Swing step of the decision tree wizard that hosts the browser panel showing the trained tree.
 * The constructor registers this step with its controller, which then drives the panel through
 * startGUI, reloadBrowserContent and freeResources. The panel is created only in initGUI, so
 * initGUI must run before any of those three calls.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.solrevex.extension.browser.gui.BrowserDebugTools;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.tools.DeveloperTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Results page, where the tree created in the {@link ResultsStepController} should be displayed. The tree is shown in
 * an {@link InteractiveDecisionTreePanel}.
 * 
 */
public class ResultsStep extends JPanel implements InteractiveWizardFrontendStep {

	public static final String KEY = "results";

	public static final String KEY_MODEL_NAME = "model_name";
	public static final String KEY_TARGET_COLUMN = "target_column";
	
	private final ResultsStepController controller;
	private InteractiveDecisionTreePanel idtPanel;

	public ResultsStep(ResultsStepController controller) {
		this.controller = controller;
		controller.registerForFrontendStep(this);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public InteractiveWizardStepController getController() {
		return controller;
	}

	@Override
	public void initGUI() {
		// Method references let the panel read the controller's configuration and callbacks at use
		// time, since the controller receives them through its own registration methods.
		idtPanel = new InteractiveDecisionTreePanel(controller::getConfiguration, controller::getWizardCallbacks);

		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		// Single-column grid: the panel in row 0 takes all extra width and height.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		add(idtPanel, gbc);

		if (DeveloperTools.shouldDeveloperToolsBeShown()) {
			// The optional debug button goes in row 1, right-aligned with its preferred size,
			// taking no extra space.
			gbc.gridy++;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(5, 5, 5, 10);
			// The debug action receives the panel's browser getter rather than a browser instance.
			JButton debugButton = new JButton(BrowserDebugTools.createDebugAction(idtPanel.getBrowserSupplier()));
			add(debugButton, gbc);
		}
	}

	@Override
	public StepType getStepType() {
		return StepType.RESULT;
	}

	@Override
	public JPanel getMainPanel() {
		return this;
	}
	
	void startGUI() { idtPanel.startGUI(); }
	
	void reloadBrowserContent() { idtPanel.reloadBrowserContent(); }
	
	void freeResources() {
		idtPanel.dispose();
	}
}
