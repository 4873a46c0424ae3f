/*
 * Offers normalization of numeric columns as a preparation step: a method combo box with min/max
 * fields for range normalization, validation that drives the apply button, and construction of a
 * Normalization operator. addParameterComponents must run before setApplyEnabledIfValid or the
 * instance getOperator, because both read the combo box and text fields it creates. The instance
 * getOperator reads the UI values and hands them to the static getOperator. The static method
 * needs no UI and builds the operator with its selection, method, optional bounds, usage
 * statistics and annotation note.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.normalization.Normalization;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NormalizationTransformation extends Transformation {

	private static final long serialVersionUID = 5575507637875952861L;
	private JComboBox<NormalizationTypes> normalizationTypes;
	private JTextField minRangeValue;
	private JTextField maxRangeValue;

	/**
	 * Each constant's text serves two purposes: it is passed to the operator's "method" parameter,
	 * and it is turned into an I18N key for the label. For example, "Z-transformation" becomes
	 * "z-transformation", then "z_transformation", so the key ends in ".types.z_transformation".
	 */
	public enum NormalizationTypes {
		Z_TRANSFORMATION("Z-transformation"), RANGE("range transformation"), INTERQUARTILE("interquartile range");

		private final String displayName;
		private final String rmCoreName;

		NormalizationTypes(String rmCoreName) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.normalization.types."
					+ rmCoreName.toLowerCase().replace(" ", "_").replace("-", "_"));
			this.rmCoreName = rmCoreName;
		}

		/**
		 * The combo box shows this localized label, and the annotation note in getOperator uses
		 * its lower-cased form.
		 */
		@Override
		public String toString() {
			return displayName;
		}

		public String getRmCoreName() {
			return rmCoreName;
		}
	}

	NormalizationTransformation() {
		super("turbo_prep.cleansing.normalization");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// An empty selection is rejected before the loop, which would otherwise pass trivially.
		// isA accepts any value type under NUMERICAL, not just NUMERICAL itself.
		if (selectedColumns.isEmpty()) {
			return false;
		} else {
			for (SelectedColumn selectedColumn : selectedColumns) {
				if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NUMERICAL)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// The same message is returned whether the selection was empty or held a non-numeric
		// column.
		return I18N.getGUILabel("turbo_prep.cleansing.normalization.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		normalizationTypes = new JComboBox<NormalizationTypes>(NormalizationTypes.values()) {

			@Override
			public Dimension getPreferredSize() {
				// Adds 4 pixels to the default height and keeps the default width.
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		parameterPanel.add(normalizationTypes, parameterC);

		// ranges
		JPanel rangePanel = new JPanel(new GridBagLayout());
		// Inside the range panel each label uses RELATIVE and its field uses REMAINDER, so every
		// label/field pair shares one row. The first gridwidth is overwritten before anything is
		// added.
		GridBagConstraints rangeC = new GridBagConstraints();
		rangeC.fill = GridBagConstraints.BOTH;
		rangeC.weightx = 1.d;
		rangeC.weighty = 0.d;
		rangeC.anchor = GridBagConstraints.NORTHWEST;
		rangeC.gridwidth = GridBagConstraints.REMAINDER;
		rangeC.insets = new Insets(5, 0, 0, 0);

		JLabel minLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.normalization.min.label"));
		rangeC.gridwidth = GridBagConstraints.RELATIVE;
		rangePanel.add(minLabel, rangeC);
		minRangeValue = TurboPrepGUIUtility.prepareMissingValuesField("",
				"turbo_prep.cleansing.normalization.min.prompt", "turbo_prep.cleansing.normalization.min.prompt.tip",
				this::setApplyEnabledIfValid, applyButton);
		TextFieldWithAction minRangeActionField = ClearFieldAction.generateClearActionField(minRangeValue,
				this::setApplyEnabledIfValid);
		rangeC.gridwidth = GridBagConstraints.REMAINDER;
		rangePanel.add(minRangeActionField, rangeC);

		JLabel maxLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.normalization.max.label"));
		rangeC.gridwidth = GridBagConstraints.RELATIVE;
		rangePanel.add(maxLabel, rangeC);
		maxRangeValue = TurboPrepGUIUtility.prepareMissingValuesField("",
				"turbo_prep.cleansing.normalization.max.prompt", "turbo_prep.cleansing.normalization.max.prompt.tip",
				this::setApplyEnabledIfValid, applyButton);
		TextFieldWithAction maxRangeActionField = ClearFieldAction.generateClearActionField(maxRangeValue,
				this::setApplyEnabledIfValid);
		rangeC.gridwidth = GridBagConstraints.REMAINDER;
		rangePanel.add(maxRangeActionField, rangeC);

		// The panel starts hidden because the combo box initially selects its first entry,
		// Z_TRANSFORMATION. The listener below shows the panel only for RANGE.
		rangePanel.setVisible(false);
		parameterPanel.add(rangePanel, parameterC);

		normalizationTypes.addActionListener(e -> {
			rangePanel.setVisible(NormalizationTypes.RANGE.equals(normalizationTypes.getSelectedItem()));
			// Switching methods re-validates at once, so leaving RANGE re-enables apply even if
			// the bounds are invalid.
			setApplyEnabledIfValid();
		});
	}

	/**
	 * Non-range methods are always valid. For RANGE, an empty or unparsable field leaves NaN, and
	 * the bounds must satisfy min < max. For example, "0" and "1" enable apply, while "1" and "1"
	 * or "abc" and "1" disable it. The result is both applied to the button and returned.
	 */
	private boolean setApplyEnabledIfValid() {
		boolean enabled = true;
		if (NormalizationTypes.RANGE.equals(normalizationTypes.getSelectedItem())) {
			enabled = false;
			double min = Double.NaN;
			String minText = minRangeValue.getText();
			if (minText != null && !minText.isEmpty()) {
				try {
					min = Double.parseDouble(minText);
				} catch (NumberFormatException e) {
					// isNaN -> later
				}

			}
			double max = Double.NaN;
			String maxText = maxRangeValue.getText();
			if (maxText != null && !maxText.isEmpty()) {
				try {
					max = Double.parseDouble(maxText);
				} catch (NumberFormatException e) {
					// isNaN -> later
				}
			}
			if (!Double.isNaN(min) && !Double.isNaN(max) && min < max) {
				enabled = true;
			}
		}
		setApplyButtonEnabled(enabled);
		return enabled;
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		NormalizationTypes normalizationType = (NormalizationTypes) this.normalizationTypes.getSelectedItem();
		// The defaults 0 and 1 are only placeholders; the static method ignores the bounds unless
		// the method is RANGE.
		double minRange = 0.d;
		double maxRange = 1.d;
		if (NormalizationTypes.RANGE.equals(normalizationType)) {
			// parseDouble throws NumberFormatException on any text that setApplyEnabledIfValid
			// would reject, so the fields are expected to hold values that passed that check.
			minRange = Double.parseDouble(minRangeValue.getText());
			maxRange = Double.parseDouble(maxRangeValue.getText());
		}
		return getOperator(getName(),	selectedColumns, normalizationType, minRange, maxRange);
	}

	public static SimpleDataPathOperator getOperator(String name, List<SelectedColumn> selectedColumns, NormalizationTypes normalizationType, double minRange, double maxRange) throws OperatorCreationException {

		Operator normalization = OperatorService.createOperator(Normalization.class);

		// Sets the column selection on the operator and returns a text description of it, which is
		// reused in the annotation note.
		String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(normalization, selectedColumns);

		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		// The enum constant name, such as "RANGE", is recorded rather than the localized label.
		usageStats.add(new UsageStatisticsEntry("normalization_type", normalizationType.name()));

		normalization.setParameter("method", normalizationType.getRmCoreName());
		if (NormalizationTypes.RANGE.equals(normalizationType)) {
			// Bounds are written with Double.toString, so 0 becomes "0.0". The same strings are
			// logged as usage statistics.
			normalization.setParameter("min", Double.toString(minRange));
			usageStats.add(new UsageStatisticsEntry("min", Double.toString(minRange)));
			normalization.setParameter("max", Double.toString(maxRange));
			usageStats.add(new UsageStatisticsEntry("max", Double.toString(maxRange)));
		}

		// The note uses the lower-cased localized label, for example "Normalize (<label>) the
		// columns " followed by the selection text.
		String annotationNote = "Normalize (" + normalizationType.toString().toLowerCase() + ") the columns "
				+ noteString;
		return new SimpleDataPathOperator(name, normalization, annotationNote,
				SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats);
	}
}
