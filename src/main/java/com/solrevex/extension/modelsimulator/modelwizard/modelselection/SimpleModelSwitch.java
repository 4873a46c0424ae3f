/*
 * Shows one model as a toggle with a bold label and a warning label, and reports its selection to
 * the owning model selection step. Turning it on compares the step's attribute and example counts
 * with this switch's limits and warns when either is reached; every toggle then runs the
 * selectionChanged hook, has the owner recheck its Next button and logs a usage entry. Subclasses
 * add controls below through addSettings and extend selectionChanged and getParameters.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A switch that can be selected/deselected and that can handle parameters. The maximum number of attributes and examples is used to calculate
 * whether a warning state should be shown
 *
 */
public class SimpleModelSwitch extends SwitchComponent {

	private static final long serialVersionUID = -4617786094282604979L;
	private ModelWizardProcessModel.ModelType modelType;
	private ModelSelectionStep owner;
	/**
	 * Both limits are exclusive: a count equal to the limit already triggers the warning.
	 */
	private int maxAttributes;
	private int maxExamples;
	private SwitchButton switchButton;
	private JLabel errorLabel;
	private SwitchComponent dateSwitch;
	private TextHandlingSwitch textSwitch;

	SimpleModelSwitch(ModelWizardProcessModel.ModelType modelType, String labelText, String usageStatsArgName, int maxExamples, int maxAttributes,
			SwitchComponent dateSwitch, TextHandlingSwitch textSwitch,
			ModelSelectionStep owner) {
		this.modelType = modelType;
		this.owner = owner;
		this.maxExamples = maxExamples;
		this.maxAttributes = maxAttributes;
		this.dateSwitch = dateSwitch;
		this.textSwitch = textSwitch;
		initGUI(labelText, usageStatsArgName);
	}

	private void initGUI(String labelText, String usageStatsArgName) {
		setLayout(new BorderLayout());
		// Set before the button is built, which takes this.getBackground() as one of its colors.
		setBackground(Color.WHITE);

		switchButton = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, this.getBackground());
		errorLabel = new JLabel();

		JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		switchPanel.setBackground(Color.WHITE);
		switchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		switchPanel.add(switchButton);
		JLabel switchLabel = new JLabel(labelText);
		switchLabel.setFont(switchLabel.getFont().deriveFont(Font.BOLD));
		// Releasing the mouse on the label flips the button, so clicking the text fires the same
		// item listener as the toggle.
		switchLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				switchButton.setSelected(!switchButton.isSelected());
			}
		});
		switchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		switchPanel.add(switchLabel);

		errorLabel.setForeground(ChartTools.WARNING_COLOR);
		switchPanel.add(errorLabel);

		switchButton.addItemListener(e -> {
			if (switchButton.isSelected()) {
				// The attribute count depends on the current date and text switches; with limits
				// of 50000 examples and 500 attributes, 500 attributes or 50000 examples warn,
				// while 499 and 49999 do not.
				if (owner.getNumberOfAttributes(dateSwitch.isSelected(), textSwitch.isSelected(), textSwitch) < maxAttributes &&
						owner.getNumberOfExamples() < maxExamples) {
					errorLabel.setText("");
				} else {
					errorLabel.setText(" " + I18N.getGUILabel("model_explorer.feature_switch.warning.label"));
				}
			} else {
				errorLabel.setText("");
			}
			// Runs on every change, on or off; in this class the hook only notifies listeners.
			selectionChanged(switchButton.isSelected());
			owner.checkNextButtonEnablement();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "=" + switchButton.isSelected());
		});

		add(switchPanel, BorderLayout.NORTH);
	}

	void addSettings(JPanel settings) {
		add(settings, BorderLayout.CENTER);
	}

	protected void selectionChanged(boolean selected) {
		notifyListeners();
	}

	@Override
	public void clearErrorLabel() {
		errorLabel.setText("");
	}

	@Override
	public Object getSwitchID() {
		return modelType;
	}

	@Override
	public Map<String, String> getParameters() {
		// Has no settings of its own and returns null; SettingsModelSwitch overrides this with a
		// map.
		return null;
	}

	@Override
	public boolean isSelected() {
		return switchButton.isSelected();
	}

	@Override
	public void initializeSelectionState(ModelWizardProcessModel processModel) {
		// Preselects the model only when the data fits both limits, using the same strict
		// comparison as the warning.
		switchButton.setSelected(
				owner.getNumberOfAttributes(dateSwitch.isSelected(), textSwitch.isSelected(), textSwitch) < maxAttributes &&
						owner.getNumberOfExamples() < maxExamples);
	}

}
