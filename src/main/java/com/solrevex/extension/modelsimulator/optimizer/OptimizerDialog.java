package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorInputs;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorOutput;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.OptimizationListener;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main dialog of the Model Optimizer.
 */
public class OptimizerDialog extends JDialog implements OptimizationListener {
	private static final long serialVersionUID = 2578313504672640147L;

	// icons
	private static final Icon PREV_ICON = SwingTools.createIcon("24/navigate_left.png");
	private static final Icon NEXT_ICON = SwingTools.createIcon("24/navigate_right.png");
	private static final Icon RUN_ICON = SwingTools.createIcon("24/media_play.png");
	private static final Icon STOP_ICON = SwingTools.createIcon("24/media_stop.png");
	private static final Icon FINISH_ICON = SwingTools.createIcon("24/signal_flag_checkered.png");

	// the steps of the wizard
	private static final String[] STEP_NAMES = new String[] {
			I18N.getGUILabel("model_explorer.optimizer.define_targets.label"),
			I18N.getGUILabel("model_explorer.optimizer.define_constraints.label"),
			I18N.getGUILabel("model_explorer.optimizer.optimization_parameters.label"),
			I18N.getGUILabel("model_explorer.optimizer.running_optimization.label") };

	// constants for with which step we are currently
	private static final int STEP1_TARGETS = 0;
	private static final int STEP2_CONSTRAINTS = 1;
	private static final int STEP3_LIMITS = 2;
	private static final int STEP4_RUN = 3;

	// current position in the wizard (start is first step)
	private int currentStep = STEP1_TARGETS;

	// the executor to run the optimization in a different thread than the UI so that the UI stays reactive
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	// the finish (and cancel) button (it's a field so we can change its logic once it transforms from the stop button
	// to the finish button)
	private JButton finishStopButton;

	// the best individual that we have once we're done
	private Individual bestIndividual;

	// flag if the optimization process is running
	private volatile boolean optimizationRunning = false;

	// the progress bar that shows progress during the optimization, after it is done and while copying the result
	private JProgressBar indeterminateProgressBar;

	// the panels of the main steps in the optimization process
	private OptimizerDialogTargetsPanel targetsPanel;
	private OptimizerDialogConstraintsPanel constraintsPanel;
	private OptimizerDialogLimitsPanel limitsPanel;
	private OptimizerDialogChartPanel chartPanel;

	// the statistics id of the optimization run
	private Object optimizeTimerStatsID;

	/**
	 * The main optimizer implementation.
	 */
	private Optimizer optimizer;

	/**
	 * Creates a new dialog with all parameters needed.
	 *
	 * @param owner
	 * 		the parent frame
	 * @param modelSimulatorInputs
	 * 		the point to get the best individual example set and input model to when the user wants to explore
	 * 		that individual's data
	 * @param modelSimulatorOutput
	 * 		the simulator output
	 * @param model
	 * 		the prediction model
	 * @param statistics
	 * 		the preparation statistics
	 * @param labelName
	 * 		the name of the label attribute
	 * @param testData
	 * 		example set of the test data
	 * @param predictionSet
	 * 		the example set returned from the prediction
	 * @param classOfInterest
	 * 		class of interest in case of a binary-classification problem, else {@code null}
	 */
	public OptimizerDialog(final JFrame owner, final ModelSimulatorInputs modelSimulatorInputs,
						   final ModelSimulatorOutput modelSimulatorOutput, final Model model,
						   final PreparationStatistics statistics, final String labelName, final ExampleSet testData,
						   final ExampleSet predictionSet, final String classOfInterest) {
		// The dialog is modal, so it blocks input to the owner frame until it is disposed.
		super(owner, I18N.getGUILabel("model_explorer.optimizer.find_optimal_input.label"), true);

		initGUI(owner, modelSimulatorInputs, modelSimulatorOutput, model, statistics, labelName, testData,
				predictionSet, classOfInterest);
	}

