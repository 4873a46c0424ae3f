package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * The limits panel of the Optimizer dialog for defining further limitations.
 * 
 */
public class OptimizerDialogLimitsPanel extends JPanel {

	private static final long serialVersionUID = -2198451355457403500L;

	/**
	 * The three different limitation types that can be selected by the user.
	 */
	private enum LimitTypes {
		NO_LIMIT,
		TIME_LIMIT,
		GENERATIONS_LIMIT
	}

	/**
	 * The minimum value of the time limit in seconds
	 */
	private static final int MIN_TIME = 1;
	/**
	 * The maximum value of the time limit in seconds
	 */
	private static final int MAX_TIME = 3600;
	/**
	 * The minimum value of the generations limit.
	 */
	private static final int MIN_GENERATIONS = 1;
	/**
	 * The maximum value of the generations limit.
	 */
	private static final int MAX_GENERATIONS = 1000;
	/**
	 * The minimum population size for genetic algorithms.
	 */
	private static final int MIN_POPULATION = 1;
	/**
	 * The maximum population size for genetic algorithms.
	 */
	private static final int MAX_POPULATION = 1000;

	/**
	 * The currently selected time limit value in seconds.
	 */
	private int timeLimit = 10;
	/**
	 * The currently selected generation limit.
	 */
	private int generationsLimit = 500;
	/**
	 * The size of the population, only relevant for the generation based stop criterion.
	 */
	private int populationSize = 50;

	/**
	 * The radio button for the "no limit" option (default is selected).
	 */
	private JRadioButton radioButtonNoLimit;
	/**
	 * The radio button for the "time limit" option.
	 */
	private JRadioButton radioButtonTimeLimit;
	/**
	 * The radio button for the "generations limit" option.
	 */
	private JRadioButton radioButtonGenerationLimit;
	/**
	 * The description label of the time limit (will be enabled / disabled depending on the user selection).
	 */
	private JLabel timeLimitLabel;
	/**
	 * The text field for the time limit (will be enabled / disabled depending on the user selection).
	 */
	private JTextField timeLimitField;

	/**
	 * The description label of the generation limit (will be enabled / disabled depending on the user selection).
	 */
	private JLabel generationsLimitLabel;
	/**
	 * The text field for the generation limit (will be enabled / disabled depending on the user selection).
	 */
	private JTextField generationsLimitField;
	/**
	 * The description label for the population size (will be enabled / disabled depending on the user selection).
	 */
	private JLabel populationSizeLabel;
	/**
	 * The text field for the population size (will be enabled / disabled depending on the user selection).
	 */
	private JTextField populationSizeField;

	/**
	 * The constructor to construct the limits panel.
	 */
	OptimizerDialogLimitsPanel() {
		initGUI();
	}

