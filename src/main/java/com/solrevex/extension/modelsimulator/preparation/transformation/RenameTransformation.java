/*
 * Renames a single selected column. The panel holds a text field and a warning label. Every key
 * release re-checks the typed name against the current attribute names, enables or disables the
 * apply button, and lets Enter trigger it. When applied, the old and new names go into an
 * attribute-rename operator, which is wrapped in a RenameDataPathOperator. The field and label are
 * created in addParameterComponents, so that method must run before focus is requested or an
 * operator is built.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeName;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class RenameTransformation extends Transformation {
	private static final long serialVersionUID = 6707747058359591153L;

	/**
	 * Both warnings share one label; isEntryValid swaps its text to whichever rule failed.
	 */
	private static final String NAME_IN_USE_WARNING = I18N.getGUILabel("turbo_prep.transformation.rename.warning.in_use");
	private static final String NAME_NOT_VALID_WARNING = I18N.getGUILabel("turbo_prep.transformation.rename.warning.invalid");

	private JLabel warningLabel;

	/**
	 * Text field for the new name
	 */
	protected JTextField newNameField;

	RenameTransformation() {
		super("turbo_prep.transformation.rename");
	}

	/**
	 * Lets other transformations reuse this panel and validation under their own label key.
	 */
	RenameTransformation(String i18nLabelKey) {
		super(i18nLabelKey);
	}

	@Override
	protected void requestFocusOnActivation() {
		super.requestFocusOnActivation();

		// Puts the caret in the name field so typing can start at once; the field only exists
		// after addParameterComponents has run.
		newNameField.requestFocusInWindow();
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// Exactly one column, because the operator maps one old name to one new name.
		return selectedColumns.size() == 1;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		return I18N.getGUILabel("turbo_prep.transformation.rename.explanation");
	}

	/**
	 * Apply starts disabled because the field starts empty. It stays disabled until a key release
	 * finds a valid name.
	 */
	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// disable button
		setApplyButtonEnabled(false);

		// warning label
		warningLabel = new JLabel(NAME_IN_USE_WARNING);
		warningLabel.setForeground(ChartTools.WARNING_COLOR);
		warningLabel.setVisible(false);

		// attribute name field
		newNameField = new FilterTextField(18);
		newNameField.setText("");
		newNameField.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.rename.prompt.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.rename.prompt"), newNameField);
		newNameField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Validation runs on each key release, so the button tracks the text. Enter
				// applies only when the current text is valid; Enter on an empty field does
				// nothing.
				boolean entryValid = isEntryValid(currentExampleSet);
				setApplyButtonEnabled(entryValid);
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});

		// add with clear button
		TextFieldWithAction newNameActionField = ClearFieldAction.generateClearActionField(newNameField, () -> warningLabel.setVisible(false));
		// The clear button also hides the warning. isEntryValid leaves the label untouched for an
		// empty entry, so without this a stale warning would stay visible.
		parameterPanel.add(newNameActionField, parameterC);

		// add warning label
		parameterPanel.add(warningLabel, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		// define attribute name change
		Operator renameOperator = OperatorService.createOperator(ChangeAttributeName.class);
		String oldName = selectedColumns.get(0).getAttributeName();
		String newName = newNameField.getText();
		// Returns null for an empty name. The panel keeps apply disabled until a valid name is
		// typed.
		if (newName != null && !newName.isEmpty()) {
			renameOperator.setParameter("old_name", oldName);
			renameOperator.setParameter("new_name", newName);
			return new RenameDataPathOperator(getName(), renameOperator, oldName, newName);
		}
		return null;
	}

	private boolean isEntryValid(ExampleSet currentExampleSet) {
		String newName = newNameField.getText();
		if (newName == null) {
			return false;
		}
		if (newName.isEmpty()) {
			return false;
		}
		// Names containing a vertical bar are rejected with the invalid-name warning.
		if (newName.contains("|")) {
			warningLabel.setText(NAME_NOT_VALID_WARNING);
			warningLabel.setVisible(true);
			return false;
		}
		// This is an exact, case-sensitive match against every name from allAttributes. For
		// example, with a column named "Age", typing "Age" is rejected but "age" passes.
		Iterator<Attribute> attributeIterator = currentExampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (attribute.getName().equals(newName)) {
				warningLabel.setText(NAME_IN_USE_WARNING);
				warningLabel.setVisible(true);
				return false;
			}
		}
		// Only a name that passes every check clears the warning.
		warningLabel.setVisible(false);
		return true;
	}
}
