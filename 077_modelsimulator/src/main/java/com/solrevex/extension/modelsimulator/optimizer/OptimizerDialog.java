/*
 * Runs a modal four-step wizard that collects targets, constraints and run limits, then builds an
 * Optimizer from them and runs it on a single background thread. The Back and Next handlers share
 * the currentStep index and move the CardLayout card and the step bar together. The Run action
 * swaps both buttons for a progress bar and a Stop/Finish button. As the optimizer's listener, the
 * dialog sends each generation's best individual to the chart panel and keeps the final one.
 * Finish passes its example set to the simulator inputs along with the dialog, and copyingDone
 * closes it.
 */
package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorInputs;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorOutput;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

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
import javax.swing.SwingUtilities;
import javax.swing.JProgressBar;

/**
 * Dialog used to perform the optimization, i.e. find the ideal input values to achieve the desired output values.
 */
public class OptimizerDialog extends JDialog implements OptimizationListener {

    private static final long serialVersionUID = 2578313504672640147L;

    private static final Icon PREV_ICON = SwingTools.createIcon("24/navigate_left.png");
    private static final Icon NEXT_ICON = SwingTools.createIcon("24/navigate_right.png");
    private static final Icon RUN_ICON = SwingTools.createIcon("24/media_play.png");
    private static final Icon STOP_ICON = SwingTools.createIcon("24/media_stop.png");
    private static final Icon FINISH_ICON = SwingTools.createIcon("24/signal_flag_checkered.png");

    /**
     * These names are both the CardLayout card keys and the step bar labels, and their positions
     * match the STEP constants below, so reordering one means reordering the other.
     */
    private static final String[] STEP_NAMES = new String[] {"Define Targets", "Define Constraints",
        "Optimization Parameters", "Running Optimization"};

    private static final int STEP1_TARGETS = 0;
    private static final int STEP2_CONSTRAINTS = 1;
    private static final int STEP3_LIMITS = 2;
    private static final int STEP4_RUN = 3;

    /**
     * Only the button handlers read and write this, all on the event thread, and it only moves one
     * step at a time.
     */
    private int currentStep = STEP1_TARGETS;

    /**
     * Keeps the optimization off the event thread; dispose calls shutdownNow on it, so the worker
     * is interrupted when the dialog closes.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private JButton finishStopButton;
    /**
     * Set only when the finished event has a finite fitness; null makes the Finish button just
     * close the dialog.
     */
    private Individual bestIndividual;

    /**
     * Decides what the Stop/Finish button does: true from the Run click until the finished event
     * has been handled on the event thread.
     */
    private volatile boolean optimizationRunning = false;

    private JProgressBar indeterminateProgressBar;

    private OptimizerDialogTargetsPanel targetsPanel;
    private OptimizerDialogConstraintsPanel constraintsPanel;
    private OptimizerDialogLimitsPanel limitsPanel;
    private OptimizerDialogChartPanel chartPanel;

    /**
     * Written by the worker task when the run starts and cleared after the timer is stopped in
     * optimizationFinished; null means no timer is open.
     */
    private Object optimizeTimerStatsID;

    /**
     * Stays null until Run is pressed, which is why dispose checks it.
     */
    private Optimizer optimizer;

    /**
     * Constructor starts the initialization, but does not open the dialog.
     */
    public OptimizerDialog(final JFrame owner, final ModelSimulatorInputs modelSimulatorInputs,
            final ModelSimulatorOutput modelSimulatorOutput, final PredictionModel model, final ExampleSet trainingSet,
            final ExampleSet testData, final ExampleSet predictionSet, final String classOfInterest) {
        // The dialog is modal, so once shown it blocks its owner until disposed.
        super(owner, "Find Optimal Input Settings", true);
        initGUI(owner, modelSimulatorInputs, modelSimulatorOutput, model, trainingSet, testData, predictionSet,
                classOfInterest);
    }

