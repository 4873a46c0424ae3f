/*
 * Replaces text inside the values of one or more selected nominal columns. The panel has a search
 * field, a replacement field and a regular-expression checkbox. Key releases in either field
 * enable apply only while the search text is non-empty, and Enter applies when valid. getOperator
 * reads these components and quotes the search text unless regex is on. It then fills a
 * value-replace operator and the attribute selection, and returns the operator with a readable
 * note, the selected columns for statistics update and a usage entry recording the regex choice.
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
import com.solrevex.operator.preprocessing.filter.AttributeValueReplace;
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

class ReplaceTransformation extends Transformation {
	private static final long serialVersionUID = 1722232252706796962L;

	/**
	 * These components are built in addParameterComponents and read later by getOperator, so the
	 * panel must exist before an operator is requested.
	 */
	private JTextField replaceWhatField;
	private JTextField replaceByField;
	private JCheckBox useRegularExpression;

	ReplaceTransformation() {
		super("turbo_prep.transformation.replace");
	}

	/**
	 * Request the focus for the replace text field.
	 */
	@Override
	protected void requestFocusOnActivation() {
		super.requestFocusOnActivation();

		replaceWhatField.requestFocusInWindow();
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have selection and all must be of nominal type
		if (selectedColumns.isEmpty()) {
			return false;
		}
		// Every selected column must have a nominal value type or a subtype of it. A single
		// non-nominal column rejects the whole selection.
		for (SelectedColumn selectedColumn : selectedColumns) {
			if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NOMINAL)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Mirrors checkIfApplicable. An empty selection gets the select-one message; any other failure
	 * can only come from a non-nominal column.
	 */
	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have selection and all must be of nominal type
		if (selectedColumns.isEmpty()) {
			return I18N.getGUILabel("turbo_prep.transformation.replace.explanation.select_one");
		}
		return I18N.getGUILabel("turbo_prep.transformation.replace.explanation.all_categorical");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// disable button initially
		setApplyButtonEnabled(false);

		// replace values
		// replace what
		replaceWhatField = new FilterTextField(18);
		replaceWhatField.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.replace.prompt.replace.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.replace.prompt.replace"), replaceWhatField);
		replaceWhatField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only the search text is checked, so an empty replacement field still allows
				// apply.
				boolean entryValid = areEntriesValid();
				setApplyButtonEnabled(entryValid);
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});

		// replace with
		replaceByField = new FilterTextField(18);
		replaceByField.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.replace.prompt.with.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.replace.prompt.with"), replaceByField);
		replaceByField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Uses the same check as the search field, so the button state is right whichever
				// field was typed in last.
				boolean entryValid = areEntriesValid();
				setApplyButtonEnabled(entryValid);
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});

		replaceWhatField.setText(null);
		TextFieldWithAction replaceWhatActionField = ClearFieldAction.generateClearActionField(replaceWhatField);
		parameterPanel.add(replaceWhatActionField, parameterC);
		replaceByField.setText(null);
		TextFieldWithAction replaceByActionField = ClearFieldAction.generateClearActionField(replaceByField);
		parameterPanel.add(replaceByActionField, parameterC);

		// use regular expressions
		useRegularExpression = new JCheckBox(I18N.getGUILabel("turbo_prep.transformation.use_regex"), false);
		parameterPanel.add(useRegularExpression, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		// define the actual operator
		Operator replaceOperator = OperatorService.createOperator(AttributeValueReplace.class);

		boolean useRegExp = useRegularExpression.isSelected();
		String replaceWhat = replaceWhatField.getText();
		String replaceBy = replaceByField.getText();
		// Without regex, the search text is quoted so characters such as '.' or '*' match
		// literally. For example, "a.b" becomes \Qa.b\E and no longer matches "axb".
		if (!useRegExp) {
			replaceOperator.setParameter("replace_what", Pattern.quote(replaceWhat));
		} else {
			replaceOperator.setParameter("replace_what", replaceWhat);
		}
		replaceOperator.setParameter("replace_by", replaceBy);
		// The note uses the unquoted text as typed, followed by the selection description the
		// helper returns.
		StringBuilder noteBuilder = new StringBuilder("Replace '");
		noteBuilder.append(replaceWhat).append("' with '").append(replaceBy).append("' in ");

		String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(replaceOperator, selectedColumns);
		noteBuilder.append(noteString);

		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		usageStats.add(new UsageStatisticsEntry("use_reg_exp", Boolean.toString(useRegExp)));

		// Only the selected columns are passed for statistics update, since the other columns'
		// values are untouched.
		return new SimpleDataPathOperator(getName(), replaceOperator, noteBuilder.toString(), SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats);
	}

	/**
	 * Valid means the search text is present. The replacement text and the checkbox are not
	 * checked.
	 */
	private boolean areEntriesValid() {
		String replaceWhat = replaceWhatField.getText();
		return (replaceWhat != null) && !(replaceWhat.isEmpty());
	}
}
