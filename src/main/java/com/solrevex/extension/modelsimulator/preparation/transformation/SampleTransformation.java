/*
 * Draws a row sample from the whole data set, either a fixed number of rows or a percentage. The
 * panel offers a type combo box and two spinner panels, and only the one matching the chosen type
 * is visible. Enter in either spinner applies. getOperator reads the chosen type and its spinner
 * into a sampling operator with a fixed local random seed. It returns that operator with a note,
 * all attributes for statistics update, and usage entries. Components are built only when the data
 * has more than one row, the same condition checkIfApplicable uses.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.sampling.SamplingOperator;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class SampleTransformation extends Transformation {
	private static final long serialVersionUID = -6882638137120222870L;

	/**
	 * These three stay null until addParameterComponents builds them, which it skips for data with
	 * one row or fewer.
	 */
	private JComboBox<SamplingType> samplingType;
	private JSpinner absoluteNumber;
	private JSpinner percentage;

	/**
	 * toString supplies the GUI label that the combo box displays for each type.
	 */
	public enum SamplingType {
		NUMBER, PERCENTAGE;

		@Override
		public String toString() {
			if (this == NUMBER) {
				return I18N.getGUILabel("turbo_prep.transformation.sample.number");
			} else {
				return I18N.getGUILabel("turbo_prep.transformation.sample.percentage");
			}
		}
	}

	SampleTransformation() {
		super("turbo_prep.transformation.sample");
	}

	/**
	 * At least two rows are needed, so that a sample can be smaller than the whole set.
	 */
	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have enough data points
		return currentExampleSet.size() > 1;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have enough data points
		return I18N.getGUILabel("turbo_prep.transformation.sample.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// Same guard as checkIfApplicable; returning here leaves the panel empty and the component
		// fields unset.
		if (currentExampleSet.size() <= 1) {
			return;
		}

		// select sample type
		samplingType = new JComboBox<SamplingType>(SamplingType.values()) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 4);
			}
		};
		parameterPanel.add(samplingType, parameterC);

		// absolute
		JPanel absolutePanel = new JPanel(new GridBagLayout());
		GridBagConstraints absoluteC = new GridBagConstraints();
		absoluteC.fill = GridBagConstraints.BOTH;
		absoluteC.weighty = 0;
		absoluteC.anchor = GridBagConstraints.NORTHWEST;
		absoluteC.insets = new Insets(0, 0, 0, 0);

		JLabel absoluteLabel = new JLabel(I18N.getGUILabel("turbo_prep.transformation.sample.size.label") + " ");
		absoluteC.weightx = 0;
		absoluteC.gridwidth = GridBagConstraints.RELATIVE;
		absolutePanel.add(absoluteLabel, absoluteC);

		// The spinner starts at about 10% of the rows, at least 1, and allows values from 1 up to
		// one less than the row count. For example, 250 rows gives a start of 25 and a range of 1
		// to 249. With 2 rows, round(0.2)=0 is raised to 1, and the maximum is 1.
		absoluteNumber = new JSpinner(new SpinnerNumberModel(Math.max(1, (int) Math.round(currentExampleSet.size() * 0.1)), 1, Math.max(1, currentExampleSet.size() - 1), 1)) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 8);
			}
		};
		((JSpinner.DefaultEditor) absoluteNumber.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter in the spinner's text field presses apply.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});
		absoluteC.weightx = 1.0d;
		absoluteC.gridwidth = GridBagConstraints.REMAINDER;
		absolutePanel.add(absoluteNumber, absoluteC);

		parameterPanel.add(absolutePanel, parameterC);

		// percentage
		JPanel percentagePanel = new JPanel(new GridBagLayout());
		GridBagConstraints percentageC = new GridBagConstraints();
		percentageC.fill = GridBagConstraints.BOTH;
		percentageC.weighty = 0;
		percentageC.anchor = GridBagConstraints.NORTHWEST;
		percentageC.insets = new Insets(0, 0, 0, 0);

		JLabel percentageLabel = new JLabel(I18N.getGUILabel("turbo_prep.transformation.sample.percentage.label") + " ");
		percentageC.weightx = 0;
		percentageC.gridwidth = GridBagConstraints.RELATIVE;
		percentagePanel.add(percentageLabel, percentageC);

		// The percent spinner runs from 1 to 100 and starts at 10.
		percentage = new JSpinner(new SpinnerNumberModel(10, 1, 100, 1)) {
			private static final long serialVersionUID = 4852668075919147311L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 9);
			}
		};
		((JSpinner.DefaultEditor) percentage.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					applyButton.doClick();
				}
			}
		});
		percentageC.weightx = 1.0d;
		percentageC.gridwidth = GridBagConstraints.REMAINDER;
		percentagePanel.add(percentage, percentageC);

		parameterPanel.add(percentagePanel, parameterC);
		// Hidden at start to match the combo box, which selects its first item, NUMBER, when
		// built.
		percentagePanel.setVisible(false);

		// change layout when type changes
		samplingType.addActionListener(e -> {
			// Swaps which panel is visible. The hidden spinner keeps its value, and getOperator
			// ignores it.
			SamplingType type = (SamplingType) samplingType.getSelectedItem();
			if (type != null) {
				switch (type) {
					case NUMBER:
						absolutePanel.setVisible(true);
						percentagePanel.setVisible(false);
						break;
					case PERCENTAGE:
						absolutePanel.setVisible(false);
						percentagePanel.setVisible(true);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		Operator samplingOperator = OperatorService.createOperator(SamplingOperator.class);

		StringBuilder note = new StringBuilder("Sample ");
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();

		// The selected type decides which spinner is read; the other one is not used.
		SamplingType type = (SamplingType) samplingType.getSelectedItem();
		usageStats.add(new UsageStatisticsEntry("sample_type", type.name()));
		if (type != null) {
			switch (type) {
				case NUMBER:
					// NUMBER writes sample "0" and the row count as sample_size. For example, 25
					// gives the note "Sample 25 rows", while 1 gives the singular "row".
					samplingOperator.setParameter("sample", "0");
					int numberOfRows = (int) absoluteNumber.getValue();
					samplingOperator.setParameter("sample_size", "" + numberOfRows);

					note.append(numberOfRows);
					if (numberOfRows == 1) {
						note.append(" row");
					} else {
						note.append(" rows");
					}

					usageStats.add(new UsageStatisticsEntry("number_of_rows", "" + numberOfRows));
					break;
				case PERCENTAGE:
					samplingOperator.setParameter("sample", "1");
					// The whole-number percent is divided by 100, so 10 becomes sample_ratio 0.1.
					// The note shows it formatted as a percent.
					double percentageValue = (((int) percentage.getValue()) / 100.0d);
					samplingOperator.setParameter("sample_ratio", "" + percentageValue);
					note.append(Tools.formatPercent(percentageValue));

					usageStats.add(new UsageStatisticsEntry("percentage", "" + percentageValue));
					break;
				default:
					break;
			}
		}
		// A fixed local seed makes the same settings draw the same rows on each run.
		samplingOperator.setParameter("use_local_random_seed", "true");
		samplingOperator.setParameter("local_random_seed", "2018");

		// All attributes are handed on for statistics update, since dropping rows can change every
		// column's statistics.
		return new SimpleDataPathOperator(getName(), samplingOperator, note.toString(), SimpleDataPathOperator.getAllAttributesForStatisticsUpdate(currentExampleSet), usageStats);
	}
}
