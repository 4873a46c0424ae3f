/*
 * Swing panel for converting date columns, either to nominal values using a typed date format or
 * to numbers using a time unit and a relative-to mode, and for building the operator that does it.
 * The transformation drop-down chooses which of two parameter sub-panels is visible. Every change
 * to the transformation choice or the format text re-runs checkIfValid, which enables or disables
 * the apply button on the owning ChangeTypeTransformation. createTransformationOperator reads the
 * widgets at call time and wraps a loop-over-attributes chain holding Date2Nominal or
 * Date2Numerical in a SimpleDataPathOperator. The selected time-unit index also picks the row of
 * relative-to modes, so the relative-to box is refilled whenever the unit changes.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.concurrency.operator.process_control.loops.LoopAttributesOperator;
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
import com.solrevex.operator.preprocessing.filter.AbstractDateDataProcessing;
import com.solrevex.operator.preprocessing.filter.Date2Nominal;
import com.solrevex.operator.preprocessing.filter.Date2Numerical;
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

/**
 * Provides the GUI for applying date transformations.
 */
class ChangeTypeDate extends JPanel {

	private static final long serialVersionUID = -5257310394760960111L;

	/**
	 * Owning panel whose apply button checkIfValid switches on or off.
	 */
	private final ChangeTypeTransformation changeTypeTransformation;

	/**
	 * Drop-down with the available transformations
	 */
	private JComboBox<DateTransformation> dateTransformations;

	/**
	 * Text field with the date format specification
	 */
	private JTextField dateFormatField;

	/**
	 * Its selected index serves three purposes: it is the time_unit parameter value, the row into
	 * RELATIVE_TO_MODES and the key into PARAMETERS_RELATIVE_TO.
	 */
	private JComboBox<String> timeUnitBox;
	/**
	 * Holds only the current unit's row of RELATIVE_TO_MODES, so its index is meaningful only
	 * together with timeUnitBox's index.
	 */
	private JComboBox<String> relativeToBox;


	/**
	 * Creates a new panel for date transformations. Also creates the GUI to specify the parameters
	 * for the transformation.
	 *
	 * @param changeTypeTransformation
	 * 		The transformation panel; used to listen to changes in the parameter settings and update
	 * 		the information whether the transformation is valid
	 */
	ChangeTypeDate(final ChangeTypeTransformation changeTypeTransformation) {
		// Must be assigned before initGUI, because initGUI ends by calling checkIfValid, which
		// dereferences this field.
		this.changeTypeTransformation = changeTypeTransformation;
		initGUI();
	}


	/**
	 * Creates and lays out the UI components
	 */
	private void initGUI() {
		setLayout(new GridBagLayout());

		// Shared by the three stacked rows; REMAINDER gridwidth puts each component on its own
		// full-width row, with a 5 pixel gap above it.
		GridBagConstraints parameterC = new GridBagConstraints();
		parameterC.fill = GridBagConstraints.BOTH;
		parameterC.weightx = 1.0d;
		parameterC.weighty = 0;
		parameterC.anchor = GridBagConstraints.NORTHWEST;
		parameterC.gridwidth = GridBagConstraints.REMAINDER;
		parameterC.insets = new Insets(5, 0, 0, 0);

		// list of transformations
		dateTransformations = new JComboBox<DateTransformation>(DateTransformation.values()) {

			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				// Keeps the default width but adds 4 pixels to the height.
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		add(dateTransformations, parameterC);

		JPanel dateParsingParameters = new JPanel(new GridBagLayout());

		GridBagConstraints dateC = new GridBagConstraints();
		dateC.fill = GridBagConstraints.BOTH;
		dateC.weighty = 0;
		dateC.anchor = GridBagConstraints.NORTHWEST;
		dateC.insets = new Insets(0, 0, 0, 0);

		// date format
		dateFormatField = new JTextField(12);
		dateFormatField.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.change_type.prompt.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.transformation.change_type.prompt"), dateFormatField);
		// The wrapper, not the bare field, is added to the layout, so the clear action appears
		// beside the text.
		TextFieldWithAction dateFormatActionField = ClearFieldAction.generateClearActionField(dateFormatField);

		// All three document events re-validate, so the apply button follows whether the format is
		// empty while the user types or clears it.
		dateFormatField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(final DocumentEvent e) {
				checkIfValid();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				checkIfValid();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				checkIfValid();
			}
		});

