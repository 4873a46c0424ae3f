/*
 * Offers a split step for one or more nominal columns: the user types a separator, optionally
 * marked as a regular expression, and getOperator builds an AttributeValueSplit operator from it.
 * The text field and check box are created anew in addParameterComponents, so that method must run
 * before requestFocusOnActivation, isEntryValid or getOperator use them. The apply button stays
 * disabled until the field holds at least one character, and pressing Enter with a valid entry
 * applies the step.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.AttributeValueSplit;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

class SplitTransformation extends Transformation {

	private static final long serialVersionUID = 7677414895333970852L;

	/**
	 * Null until addParameterComponents runs, and replaced with a new field on each rebuild.
	 */
	private JTextField splitCharacterField;
	private JCheckBox useRegularExpression;

	SplitTransformation() {
		super("turbo_prep.transformation.split");
	}

	@Override
	protected void requestFocusOnActivation() {
		// The super call focuses the apply button and makes it the default button; requesting
		// focus on the text field afterwards means the field wins, so typing goes straight into
		// it.
		super.requestFocusOnActivation();
		// Request focus to let the user type in the split character
		splitCharacterField.requestFocusInWindow();
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// An empty selection has nothing to split.
		if (selectedColumns.isEmpty()) {
			return false;
		}
		for (SelectedColumn selectedColumn : selectedColumns) {
			// isA accepts NOMINAL and its subtypes; a single non-nominal column makes the whole
			// selection inapplicable.
			if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NOMINAL)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		return I18N.getGUILabel("turbo_prep.transformation.split.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// Starts disabled because the new field is empty.
		setApplyButtonEnabled(false);
		splitCharacterField = new FilterTextField(18);
		splitCharacterField
				.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.split.prompt.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.split.prompt"),
				splitCharacterField);
		splitCharacterField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Validity is rechecked on every key release, so the button follows the field's
				// current text.
				boolean entryValid = isEntryValid();
				setApplyButtonEnabled(entryValid);
				// Enter applies only when the entry is valid; with an empty field it does nothing.
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}

		});
		// Leaves the field empty, which matches the disabled apply button.
		splitCharacterField.setText(null);
		TextFieldWithAction splitCharacterActionField = ClearFieldAction.generateClearActionField(splitCharacterField);
		parameterPanel.add(splitCharacterActionField, parameterC);
		useRegularExpression = new JCheckBox(I18N.getGUILabel("turbo_prep.transformation.use_regex"), false);
		parameterPanel.add(useRegularExpression, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		Operator splitOperator = OperatorService.createOperator(AttributeValueSplit.class);
		String attributeNameForNote = AttributeSelectionHelper.setAttributeSelectionParameters(splitOperator,
				selectedColumns);
		boolean useRegExp = useRegularExpression.isSelected();
		String splitCharacter = splitCharacterField.getText();
		// In regex mode the text is passed through unchanged as the pattern.
		if (useRegExp) {
			splitOperator.setParameter("split_pattern", splitCharacter);
		} else {
			// Quoting makes the text match literally, e.g. "." becomes "\Q.\E" and splits only at
			// dots, not at every character.
			splitOperator.setParameter("split_pattern", Pattern.quote(splitCharacter));
		}

		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		usageStats.add(new UsageStatisticsEntry("use_reg_exp", Boolean.toString(useRegExp)));
		// Computes the position of the new columns from the selection and the current example set.
		int positionForNewColumns = SimpleDataPathOperator.getPositionForNewColumns(selectedColumns, currentExampleSet);
		// The note shows the text as typed, whether or not it is a regular expression.
		return new SimpleDataPathOperator(getName(), splitOperator,
				"Split " + attributeNameForNote + " at " + splitCharacter, true, positionForNewColumns,
				new LinkedList<>(), usageStats);
	}

	private boolean isEntryValid() {
		String splitCharacter = splitCharacterField.getText();
		// Null or empty counts as invalid; whitespace such as a single space counts as valid.
		return splitCharacter != null && !splitCharacter.isEmpty();
	}

}
