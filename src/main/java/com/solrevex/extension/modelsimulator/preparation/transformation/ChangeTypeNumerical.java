/*
 * Supplies the parameter panel and the operator for changing numerical columns to nominal. The
 * panel holds one combo box whose only entry is TO_NOMINAL, and createTransformationOperator reads
 * that selection to build a NumericToPolynominal operator over the selected columns. Unlike the
 * nominal panel, it has no back reference to its owner and never touches the apply button.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.NumericToPolynominal;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

class ChangeTypeNumerical extends JPanel {

	private static final long serialVersionUID = -4974354410211019223L;

	private JComboBox<NumericalTransformation> numericalTransformations;

	/**
	 * The single constant is shown in the combo box through its localized toString.
	 */
	public enum NumericalTransformation {
		TO_NOMINAL;

		@Override
		public String toString() {
			return I18N.getGUILabel("turbo_prep.transformation.change_type.to_nominal");
		}

	}

	ChangeTypeNumerical() {
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints parameterC = new GridBagConstraints();
		parameterC.fill = GridBagConstraints.BOTH;
		parameterC.weightx = 1.0;
		parameterC.weighty = 0.0;
		parameterC.anchor = GridBagConstraints.NORTHWEST;
		parameterC.gridwidth = GridBagConstraints.REMAINDER;
		parameterC.insets = new Insets(5, 0, 0, 0);
		// Keeps the computed width and adds 4 pixels of height, the same adjustment the nominal
		// panel's combo boxes use.
		numericalTransformations = new JComboBox<NumericalTransformation>(NumericalTransformation.values()) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		add(numericalTransformations, parameterC);

	}

	private NumericalTransformation getNumericalTransformation() {
		return (NumericalTransformation) numericalTransformations.getSelectedItem();
	}

	/**
	 * AttributeSelectionHelper writes the column selection into the operator and returns a
	 * description, which is appended to the note to give "Convert numbers to nominal in " followed
	 * by that text. Usage statistics record the type numerical_to_nominal.
	 */
	SimpleDataPathOperator createTransformationOperator(List<SelectedColumn> selectedColumns) throws OperatorCreationException {
		NumericalTransformation numericalTransformation = getNumericalTransformation();
		switch (numericalTransformation) {
			case TO_NOMINAL:
				StringBuilder noteBuilder = new StringBuilder("Convert numbers to nominal in ");
				Operator numeric2nominal = OperatorService.createOperator(NumericToPolynominal.class);
				String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(numeric2nominal, selectedColumns);
				noteBuilder.append(noteString);
				List<UsageStatisticsEntry> usageStats = new LinkedList<>();
				usageStats.add(new UsageStatisticsEntry("type", "numerical_to_nominal"));
				return new SimpleDataPathOperator("Change to Nominal", numeric2nominal, noteBuilder.toString(),
						SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats);
		}
		return null;
	}


}