    private void initGUI(final JFrame owner, final ModelSimulatorInputs modelSimulatorInputs,
            final ModelSimulatorOutput modelSimulatorOutput, final PredictionModel model, final ExampleSet trainingSet,
            final ExampleSet testData, final ExampleSet predictionSet, final String classOfInterest) {

        SwingTools.setDialogIcon(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setLayout(new BorderLayout());

        // buttons must be created and stored in member variables because finish/stop changes the buttons
        finishStopButton = new JButton("Stop", STOP_ICON);
        // Added to the button panel only when Run is pressed, in place of Back and Next.
        indeterminateProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);

        // step progress bar
        final MultiStepProgressBar progressBar = new MultiStepProgressBar(STEP_NAMES, ChartTools.HIGHLIGHT_COLOR);
        final JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        progressBarPanel.add(progressBar);
        add(progressBarPanel, BorderLayout.NORTH);

        targetsPanel = new OptimizerDialogTargetsPanel(trainingSet, classOfInterest);
        constraintsPanel = new OptimizerDialogConstraintsPanel(this, trainingSet);
        limitsPanel = new OptimizerDialogLimitsPanel();
        chartPanel = new OptimizerDialogChartPanel();

        final CardLayout cardLayout = new CardLayout();
        final JPanel mainPanel = new JPanel(cardLayout);

        mainPanel.add(targetsPanel, STEP_NAMES[0]);
        mainPanel.add(constraintsPanel, STEP_NAMES[1]);
        mainPanel.add(limitsPanel, STEP_NAMES[2]);
        mainPanel.add(chartPanel, STEP_NAMES[3]);

        add(mainPanel, BorderLayout.CENTER);

        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton prevButton = new JButton("Back");
        prevButton.setIcon(PREV_ICON);
        // Back starts disabled because the wizard opens on the first step.
        prevButton.setEnabled(false);
        final JButton nextButton = new JButton("Next");
        nextButton.setIcon(NEXT_ICON);
        nextButton.setEnabled(true);

        // add action listeners
        prevButton.addActionListener(e -> {

            // Goes back one step from constraints or limits; on the first step it only restores
            // the button states, and in the run step it does nothing.
            switch (currentStep) {
                case STEP1_TARGETS:
                    // back button is disabled in first step
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    nextButton.setText("Next");
                    nextButton.setIcon(NEXT_ICON);
                    progressBar.setCurrentStep(STEP1_TARGETS);
                    break;
                case STEP2_CONSTRAINTS:
                    currentStep = STEP1_TARGETS;
                    cardLayout.show(mainPanel, STEP_NAMES[STEP1_TARGETS]);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    nextButton.setText("Next");
                    nextButton.setIcon(NEXT_ICON);
                    progressBar.setCurrentStep(STEP1_TARGETS);
                    UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_CONSTRAINTS_BACK);
                    break;
                case STEP3_LIMITS:
                    currentStep = STEP2_CONSTRAINTS;
                    cardLayout.show(mainPanel, STEP_NAMES[STEP2_CONSTRAINTS]);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    nextButton.setText("Next");
                    nextButton.setIcon(NEXT_ICON);
                    progressBar.setCurrentStep(STEP2_CONSTRAINTS);
                    UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_BACK);
                    break;
                default:
                    break;
            }
        });

        nextButton.addActionListener(e -> {

            // Moves forward one step; on the limits step the button reads Run, and pressing it
            // builds and starts the optimizer.
            switch (currentStep) {
                case STEP1_TARGETS:
                    currentStep = STEP2_CONSTRAINTS;
                    cardLayout.show(mainPanel, STEP_NAMES[STEP2_CONSTRAINTS]);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    nextButton.setText("Next");
                    nextButton.setIcon(NEXT_ICON);
                    progressBar.setCurrentStep(STEP2_CONSTRAINTS);
                    UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_NEXT);
                    break;
                case STEP2_CONSTRAINTS:
                    currentStep = STEP3_LIMITS;
                    cardLayout.show(mainPanel, STEP_NAMES[STEP3_LIMITS]);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    // The button becomes Run here because the next press starts the optimization,
                    // not another card.
                    nextButton.setText("Run");
                    nextButton.setIcon(RUN_ICON);
                    progressBar.setCurrentStep(STEP3_LIMITS);
                    UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_CONSTRAINTS_NEXT);
                    break;
                case STEP3_LIMITS:
                    // construct the optimizer according to all settings
                    final boolean classification = trainingSet.getAttributes().getLabel().isNominal();
                    final String className = classification ? targetsPanel.getClassToOptimizeFor() : null;
                    final Optimizer.Direction direction = targetsPanel.getOptimizationDirection();
                    optimizer = new Optimizer(classification, direction, className,
                            classification ? targetsPanel.getValueToReach() / 100.0 : targetsPanel.getValueToReach());
                    optimizer.addOptimizationListener(this);

                    // start without a limit, then apply the selected one
                    optimizer.setNoLimit();

                    // set the optimization limits
                    if (limitsPanel.isTimeLimit()) {
                        optimizer.setTimeLimit(limitsPanel.getTimeLimit());
                    } else if (limitsPanel.isGenerationLimit()) {
                        // A generation limit also carries the population size from the same panel.
                        optimizer.setGenerationsLimit(limitsPanel.getGenerations(), limitsPanel.getPopulationSize());
                    }

                    // set the global optimization constraints
                    if (constraintsPanel.isConstrainedAroundAverage()) {
                        optimizer.setStandardDeviationGlobalConstraint(constraintsPanel
                                .getNumberOfStandardDeviationsAroundAverage());
                    } else {
                        // -1 is the value passed when the around-average option is unchecked, as
                        // NaN is for the unchecked minimum and maximum below.
                        optimizer.setStandardDeviationGlobalConstraint(-1);
                    }
                    if (constraintsPanel.isMinimumValue()) {
                        optimizer.setMinimumValueGlobalConstraint(constraintsPanel.getMinValue());
                    } else {
                        optimizer.setMinimumValueGlobalConstraint(Double.NaN);
                    }
                    if (constraintsPanel.isMaximumValue()) {
                        optimizer.setMaximumValueGlobalConstraint(constraintsPanel.getMaxValue());
                    } else {
                        optimizer.setMaximumValueGlobalConstraint(Double.NaN);
                    }
                    optimizer.setStayAboveAttributeMinGlobalConstraint(constraintsPanel.isGlobalMinimum());
                    optimizer.setStayBelowAttributeMaxGlobalConstraint(constraintsPanel.isGlobalMaximum());

                    // set the constant constraints
                    for (final String key : constraintsPanel.getNumericalConstantConstraints().keySet()) {
                        final double constantValue = constraintsPanel.getNumericalConstantConstraints().get(key);
                        optimizer.addNumericalConstantConstraint(key, constantValue);
                    }
                    for (final String key : constraintsPanel.getNominalConstantConstraints().keySet()) {
                        final String constantValue = constraintsPanel.getNominalConstantConstraints().get(key);
                        optimizer.addNominalConstantConstraint(key, constantValue);
                    }

                    // adjust button settings
                    buttonPanel.remove(prevButton);
                    buttonPanel.remove(nextButton);

                    // both buttons and progress bar are contained in the same place
                    indeterminateProgressBar.setIndeterminate(true);
                    buttonPanel.add(indeterminateProgressBar);
                    // While running, a click only asks the optimizer to stop, and the finished
                    // event later relabels the button Finish. After that, a valid best individual
                    // is copied into the simulator inputs; otherwise the dialog is disposed.
                    finishStopButton.addActionListener(e1 -> {

                        if (optimizationRunning) {
                            optimizer.shouldStop();
                        } else {
                            if (bestIndividual != null) {
                                // put up indeterminate progress bar here
                                indeterminateProgressBar.setIndeterminate(true);
                                indeterminateProgressBar.setString("Copy optimal values...");

                                // The dialog itself is the last argument, and copyingDone is what
                                // closes the dialog after this copy.
                                modelSimulatorInputs.setPredictionData(bestIndividual.getExampleSet(), testData,
                                        model, modelSimulatorOutput, this);

                            } else {
                                dispose();
                            }
                        }
                    });
                    buttonPanel.add(finishStopButton);

                    currentStep = STEP4_RUN;
                    cardLayout.show(mainPanel, STEP_NAMES[STEP4_RUN]);
                    progressBar.setCurrentStep(STEP4_RUN);
                    UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_OPTIMIZATION_PARAMETERS_RUN);
                    // Set before the task is submitted, so a Stop click right after Run already
                    // goes to shouldStop.
                    optimizationRunning = true;
                    executorService.execute(() -> {

                        try {
                            // The timer is started inside the task, so it measures only the
                            // optimization itself.
                            optimizeTimerStatsID = UsageStatistics.startOptimizerTimer();
                            optimizer.run(model, trainingSet, predictionSet, null);

                        } catch (final OperatorException opex) {
                            // as the method does throw an exception we need to
                            // make sure that the optimization finished event is
                            // still fired
                            optimizer.fireOptimizationFinished();
                            // The error is shown on the event thread, after the finished event has
                            // already reset the buttons.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(OptimizerDialog.this, opex.getMessage(),
                                    getTitle(), JOptionPane.ERROR_MESSAGE));
                        }

                    });
                    break;
                default:
                    break;
            }
        });

        buttonPanel.add(prevButton);
        buttonPanel.add(nextButton);

        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        // The fixed 800x600 size replaces the size computed by pack.
        setSize(new Dimension(800, 600));
        setLocationRelativeTo(owner);
    }

    @Override
    public void nextGeneration(final Individual best, final int generation) {
        // the event comes from the optimization thread, the chart is changed on the event thread
        SwingUtilities.invokeLater(() -> chartPanel.nextGeneration(best, generation));
    }

    @Override
    public void optimizationFinished(final Individual best) {
        // the event comes from the optimization thread, the dialog is changed on the event thread
        SwingUtilities.invokeLater(() -> {
            indeterminateProgressBar.setIndeterminate(false);
            indeterminateProgressBar.setValue(indeterminateProgressBar.getMaximum());
            indeterminateProgressBar.setString("Optimization done!");
            indeterminateProgressBar.setStringPainted(true);
            finishStopButton.setIcon(FINISH_ICON);
            finishStopButton.setText("Finish");
            optimizationRunning = false;

            // is there a valid solution?
            if (best != null && !Double.isInfinite(best.getFitness())) {
                bestIndividual = best;
            } else {
                bestIndividual = null;
                JOptionPane.showMessageDialog(this,
                        "Optimization did not deliver any results. The constraints are most likely too harsh.",
                        "No Results", JOptionPane.WARNING_MESSAGE);
            }
        });

        // This runs on the calling thread, not inside invokeLater. Clearing the ID afterwards
        // means a second finished event does not stop the same timer twice.
        if (optimizeTimerStatsID != null) {
            UsageStatistics.stopOptimizerTimer(optimizeTimerStatsID);
            optimizeTimerStatsID = null;
        }
    }

    /**
     * Closing through dispose means the optimizer stop and executor shutdown also run here.
     */
    public void copyingDone() {
        dispose();
    }

    @Override
    public void dispose() {
        // optimizer is null if the dialog closes before Run. Otherwise the run is asked to stop,
        // and shutdownNow interrupts the worker before the window is released.
        if (optimizer != null) {
            optimizer.shouldStop();
        }
        executorService.shutdownNow();
        super.dispose();
    }
}