	/**
	 * The method to construct the GUI components.
	 */
	private void initGUI() {
		setLayout(new GridBagLayout());
		// One constraints object is reused for every component. GridBagLayout keeps its own copy
		// on each add, so every field that differs from the previous component must be set again
		// before the next add.
		GridBagConstraints optimizationC = new GridBagConstraints();
		optimizationC.fill = GridBagConstraints.BOTH;
		optimizationC.weightx = 0.0;
		optimizationC.weighty = 0.0;
		optimizationC.anchor = GridBagConstraints.WEST;
		optimizationC.insets = new Insets(10, 10, 10, 10);

		JTextPane optimizationIntroText = new JTextPane();
		optimizationIntroText.setText(I18N.getGUILabel("model_explorer.optimizer.optimization_intro.label"));
		optimizationIntroText.setEditable(false);
		optimizationIntroText.setBorder(null);
		// Using the panel's background makes the read-only text pane blend in like a plain label.
		optimizationIntroText.setBackground(getBackground());
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationC.gridx = 1;
		optimizationC.gridy = 1;
		add(optimizationIntroText, optimizationC);

		timeLimitLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.seconds.label") + " ");
		// All limit inputs start disabled because "no limit" is the initial selection.
		timeLimitLabel.setEnabled(false);
		timeLimitField = new JTextField();
		timeLimitField.setText(Tools.formatIntegerIfPossible(timeLimit));
		timeLimitField.setEnabled(false);

		generationsLimitLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.generations.label") + " ");
		generationsLimitLabel.setEnabled(false);
		generationsLimitField = new JTextField();
		generationsLimitField.setText(Tools.formatIntegerIfPossible(generationsLimit));
		generationsLimitField.setEnabled(false);

		populationSizeLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.population.label") + " ");
		populationSizeLabel.setEnabled(false);
		populationSizeField = new JTextField();
		populationSizeField.setText(Tools.formatIntegerIfPossible(populationSize));
		populationSizeField.setEnabled(false);

		// check whether entry is a valid number between MIN_TIME and MAX_TIME
		timeLimitField.addActionListener(e -> parseTimeLimitField());
		// The value is committed on Enter and also on focus loss, so a number typed and then left
		// by tabbing or clicking elsewhere is still parsed. Until either happens, timeLimit keeps
		// its previous value.
		timeLimitField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				parseTimeLimitField();
			}
		});

		// check whether entry is a valid number between MIN_GENERATIONS and MAX_GENERATIONS
		generationsLimitField.addActionListener(e -> parseGenerationsLimitField());
		generationsLimitField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				parseGenerationsLimitField();
			}
		});

		// check whether entry is a valid number between MIN_POPULATION and MAX_POPULATION
		populationSizeField.addActionListener(e -> parsePopulationSizeField());
		populationSizeField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				parsePopulationSizeField();
			}
		});

		radioButtonNoLimit = new JRadioButton(I18N.getGUILabel("model_explorer.optimizer.no_limit.label"));
		radioButtonTimeLimit = new JRadioButton(I18N.getGUILabel("model_explorer.optimizer.time_limit.label") + " ");
		radioButtonGenerationLimit = new JRadioButton(I18N.getGUILabel("model_explorer.optimizer.generation_limit.label"));

		ButtonGroup limitGroup = new ButtonGroup();

		limitGroup.add(radioButtonNoLimit);
		limitGroup.add(radioButtonTimeLimit);
		limitGroup.add(radioButtonGenerationLimit);

		// by default, this option is selected
		radioButtonNoLimit.setSelected(true);
		// The default selection above is made before any item listener exists, so it triggers no
		// update and no usage log; the limit labels and fields stay disabled as they were created.
		radioButtonNoLimit.addItemListener(e -> {
			// Switching within the button group also fires DESELECTED on the previously chosen
			// button; reacting only to SELECTED runs the update and the logging once per change.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateLimitEnabledStates(LimitTypes.NO_LIMIT);
			}
		});

		radioButtonTimeLimit.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateLimitEnabledStates(LimitTypes.TIME_LIMIT);
			}
		});

		radioButtonGenerationLimit.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateLimitEnabledStates(LimitTypes.GENERATIONS_LIMIT);
			}
		});

		// No limit radio button
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 2;
		optimizationC.gridx = 1;
		add(radioButtonNoLimit, optimizationC);
		optimizationC.weightx = 0.1;
		optimizationC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationC.gridy = 2;
		optimizationC.gridx = 2;
		add(Box.createHorizontalGlue(), optimizationC);

		// Time limit radio button
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 3;
		optimizationC.gridx = 1;
		add(radioButtonTimeLimit, optimizationC);
		optimizationC.weightx = 0.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 3;
		optimizationC.gridx = 2;
		add(timeLimitLabel, optimizationC);
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 3;
		optimizationC.gridx = 3;
		add(timeLimitField, optimizationC);
		optimizationC.weightx = 0.1;
		optimizationC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationC.gridy = 3;
		optimizationC.gridx = 4;
		add(Box.createHorizontalGlue(), optimizationC);

		// Generations limit radio button
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 4;
		optimizationC.gridx = 1;
		add(radioButtonGenerationLimit, optimizationC);
		optimizationC.weightx = 0.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 4;
		optimizationC.gridx = 2;
		add(generationsLimitLabel, optimizationC);
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 4;
		optimizationC.gridx = 3;
		add(generationsLimitField, optimizationC);
		optimizationC.weightx = 0.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 4;
		optimizationC.gridx = 4;
		// Only this row uses columns 4 and 5 for the population inputs, so its trailing glue moves
		// to column 6.
		add(populationSizeLabel, optimizationC);
		optimizationC.weightx = 1.0;
		optimizationC.gridwidth = 1;
		optimizationC.gridy = 4;
		optimizationC.gridx = 5;
		add(populationSizeField, optimizationC);
		optimizationC.weightx = 0.1;
		optimizationC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationC.gridy = 4;
		optimizationC.gridx = 6;
		add(Box.createHorizontalGlue(), optimizationC);

		// Vertical glue
		optimizationC.weightx = 1.0;
		// This is the only component with a vertical weight, so it takes all extra height and
		// keeps the rows at the top.
		optimizationC.weighty = 1.0;
		optimizationC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationC.gridy = 5;
		optimizationC.gridx = 1;
		add(Box.createVerticalGlue(), optimizationC);
	}

	/**
	 * Parses the text in the {@link #populationSizeField}. Clamps values between {@link #MIN_POPULATION}
	 * and {@link #MAX_POPULATION}. If the parsing is not successful because the input was not numeric, sets the field to the previous numeric
	 * value. Can be called by action or focus listeners on the field.
	 */
	private void parsePopulationSizeField() {
		try {
			// Integer.parseInt rejects blank text, decimals such as "12.5", surrounding spaces and
			// values outside the int range; all of these land in the catch and restore the last
			// accepted value.
			int value = Integer.parseInt(populationSizeField.getText());

			if (value < MIN_POPULATION) {
				// Out-of-range input is clamped and the field text is rewritten to the bound, e.g.
				// 0 becomes 1 and 5000 becomes 1000; in-range input keeps the text as typed.
				populationSizeField.setText("" + MIN_POPULATION);
				populationSize = MIN_POPULATION;
			} else if (value > MAX_POPULATION) {
				populationSizeField.setText("" + MAX_POPULATION);
				populationSize = MAX_POPULATION;
			} else {
				populationSize = value;
			}
		} catch (NumberFormatException nfe) {
			// Only clamped or in-range values are ever stored, so the restored text is always
			// within MIN_POPULATION..MAX_POPULATION.
			populationSizeField.setText(Tools.formatIntegerIfPossible(populationSize));
		}
	}

	/**
	 * Parses the text in the {@link #generationsLimitField}. Clamps values between {@link #MIN_GENERATIONS}
	 * and {@link #MAX_GENERATIONS}. If the parsing is not successful because the input was not numeric, sets the field to the previous numeric
	 * value. Can be called by action or focus listeners on the field.
	 */
	private void parseGenerationsLimitField() {
		try {
			int value = Integer.parseInt(generationsLimitField.getText());

			if (value < MIN_GENERATIONS) {
				// Same clamping as for the population size: 0 or a negative number gives 1,
				// anything above 1000 gives 1000.
				generationsLimitField.setText("" + MIN_GENERATIONS);
				generationsLimit = MIN_GENERATIONS;
			} else if (value > MAX_GENERATIONS) {
				generationsLimitField.setText("" + MAX_GENERATIONS);
				generationsLimit = MAX_GENERATIONS;
			} else {
				generationsLimit = value;
			}
		} catch (NumberFormatException nfe) {
			generationsLimitField.setText(Tools.formatIntegerIfPossible(generationsLimit));
		}
	}

	/**
	 * Parses the text in the {@link #timeLimitField}. Clamps values between {@link #MIN_TIME}
	 * and {@link #MAX_TIME}. If the parsing is not successful because the input was not numeric, sets the field to the previous numeric
	 * value. Can be called by action or focus listeners on the field.
	 */
	private void parseTimeLimitField() {
		try {
			int value = Integer.parseInt(timeLimitField.getText());

			if (value < MIN_TIME) {
				// Seconds are clamped to 1..3600, so the longest selectable limit is one hour;
				// e.g. 7200 is rewritten to 3600.
				timeLimitField.setText("" + MIN_TIME);
				timeLimit = MIN_TIME;
			} else if (value > MAX_TIME) {
				timeLimitField.setText("" + MAX_TIME);
				timeLimit = MAX_TIME;
			} else {
				timeLimit = value;
			}
		} catch (NumberFormatException nfe) {
			timeLimitField.setText(Tools.formatIntegerIfPossible(timeLimit));
		}
	}

	/**
	 * Enables and disables the respective input fields and labels depending on the chosen limit type.
	 * 
	 * @see #initGUI()
	 */
	private void updateLimitEnabledStates(LimitTypes selectedLimitType) {
		// disable all and enable again depending on user selection
		timeLimitLabel.setEnabled(false);
		timeLimitField.setEnabled(false);
		generationsLimitLabel.setEnabled(false);
		generationsLimitField.setEnabled(false);
		populationSizeLabel.setEnabled(false);
		populationSizeField.setEnabled(false);

		switch (selectedLimitType) {
			case NO_LIMIT:
				// The logged value is the radio button text, i.e. the localized label, not the
				// enum constant.
				UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_LIMIT_SELECTED,
						radioButtonNoLimit.getText());
				break;
			case TIME_LIMIT:
				timeLimitLabel.setEnabled(true);
				timeLimitField.setEnabled(true);
				UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_LIMIT_SELECTED,
						radioButtonTimeLimit.getText());
				break;
			case GENERATIONS_LIMIT:
				generationsLimitLabel.setEnabled(true);
				generationsLimitField.setEnabled(true);
				// Population size is editable only together with the generation limit, as it
				// belongs to the generation-based stop criterion.
				populationSizeLabel.setEnabled(true);
				populationSizeField.setEnabled(true);
				UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_LIMIT_SELECTED,
						radioButtonGenerationLimit.getText());
				break;
		}
	}

	/**
	 * Whether user selected "time limit".
	 * 
	 * @return {@code true} if user selected "time limit" right now
	 */
	boolean isTimeLimit() {
		// The button group starts with one button selected and the user cannot clear it, so if
		// neither this nor isGenerationLimit is true, "no limit" is selected.
		return radioButtonTimeLimit.isSelected();
	}

	/**
	 * Whether user selected "generation limit".
	 * 
	 * @return {@code true} if user selected "generation limit" right now
	 */
	boolean isGenerationLimit() {
		return radioButtonGenerationLimit.isSelected();
	}

	/**
	 * @return the currently selected number of seconds the optimization should not exceed
	 */
	int getTimeLimit() {
		// Returns the last parsed value, which can lag behind text typed into the field but not
		// yet confirmed by Enter or focus loss.
		return timeLimit;
	}

	/**
	 * @return the currently selected generation limit
	 */
	int getGenerations() {
		return generationsLimit;
	}

	/**
	 * @return the currently selected population size
	 */
	int getPopulationSize() {
		return populationSize;
	}

}
