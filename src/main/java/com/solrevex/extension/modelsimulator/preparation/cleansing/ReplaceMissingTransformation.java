/*
 * Fills missing values in the selected numerical, nominal and date columns, and can first turn
 * infinities in numerical columns into missing values. The preparation statistics decide which
 * columns of each kind have missing or infinite values. Those columns decide whether the step is
 * offered and which option rows the parameter panel shows. The panel keeps Apply enabled only
 * while every shown specific-value choice has text. On apply, the instance getOperator reads the
 * widgets, using defaults for any kind not shown, and the static getOperator wires a chain of
 * replenishment operators into one data path operator; addParameterComponents must run first,
 * since it fills the column lists that the validity check and getOperator read.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.Attribute;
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
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.InfiniteValueReplenishment;
import com.solrevex.operator.preprocessing.filter.MissingValueReplenishment;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Transformation replacing missing values with different values or strategies.
 */
public class ReplaceMissingTransformation extends Transformation {

	private static final long serialVersionUID = -3985599310544850456L;

	/**
	 * Possible approaches when replacing missing values in numerical attributes.
	 */
	public enum NumericalReplacements {
		/**
		 * Each constant's core name is sent as the "default" parameter of the replenishment
		 * operator and also ends its GUI label key; for example, ZERO reads the label key ending
		 * in "numerical.zero" and sets default to "zero".
		 */
		AVERAGE("average"), SPECIFIC_VALUE("value"), ZERO("zero"), MINIMUM("minimum"), MAXIMUM("maximum");

		private final String displayName;
		private final String rmCoreName;

		/**
		 * The display name is looked up once, when the constant is created, and is not refreshed
		 * afterwards.
		 */
		NumericalReplacements(String rmCoreName) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.replacements.numerical." + rmCoreName);
			this.rmCoreName = rmCoreName;
		}

		/**
		 * Returns the localized label instead of the constant name, so the combo boxes show each
		 * entry by its label.
		 */
		@Override
		public String toString() {
			return displayName;
		}

