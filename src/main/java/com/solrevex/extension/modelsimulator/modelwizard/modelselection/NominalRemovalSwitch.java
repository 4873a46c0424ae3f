/*
 * Switch for dropping nominal columns with too many distinct values, made of an on/off button and
 * a spinner for the value limit. Clicking the bold label also toggles the button. Every toggle
 * logs a usage event, enables the spinner only while the switch is on, and warns when it is turned
 * on without a selected nominal attribute. initializeSelectionState presets the button from the
 * process model's selected attributes and resets the limit to 50. ModelSelectionStep reads the
 * result through isRemoveTooManyValues and getNumberOfValues.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class NominalRemovalSwitch extends SwitchComponent{

	private static final long serialVersionUID = -2621209691468321991L;

	public static final int DEFAULT_MAXIMUM_VALUES = 50;

	private SwitchButton removalSwitch;
	private JLabel errorLabel;
	/**
	 * Set only by initializeSelectionState and false until then, so turning the switch on before
	 * that shows the warning.
	 */
	private boolean nominalsFound;
	private JSpinner numberOfValues;

	NominalRemovalSwitch(){
		initGUI();
	}

	private void initGUI(){
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.WHITE);

		JPanel selectionSwitchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		selectionSwitchPanel.setBackground(Color.WHITE);
		selectionSwitchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		removalSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());
		selectionSwitchPanel.add(removalSwitch);

		JLabel removalSwitchLabel = new JLabel(I18N.getGUILabel("model_explorer.nominal_switch.remove.label"));
		removalSwitchLabel.setFont(removalSwitchLabel.getFont().deriveFont(Font.BOLD));
		// The label toggles the button only while the label is enabled, so a disabled label cannot
		// change the state.
		removalSwitchLabel.addMouseListener(new MouseAdapter(){ @Override public void mouseReleased(MouseEvent e){
			if(removalSwitchLabel.isEnabled()){
				removalSwitch.setSelected(!removalSwitch.isSelected());
			}
		}});
		removalSwitchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		selectionSwitchPanel.add(removalSwitchLabel);

		errorLabel = new JLabel();
		errorLabel.setForeground(ChartTools.WARNING_COLOR);
		selectionSwitchPanel.add(errorLabel);

		add(selectionSwitchPanel);

		JPanel numberOfValuesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		numberOfValuesPanel.setBackground(Color.WHITE);
		JLabel numberOfValuesLabel = new JLabel(I18N.getGUILabel("model_explorer.nominal_switch.maximum.label") + " ");
		numberOfValuesPanel.add(numberOfValuesLabel);
		// Starts at 50, allows 1 to 10000 and steps by 10.
		numberOfValues = new JSpinner(new SpinnerNumberModel(DEFAULT_MAXIMUM_VALUES, 1, 10000, 10));
		numberOfValuesPanel.add(numberOfValues);
		add(numberOfValuesPanel);

		removalSwitch.addItemListener((e) -> {
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_REMOVE_TOO_MANY_VALUES, "" + removalSwitch.isSelected());
			if(removalSwitch.isSelected()){
				if(nominalsFound){
					errorLabel.setText("");
				} else {
					errorLabel.setText(" " + I18N.getGUILabel("model_explorer.nominal_switch.none.label"));
				}
			} else {
				errorLabel.setText("");
			}
			numberOfValuesLabel.setEnabled(removalSwitch.isSelected());
			numberOfValues.setEnabled(removalSwitch.isSelected());
		});
		// Syncs the spinner's enablement once with the button's starting state, since the listener
		// above only reacts to later changes.
		numberOfValuesLabel.setEnabled(removalSwitch.isSelected());
		numberOfValues.setEnabled(removalSwitch.isSelected());
	}

	boolean isRemoveTooManyValues(){
		return removalSwitch.isSelected();
	}

	int getNumberOfValues(){
		// The spinner model yields a Number, and intValue converts whichever Number type it
		// returns.
		return ((Number) numberOfValues.getValue()).intValue();
	}

	@Override
	public Object getSwitchID() {
		return ModelType.NOMINAL_COLUMNS;
	}

	@Override
	public Map<String, String> getParameters() {
		return null;
	}

	@Override
	public void clearErrorLabel() {}

	@Override
	public boolean isSelected() {
		return removalSwitch.isSelected();
	}

	@Override
	public void initializeSelectionState(ModelWizardProcessModel processModel) {
		if(processModel == null) {
			return;
		}
		nominalsFound = false;
		ExampleSet exampleSet = processModel.getExampleSet();
		for (Map.Entry<String, Boolean> attributeSelection : processModel.getAttributeSelection().entrySet()) {
			if (!attributeSelection.getValue()) {
				continue;
			}
			Attribute attribute = exampleSet.getAttributes().get(attributeSelection.getKey());
			if (attribute != null && Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NOMINAL)) {
				nominalsFound = true;
				break;
			}
		}
		removalSwitch.setSelected(nominalsFound);
		numberOfValues.setValue(DEFAULT_MAXIMUM_VALUES);
	}

}
