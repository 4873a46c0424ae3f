/*
 * Runs PCA on a set of numeric columns while keeping every other column. The UI offers a mode
 * combo box, a variance field for KEEP_VARIANCE and a component-count spinner for NUMBER_FEATURES,
 * and only the control for the current mode is visible. The static getOperator builds a chain with
 * two branches. The input is multiplied, then one branch keeps the selected columns, fills missing
 * values with the average and applies PCA, while the other branch keeps the unselected columns.
 * Both branches are tagged with ids, joined on id, and the id column is removed before output.
 * addParameterComponents must run before validation or the instance getOperator, since both read
 * its components.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.IOMultiplier;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.features.transformation.PCA;
import com.solrevex.operator.preprocessing.IdTagging;
import com.solrevex.operator.preprocessing.filter.MissingValueReplenishment;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class PCATransformation extends Transformation {

	private static final long serialVersionUID = -2995198523673709398L;
	private JComboBox<PCATypes> pcaTypes;
	private JTextField keepVarianceValue;
	private JSpinner numberOfColumnsSpinner;

	/**
	 * Only spaces are replaced when building the I18N key, so "keep variance" gives
	 * ".types.keep_variance". The raw text is passed to the "dimensionality_reduction" parameter.
	 */
	public enum PCATypes {
		KEEP_VARIANCE("keep variance"), NUMBER_FEATURES("fixed number"), NONE("none");

		private final String displayName;
		private final String rmCoreName;

		PCATypes(String rmCoreName) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.pca.types." + rmCoreName.replace(" ", "_"));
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

	PCATransformation() {
		super("turbo_prep.cleansing.pca");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		if (selectedColumns.isEmpty()) {
			return false;
		} else {
			// Every selected column must be numeric, and an empty selection fails before the loop.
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
		// These checks mirror checkIfApplicable in order: an empty selection gets its own message,
		// and any other failure must be a non-numeric column.
		if (selectedColumns.isEmpty()) {
			return I18N.getGUILabel("turbo_prep.cleansing.pca.explanation.select_one");
		}
		// else -> not all numerical
		return I18N.getGUILabel("turbo_prep.cleansing.pca.explanation.all_numerical");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		pcaTypes = new JComboBox<PCATypes>(PCATypes.values()) {

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		parameterPanel.add(pcaTypes, parameterC);
		// The field starts at "0.95", which passes validation, so KEEP_VARIANCE is immediately
		// applicable.
		keepVarianceValue = TurboPrepGUIUtility.prepareMissingValuesField("0.95",
				"turbo_prep.cleansing.pca.prompt", "turbo_prep.cleansing.pca.prompt.tip",
				this::setApplyEnabledIfValid, applyButton);

		TextFieldWithAction keepVarianceActionField = ClearFieldAction.generateClearActionField(keepVarianceValue,
				this::setApplyEnabledIfValid);
		parameterPanel.add(keepVarianceActionField, parameterC);


		// The spinner starts at half the selected column count, rounded, and is never below 1. For
		// 5 columns, round(2.5) is 3; for 1 column it is 1. The upper bound is clamped to at least
		// 1, so an empty selection still gives a valid model with 1 as minimum, value and maximum.
		int initialValue = Math.max(1, (int)Math.round(selectedColumns.size() * 0.5d));
		numberOfColumnsSpinner = new JSpinner(new SpinnerNumberModel(initialValue, 1, Math.max(1, selectedColumns.size()), 1)) {
			@Override
			public Dimension getPreferredSize() {
				// Adds 8 pixels to the spinner's default height.
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 8);
			}
		};
		parameterPanel.add(numberOfColumnsSpinner, parameterC);

		// The initial visibility matches the combo box's first entry, KEEP_VARIANCE.
		keepVarianceActionField.setVisible(true);
		numberOfColumnsSpinner.setVisible(false);
		pcaTypes.addActionListener(e -> {
			PCATypes pcaType = (PCATypes)pcaTypes.getSelectedItem();
			if (pcaType != null) {
				switch(pcaType) {
					case KEEP_VARIANCE:
						keepVarianceActionField.setVisible(true);
						numberOfColumnsSpinner.setVisible(false);
						break;
					case NUMBER_FEATURES:
						keepVarianceActionField.setVisible(false);
						numberOfColumnsSpinner.setVisible(true);
						break;
					case NONE:
						keepVarianceActionField.setVisible(false);
						numberOfColumnsSpinner.setVisible(false);
						break;
				}
			}
			// Switching modes re-validates at once, so a bad variance text stops blocking apply
			// once another mode is chosen.
			setApplyEnabledIfValid();
		});
	}

	/**
	 * Only KEEP_VARIANCE is checked: the text must parse to a value from 0 to 1 inclusive. For
	 * example, "0.95" and "1" pass, while "1.5", "" and "x" fail. The spinner needs no check
	 * because its model already bounds it.
	 */
	private boolean setApplyEnabledIfValid() {
		boolean enabled = true;
		if (PCATypes.KEEP_VARIANCE.equals(pcaTypes.getSelectedItem())) {
			enabled = false;
			String varianceText = keepVarianceValue.getText();
			if (varianceText != null && !varianceText.isEmpty()) {
				double variance = Double.NaN;
				try {
					variance = Double.parseDouble(varianceText);
				} catch (NumberFormatException e) {
					// isNaN -> later
				}
				if (!Double.isNaN(variance) && variance >= 0 && variance <= 1) {
					enabled = true;
				}
			}
		}
		setApplyButtonEnabled(enabled);
		return enabled;
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
											  PreparationStatistics currentStatistics) throws OperatorCreationException {

		PCATypes pcaType = (PCATypes)this.pcaTypes.getSelectedItem();
		// The variance defaults to 1 unless KEEP_VARIANCE is chosen, and the static method only
		// uses it in that mode. The spinner value is always read and is likewise only used for
		// NUMBER_FEATURES.
		double keepVariance = 1.d;
		if (PCATypes.KEEP_VARIANCE.equals(pcaType)) {
			keepVariance = Double.parseDouble(keepVarianceValue.getText());
		}
		return getOperator(getName(), selectedColumns, pcaType, keepVariance, (int)this.numberOfColumnsSpinner.getValue());
	}

	public static SimpleDataPathOperator getOperator(String name, List<SelectedColumn> selectedColumns, PCATypes pcaType, double keepVariance, int numberOfColumns) throws OperatorCreationException {
		// the chain is placed into a separate dummy process
		com.solrevex.Process dummyProcess = new com.solrevex.Process();
		ProcessRootOperator dummyProcessRoot = dummyProcess.getRootOperator();

		// make PCA with only the correct columns, rest is appended
		OperatorChain pcaChain = OperatorService.createOperator(SimpleOperatorChain.class);
		// The chain is added to the dummy process's root subprocess before any inner operators are
		// wired.
		dummyProcessRoot.getSubprocess(0).addOperator(pcaChain);

		// multiplier
		Operator multiplier = OperatorService.createOperator(IOMultiplier.class);
		pcaChain.getSubprocess(0).addOperator(multiplier);
		// connect multiplier to input
		pcaChain.getSubprocess(0).getInnerSources().getPortByIndex(0).connectTo(multiplier.getInputPorts().getPortByIndex(0));

		// left side: only the correct columns
		Operator keepSelected = OperatorService.createOperator(AttributeFilter.class);
		keepSelected.setParameter("invert_selection", "false");

		// Only this call's description feeds the annotation note; the later selection calls reuse
		// the same columns, and their returned text is discarded.
		String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(keepSelected, selectedColumns);
		pcaChain.getSubprocess(0).addOperator(keepSelected);
		multiplier.getOutputPorts().getPortByIndex(0).connectTo(keepSelected.getInputPorts().getPortByIndex(0));


		// right side: all columns NOT selected
		Operator keepUnselected = OperatorService.createOperator(AttributeFilter.class);
		// The same selection with invert_selection set to true keeps exactly the columns the left
		// branch drops, so the two branches partition the columns.
		keepUnselected.setParameter("invert_selection", "true");
		AttributeSelectionHelper.setAttributeSelectionParameters(keepUnselected, selectedColumns);
		pcaChain.getSubprocess(0).addOperator(keepUnselected);
		// Multiplier output 0 feeds the selected-column branch and output 1 feeds the
		// unselected-column branch.
		multiplier.getOutputPorts().getPortByIndex(1).connectTo(keepUnselected.getInputPorts().getPortByIndex(0));


		// fill in missings
		Operator missing = OperatorService.createOperator(MissingValueReplenishment.class);
		AttributeSelectionHelper.setAttributeSelectionParameters(missing, selectedColumns);
		// Missing values in the selected columns are replaced by the column average before PCA.
		missing.setParameter("default", "average");
		pcaChain.getSubprocess(0).addOperator(missing);
		keepSelected.getOutputPorts().getPortByIndex(0).connectTo(missing.getInputPorts().getPortByIndex(0));

		// actual PCA
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		Operator pca = OperatorService.createOperator(PCA.class);
		// With a null mode, PCA keeps its default parameters and no usage statistics are recorded.
		// NONE sets only the reduction mode.
		if (pcaType != null) {
			usageStats.add(new UsageStatisticsEntry("pca_type", pcaType.name()));
			pca.setParameter("dimensionality_reduction", pcaType.getRmCoreName());
			switch(pcaType) {
				case KEEP_VARIANCE:
					pca.setParameter("variance_threshold", Double.toString(keepVariance));
					usageStats.add(new UsageStatisticsEntry("keep_variance", keepVariance + ""));
					break;
				case NUMBER_FEATURES:
					pca.setParameter("number_of_components", Integer.toString(numberOfColumns));
					usageStats.add(new UsageStatisticsEntry("number_of_features", numberOfColumns + ""));
					break;
				case NONE:
					break;
			}
		}

		pcaChain.getSubprocess(0).addOperator(pca);
		missing.getOutputPorts().getPortByIndex(0).connectTo(pca.getInputPorts().getPortByIndex(0));

		// tag ids
		Operator generateIDOp1 = OperatorService.createOperator(IdTagging.class);
		pcaChain.getSubprocess(0).addOperator(generateIDOp1);
		pca.getOutputPorts().getPortByIndex(0).connectTo(generateIDOp1.getInputPorts().getPortByIndex(0));
		// tag ids
		Operator generateIDOp2 = OperatorService.createOperator(IdTagging.class);
		pcaChain.getSubprocess(0).addOperator(generateIDOp2);
		keepUnselected.getOutputPorts().getPortByIndex(0).connectTo(generateIDOp2.getInputPorts().getPortByIndex(0));

		// join via ids
		Operator join = OperatorService.createOperator(BeltTableJoin.class);
		join.setParameter("keep_both_join_attributes", "false");
		join.setParameter("use_id_attribute_as_key", "false");
		// use_id_attribute_as_key is false, so the join uses the explicit key pair ("id", "id")
		// set below. The first entry of JOIN_TYPES is used, and duplicate attributes are removed.
		join.setParameter("remove_double_attributes", Boolean.toString(true));
		join.setParameter("join_type", BeltTableJoin.JOIN_TYPES[0]);
		List<String[]> idJoinKeys = new LinkedList<>();
		idJoinKeys.add(new String[] {"id", "id"});
		join.setListParameter("key_attributes", idJoinKeys);
		pcaChain.getSubprocess(0).addOperator(join);
		generateIDOp1.getOutputPorts().getPortByIndex(0).connectTo(join.getInputPorts().getPortByIndex(0));
		generateIDOp2.getOutputPorts().getPortByIndex(0).connectTo(join.getInputPorts().getPortByIndex(1));

		// remove ids again
		Operator removeID = OperatorService.createOperator(AttributeFilter.class);
		removeID.setParameter("invert_selection", "true");
		// Removing the id column needs include_special_attributes, and the inverted selection
		// drops only the "id" column.
		removeID.setParameter("include_special_attributes", "true");
		List<SelectedColumn> idColumnList = new LinkedList<>();
		idColumnList.add(new SelectedColumn("id", Ontology.NUMERICAL));
		AttributeSelectionHelper.setAttributeSelectionParameters(removeID, idColumnList);
		pcaChain.getSubprocess(0).addOperator(removeID);
		join.getOutputPorts().getPortByIndex(0).connectTo(removeID.getInputPorts().getPortByIndex(0));

		// connect to output
		removeID.getOutputPorts().getPortByIndex(0).connectTo(pcaChain.getSubprocess(0).getInnerSinks().getPortByIndex(0));


		// The whole chain becomes the step's operator, and the annotation reads "Perform PCA on "
		// followed by the selection description from the left branch.
		return new SimpleDataPathOperator(name, pcaChain, "Perform PCA on " + noteString, "in 1", "out 1", true, new LinkedList<>(), usageStats);
	}

}
