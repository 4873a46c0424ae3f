/*
 * Offers discretization of numeric columns as a cleansing transformation. It applies only when at
 * least one column is selected and every selected column is numerical. addParameterComponents adds
 * a bin-count spinner and a type combo box, and the instance getOperator reads their current
 * values, so it must run after those components exist. The static getOperator turns the bin count
 * and type into a BinDiscretization or FrequencyDiscretization operator, sets its attribute
 * selection from the columns, and wraps it in a SimpleDataPathOperator with an annotation note and
 * usage statistics.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.discretization.BinDiscretization;
import com.solrevex.operator.preprocessing.discretization.FrequencyDiscretization;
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
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Discretization transformation
 *
 */
public class DiscretizationTransformation extends Transformation {

	private static final long serialVersionUID = 4112960465570686980L;

	/**
	 * the different types of discretization
	 */
	public enum DiscretizationTypes {
		/**
		 * Equal range discretization
		 */
		BINNING("equal_ranges"),
		/**
		 * Equal sized bins
		 */
		FREQUENCY("equal_sizes");

		/**
		 * Resolved through I18N when the enum constants are initialised; toString returns it, and
		 * that is the text the combo box shows.
		 */
		private final String displayName;

		DiscretizationTypes(String i18nKey) {
			displayName = I18N.getGUILabel("turbo_prep.cleansing.discretization.types." + i18nKey);
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	/**
	 * Both components are created by addParameterComponents and replaced on each call; they are
	 * null before the first call.
	 */
	private JComboBox<DiscretizationTypes> discretizationTypes;
	private JSpinner numberOfBinsSpinner;

	DiscretizationTransformation() {
		super("turbo_prep.cleansing.discretization");
	}

	/**
	 * Returns false for an empty selection. Otherwise each column's value type must be NUMERICAL,
	 * so one nominal column among numeric ones makes the result false.
	 */
	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		if (selectedColumns.isEmpty()) {
			return false;
		}
		for (SelectedColumn selectedColumn : selectedColumns) {
			if(!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NUMERICAL)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Mirrors checkIfApplicable: an empty selection gets the select-one text, and any other case
	 * gets the all-numerical text.
	 */
	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		if (selectedColumns.isEmpty()) {
			return I18N.getGUILabel("turbo_prep.cleansing.discretization.explanation.select_one");
		} else {
			return I18N.getGUILabel("turbo_prep.cleansing.discretization.explanation.all_numerical");
		}
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, final PreparationStatistics statistics,
									   JPanel parameterPanel,
									   GridBagConstraints parameterC) {

		JPanel numberOfBinsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints binsC = new GridBagConstraints();
		binsC.fill = GridBagConstraints.BOTH;
		binsC.weightx = 1;
		binsC.weighty = 0;
		binsC.anchor = GridBagConstraints.NORTHWEST;
		binsC.gridwidth = GridBagConstraints.REMAINDER;
		binsC.insets = new Insets(5, 0, 0, 0);

		JLabel numberOfBinsLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.discretization.no_of_bins"));
		// The label takes RELATIVE width and the spinner REMAINDER, so the two sit side by side on
		// one row.
		binsC.gridwidth = GridBagConstraints.RELATIVE;
		numberOfBinsPanel.add(numberOfBinsLabel, binsC);

		// The spinner starts at 2 and allows 2 to 20 bins in steps of 1; its preferred height is 8
		// pixels above the default.
		numberOfBinsSpinner = new JSpinner(new SpinnerNumberModel(2, 2, 20, 1)) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width,
						super.getPreferredSize().height + 8);
			}
		};

		binsC.gridwidth = GridBagConstraints.REMAINDER;
		numberOfBinsPanel.add(numberOfBinsSpinner, binsC);

		parameterPanel.add(numberOfBinsPanel, parameterC);

		// Lists both types, with BINNING first and therefore selected by default; 4 pixels taller
		// than the default height.
		discretizationTypes = new JComboBox<DiscretizationTypes>(DiscretizationTypes.values()) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width,
						super.getPreferredSize().height + 4);
			}
		};
		parameterPanel.add(discretizationTypes, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		// The spinner model holds Integer values, so the cast unboxes the current count.
		int numberOfBins = (int) numberOfBinsSpinner.getValue();
		DiscretizationTypes type = (DiscretizationTypes) discretizationTypes.getSelectedItem();
		return getOperator(getName(), selectedColumns, numberOfBins, type);
	}

	/**
	 * Creates the discretization operator
	 * @param selectedColumns the selected columns
	 * @param numberOfBins the number of bins
     * @param type the type
     * @return the operator
	 * @throws OperatorCreationException
	 */
	public static SimpleDataPathOperator getOperator(String name, List<SelectedColumn> selectedColumns, int numberOfBins, DiscretizationTypes type) throws OperatorCreationException {

		// Returns null when type is null, without creating an operator. Both types set
		// number_of_bins as a decimal string and the same range_name_type value. For example,
		// FREQUENCY with 5 bins records the usage entries type=FREQUENCY and number_of_bins=5.
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();

		Operator discretization = null;
		if (type != null) {
			usageStats.add(new UsageStatisticsEntry("type", type.name()));

			switch (type) {
				case BINNING:
					discretization = OperatorService.createOperator(BinDiscretization.class);
					discretization.setParameter("number_of_bins", Integer.toString(numberOfBins));
					discretization.setParameter("range_name_type", "1");
					break;
				case FREQUENCY:
					discretization = OperatorService.createOperator(FrequencyDiscretization.class);
					discretization.setParameter("number_of_bins", Integer.toString(numberOfBins));
					discretization.setParameter("range_name_type", "1");
					break;
				default:
					break;
			}

			usageStats.add(new UsageStatisticsEntry("number_of_bins", "" + numberOfBins));
			// The helper writes the attribute selection into the operator and returns text
			// describing the selection, which is used in the annotation note.
			String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(discretization, selectedColumns);


			// Uses the lowercased display name from toString, not the enum constant name.
			String annotationNote = "Discretize (" + type.toString().toLowerCase() + ") the columns " + noteString;

			return new SimpleDataPathOperator(name, discretization, annotationNote,
					SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns),
					usageStats);
		}
		return null;
	}
}