		public String getRmCoreName() {
			return rmCoreName;
		}
	}

	/**
	 * Possible approaches when replacing missing values in nominal attributes.
	 */
	public enum NominalReplacements {
		/**
		 * MODE carries the core name "average", the same string as numerical AVERAGE; only its
		 * label key differs, through the nominal prefix.
		 */
		MODE("average"), SPECIFIC_VALUE("value");

		private final String displayName;
		private final String rmCoreName;

		NominalReplacements(String rmCoreName) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.replacements.nominal." + rmCoreName);
			this.rmCoreName = rmCoreName;
		}

		@Override
		public String toString() {
			return displayName;
		}

		public String getRmCoreName() {
			return rmCoreName;
		}
	}

	/**
	 * Possible approaches when replacing missing values in date attributes.
	 */
	public enum DateReplacements {
		/**
		 * Dates offer no average or zero; when no date combo box exists, getOperator falls back to
		 * MINIMUM.
		 */
		MINIMUM("minimum"), MAXIMUM("maximum"), SPECIFIC_VALUE("value");

		private final String displayName;
		private final String rmCoreName;

		DateReplacements(String rmCoreName) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.replacements.date." + rmCoreName);
			this.rmCoreName = rmCoreName;
		}

		@Override
		public String toString() {
			return displayName;
		}

		public String getRmCoreName() {
			return rmCoreName;
		}
	}

	/**
	 * These widgets exist only for kinds that had affected columns when the panel was last built;
	 * otherwise they stay null, and getOperator checks for that.
	 */
	private JComboBox<NumericalReplacements> numericalMissingTreatment;
	private JTextField numericalMissingValue;
	/**
	 * Created only when a selected numerical column has infinite values; while it stays null,
	 * infinities are not replaced.
	 */
	private JCheckBox infiniteAsMissing;
	private JComboBox<NominalReplacements> nominalMissingTreatment;
	private JTextField nominalMissingValue;
	private JComboBox<DateReplacements> dateMissingTreatment;
	private JTextField dateMissingValue;
	/**
	 * Selected columns of each kind that have missing or infinite values, filled by
	 * addParameterComponents and read later by the validity check and by getOperator.
	 */
	private List<SelectedColumn> numericalColumns;

	private List<SelectedColumn> nominalColumns;

	private List<SelectedColumn> dateColumns;

	ReplaceMissingTransformation() {
		super("turbo_prep.cleansing.replace.missing");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// An empty selection can never qualify, so it returns before any statistics are queried.
		if (selectedColumns.isEmpty()) {
			return false;
		}
		// check if any selected columns have missing values
		return !getNominalColumnsWithMissing(selectedColumns, currentExampleSet, currentStatistics).isEmpty()
				|| !getNumericalColumnsWithMissing(selectedColumns, currentExampleSet, currentStatistics).isEmpty()
				|| !getDateColumnsWithMissing(selectedColumns, currentExampleSet, currentStatistics).isEmpty();
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// The same explanation text is returned whatever the arguments are.
		return I18N.getGUILabel("turbo_prep.cleansing.replace.missing.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// Builds a nested panel with one group per affected kind: a label in the relative cell, a
		// combo box filling the rest of the row, and a hidden field for a specific value.
		JPanel parameters = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5, 0, 0, 0);

		// Stored on the instance because setApplyEnabledIfValid and the instance getOperator read
		// these lists later; a kind's widgets are created only when its list is non-empty.
		numericalColumns = getNumericalColumnsWithMissing(selectedColumns, currentExampleSet, statistics);
		nominalColumns = getNominalColumnsWithMissing(selectedColumns, currentExampleSet, statistics);
		dateColumns = getDateColumnsWithMissing(selectedColumns, currentExampleSet, statistics);

		// Replacements for numerical
		if (!numericalColumns.isEmpty()) {
			JLabel numericalMissingLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.replace.missing.numerical.label"));
			c.gridwidth = GridBagConstraints.RELATIVE;
			parameters.add(numericalMissingLabel, c);
			// The anonymous subclass adds 4 pixels to the preferred height; the nominal and date
			// combo boxes use the same override.
			numericalMissingTreatment = new JComboBox<NumericalReplacements>(NumericalReplacements.values()) {

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
				}
			};
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(numericalMissingTreatment, c);
			numericalMissingValue = prepareMissingValuesField("turbo_prep.cleansing.replace.missing.numerical.tip");
			// The clear action also reruns the validity check, so clearing the field disables
			// Apply while SPECIFIC_VALUE is selected.
			TextFieldWithAction numericalMissingActionField = ClearFieldAction.generateClearActionField(numericalMissingValue, this::setApplyEnabledIfValid);
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(numericalMissingActionField, c);
			// Hidden at first because AVERAGE, the first constant, starts selected; the listener
			// shows the field only for SPECIFIC_VALUE and revalidates, because switching away
			// makes an empty field acceptable again.
			numericalMissingActionField.setVisible(false);
			numericalMissingTreatment.addActionListener(e -> {
				numericalMissingActionField.setVisible(NumericalReplacements.SPECIFIC_VALUE.equals(numericalMissingTreatment.getSelectedItem()));
				this.setApplyEnabledIfValid();
			});
			// The checkbox appears only if some selected numerical column has a positive infinite
			// count; NaN means the statistic is unknown and counts as none.
			boolean anyNumericalWithInfinites = false;
			for (SelectedColumn selectedColumn : selectedColumns) {
				if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NUMERICAL)) {
					continue;
				}

				double infiniteNess = statistics.getQualityMeasurementsHandler().getInfinite(currentExampleSet.getAttributes().get(selectedColumn.getAttributeName()));
				if (!Double.isNaN(infiniteNess) && infiniteNess > 0) {
					anyNumericalWithInfinites = true;
					break;
				}
			}
			if (anyNumericalWithInfinites) {
				// Starts ticked, so infinities are replaced unless the user clears it.
				infiniteAsMissing = new JCheckBox(I18N.getGUILabel("turbo_prep.cleansing.replace.missing.numerical.infinite"), true);
				c.gridwidth = GridBagConstraints.REMAINDER;
				parameters.add(infiniteAsMissing, c);
			}

		}

		// Replacements for nominal
		if (!nominalColumns.isEmpty()) {
			// A 5-pixel strut separates this group from the numerical one, but only when that
			// group was drawn.
			if (!numericalColumns.isEmpty()) {
				c.gridwidth = GridBagConstraints.REMAINDER;
				parameters.add(Box.createVerticalStrut(5), c);
			}
			JLabel nominalMissingLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.replace.missing.nominal.label"));
			c.gridwidth = GridBagConstraints.RELATIVE;
			parameters.add(nominalMissingLabel, c);
			nominalMissingTreatment = new JComboBox<NominalReplacements>(NominalReplacements.values()) {

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
				}
			};
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(nominalMissingTreatment, c);
			nominalMissingValue = prepareMissingValuesField("turbo_prep.cleansing.replace.missing.nominal.tip");
			TextFieldWithAction nominalMissingActionField = ClearFieldAction.generateClearActionField(nominalMissingValue, this::setApplyEnabledIfValid);
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(nominalMissingActionField, c);
			nominalMissingActionField.setVisible(false);
			nominalMissingTreatment.addActionListener(e -> {
				nominalMissingActionField.setVisible(NominalReplacements.SPECIFIC_VALUE.equals(nominalMissingTreatment.getSelectedItem()));
				this.setApplyEnabledIfValid();
			});
		}

		// Replacements for date
		if (!dateColumns.isEmpty()) {
			// The date group gets a strut when either earlier group is present.
			if (!numericalColumns.isEmpty() || !nominalColumns.isEmpty()) {
				c.gridwidth = GridBagConstraints.REMAINDER;
				parameters.add(Box.createVerticalStrut(5), c);
			}
			JLabel dateMissingLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.replace.missing.date.label"));
			c.gridwidth = GridBagConstraints.RELATIVE;
			parameters.add(dateMissingLabel, c);
			dateMissingTreatment = new JComboBox<DateReplacements>(DateReplacements.values()) {

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
				}
			};
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(dateMissingTreatment, c);
			dateMissingValue = prepareMissingValuesField("turbo_prep.cleansing.replace.missing.date.tip");
			TextFieldWithAction dateMissingActionField = ClearFieldAction.generateClearActionField(dateMissingValue, this::setApplyEnabledIfValid);
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameters.add(dateMissingActionField, c);
			dateMissingActionField.setVisible(false);
			dateMissingTreatment.addActionListener(e -> {
				dateMissingActionField.setVisible(DateReplacements.SPECIFIC_VALUE.equals(dateMissingTreatment.getSelectedItem()));
				this.setApplyEnabledIfValid();
			});
		}
		parameterPanel.add(parameters, parameterC);
		// Runs once after all widgets exist; the default selections (AVERAGE, MODE, MINIMUM) need
		// no text, so Apply starts enabled.
		setApplyEnabledIfValid();
	}

	private JTextField prepareMissingValuesField(String i18nTooltipKey) {
		// Each field starts empty and uses the shared prompt key plus its own tooltip key; the
		// helper also gets the validity callback and the apply button.
		return TurboPrepGUIUtility.prepareMissingValuesField("", "turbo_prep.cleansing.replace.missing.value.prompt", i18nTooltipKey, this::setApplyEnabledIfValid, applyButton);
	}

	/**
	 * Works out validity from which kinds have columns, enables or disables Apply to match, and
	 * returns the same result.
	 */
	private boolean setApplyEnabledIfValid() {
		boolean entryValid = isEntryValid(!numericalColumns.isEmpty(), !nominalColumns.isEmpty(), !dateColumns.isEmpty());
		setApplyButtonEnabled(entryValid);
		return entryValid;
	}

	/**
	 * Each flag tells whether that kind's widgets exist. A kind is invalid only when
	 * SPECIFIC_VALUE is selected and its field text is null or empty. For example, numerical set
	 * to SPECIFIC_VALUE with an empty field returns false before the nominal and date rows are
	 * checked. The date check comes last and returns its own result directly.
	 */
	private boolean isEntryValid(boolean numericalCheck, boolean nominalCheck, boolean dateCheck) {
		if (numericalCheck && NumericalReplacements.SPECIFIC_VALUE.equals(numericalMissingTreatment.getSelectedItem()) &&
				(numericalMissingValue.getText() == null || numericalMissingValue.getText().isEmpty())) {
			return false;
		}
		if (nominalCheck && NominalReplacements.SPECIFIC_VALUE.equals(nominalMissingTreatment.getSelectedItem()) &&
				(nominalMissingValue.getText() == null || nominalMissingValue.getText().isEmpty())) {
			return false;
		}
		if (dateCheck) {
			return !DateReplacements.SPECIFIC_VALUE.equals(dateMissingTreatment.getSelectedItem()) ||
					dateMissingValue.getText() != null && !dateMissingValue.getText().isEmpty();
		}
		return true;
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		// Infinities are replaced only when there are numerical columns and the checkbox is
		// ticked; an absent checkbox counts as unticked.
		boolean shouldReplaceInfinite = !numericalColumns.isEmpty() && infiniteAsMissing != null && infiniteAsMissing.isSelected();
		// Defaults stand in for kinds whose combo box was never built. The static method uses a
		// kind's settings only when that kind has columns, but it still records every type in the
		// usage statistics.
		NumericalReplacements numericalReplacement = NumericalReplacements.AVERAGE;
		if (numericalMissingTreatment != null) {
			numericalReplacement = (NumericalReplacements) numericalMissingTreatment.getSelectedItem();
		}
		// The text is parsed whenever present, even if the treatment is not SPECIFIC_VALUE; for
		// example, "2.5" gives 2.5. An empty or absent field gives 0, and the value is used only
		// under SPECIFIC_VALUE.
		double numericalReplacementValue = 0;
		if (numericalMissingValue != null && !numericalMissingValue.getText().isEmpty()) {
			numericalReplacementValue = Double.parseDouble(numericalMissingValue.getText());
		}
		NominalReplacements nominalReplacement = NominalReplacements.MODE;
		if (nominalMissingTreatment != null) {
			nominalReplacement = (NominalReplacements) nominalMissingTreatment.getSelectedItem();
		}
		// "MISSING" is the fallback when the nominal field is empty or absent, and the date
		// fallback is null; either reaches an operator only under SPECIFIC_VALUE.
		String nominalReplacementValue = "MISSING";
		if (nominalMissingValue != null && !nominalMissingValue.getText().isEmpty()) {
			nominalReplacementValue = nominalMissingValue.getText();
		}
		DateReplacements dateReplacement = DateReplacements.MINIMUM;
		if (dateMissingTreatment != null) {
			dateReplacement = (DateReplacements) dateMissingTreatment.getSelectedItem();
		}
		String dateReplacementValue = null;
		if (dateMissingValue != null && !dateMissingValue.getText().isEmpty()) {
			dateReplacementValue = dateMissingValue.getText();
		}

		// Hands over the column lists stored by addParameterComponents instead of recomputing them
		// from the arguments.
		return getOperator(getName(), selectedColumns, numericalColumns, nominalColumns, dateColumns,
				shouldReplaceInfinite, numericalReplacement, numericalReplacementValue,
				nominalReplacement, nominalReplacementValue, dateReplacement, dateReplacementValue);
	}

	/**
	 * Creates a {@link SimpleDataPathOperator} that will replace the missing values in the given columns with the
	 * settings provided.
	 *
	 * @param name                      the name of the operator
	 * @param selectedColumns           the selected columns
	 * @param numericalColumns          the numerical columns of the selection
	 * @param nominalColumns            the nominal columns of the selection
	 * @param dateColumns               the date columns of the selection
	 * @param replaceInfinite           {@code true} if infinite values should be replaced
	 * @param numericalType             how the missing values in numerical attributes should be replaced
	 * @param numericalReplacementValue if requested, which value to use as replacement for missing values in numerical columns
	 * @param nominalType               how the missing values in nominal attributes should be replaced
	 * @param nominalValue              if requested, which value to use as replacement for missing values in nominal attributes
	 * @param dateType                  how the missing values in date attributes should be replaced
	 * @param dateValue                 if requested, which value to use as replacement for missing values in date attributes
	 * @return the data path operator
	 * @throws OperatorCreationException if any of the operators inside the SimpleDataPathOperator could not be
	 *                                   instantiated
	 */
	public static SimpleDataPathOperator getOperator(String name, List<SelectedColumn> selectedColumns, List<SelectedColumn> numericalColumns,
													 List<SelectedColumn> nominalColumns, List<SelectedColumn> dateColumns, boolean replaceInfinite, NumericalReplacements numericalType,
													 double numericalReplacementValue, NominalReplacements nominalType, String nominalValue, DateReplacements dateType, String dateValue)
			throws OperatorCreationException {
		// Construct the replacing the missing values operator chain
		com.solrevex.Process dummyProcess = new com.solrevex.Process();
		// A separate process supplies a root operator whose first subprocess holds the chain; the
		// replenishment operators go into the chain's own first subprocess.
		ProcessRootOperator dummyProcessRoot = dummyProcess.getRootOperator();

		OperatorChain missingValuesChain = OperatorService.createOperator(SimpleOperatorChain.class);
		dummyProcessRoot.getSubprocess(0).addOperator(missingValuesChain);
		// lastPort marks the end of the wiring. It starts at the chain's first inner source, and
		// each added operator connects to it and then becomes the new end. The order is positive
		// infinity, negative infinity, numerical, nominal, date, then the inner sink. Stages for
		// empty kinds are skipped, so with no columns at all the source connects straight to the
		// sink.
		OutputPort lastPort = missingValuesChain.getSubprocess(0).getInnerSources().getPortByIndex(0);

		// infinite and numerical missing operators
		if (!numericalColumns.isEmpty()) {
			// Both infinity passes set "default" to "missing", which turns infinities into missing
			// values before the numerical replenishment runs, so that pass fills them as well.
			if (replaceInfinite) {
				Operator positiveInfinityOp = OperatorService.createOperator(InfiniteValueReplenishment.class);
				AttributeSelectionHelper.setAttributeSelectionParameters(positiveInfinityOp, numericalColumns);
				positiveInfinityOp.setParameter("replenish_what", "positive_infinity");
				positiveInfinityOp.setParameter("default", "missing");
				missingValuesChain.getSubprocess(0).addOperator(positiveInfinityOp);
				lastPort.connectTo(positiveInfinityOp.getInputPorts().getPortByIndex(0));
				lastPort = positiveInfinityOp.getOutputPorts().getPortByIndex(0);
				Operator negativeInfinityOp = OperatorService.createOperator(InfiniteValueReplenishment.class);
				AttributeSelectionHelper.setAttributeSelectionParameters(negativeInfinityOp, numericalColumns);
				negativeInfinityOp.setParameter("replenish_what", "negative_infinity");
				negativeInfinityOp.setParameter("default", "missing");
				missingValuesChain.getSubprocess(0).addOperator(negativeInfinityOp);
				lastPort.connectTo(negativeInfinityOp.getInputPorts().getPortByIndex(0));
				lastPort = negativeInfinityOp.getOutputPorts().getPortByIndex(0);
			}
			Operator numericalMissing = OperatorService.createOperator(MissingValueReplenishment.class);
			AttributeSelectionHelper.setAttributeSelectionParameters(numericalMissing, numericalColumns);
			// The enum's core name chooses the strategy. replenishment_value is set only for
			// SPECIFIC_VALUE and is written with Double.toString, so 3 becomes "3.0".
			numericalMissing.setParameter("default", numericalType.getRmCoreName());
			if (NumericalReplacements.SPECIFIC_VALUE.equals(numericalType)) {
				numericalMissing.setParameter("replenishment_value", Double.toString(numericalReplacementValue));
			}
			missingValuesChain.getSubprocess(0).addOperator(numericalMissing);
			lastPort.connectTo(numericalMissing.getInputPorts().getPortByIndex(0));
			lastPort = numericalMissing.getOutputPorts().getPortByIndex(0);
		}

		// nominal missing operators
		if (!nominalColumns.isEmpty()) {
			Operator nominalMissing = OperatorService.createOperator(MissingValueReplenishment.class);
			AttributeSelectionHelper.setAttributeSelectionParameters(nominalMissing, nominalColumns);
			// MODE sends the core name "average" here. A specific nominal value is passed through
			// unchanged.
			nominalMissing.setParameter("default", nominalType.getRmCoreName());
			if (NominalReplacements.SPECIFIC_VALUE.equals(nominalType)) {
				nominalMissing.setParameter("replenishment_value", nominalValue);
			}
			missingValuesChain.getSubprocess(0).addOperator(nominalMissing);
			lastPort.connectTo(nominalMissing.getInputPorts().getPortByIndex(0));
			lastPort = nominalMissing.getOutputPorts().getPortByIndex(0);
		}

		// date missing operators
		if (!dateColumns.isEmpty()) {
			Operator dateMissing = OperatorService.createOperator(MissingValueReplenishment.class);
			AttributeSelectionHelper.setAttributeSelectionParameters(dateMissing, dateColumns);
			// Same pattern for date columns; the date text is passed as given, with no parsing in
			// this method.
			dateMissing.setParameter("default", dateType.getRmCoreName());
			if (DateReplacements.SPECIFIC_VALUE.equals(dateType)) {
				dateMissing.setParameter("replenishment_value", dateValue);
			}
			missingValuesChain.getSubprocess(0).addOperator(dateMissing);
			lastPort.connectTo(dateMissing.getInputPorts().getPortByIndex(0));
			lastPort = dateMissing.getOutputPorts().getPortByIndex(0);
		}

		// Whichever stage came last, its output feeds the chain's first inner sink, which closes
		// the path.
		lastPort.connectTo(missingValuesChain.getSubprocess(0).getInnerSinks().getPortByIndex(0));

		// Records whether infinities were replaced and all three replacement types, including the
		// defaults for kinds that had no columns.
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		usageStats.add(new UsageStatisticsEntry("replace_infinite", Boolean.toString(replaceInfinite)));
		usageStats.add(new UsageStatisticsEntry("numerical_replacement_type", numericalType.name()));
		usageStats.add(new UsageStatisticsEntry("nominal_replacement_type", nominalType.name()));
		usageStats.add(new UsageStatisticsEntry("date_replacement_type", dateType.name()));

		// Wraps the chain with the display name "Replace Missing Values" and the ports "in 1" and
		// "out 1". The attributes that need a statistics refresh come from the whole selection,
		// not only the affected columns.
		return new SimpleDataPathOperator(name, missingValuesChain, "Replace Missing Values", "in 1", "out 1", true,
				SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats);
	}

	/**
	 * Each of these three wrappers applies the shared filter with one value type: nominal,
	 * numerical or date-time.
	 */
	private List<SelectedColumn> getNominalColumnsWithMissing(List<SelectedColumn> selectedColumns, ExampleSet exampleSet, PreparationStatistics statistics) {
		return getColumnsWithMissingAndValueType(selectedColumns, exampleSet, statistics, Ontology.NOMINAL);
	}

	private List<SelectedColumn> getNumericalColumnsWithMissing(List<SelectedColumn> selectedColumns, ExampleSet exampleSet, PreparationStatistics statistics) {
		return getColumnsWithMissingAndValueType(selectedColumns, exampleSet, statistics, Ontology.NUMERICAL);
	}

	private List<SelectedColumn> getDateColumnsWithMissing(List<SelectedColumn> selectedColumns, ExampleSet exampleSet, PreparationStatistics statistics) {
		return getColumnsWithMissingAndValueType(selectedColumns, exampleSet, statistics, Ontology.DATE_TIME);
	}

	/**
	 * Keeps, in selection order, the selected columns that exist in the example set and whose
	 * value type is a valueType according to Ontology. A column must also have a positive missing
	 * count or, failing that, a positive infinite count; NaN counts as none. For example, a
	 * numerical column with 0 missing and 3 infinite values is kept. Columns not found in the
	 * example set are skipped without error.
	 */
	private List<SelectedColumn> getColumnsWithMissingAndValueType(List<SelectedColumn> selectedColumns, ExampleSet exampleSet, PreparationStatistics statistics, int valueType) {
		List<SelectedColumn> result = new LinkedList<>();
		for (SelectedColumn selectedColumn : selectedColumns) {
			Attribute attribute = exampleSet.getAttributes().get(selectedColumn.getAttributeName());
			if (attribute == null) {
				continue;
			}
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), valueType)) {
				double missing = statistics.getQualityMeasurementsHandler().getMissing(attribute);
				if (!Double.isNaN(missing) && missing > 0) {
					result.add(selectedColumn);
				} else {
					double infinite = statistics.getQualityMeasurementsHandler().getInfinite(attribute);
					if (!Double.isNaN(infinite) && infinite > 0) {
						result.add(selectedColumn);
					}
				}
			}
		}
		return result;
	}
}