	/**
	 * Initializes the GUI shared by all steps.
	 */
	private void initGUI(final JFrame owner, final ModelSimulatorInputs modelSimulatorInputs,
						 final ModelSimulatorOutput modelSimulatorOutput, final Model model,
						 final PreparationStatistics statistics, final String labelName, final ExampleSet testData,
						 final ExampleSet predictionSet, final String classOfInterest) {
		// set icon
		SwingTools.setDialogIcon(this);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// layout
		setLayout(new BorderLayout());

		// create these first so we can use them in the lambda expressions of all panels
		finishStopButton = new JButton(I18N.getGUILabel("model_explorer.optimizer.stop.label"), STOP_ICON);
		indeterminateProgressBar = new JProgressBar(SwingConstants.HORIZONTAL);

		// the header with the progress bar that shows what step we are currently in
		MultiStepProgressBar progressBar = new MultiStepProgressBar(STEP_NAMES, ChartTools.HIGHLIGHTED_BACKGROUND_COLOR);

		// wrap the progress bar in a panel to center it
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		progressBarPanel.add(progressBar);

		add(progressBarPanel, BorderLayout.NORTH);

		// prepare the panels for the steps
		targetsPanel = new OptimizerDialogTargetsPanel(statistics, labelName, classOfInterest);
		constraintsPanel = new OptimizerDialogConstraintsPanel(this, statistics);
		limitsPanel = new OptimizerDialogLimitsPanel();
		chartPanel = new OptimizerDialogChartPanel();

		CardLayout cardLayout = new CardLayout();
		JPanel mainPanel = new JPanel(cardLayout);
		// Each card is registered under its step label, and every cardLayout.show call below must
		// use the same STEP_NAMES entry to switch to it.
		mainPanel.add(targetsPanel, STEP_NAMES[STEP1_TARGETS]);
		mainPanel.add(constraintsPanel, STEP_NAMES[STEP2_CONSTRAINTS]);
		mainPanel.add(limitsPanel, STEP_NAMES[STEP3_LIMITS]);
		mainPanel.add(chartPanel, STEP_NAMES[STEP4_RUN]);
		add(mainPanel, BorderLayout.CENTER);

		// buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton prevButton = new JButton(I18N.getGUILabel("model_explorer.optimizer.back.label"));
		prevButton.setIcon(PREV_ICON);
		prevButton.setEnabled(false);

		final JButton nextButton = new JButton(I18N.getGUILabel("model_explorer.optimizer.next.label"));
		nextButton.setIcon(NEXT_ICON);
		nextButton.setEnabled(true);

		// handle previous
		prevButton.addActionListener(e -> {

			// There is no case for STEP4_RUN because the back button is removed from the panel
			// once the run step is reached.
			switch (currentStep) {
				// can never happen
				case STEP1_TARGETS:
					// disable previous
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
					nextButton.setText(I18N.getGUILabel("model_explorer.optimizer.next.label"));
					nextButton.setIcon(NEXT_ICON);
					// update progress bar
					progressBar.setCurrentStep(STEP1_TARGETS);
					break;
				case STEP2_CONSTRAINTS:
					// change step
					currentStep = STEP1_TARGETS;
					cardLayout.show(mainPanel, STEP_NAMES[STEP1_TARGETS]);
					// disable previous
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
					nextButton.setText(I18N.getGUILabel("model_explorer.optimizer.next.label"));
					nextButton.setIcon(NEXT_ICON);
					// update progress bar
					progressBar.setCurrentStep(STEP1_TARGETS);
					// statistics
					UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_CONSTRAINTS_BACK);
					break;
				case STEP3_LIMITS:
					// change step
					currentStep = STEP2_CONSTRAINTS;
					cardLayout.show(mainPanel, STEP_NAMES[STEP2_CONSTRAINTS]);
					// enable next and previous
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
					nextButton.setText(I18N.getGUILabel("model_explorer.optimizer.next.label"));
					nextButton.setIcon(NEXT_ICON);
					// update progress bar
					progressBar.setCurrentStep(STEP2_CONSTRAINTS);
					// statistics
					UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_BACK);
					break;
			}
		});
		// handle next
		nextButton.addActionListener(e -> {

			switch (currentStep) {
				case STEP1_TARGETS:
					// change step
					currentStep = STEP2_CONSTRAINTS;
					cardLayout.show(mainPanel, STEP_NAMES[STEP2_CONSTRAINTS]);
					// enable next and previous
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
					nextButton.setText(I18N.getGUILabel("model_explorer.optimizer.next.label"));
					nextButton.setIcon(NEXT_ICON);
					// update progress bar
					progressBar.setCurrentStep(STEP2_CONSTRAINTS);
					// statistics
					UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_NEXT);
					break;

				case STEP2_CONSTRAINTS:
					// change step
					currentStep = STEP3_LIMITS;
					cardLayout.show(mainPanel, STEP_NAMES[STEP3_LIMITS]);
					// enable next and previous
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
					nextButton.setText(I18N.getGUILabel("model_explorer.optimizer.run.label"));
					nextButton.setIcon(RUN_ICON);
					// update progress bar
					progressBar.setCurrentStep(STEP3_LIMITS);
					// statistics
					UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_CONSTRAINTS_NEXT);
					break;
				case STEP3_LIMITS:
					// get values needed for all optimization code for either regression or classification
					boolean classification = Ontology.ATTRIBUTE_VALUE_TYPE
							.isA(statistics.getKnownAttributes()
									.get(labelName), Ontology.NOMINAL);

					// A class name is only needed for classification; regression passes null.
					String className = classification ? targetsPanel.getClassToOptimizeFor() : null;

					Optimizer.Direction direction = targetsPanel.getOptimizationDirection();

					// create optimizer
					optimizer = new Optimizer(classification, direction, className,
							classification ? targetsPanel.getValueToReach() / 100.0
									: targetsPanel.getValueToReach());
					optimizer.addOptimizationListener(this);

					// clear any previously set limits before applying the chosen one
					optimizer.setNoLimit();

					// add the limits
					if (limitsPanel.isTimeLimit()) {
						optimizer.setTimeLimit(limitsPanel.getTimeLimit());
					} else if (limitsPanel.isGenerationLimit()) {
						optimizer.setGenerationsLimit(limitsPanel.getGenerations(), limitsPanel.getPopulationSize());
					}

					// add the global constraints
					// standard deviation
					if (constraintsPanel.isConstrainedAroundAverage()) {
						optimizer.setStandardDeviationGlobalConstraint(constraintsPanel
								.getNumberOfStandardDeviationsAroundAverage());
					} else {
						// -1 is passed when the standard deviation constraint is unchecked, so a
						// previously set value does not carry over.
						optimizer.setStandardDeviationGlobalConstraint(-1);
					}

					// min
					if (constraintsPanel.isMinimumValue()) {
						optimizer.setMinimumValueGlobalConstraint(constraintsPanel.getMinValue());
					} else {
						// NaN is passed when the minimum is unchecked, and the maximum below
						// follows the same pattern.
						optimizer.setMinimumValueGlobalConstraint(Double.NaN);
					}

					// max
					if (constraintsPanel.isMaximumValue()) {
						optimizer.setMaximumValueGlobalConstraint(constraintsPanel.getMaxValue());
					} else {
						optimizer.setMaximumValueGlobalConstraint(Double.NaN);
					}

					// min and max based on the training data
					optimizer.setStayAboveAttributeMinGlobalConstraint(constraintsPanel.isGlobalMinimum());
					optimizer.setStayBelowAttributeMaxGlobalConstraint(constraintsPanel.isGlobalMaximum());

					// add numerical constraints
					for (String key : constraintsPanel.getNumericalConstantConstraints().keySet()) {
						double constantValue = constraintsPanel.getNumericalConstantConstraints().get(key);
						optimizer.addNumericalConstantConstraint(key, constantValue);
					}

					// add nominal constraints
					for (String key : constraintsPanel.getNominalConstantConstraints().keySet()) {
						String constantValue = constraintsPanel.getNominalConstantConstraints().get(key);
						optimizer.addNominalConstantConstraint(key, constantValue);
					}

					// remove the navigation buttons during optimization
					buttonPanel.remove(prevButton);
					buttonPanel.remove(nextButton);

					// show an indeterminate progress bar while the optimization runs
					indeterminateProgressBar.setIndeterminate(true);
					buttonPanel.add(indeterminateProgressBar);

					// add stop button
					finishStopButton.addActionListener(stopEvent -> {
						if (optimizationRunning) {
							// ask the genetic algorithm to stop
							optimizer.shouldStop();
						} else if (bestIndividual != null) {
							// copy the best individual to the simulator inputs
							indeterminateProgressBar.setIndeterminate(true);
							indeterminateProgressBar.setString(I18N.getGUILabel(
									"model_explorer.optimizer.copy_optimal.label"));

							// Copying ends with a call back to copyingDone on this dialog, which
							// disposes it. The dialog therefore stays open while the copy is in
							// progress.
							modelSimulatorInputs.setPredictionData(bestIndividual.getExampleSet(), testData, model,
									modelSimulatorOutput, OptimizerDialog.this);
						} else {
							// there is no best individual
							dispose();
						}
					});
					buttonPanel.add(finishStopButton);

					// finally change to the final chart panel
					currentStep = STEP4_RUN;
					cardLayout.show(mainPanel, STEP_NAMES[STEP4_RUN]);
					progressBar.setCurrentStep(STEP4_RUN);
					// statistics
					UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_RUN);

					// let the optimizer know it should run
					optimizationRunning = true;

					// run it in another thread so the UI can update
					executorService.execute(() -> {
						try {
							// statistics
							optimizeTimerStatsID = UsageStatistics.startOptimizerTimer();

							// finally run
							optimizer.run(model, statistics, predictionSet, null);
						} catch (OperatorException opex) {
							// reset the UI as if the optimization had finished
							optimizer.fireOptimizationFinished();
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(OptimizerDialog.this, opex.getMessage(),
									getTitle(), JOptionPane.ERROR_MESSAGE));
						}
					});
					break;
			}
		});

		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);

		add(buttonPanel, BorderLayout.SOUTH);

		// pack lays out the components first, and the fixed size set afterwards replaces the
		// packed size.
		pack();

		setSize(new Dimension(800, 600));

		// Centering happens after the size is set, so the final 800x600 bounds are the ones
		// centered on the owner.
		setLocationRelativeTo(owner);
	}

	@Override
	public void nextGeneration(final int generation) {
		// The chart always plots the optimizer's current best individual for the generation that
		// just finished.
		Individual best = optimizer.getCurrentBestIndividual();
		// the event comes from the optimization thread, the chart is changed on the event thread
		SwingUtilities.invokeLater(() -> chartPanel.nextGeneration(best, generation));
	}

	@Override
	public void optimizationStarted(final int maxGenerations) {
		// nothing to do
	}

	@Override
	public void optimizationFinished() {
		// get best individual now
		Individual best = optimizer.getCurrentBestIndividual();

		// the event comes from the optimization thread, the dialog is changed on the event thread
		SwingUtilities.invokeLater(() -> {
			// change text and icon on label and button
			indeterminateProgressBar.setIndeterminate(false);
			indeterminateProgressBar.setValue(indeterminateProgressBar.getMaximum());
			indeterminateProgressBar.setString(I18N.getGUILabel("model_explorer.optimizer.optimization_done.label"));
			indeterminateProgressBar.setStringPainted(true);
			finishStopButton.setIcon(FINISH_ICON);
			finishStopButton.setText(I18N.getGUILabel("model_explorer.optimizer.finish.label"));

			// optimization is done, tell the action listener above that we actually want to do something else if the
			// button is pressed again (now we want to copy the example set to the input data panel)
			optimizationRunning = false;

			// An infinite fitness is treated as "no valid individual found", so nothing is offered for
			// copying.
			if (best != null && !Double.isInfinite(best.getFitness())) {
				// copy this one to the input panel when the user clicks the button
				bestIndividual = best;
			} else {
				// no best individual
				bestIndividual = null;

				// just tell the user that the optimization did not find a single valid result
				JOptionPane.showMessageDialog(this,
						I18N.getGUIMessage("gui.dialog.message.model_explorer.optimization_no_results.message"),
						I18N.getGUIMessage("gui.dialog.message.model_explorer.optimization_no_results.title"),
						JOptionPane.WARNING_MESSAGE);
			}
		});

		// statistics
		if (optimizeTimerStatsID != null) {
			// Clearing the id means a second finished event does not stop the same timer again.
			UsageStatistics.stopOptimizerTimer(optimizeTimerStatsID);
			optimizeTimerStatsID = null;
		}
	}

	/**
	 * Called through the {@link ModelSimulatorInputs} once the best individual has been copied to the inputs.
	 */
	public void copyingDone() {
		// we're done
		dispose();
	}

	@Override
	public void dispose() {
		if (optimizer != null) {
			optimizer.shouldStop();
		}
		executorService.shutdownNow();
		super.dispose();
	}
}
