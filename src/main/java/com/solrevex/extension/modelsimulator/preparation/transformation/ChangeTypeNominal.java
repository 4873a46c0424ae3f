/*
 * Builds the parameter panel used when nominal columns are to change type, and turns the user's
 * choices into a data-path operator. A top combo box picks parsing into numbers or into dates. Its
 * listener swaps which of two sub-panels is visible: one holds the decimal and grouping
 * characters, the other a date type and a date format pattern. Every change to the choice or to
 * the pattern text runs checkIfValid, which enables or disables the apply button on the owning
 * ChangeTypeTransformation. When the transformation is applied, createTransformationOperator reads
 * the current widget values and builds either a number-parsing operator or a per-attribute loop
 * holding a date-parsing operator.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.concurrency.internal.ParallelOperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.Nominal2Date;
import com.solrevex.operator.preprocessing.filter.NominalNumbers2Numerical;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ChangeTypeNominal extends JPanel {

	private static final long serialVersionUID = 5609836203496330495L;

	/**
	 * Back reference to the owner, used only to toggle its apply button. All other state lives in
	 * the Swing widgets, which are read when the operator is created rather than copied into
	 * fields.
	 */
	private ChangeTypeTransformation changeTypeTransformation;

	/**
	 * Its selection decides which sub-panel is visible and which branch
	 * createTransformationOperator takes.
	 */
	private JComboBox<NominalTransformation> nominalTransformations;

	/**
	 * Defaults to "."; its raw text becomes the decimal_character parameter.
	 */
	private JTextField decimalCharacter;

	/**
	 * Defaults to ","; its raw text becomes the grouping_character parameter.
	 */
	private JTextField groupingCharacter;

	private JComboBox<DateFormat> targetDateFormatType;

	/**
	 * While dates are chosen, an empty pattern keeps the apply button disabled; otherwise the text
	 * is passed unchanged as date_format.
	 */
	private JTextField dateFormatField;

	/**
	 * The combo box displays these values through toString, so each constant shows a localized
	 * label. TO_NUMBERS is listed first and is therefore selected initially, which is why the date
	 * panel starts hidden.
	 */
	public enum NominalTransformation {
		TO_NUMBERS, TO_DATES;

		@Override
		public String toString() {
			if (this == TO_NUMBERS) {
				return I18N.getGUILabel("turbo_prep.transformation.change_type.to_numerical");
			} else {
				return I18N.getGUILabel("turbo_prep.transformation.change_type.to_date");
			}
		}

	}

	/**
	 * Target kind of the parsed value. createTransformationOperator maps DATE, TIME and DATE_TIME
	 * to date_type "0", "1" and "2", and the constant's name is recorded in usage statistics.
	 */
	public enum DateFormat {
		DATE,
		TIME,
		DATE_TIME;

		@Override
		public String toString() {
			switch (this) {
				case TIME:
					return I18N.getGUILabel("turbo_prep.transformation.change_type.nominal.time");
				case DATE:
					return I18N.getGUILabel("turbo_prep.transformation.change_type.nominal.date");
				// DATE_TIME shares the default branch, so any value not matched above also gets
				// the date-time label.
				default:
				case DATE_TIME:
					return I18N.getGUILabel("turbo_prep.transformation.change_type.nominal.date_time");
			}
		}
	}
	/**
	 * The owner must be assigned before initGUI, because initGUI ends by calling checkIfValid,
	 * which calls back into it.
	 */
	ChangeTypeNominal(ChangeTypeTransformation changeTypeTransformation) {
		this.changeTypeTransformation = changeTypeTransformation;
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		// parameterC spans the full row (REMAINDER) and stretches horizontally, so the combo box
		// and both sub-panels stack vertically, each 5 pixels below the previous one.
		GridBagConstraints parameterC = new GridBagConstraints();
		parameterC.fill = GridBagConstraints.BOTH;
		parameterC.weightx = 1.0;
		parameterC.weighty = 0.0;
		parameterC.anchor = GridBagConstraints.NORTHWEST;
		parameterC.gridwidth = GridBagConstraints.REMAINDER;
		parameterC.insets = new Insets(5, 0, 0, 0);
		nominalTransformations = new JComboBox<NominalTransformation>(NominalTransformation.values()) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				// Keeps the computed width but adds 4 pixels of height; the text fields below add
				// 6.
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		add(nominalTransformations, parameterC);

		// Numbers Parsing Panel
		JPanel numberParsingParameters = new JPanel(new GridBagLayout());
		GridBagConstraints numberC = new GridBagConstraints();
		numberC.fill = GridBagConstraints.BOTH;
		numberC.weighty = 0.0;
		numberC.anchor = GridBagConstraints.NORTHWEST;
		numberC.insets = new Insets(0, 0, 0, 0);
		numberC.weightx = 0.0;
		// RELATIVE on the label and REMAINDER on the field pair them in one row. The label gets
		// weightx 0 and the field gets 1, so only the field absorbs extra width. The same
		// constraints object is reused and mutated, which works because GridBagLayout copies the
		// constraints on each add.
		numberC.gridwidth = GridBagConstraints.RELATIVE;
		numberParsingParameters.add(new JLabel(I18N.getGUILabelWithSuffix("turbo_prep.transformation.change_type.nominal.label.decimal_char", ": ")),
				numberC);
		decimalCharacter = new JTextField(1) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 6);
			}

		};
		decimalCharacter.setText(".");
		numberC.weightx = 1.0;
		numberC.gridwidth = GridBagConstraints.REMAINDER;
		numberParsingParameters.add(decimalCharacter, numberC);
		// Added with REMAINDER, so the strut occupies its own row and puts 5 pixels between the
		// two label-field rows.
		numberParsingParameters.add(Box.createVerticalStrut(5), numberC);
		numberC.weightx = 0.0;
		numberC.gridwidth = GridBagConstraints.RELATIVE;
		numberParsingParameters.add(new JLabel(I18N.getGUILabelWithSuffix("turbo_prep.transformation.change_type.nominal.label.grouping_char", ": ")),
				numberC);
		groupingCharacter = new JTextField(1) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 6);
			}

		};
		groupingCharacter.setText(",");
		numberC.weightx = 1.0;
		numberC.gridwidth = GridBagConstraints.REMAINDER;
		numberParsingParameters.add(groupingCharacter, numberC);
		add(numberParsingParameters, parameterC);

		// Date Parsing Panel
		JPanel dateParsingParameters = new JPanel(new GridBagLayout());
		GridBagConstraints dateC = new GridBagConstraints();
		dateC.fill = GridBagConstraints.BOTH;
		dateC.weighty = 0.0;
		dateC.anchor = GridBagConstraints.NORTHWEST;
		dateC.insets = new Insets(0, 0, 0, 0);
		targetDateFormatType = new JComboBox<DateFormat>(DateFormat.values()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		dateC.weightx = 1.0;
		dateC.gridwidth = GridBagConstraints.REMAINDER;
		dateParsingParameters.add(targetDateFormatType, dateC);
		dateParsingParameters.add(Box.createVerticalStrut(5), dateC);
		// The 12 columns set the preferred width. The field is wrapped with a clear action, and
		// the wrapper, not the bare field, is what goes into the panel.
		dateFormatField = new JTextField(12);
		dateFormatField.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.change_type.prompt.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.change_type.prompt"), dateFormatField);
		TextFieldWithAction dateFormatActionField = ClearFieldAction.generateClearActionField(dateFormatField);
		// All three document events revalidate, so typing, deleting or clearing the pattern
		// immediately updates the apply button.
		dateFormatField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkIfValid();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkIfValid();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkIfValid();
			}
		});
		// The field, the strut and the info button share one row. The field takes weightx 1 and
		// the strut and button take 0, and the button closes the row via REMAINDER.
		dateC.gridwidth = 1;
		dateC.weightx = 1.0;
		dateParsingParameters.add(dateFormatActionField, dateC);
		dateC.weightx = 0.0;
		dateParsingParameters.add(Box.createHorizontalStrut(5), dateC);

		// Opens a 600 by 400 help dialog showing date_format_help.html, centered on the main
		// application frame.
		class InfoAction extends IconAction {

			private static final long serialVersionUID = -3601547016631742935L;

			private InfoAction() {
				super(null, "information_icon_16.png", "information_highlight_icon_16.png", "information_disabled_icon_16.png", "information_white_icon_16.png");
				putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.transformation.change_type.info_action"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				SimpleHelpDialog helpDialog = new SimpleHelpDialog(PluginInitModelSimulator.getMainApplicationFrame(), "date_format_help.html");
				helpDialog.setSize(600, 400);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);
			}
		}
		WebButton infoButton = new WebButton(new InfoAction());
		dateC.weightx = 0.0;
		dateC.gridwidth = GridBagConstraints.REMAINDER;
		dateParsingParameters.add(infoButton, dateC);

		add(dateParsingParameters, parameterC);
		// Hidden initially to match the first combo entry, TO_NUMBERS; only the listener below
		// ever shows it.
		dateParsingParameters.setVisible(false);

		// Exactly one sub-panel is visible at a time. checkIfValid runs after the swap because the
		// apply rule differs for each choice.
		nominalTransformations.addActionListener(e -> {
			NominalTransformation transformation = (NominalTransformation) nominalTransformations.getSelectedItem();
			if (transformation != null) {
				switch (transformation) {
					case TO_NUMBERS:
						dateParsingParameters.setVisible(false);
						numberParsingParameters.setVisible(true);
						break;
					case TO_DATES:
						dateParsingParameters.setVisible(true);
						numberParsingParameters.setVisible(false);
						break;
				}
				checkIfValid();
			}
		});

		// Sets the apply button state for the initial selection before any user interaction.
		checkIfValid();
	}

	/**
	 * Reads the widgets at call time, so the operator reflects whatever is shown when applying.
	 * The note starts with a fixed prefix followed by the description returned by
	 * AttributeSelectionHelper, which also writes the column selection into the operator.
	 */
	SimpleDataPathOperator createTransformationOperator(List<SelectedColumn> selectedColumns) throws OperatorCreationException {
		NominalTransformation nominalTransformation = getNominalTransformation();
		switch (nominalTransformation) {
			case TO_NUMBERS:
				StringBuilder noteBuilder = new StringBuilder("Parse numbers in ");
				Operator nominalTransformationOperator = OperatorService.createOperator(NominalNumbers2Numerical.class);
				nominalTransformationOperator.setParameter("decimal_character", getDecimalCharacter());
				// In this branch digit grouping is always switched on, using the
				// grouping-character field as the separator.
				nominalTransformationOperator.setParameter("grouped_digits", "true");
				nominalTransformationOperator.setParameter("grouping_character", getGroupingCharacter());
				nominalTransformationOperator.setParameter("unparsable_value_handling", "2");
				String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(nominalTransformationOperator, selectedColumns);
				noteBuilder.append(noteString);
				List<UsageStatisticsEntry> usageStats = new LinkedList<>();
				usageStats.add(new UsageStatisticsEntry("type", "nominal_to_numerical"));
				return new SimpleDataPathOperator("Change to Numbers", nominalTransformationOperator, noteBuilder.toString(),
						SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats);
			case TO_DATES:
				noteBuilder = new StringBuilder("Parse dates in ");
				// Dates are parsed through a loop over the selected attributes. The column
				// selection goes onto the loop operator, not onto the inner Nominal2Date.
				ParallelOperatorChain loopAttributesOp = (ParallelOperatorChain) OperatorService.createOperator(OperatorService.getOperatorDescription("concurrency:loop_attributes"));
				noteString = AttributeSelectionHelper.setAttributeSelectionParameters(loopAttributesOp, selectedColumns);
				noteBuilder.append(noteString);
				loopAttributesOp.setParameter("reuse_results", "true");

				Operator nominal2date = OperatorService.createOperator(Nominal2Date.class);
				// A placeholder rather than a concrete column name, since one inner operator
				// serves all attributes selected on the loop.
				nominal2date.setParameter("attribute_name", "%{loop_attribute}");
				DateFormat dateFormatType = getDateFormatType();
				switch (dateFormatType) {
					case DATE:
						nominal2date.setParameter("date_type", "0"); // date only
						break;
					case TIME:
						nominal2date.setParameter("date_type", "1"); // time only
						break;
					case DATE_TIME:
						nominal2date.setParameter("date_type", "2"); // date_time
						break;
				}
				nominal2date.setParameter("date_format", getDateFormat());
				// The inner operator is added to the loop's first subprocess and wired from its
				// first inner source to its first inner sink. Without both connections the data
				// would not pass through Nominal2Date.
				loopAttributesOp.getSubprocess(0).addOperator(nominal2date);
				loopAttributesOp.getSubprocess(0).getInnerSources().getPortByIndex(0)
						.connectTo(nominal2date.getInputPorts().getPortByIndex(0));
				nominal2date.getOutputPorts().getPortByIndex(0)
						.connectTo(loopAttributesOp.getSubprocess(0).getInnerSinks().getPortByIndex(0));

				List<UsageStatisticsEntry> usageStats2 = new LinkedList<>();
				usageStats2.add(new UsageStatisticsEntry("type", "nominal_to_date"));
				// Records the enum name, for example DATE_TIME, alongside the conversion type.
				usageStats2.add(new UsageStatisticsEntry("date_type", dateFormatType.name()));
				return new SimpleDataPathOperator("Change to Dates", loopAttributesOp, noteBuilder.toString(),
						"input 1", "output 1", true, SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns), usageStats2);
		}
		return null;
	}

	private NominalTransformation getNominalTransformation() {
		return (NominalTransformation) nominalTransformations.getSelectedItem();
	}

	private String getDecimalCharacter() {
		return decimalCharacter.getText();
	}

	private String getGroupingCharacter() {
		return groupingCharacter.getText();
	}

	private String getDateFormat() {
		return dateFormatField.getText();
	}

	private DateFormat getDateFormatType() {
		return (DateFormat) targetDateFormatType.getSelectedItem();
	}

	/**
	 * For numbers the apply button is always enabled. For dates it is enabled only while the
	 * pattern field has text: typing one character enables it and clearing the field disables it.
	 * A null selection leaves the button untouched.
	 */
	private void checkIfValid() {
		NominalTransformation transformation = (NominalTransformation) nominalTransformations.getSelectedItem();
		if (transformation != null) {
			switch (transformation) {
				case TO_NUMBERS:
					changeTypeTransformation.setApplyButtonEnabled(true);
					break;
				case TO_DATES:
					changeTypeTransformation.setApplyButtonEnabled(!dateFormatField.getText().isEmpty());
					break;
			}
		}
	}

}