		// The format field takes all spare width (weightx 1); the strut and the info button keep
		// their preferred widths.
		dateC.gridwidth = 1;
		dateC.weightx = 1.0d;
		dateParsingParameters.add(dateFormatActionField, dateC);

		dateC.weightx = 0;
		dateParsingParameters.add(Box.createHorizontalStrut(5), dateC);

		// action to show information dialog for date format help
		class InfoAction extends IconAction {

			private static final long serialVersionUID = -3601547016631742935L;

			private InfoAction() {
				super(null, "information_icon_16.png", "information_highlight_icon_16.png",
					  "information_disabled_icon_16.png", "information_white_icon_16.png");
				putValue(Action.SHORT_DESCRIPTION,
						 I18N.getGUILabel("turbo_prep.transformation.change_type.info_action"));
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Shows the date format help page over the main application frame, sized 600 by
				// 400 and positioned relative to that frame.
				SimpleHelpDialog helpDialog = new SimpleHelpDialog(PluginInitModelSimulator.getMainApplicationFrame(),
																   "date_format_help.html");
				helpDialog.setSize(600, 400);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);

			}
		}

		WebButton infoButton = new WebButton(new InfoAction());
		dateC.weightx = 0;
		dateC.gridwidth = GridBagConstraints.REMAINDER;
		dateParsingParameters.add(infoButton, dateC);

		add(dateParsingParameters, parameterC);


		// add components to specify parameters for extracting numbers from a date

		JPanel numberParsingParameters = new JPanel(new GridBagLayout());

		GridBagConstraints numberC = new GridBagConstraints();
		numberC.fill = GridBagConstraints.BOTH;
		numberC.weighty = 0;
		numberC.anchor = GridBagConstraints.NORTHWEST;
		numberC.insets = new Insets(0, 0, 0, 0);

		JLabel extractLabel =
				new JLabel(I18N.getGUILabelWithSuffix("turbo_prep.transformation.change_type.date.label.extract", ": "));
		numberC.weightx = 0;
		// RELATIVE makes the label the next-to-last cell, so the following REMAINDER box closes
		// the row beside it.
		numberC.gridwidth = GridBagConstraints.RELATIVE;
		numberParsingParameters.add(extractLabel, numberC);

		// Entries follow TIME_UNITS order, which matters because the index, not the text, is
		// passed to the operator.
		timeUnitBox = new JComboBox<String>(AbstractDateDataProcessing.TIME_UNITS) {

			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 6);
			}
		};
		numberC.weightx = 1.0d;
		numberC.gridwidth = GridBagConstraints.REMAINDER;
		numberParsingParameters.add(timeUnitBox, numberC);

		// With REMAINDER still set, the strut fills a row of its own and gives a 5 pixel gap
		// between the two label/box rows.
		numberParsingParameters.add(Box.createVerticalStrut(5), numberC);

		JLabel relativeToLabel = new JLabel(
				I18N.getGUILabelWithSuffix("turbo_prep.transformation.change_type.date.label.relative", ": "));
		numberC.weightx = 0;
		numberC.gridwidth = GridBagConstraints.RELATIVE;
		numberParsingParameters.add(relativeToLabel, numberC);

		// Starts with row 0 of the modes, matching the unit box, which initially selects its first
		// entry.
		relativeToBox = new JComboBox<String>(AbstractDateDataProcessing.RELATIVE_TO_MODES[0]) {

			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 6);
			}
		};
		numberC.weightx = 1.0d;
		numberC.gridwidth = GridBagConstraints.REMAINDER;
		numberParsingParameters.add(relativeToBox, numberC);

		// On each unit change the relative-to items are replaced with that unit's row and the
		// unit's default is selected; choosing unit index 2, for example, loads
		// RELATIVE_TO_MODES[2] and selects RELATIVE_TO_DEFAULTS[2].
		timeUnitBox.addActionListener(e -> {
			relativeToBox.removeAllItems();
			for (String item : AbstractDateDataProcessing.RELATIVE_TO_MODES[timeUnitBox.getSelectedIndex()]) {
				relativeToBox.addItem(item);
			}
			relativeToBox.setSelectedIndex(AbstractDateDataProcessing.RELATIVE_TO_DEFAULTS[timeUnitBox.getSelectedIndex()]);
		});

		add(numberParsingParameters, parameterC);


		// add listener to update GUI components based on the selected transformation
		dateParsingParameters.setVisible(false);
		// The initial visibility matches TO_NUMBERS, the first enum constant and therefore the
		// drop-down's initial selection.
		numberParsingParameters.setVisible(true);
		// Switches the visible sub-panel and then re-validates, because the two transformations
		// have different validity rules.
		dateTransformations.addActionListener(e -> {
			DateTransformation transformation = getDateTransformation();
			switch (transformation) {
				case TO_NOMINALS:
					dateParsingParameters.setVisible(true);
					numberParsingParameters.setVisible(false);
					break;
				case TO_NUMBERS:
					dateParsingParameters.setVisible(false);
					numberParsingParameters.setVisible(true);
					break;
			}

			checkIfValid();
		});

		// Sets the apply button for the initial TO_NUMBERS selection, which enables it.
		checkIfValid();
	}

	/**
	 * Creates the actual operator for parsing a date into a nominal or numerical attribute.
	 *
	 * @param selectedColumns
	 * 		the columns which should be transformed
	 * @return the simple data path operator including the operators chain that is responsible for
	 * 		parsing the date
	 * @throws OperatorCreationException
	 * 		if the operators cannot be created
	 */
	SimpleDataPathOperator createTransformationOperator(final List<SelectedColumn> selectedColumns)
			throws OperatorCreationException {
		// Everything below reads the widgets' state at the moment of the call, not when the panel
		// was built.
		DateTransformation dateTransformation = getDateTransformation();

		switch (dateTransformation) {
			case TO_NOMINALS:
				// build note string
				StringBuilder noteBuilder = new StringBuilder("Convert dates to nominal for ");

				 // first create the loop attributes operator and set the attributes to process
				ParallelOperatorChain loopAttributesOp =
							(ParallelOperatorChain) OperatorService.createOperator(OperatorService.getOperatorDescription("concurrency" +
											":loop_attributes"));

				// Configures which attributes the loop visits from the selected columns and
				// returns text describing them, which completes the note.
				String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(loopAttributesOp,
																							 selectedColumns);
				noteBuilder.append(noteString);

				loopAttributesOp.setParameter("reuse_results", "true");

				// then create the operator inside the loop attributes subprocess for parsing the date
				Operator date2nominal = OperatorService.createOperator(Date2Nominal.class);
				// The macro lets the single inner operator act on whichever attribute the current
				// iteration is visiting.
				date2nominal.setParameter("attribute_name", "%{loop_attribute}");
				// The raw text is passed unchanged; checkIfValid only rules out the empty string,
				// so no pattern syntax is checked here.
				date2nominal.setParameter("date_format", getDateFormat());

				// connect all of it
				loopAttributesOp.getSubprocess(0).addOperator(date2nominal);
				// Wires the subprocess's first inner source to the operator's first input, and
				// that operator's first output to the first inner sink, so each iteration's data
				// passes through the conversion.
				loopAttributesOp.getSubprocess(0).getInnerSources().getPortByIndex(0).connectTo(date2nominal
																										.getInputPorts()
																										.getPortByIndex(0));
				date2nominal.getOutputPorts().getPortByIndex(0).connectTo(loopAttributesOp.getSubprocess(0)
																						  .getInnerSinks()
																						  .getPortByIndex(0));

				// usage statistics for this transformation
				List<UsageStatisticsEntry> usageStats = new LinkedList<>();
				// Records the conversion kind for usage statistics; the returned operator is
				// labelled "Change to Nominal" and uses ports "input 1" and "output 1".
				usageStats.add(new UsageStatisticsEntry("type", "date_to_nominal"));

				// build operator
				return new SimpleDataPathOperator("Change to Nominal", loopAttributesOp,
												  noteBuilder.toString(), "input 1", "output 1", true,
												  SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns),
												  usageStats);

			case TO_NUMBERS:
				// These strings are used only for the note and match what the boxes display; the
				// operator itself receives indices.
				String extractWhat = AbstractDateDataProcessing.TIME_UNITS[timeUnitBox.getSelectedIndex()];
				String relativeTo = AbstractDateDataProcessing.RELATIVE_TO_MODES[timeUnitBox.getSelectedIndex()][relativeToBox
						.getSelectedIndex()];
				// build note string
				noteBuilder = new StringBuilder("Extract ")
						.append(extractWhat)
						.append(" of ")
						.append(relativeTo)
						.append(" for ")
				;

				// first create the loop attributes operator and set the attributes to process
				loopAttributesOp = (ParallelOperatorChain) OperatorService.createOperator(LoopAttributesOperator.class);

				// Same selection setup as the nominal branch, except that this loop operator is
				// created from its class rather than looked up by key.
				noteString = AttributeSelectionHelper.setAttributeSelectionParameters(loopAttributesOp,
																					  selectedColumns);
				noteBuilder.append(noteString);

				loopAttributesOp.setParameter("reuse_results", "true");
				// Unlike the nominal branch, this branch also lets the loop visit special
				// attributes.
				loopAttributesOp.setParameter("include_special_attributes", Boolean.toString(true));

				// then create the operator inside the loop attributes subprocess for extracting a number from the date
				Operator date2numerical = OperatorService.createOperator(Date2Numerical.class);
				date2numerical.setParameter("attribute_name", "%{loop_attribute}");
				// The unit is sent as its index in text form, so a selected index of 3 becomes
				// "3".
				date2numerical.setParameter("time_unit", timeUnitBox.getSelectedIndex() + "");
				// The parameter name depends on the unit, and its value is the relative-to index
				// within that unit's row; unit 1 with mode 2 sets PARAMETERS_RELATIVE_TO[1] to
				// "2".
				date2numerical.setParameter(Date2Numerical.PARAMETERS_RELATIVE_TO[timeUnitBox.getSelectedIndex()],
											relativeToBox.getSelectedIndex() + "");

				// connect all of it
				loopAttributesOp.getSubprocess(0).addOperator(date2numerical);
				loopAttributesOp.getSubprocess(0).getInnerSources().getPortByIndex(0).connectTo(date2numerical
																										.getInputPorts()
																										.getPortByIndex(0));
				date2numerical.getOutputPorts().getPortByIndex(0).connectTo(loopAttributesOp.getSubprocess(0)
																							.getInnerSinks()
																							.getPortByIndex(0));

				// usage statistics for this transformation
				usageStats = new LinkedList<>();
				usageStats.add(new UsageStatisticsEntry("type", "date_to_numerical"));
				// Unlike the operator parameters, the statistics record the displayed item texts
				// rather than their indices.
				usageStats.add(new UsageStatisticsEntry("unit", (String)timeUnitBox.getSelectedItem()));
				usageStats.add(new UsageStatisticsEntry("relative_to", (String)relativeToBox.getSelectedItem()));

				// build operator
				return new SimpleDataPathOperator("Change to Numbers", loopAttributesOp,
												  noteBuilder.toString(), "input 1", "output 1", true,
												  SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns),
												  usageStats);
		}

		// Reached only when the selection matches neither case, for example a null selection;
		// callers then receive null.
		return null;
	}

	private DateTransformation getDateTransformation() {
		// The drop-down holds only DateTransformation constants, so the cast holds for any
		// non-null selection.
		return (DateTransformation) dateTransformations.getSelectedItem();
	}

	private String getDateFormat() {
		return dateFormatField.getText();
	}

	/**
	 * Checks whether it is possible to apply the transformation with the current user input
	 */
	private void checkIfValid() {
		DateTransformation transformation = getDateTransformation();

		switch (transformation) {
			case TO_NOMINALS:
				// if the user did not specify a date format, this is not a valid transformation
				changeTypeTransformation.setApplyButtonEnabled(!dateFormatField.getText().isEmpty());
				break;
			case TO_NUMBERS:
				// Numeric extraction needs no free text; both boxes always hold a selection, so it
				// is always allowed.
				changeTypeTransformation.setApplyButtonEnabled(true);
				break;
		}

	}


	/**
	 * Enum to describe the available date transformations
	 */
	public enum DateTransformation {

		/**
		 * Declaration order sets the drop-down order, making TO_NUMBERS the default choice.
		 */
		TO_NUMBERS, TO_NOMINALS;

		@Override
		public String toString() {
			// The drop-down shows items through toString, so this supplies the localized label
			// seen by the user.
			if (this == TO_NUMBERS) {
				return I18N.getGUILabel("turbo_prep.transformation.change_type.to_numerical");
			} else {
				return I18N.getGUILabel("turbo_prep.transformation.change_type.to_nominal");
			}
		}

	}

}
