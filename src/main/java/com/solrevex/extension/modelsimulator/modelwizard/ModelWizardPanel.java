/*
 * Runs a six-step modelling wizard as one dockable Swing panel, keeping every step as a card in a
 * CardLayout and swapping cards as the Next, Back, Run and Restart actions fire. currentStep and a
 * shared ModelWizardProcessModel hold the state: forward handlers copy the visible step's choices
 * into the model and hand it on, and backward branches clear what the step being left had set.
 * checkButtons recomputes the buttons from currentStep unless disableAllActions has locked them
 * during background work. A license listener swaps the steps for a restriction panel below
 * precedence 30, and openResults loads stored results on a worker.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.SolreVexMode;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.ModelSelectionStep;
import com.solrevex.extension.modelsimulator.modelwizard.results.AutoModelResults;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultLoadingListener;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultPersistence;
import com.solrevex.extension.modelsimulator.modelwizard.results.WizardResultsPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.GeneralLoadingPanel;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.UnclosableDockKey;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.extension.modelsimulator.ui.recent.RecentDataListPanel;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This dockable view contains all the steps of the Auto Model wizard as cards of a card layout.
 * A progress bar on top shows the current step, the navigation buttons sit below it and a help panel can be toggled
 * on the right.
 *
 */
public class ModelWizardPanel extends JPanel implements Dockable {

    private static final long serialVersionUID = -3047888717824093255L;
    /**
     * Dock key constant for the auto model panel.
     *
     */
    public static final String DOCK_KEY_AUTO_MODELER = "model_wizard";

    /**
     * Card name of the loading panel shown during background work; it must differ from every step
     * label, because cards are looked up by name and the step cards use their localized step
     * labels as names.
     */
    private static final String GENERAL_LOADING_VIEW = "general loading view";

    /**
     * Different steps in the Auto Model wizard.
     *
     */
    public enum WizardStep {
        /**
         * Each constant's localized label serves three roles: the text the progress bar shows, the
         * name getIndexForName maps to an index, and the CardLayout name of the step's card.
         * Declaration order is the progress order, since initGUI passes values() in order to the
         * progress bar and step index 0 is STEP1_DATA.
         */
        STEP1_DATA(I18N.getGUILabel("model_explorer.panel.load_data.label")), STEP2_TASK(I18N.getGUILabel("model_explorer.panel.select_task.label")), STEP3_PREP_TARGET(I18N.getGUILabel("model_explorer.panel.prepare_target.label")), STEP4_SELECT_INPUTS(I18N.getGUILabel("model_explorer.panel.select_inputs.label")), STEP5_MODEL(I18N.getGUILabel("model_explorer.panel.model_types.label")), STEP6_RESULTS(I18N.getGUILabel("model_explorer.panel.results.label"));

        /**
         * Set once from the constructor and returned by toString, so every lookup keyed by
         * toString relies on the six labels being distinct.
         */
        private String name;

        private WizardStep(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Icon shown in the validation dialogs raised by handleNextTaskSelection.
     */
    private static final Icon ERROR_ICON = SwingTools.createIcon("24/error.png");

    private static final String STOP_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.stop.label");

    private static final String BACK_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.back.label");

    private static final String NEXT_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.next.label");

    private static final String OPEN_PROCESS_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.open.label");

    private static final String EXPORT_DATA_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.export.label");

    private static final String RUN_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.run.label");

    private static final String RESTART_BUTTON_LABEL = I18N.getGUILabel("model_explorer.panel.restart.label");

    /**
     * Built from the wizard's dock key constant; initGUI attaches it to the main frame's root dock
     * group.
     */
    private final DockKey dockKey = new UnclosableDockKey(DOCK_KEY_AUTO_MODELER);

    /**
     * Drives both the navigation actions and checkButtons; openResults leaves it untouched until
     * switchToResultViewAfterLoading sets it to STEP6_RESULTS.
     */
    private WizardStep currentStep = WizardStep.STEP1_DATA;

    // Progress bar
    private MultiStepProgressBar progressBar;

    // Working panel
    private GeneralLoadingPanel generalLoadingStep;

    // Actual steps that require some more user interaction
    private DataChooserStep dataChooserStep;

    private DefineTaskStep defineTaskStep;

    private PrepareTargetStep prepareTargetStep;

    private SelectInputsStep selectInputsStep;

    private ModelSelectionStep modelSelectionStep;

    private WizardResultsPanel wizardResultsPanel;

    private WebButton restartButton;

    private WebButton prevButton;

    private WebButton nextButton;

    private WebButton stopButton;

    private WebButton runButton;

    private WebButton openProcessButton;

    private WebButton exportDataButton;

    private WebButton deployButton;

    private DeploymentAction deploymentAction;

    /**
     * When true, checkButtons returns at once, so buttons disabled by disableAllActions stay
     * disabled while work runs; reset, the deploy completion callback, showResultsViewAfterStoring
     * and switchToResultViewAfterLoading set it back to false.
     */
    private boolean ignoreEnableChecks = false;

    private JPanel topLevelPanel;

    /**
     * Right-hand column with the help toggle on top, vertical glue, then the help view; its
     * background follows the help view while that is visible and is white otherwise.
     */
    private Box helpBox;

    private JPanel helpButtonPanel;

    private CardLayout cardLayout;

    private JPanel mainPanel;

    /**
     * Holds a LicenseRestrictionStep; buildView puts it in the centre of topLevelPanel in place of
     * mainPanel when the license precedence is below 30.
     */
    private JPanel restrictionPanel;

    private HelpViewPanel helpViewPanel;

    private JPanel buttonPanel;

    /**
     * Shared record of all wizard choices: forward handlers write into it, later steps receive it
     * through updateProcessModel, reset replaces it with a fresh instance, and openResults
     * replaces it with the model stored with loaded results.
     */
    private ModelWizardProcessModel processModel;

    /**
     * Shows or hides the help view; the action has icons and a tooltip but no text label.
     */
    private class ToggleHelpAction extends IconAction {

        private static final long serialVersionUID = 750017370029227682L;

        ToggleHelpAction() {
            super(null, "information_icon_24.png", "information_highlight_icon_24.png", "information_disabled_icon_24.png", "information_white_icon_24.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.help_toggle.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles first and then reads the new state, so the colour branch always matches what
            // is on screen; revalidate and repaint follow because a visibility change alters the
            // column's layout.
            helpViewPanel.setVisible(!helpViewPanel.isVisible());
            if (helpViewPanel.isVisible()) {
                // use background color of the help panel while it is shown
                helpBox.setBackground(helpViewPanel.getBackground());
                helpButtonPanel.setBackground(helpViewPanel.getBackground());
            } else {
                helpBox.setBackground(Color.WHITE);
                helpButtonPanel.setBackground(Color.WHITE);
            }
            helpBox.revalidate();
            helpBox.repaint();
        }
    }

    /**
     * Moves one step back and undoes what the forward handler for the step being left wrote into
     * the process model, so a later Next starts from defaults rather than from stale choices.
     */
    private class PrevAction extends IconAction {

        private static final long serialVersionUID = -8826283696247447401L;

        PrevAction() {
            super(BACK_BUTTON_LABEL, "back_icon_16.png", "back_highlight_icon_16.png", "back_disabled_icon_16.png", "back_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.back_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // STEP1_DATA has no step before it, so that case only refreshes the progress bar, help
            // page and buttons.
            switch (currentStep) {
                case STEP1_DATA:
                    //stay on the first step
                    progressBar.setCurrentStep((WizardStep.STEP1_DATA.toString()));
                    helpViewPanel.setStep("select_data.html");
                    checkButtons();
                    break;
                // Clears the task type, label, example set, data name and missing-label flag
                // written by handleNextTaskSelection; the task step's own selection is cleared
                // further down through resetTaskSelection.
                case STEP2_TASK:
                    //go into STEP1_DATA
                    processModel.setTaskType(null);
                    processModel.setLabelName(null);
                    processModel.setExampleSet(null);
                    processModel.setDataName(null);
                    processModel.setMissingLabels(false);

                    currentStep = WizardStep.STEP1_DATA;
                    progressBar.setCurrentStep(WizardStep.STEP1_DATA.toString());
                    helpViewPanel.setStep("select_data.html");
                    cardLayout.show(mainPanel, WizardStep.STEP1_DATA.toString());
                    defineTaskStep.resetTaskSelection();
                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_BACK);
                    checkButtons();
                    break;
                // Restores the target-preparation defaults written by handleNextPrepareTarget: no
                // discretization with zero classes and binning, no class mapping, no positive or
                // negative class, and no cost matrix.
                case STEP3_PREP_TARGET:
                    //back to STEP2_TASK
                    processModel.setDiscretizeLabel(false);
                    processModel.setNumberOfDiscretizedClasses(0);
                    processModel.setDiscretizationType(ModelWizardProcessModel.DiscretizationType.BINNING);

                    processModel.setMapLabel(false);
                    processModel.setClassMapping(null);

                    processModel.setPositiveClassDefined(false);
                    processModel.setPositiveClass(null);
                    processModel.setNegativeClass(null);

                    processModel.setCostMatrix(null);

                    currentStep = WizardStep.STEP2_TASK;
                    progressBar.setCurrentStep(WizardStep.STEP2_TASK.toString());
                    helpViewPanel.setStep("select_task.html");
                    cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());

                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_BACK);
                    checkButtons();
                    break;
                case STEP4_SELECT_INPUTS://we always need to reset the target manipulation settings in both cases
                    processModel.setDiscretizeLabel(false);
                    processModel.setNumberOfDiscretizedClasses(0);
                    processModel.setDiscretizationType(ModelWizardProcessModel.DiscretizationType.BINNING);

                    processModel.setMapLabel(false);
                    processModel.setClassMapping(null);

                    processModel.setPositiveClassDefined(false);
                    processModel.setPositiveClass(null);
                    processModel.setNegativeClass(null);

                    processModel.setCostMatrix(null);

                    // Mirrors the forward path: handleNextTaskSelection routes only PREDICT tasks
                    // through STEP3_PREP_TARGET, so clustering and outlier tasks return straight
                    // to STEP2_TASK.
                    if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
                        currentStep = WizardStep.STEP3_PREP_TARGET;
                        progressBar.setCurrentStep(WizardStep.STEP3_PREP_TARGET.toString());
                        ExampleSet exampleSet = processModel.getExampleSet();
                        String labelName = processModel.getLabelName();
                        // The help page depends on the label type: a numerical label gets the
                        // regression page and any other label the classification page, so a
                        // numeric price column would select prep_target_regression.html.
                        Attribute label = exampleSet.getAttributes().get(labelName);
                        if (label.isNumerical()) {
                            helpViewPanel.setStep("prep_target_regression.html");
                        } else {
                            //nominal and binominal target
                            helpViewPanel.setStep("prep_target_classification.html");
                        }
                        cardLayout.show(mainPanel, WizardStep.STEP3_PREP_TARGET.toString());
                        UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_BACK);
                        checkButtons();
                    } else {
                        //either clustering or outlier detection
                        currentStep = WizardStep.STEP2_TASK;
                        // The progress bar and card move back two steps at once here, since
                        // STEP3_PREP_TARGET was never visited for these task types.
                        progressBar.setCurrentStep(WizardStep.STEP2_TASK.toString());
                        helpViewPanel.setStep("select_task.html");
                        cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());

                        UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_BACK);
                        checkButtons();
                    }
                    break;
                // Clears the attribute selection and the automatically identified text attributes
                // written by handleNextSelectInputs before showing the inputs step again.
                case STEP5_MODEL:
                    //back to STEP4_SELECT_INPUTS
                    processModel.setAttributeSelection(null);
                    processModel.setAutoIdentifiedTextAttributes(null);

                    currentStep = WizardStep.STEP4_SELECT_INPUTS;
                    progressBar.setCurrentStep(WizardStep.STEP4_SELECT_INPUTS.toString());
                    helpViewPanel.setStep("select_inputs.html");
                    cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());
                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_BACK);
                    checkButtons();
                    break;
                case STEP6_RESULTS:
                    //back to the model selection:
                    //reset relevant model process values and show previous step panel

                    processModel.setRemoveNominalWithTooManyValues(true);
                    // Going back from the results restores the model-step defaults: removal of
                    // nominal columns with too many values switched on with a maximum of 50, no
                    // date extraction, no text features, no sentiment or language column, no
                    // feature selection or generation with 60 extra minutes, no model types or
                    // parameters, and local execution with no remote repository, storage location
                    // or queue.
                    processModel.setMaximumNumberOfValues(50);

                    processModel.setExtractDateInformation(false);


                    processModel.setNumberOfExtractedTextFeatures(0);
                    processModel.setAddSentimentColumn(false);
                    processModel.setAddLanguageColumn(false);
                    //reset features
                    processModel.setSelectedTextAttributes(null);

                    processModel.setFeatureSelection(false);
                    processModel.setFeatureGeneration(false);
                    processModel.setAdditionalMinutesForFeatureEngineering(60);

                    processModel.setModelTypes(null);
                    processModel.setModelParameters(null);

                    //reset execution settings
                    processModel.setExecutionLocationType(ModelWizardProcessModel.ExecutionLocationType.LOCAL);
                    processModel.setRemoteRepository(null);
                    processModel.setServerStorageLocation(null);
                    processModel.setRemoteQueueName(null);

                    currentStep = WizardStep.STEP5_MODEL;
                    progressBar.setCurrentStep((WizardStep.STEP5_MODEL.toString()));
                    // updateModelingHelp chooses the model-type page from the task type and label,
                    // by the same rule used when moving forward into STEP5_MODEL.
                    updateModelingHelp(helpViewPanel);
                    cardLayout.show(mainPanel, WizardStep.STEP5_MODEL.toString());
                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_BACK);
                    checkButtons();
                    break;
                default:
                    //nothing to do
                    break;
            }
        }
    }

    /**
     * Stops the processes started by Run; the following checkButtons shows Back again in place of
     * Stop once the results panel no longer reports a run in progress.
     */
    private class StopAction extends IconAction {

        private static final long serialVersionUID = 2991111965285545174L;

        StopAction() {
            super(STOP_BUTTON_LABEL, "stop_icon_16.png", "stop_highlight_icon_16.png", "stop_disabled_icon_16.png", "stop_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.stop_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            wizardResultsPanel.stopProcesses();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_STOP);
            checkButtons();
        }
    }

    /**
     * Advances from the current step through one of the handleNext methods; STEP5_MODEL uses Run
     * instead and STEP6_RESULTS has no next step, so neither has a case here.
     */
    private class NextAction extends IconAction {

        private static final long serialVersionUID = -460338975286359521L;

        NextAction() {
            super(NEXT_BUTTON_LABEL, "next_icon_16.png", "next_highlight_icon_16.png", "next_disabled_icon_16.png", "next_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.next_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing advances while the active license's precedence is below 30; checkButtons
            // applies the same threshold to Next on the first step, and buildView hides the step
            // cards entirely in that case.
            if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
                //license check first
                return;
            }

            switch (currentStep) {
                case STEP1_DATA:
                    Entry entry = dataChooserStep.getEntry();
                    // With no entry selected in the data chooser, a null location is passed on to
                    // handleNextDataSelection.
                    RepositoryLocation repositoryLocation = entry != null ? entry.getLocation() : null;
                    handleNextDataSelection(helpViewPanel, repositoryLocation);
                    break;
                case STEP2_TASK:

                    handleNextTaskSelection(helpViewPanel);

                    break;
                case STEP3_PREP_TARGET:

                    handleNextPrepareTarget(helpViewPanel);
                    break;
                case STEP4_SELECT_INPUTS:

                    handleNextSelectInputs(helpViewPanel);


                    break;

            }
        }
    }

    /**
     * Starts the modelling run from STEP5_MODEL and moves on to the results step.
     */
    private class RunAction extends IconAction {

        private static final long serialVersionUID = 5710191576699992506L;

        RunAction() {
            super(RUN_BUTTON_LABEL, "play_icon_16.png", "play_highlight_icon_16.png", "play_disabled_icon_16.png", "play_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.run_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showAutoModelResults(helpViewPanel);
        }
    }

    /**
     * Opens the process behind the selected result; checkButtons shows this button only in FULL
     * mode on the results step.
     */
    private class OpenProcessAction extends IconAction {

        private static final long serialVersionUID = 2693932047338470484L;

        OpenProcessAction() {
            super(OPEN_PROCESS_BUTTON_LABEL, "merge_icon_16.png", "merge_highlight_icon_16.png", "merge_disabled_icon_16.png", "merge_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.open_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            openSelectedProcess();
        }
    }

    /**
     * Exports the selected result data; the button is enabled only while the results panel reports
     * an exportable selection.
     */
    private class ExportDataAction extends IconAction {

        private static final long serialVersionUID = 1706909739188642725L;

        ExportDataAction() {
            super(EXPORT_DATA_BUTTON_LABEL, "export_16_normal.png", "export_16_highlight.png", "export_16_disabled.png", "export_16_white.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.export_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exportData();
        }
    }

    /**
     * Hands the results panel's selected deployment components to the installed DeploymentAction;
     * the button appears only once setDeploymentAction has installed one.
     */
    private class DeployAction extends IconAction {

        private static final long serialVersionUID = 1L;

        DeployAction() {
            super("Deploy", "export_16_normal.png", "export_16_highlight.png", "export_16_disabled.png", "export_16_white.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, "Deploys the selected model.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DeploymentComponents components = wizardResultsPanel.getSelectedDeploymentComponents();
            if (deploymentAction != null && components != null) {
                // the wizard stays locked until the deployment has finished
                disableAllActions();
                // disableAllActions has already set ignoreEnableChecks, so every button, this one
                // included, stays disabled until the completion callback clears that flag.
                deployButton.setEnabled(false);
                // The callback is wrapped in invokeLater, so the flag reset and checkButtons run
                // on the event dispatch thread whichever thread deploy calls it from.
                deploymentAction.deploy(components, () -> SwingUtilities.invokeLater(() -> {
                    ignoreEnableChecks = false;
                    checkButtons();
                }));
            }
        }
    }

    /**
     * Discards all wizard choices through reset and returns to the data step.
     */
    private class RestartAction extends IconAction {

        private static final long serialVersionUID = 1507469961924790052L;

        RestartAction() {
            super(RESTART_BUTTON_LABEL, "restart_icon_16.png", "restart_highlight_icon_16.png", "restart_disabled_icon_16.png", "restart_white_icon_16.png");
            putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.panel.restart_action.label"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            reset();
        }
    }

    /**
     * Creates the model explorer panel.
     */
    public ModelWizardPanel() {
        initGUI();
    }

    /**
     * Build view components of panel.
     */
    private void initGUI() {
        // Order matters: checkButtons, called after the buttons are made, already reads
        // dataChooserStep and the license, so the step panels and buttons must exist first, and
        // the progress bar must exist before WizardResultsPanel receives it.
        helpViewPanel = new HelpViewPanel();
        processModel = new ModelWizardProcessModel();

        // create progressBar
        progressBar = new MultiStepProgressBar(Stream.of(WizardStep.values()).map(WizardStep::toString).toArray(String[]::new), ChartTools.HIGHLIGHTED_BACKGROUND_COLOR);
        progressBar.setBackground(Color.WHITE);

        // create working panel
        generalLoadingStep = new GeneralLoadingPanel();

        // create steps
        dataChooserStep = new DataChooserStep(this);

        defineTaskStep = new DefineTaskStep(this);

        prepareTargetStep = new PrepareTargetStep(this);

        selectInputsStep = new SelectInputsStep(this);

        modelSelectionStep = new ModelSelectionStep(this);

        wizardResultsPanel = new WizardResultsPanel(this, progressBar);

        // create buttons
        restartButton = new WebButton(new RestartAction());
        prevButton = new WebButton(new PrevAction());
        nextButton = new WebButton(new NextAction());
        // Next and Run are highlighted as primary actions; Stop, Run, Open Process, Export and
        // Deploy start hidden, and checkButtons decides later which of them appear.
        nextButton.setHighlighted(true);
        stopButton = new WebButton(new StopAction());
        stopButton.setVisible(false);
        runButton = new WebButton(new RunAction());
        runButton.setHighlighted(true);
        runButton.setVisible(false);
        openProcessButton = new WebButton(new OpenProcessAction());
        openProcessButton.setShowBorder(true);
        openProcessButton.setVisible(false);
        exportDataButton = new WebButton(new ExportDataAction());
        exportDataButton.setShowBorder(true);
        exportDataButton.setVisible(false);
        deployButton = new WebButton(new DeployAction());
        deployButton.setShowBorder(true);
        deployButton.setVisible(false);

        //create main panel
        cardLayout = new CardLayout();
        // Holds one card per step plus the loading card, switched by name through cardLayout.show.
        mainPanel = new JPanel(cardLayout);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        restrictionPanel = new JPanel(new BorderLayout());

        // Puts the unclosable dock key into the main frame's root dock group.
        dockKey.setDockGroup(MainFrame.DOCK_GROUP_ROOT);

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        topLevelPanel = new JPanel(new BorderLayout());
        topLevelPanel.setBackground(Color.WHITE);
        add(topLevelPanel, BorderLayout.CENTER);

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 32, 10));

        // Runs with currentStep at STEP1_DATA, so Back and Restart start disabled and Next depends
        // on the license and on dataChooserStep.isDataValid.
        checkButtons();

        JPanel progressBarHeaderPanel = new JPanel(new BorderLayout());
        progressBarHeaderPanel.setBackground(Color.WHITE);

        // add progress bar on top of the topLevelPanel
        JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        progressBarPanel.setBackground(Color.WHITE);
        progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 0, 10));
        progressBarPanel.add(progressBar);

        progressBarHeaderPanel.add(progressBarPanel, BorderLayout.NORTH);

        // place progress panel with progress bar on top of the main (card) panel
        topLevelPanel.add(progressBarHeaderPanel, BorderLayout.NORTH);

        // activate the first step
        progressBar.setCurrentStep(0);

        // Copies this panel's background, set to white above, onto the task step.
        defineTaskStep.setBackground(this.getBackground());

        // The restriction content is built once here and only swapped in or out by buildView.
        restrictionPanel.add(new LicenseRestrictionStep());

        // set up panels
        mainPanel.add(generalLoadingStep, GENERAL_LOADING_VIEW);
        // Each step card is registered under its WizardStep label, the same string every later
        // cardLayout.show and progressBar.setCurrentStep call uses.
        mainPanel.add(dataChooserStep, WizardStep.STEP1_DATA.toString());
        mainPanel.add(defineTaskStep, WizardStep.STEP2_TASK.toString());
        mainPanel.add(prepareTargetStep, WizardStep.STEP3_PREP_TARGET.toString());
        mainPanel.add(selectInputsStep, WizardStep.STEP4_SELECT_INPUTS.toString());
        mainPanel.add(modelSelectionStep, WizardStep.STEP5_MODEL.toString());
        mainPanel.add(wizardResultsPanel, WizardStep.STEP6_RESULTS.toString());
        cardLayout.show(mainPanel, WizardStep.STEP1_DATA.toString());

        // Rebuilds the centre when the active license changes or expires, so a license change
        // while the wizard is open swaps between the steps and the restriction panel.
        ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {

            @Override
            public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
                if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED || event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
                    buildView();
                }
            }
        });

        // buildView is the only place that adds mainPanel or restrictionPanel to topLevelPanel, so
        // the centre stays empty until it has run.
        buildView();

        // insert help box on the right
        helpBox = new Box(BoxLayout.Y_AXIS);
        helpBox.setBackground(Color.WHITE);
        helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        helpButtonPanel.setBackground(Color.WHITE);
        WebButton helpToggleButton = new WebButton(new ToggleHelpAction());
        helpButtonPanel.add(helpToggleButton);
        helpBox.add(helpButtonPanel);
        helpBox.add(Box.createVerticalGlue());
        helpBox.add(helpViewPanel);

        add(helpBox, BorderLayout.EAST);
        // The help view starts hidden with the data-selection page loaded, so the first toggle
        // shows help for STEP1_DATA.
        helpViewPanel.setVisible(false);
        helpViewPanel.setStep("select_data.html");

        // FlowLayout places the buttons left to right in insertion order, with 13-pixel struts
        // around Export; it lays out only visible components, so only the buttons checkButtons
        // shows take space.
        buttonPanel.add(restartButton);
        buttonPanel.add(prevButton);
        buttonPanel.add(stopButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(runButton);
        buttonPanel.add(openProcessButton);
        buttonPanel.add(Box.createHorizontalStrut(13));
        buttonPanel.add(exportDataButton);
        buttonPanel.add(Box.createHorizontalStrut(13));
        buttonPanel.add(deployButton);

        // The button row sits under the progress bar inside the header, above the card area.
        progressBarHeaderPanel.add(buttonPanel,BorderLayout.SOUTH);

    }

    /**
     * Calls the action performed for the Next button.
     */
    void changeToNextStep() {
        // Lets step panels advance as if Next were clicked; going through the button keeps the
        // license and validity gating that checkButtons set, and does nothing while Next is
        // disabled.
        if (nextButton.isEnabled()) {
            nextButton.doClick();
        }
    }

    /**
     * Records the location among the recent data sets, moves to STEP2_TASK and lets DefineTaskStep
     * load the data; the progress bar's current step is not moved here, only STEP2_TASK's index is
     * passed to loadExampleSet.
     */
    private void handleNextDataSelection(HelpViewPanel helpViewPanel, RepositoryLocation repositoryLocation) {
        RecentDataListPanel.addToRecentDataSets(repositoryLocation);

        // update file explorer after adding a file
        dataChooserStep.getRecentDataListPanel().updateRecentFileList();

        currentStep = WizardStep.STEP2_TASK;
        helpViewPanel.setStep("select_task.html");
        cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());

        UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_DATA_NEXT);

        // let the DefineTaskStep handle the showing of the loading panel
        defineTaskStep.loadExampleSet(repositoryLocation.getAbsoluteLocation(), progressBar, progressBar.getIndexForName(WizardStep.STEP2_TASK.toString()));

        // The process model keeps the absolute location string, the same value handed to
        // loadExampleSet.
        processModel.setRepositoryLocation(repositoryLocation.getAbsoluteLocation());

        checkButtons();
    }

    /**
     * Validates the chosen label before leaving STEP2_TASK, then copies the task selection into
     * the process model and routes to STEP3_PREP_TARGET for PREDICT or to STEP4_SELECT_INPUTS
     * otherwise. Each failed check shows an information dialog and the wizard stays on the task
     * step.
     */
    private void handleNextTaskSelection(HelpViewPanel helpViewPanel) {

        boolean dataSetOk = true;
        //check data set: too few examples?
        ExampleSet testSet = defineTaskStep.getExampleSet();
        String testLabelName = defineTaskStep.getLabelName();
        // Without a label name none of the three checks runs, so a task with no label goes
        // straight to the copy below.
        if (testLabelName != null) {
            Attribute testLabel = testSet.getAttributes().get(testLabelName);
            // The "unknown" statistic, cast to int, is used as the count of missing label values;
            // only rows with a known label count towards the minimum.
            int missingLabels = (int) testSet.getStatistics(testLabel, "unknown");

            // At least 100 labelled rows are needed: with 150 rows and 60 missing labels, 150 - 60
            // = 90 < 100, so the dialog reports 100 and 90. This failure does not return; it skips
            // the later checks and the move to the next step.
            if (testSet.size() - missingLabels < 100) {
                JOptionPane.showMessageDialog(null, I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.too_many.message", 100, testSet.size() - missingLabels), I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.too_many.title"), JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
                dataSetOk = false;
            }
            if (dataSetOk) {
                //check data set: labels have only one value?
                dataSetOk = false;
                // Reset to false and set true only when two different label values are found, so a
                // label with a single value, or with only missing values, fails.
                String firstValue = null;
                for (Example testExample : testSet) {
                    double testValue = testExample.getValue(testLabel);
                    // Missing values read as NaN and are skipped; the rest are compared through
                    // their string form.
                    if (Double.isNaN(testValue)) {
                        continue;
                    }
                    String testValueString = testExample.getValueAsString(testLabel);
                    if (firstValue == null) {
                        firstValue = testValueString;
                    } else {
                        // The loop ends as soon as a value differs from the first non-missing one.
                        if (!firstValue.equals(testValueString)) {
                            dataSetOk = true;
                            break;
                        }
                    }
                }
                if (!dataSetOk) {
                    JOptionPane.showMessageDialog(null, I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.need_two.message"), I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.need_two.title"), JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
                    return;
                }
            }
            if (dataSetOk) {
                //check data set: labels have infinite values?
                if (testLabel.isNumerical()) {
                    // Only numerical labels are scanned; one positive or negative infinity
                    // anywhere in the label rejects the data.
                    for (Example testExample : testSet) {
                        double testValue = testExample.getValue(testLabel);
                        if (Double.isInfinite(testValue)) {
                            dataSetOk = false;
                            break;
                        }
                    }
                }
                if (!dataSetOk) {
                    JOptionPane.showMessageDialog(null, I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.infinite.message"), I18N.getGUIMessage("gui.dialog.error.model_explorer.data_chooser.infinite.title"), JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
                    return;
                }
            }
        }
        // With a label this is reached only when all checks passed; with no label dataSetOk keeps
        // its initial true.
        if (dataSetOk) {
            processModel.setTaskType(defineTaskStep.getTargetType());
            processModel.setLabelName(defineTaskStep.getLabelName());
            processModel.setExampleSet(defineTaskStep.getExampleSet());
            processModel.setDataName(defineTaskStep.getDataName());
            // The missing-label flag is computed only for PREDICT with a label, as a missing-value
            // count above zero; otherwise setMissingLabels is not called here.
            if (defineTaskStep.getTargetType().equals(TaskPanel.TaskType.PREDICT) && defineTaskStep.getLabelName() != null) {
                boolean hasMissingLabels = defineTaskStep.getExampleSet().getStatistics(defineTaskStep.getExampleSet().getAttributes().get(defineTaskStep.getLabelName()), "unknown") > 0;
                processModel.setMissingLabels(hasMissingLabels);
            }

            if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
                currentStep = WizardStep.STEP3_PREP_TARGET;
                progressBar.setCurrentStep(WizardStep.STEP3_PREP_TARGET.toString());
                ExampleSet exampleSet = processModel.getExampleSet();
                String labelName = processModel.getLabelName();
                Attribute label = exampleSet.getAttributes().get(labelName);
                if (label.isNumerical()) {
                    helpViewPanel.setStep("prep_target_regression.html");
                } else {
                    //nominal and binominal target
                    helpViewPanel.setStep("prep_target_classification.html");
                }
                // PrepareTargetStep receives the process model, which now holds the task, label
                // and data set it works on.
                prepareTargetStep.updateProcessModel(processModel);
                cardLayout.show(mainPanel, WizardStep.STEP3_PREP_TARGET.toString());
            } else {
                //either clustering or outlier detection
                currentStep = WizardStep.STEP4_SELECT_INPUTS;
                // Clustering and outlier detection skip target preparation; SelectInputsStep gets
                // STEP4_SELECT_INPUTS's progress index, and the progress bar's current step is not
                // moved here.
                helpViewPanel.setStep("select_inputs.html");

                // the progress bar is passed to show the progress of the input preparation
                selectInputsStep.updateProcessModel(processModel, progressBar, progressBar.getIndexForName(WizardStep.STEP4_SELECT_INPUTS.toString()));
                cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());
            }

            checkButtons();
        }

        // Logged whenever the method reaches its end, including after the too-few-rows dialog; the
        // one-value and infinite-value failures return before this line.
        UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_NEXT);

    }

    /**
     * Copies the target-preparation choices into the process model; the positive and negative
     * classes are copied only when a positive class is being defined, otherwise they keep their
     * previous values, which going back from STEP3_PREP_TARGET or STEP4_SELECT_INPUTS sets to
     * null.
     */
    private void handleNextPrepareTarget(HelpViewPanel helpViewPanel) {
        processModel.setDiscretizeLabel(prepareTargetStep.isDiscretizeLabel());
        processModel.setNumberOfDiscretizedClasses(prepareTargetStep.getNumberOfDiscretizedClasses());
        processModel.setDiscretizationType(prepareTargetStep.getDiscretizationType());

        processModel.setMapLabel(prepareTargetStep.isMapLabel());
        processModel.setClassMapping(prepareTargetStep.getClassMapping());

        processModel.setCostMatrix(prepareTargetStep.getCostMatrix());

        processModel.setPositiveClassDefined(prepareTargetStep.isDefiningPositiveClass());
        if (processModel.isPositiveClassDefined()) {
            processModel.setPositiveClass(prepareTargetStep.getPositiveClass());
            processModel.setNegativeClass(prepareTargetStep.getNegativeClass());
        }

        currentStep = WizardStep.STEP4_SELECT_INPUTS;
        helpViewPanel.setStep("select_inputs.html");
        cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());

        // SelectInputsStep receives the updated model and STEP4_SELECT_INPUTS's progress index; as
        // on the non-PREDICT path, the progress bar's current step is not set here.
        selectInputsStep.updateProcessModel(processModel, progressBar, progressBar.getIndexForName(WizardStep.STEP4_SELECT_INPUTS.toString()));

        UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_NEXT);
        checkButtons();
    }

    private void handleNextSelectInputs(HelpViewPanel helpViewPanel) {
        processModel.setAttributeSelection(selectInputsStep.getAttributeSelection());
        processModel.setSelectedDateAttributes(selectInputsStep.getSelectedDateAttributes());
        // The inputs step's selected text attributes are stored as the auto-identified text
        // attributes; the separate selected-text-attributes field is the one going back from
        // STEP6_RESULTS resets.
        processModel.setAutoIdentifiedTextAttributes(selectInputsStep.getSelectedTextAttributes());

        currentStep = WizardStep.STEP5_MODEL;
        progressBar.setCurrentStep(WizardStep.STEP5_MODEL.toString());
        updateModelingHelp(helpViewPanel);
        // ModelSelectionStep receives the model only after the input choices are stored, so it
        // sees the final attribute selection.
        modelSelectionStep.updateProcessModel(processModel);
        cardLayout.show(mainPanel, WizardStep.STEP5_MODEL.toString());
        UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_NEXT);
        checkButtons();
    }

    private void showAutoModelResults(HelpViewPanel helpViewPanel) {
        // The model types are taken from the model selection step into the process model before
        // startAutoModelRun receives that model and STEP6_RESULTS's progress index.
        modelSelectionStep.updateModelTypes(processModel);
        wizardResultsPanel.startAutoModelRun(processModel, progressBar.getIndexForName(WizardStep.STEP6_RESULTS.toString()));
        currentStep = WizardStep.STEP6_RESULTS;
        if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
            ExampleSet exampleSet = processModel.getExampleSet();
            String labelName = processModel.getLabelName();
            Attribute label = exampleSet.getAttributes().get(labelName);
            // For PREDICT the regression page is used only for a non-nominal label without
            // discretization; a numerical label with discretization switched on shows the
            // classification page.
            if (!label.isNominal() && !processModel.isDiscretizeLabel()) {
                helpViewPanel.setStep("results_regression.html");
            } else {
                helpViewPanel.setStep("results_classification.html");
            }
        } else if (processModel.getTaskType().equals(TaskPanel.TaskType.SEGMENT)) {
            helpViewPanel.setStep("results_clustering.html");
        } else if (processModel.getTaskType().equals(TaskPanel.TaskType.OUTLIERS)) {
            helpViewPanel.setStep("results_outliers.html");
        }
        cardLayout.show(mainPanel, WizardStep.STEP6_RESULTS.toString());

        UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_RUN);
        if (processModel != null) {
            processModel.logAllUsageStats(UsageStatistics.AM_RUN_PARAMETER);
        }
        checkButtons();
    }

    private void openSelectedProcess() {
        // Returns the opened model's name or null, and only a non-null name is logged; exportData
        // below follows the same rule for the exported data name.
        String modelName = wizardResultsPanel.openSelectedProcess();
        if (modelName != null) {
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_OPEN_PROCESS, modelName);
        }
    }

    private void exportData() {
        String dataName = wizardResultsPanel.exportData();
        if (dataName != null) {
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_EXPORT, dataName);
        }
    }

    /**
     * Picks the model-type help page by task type, and for PREDICT by label type and
     * discretization; a task type other than the three handled leaves the current page unchanged.
     */
    private void updateModelingHelp(HelpViewPanel helpViewPanel) {
        if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
            ExampleSet exampleSet = processModel.getExampleSet();
            String labelName = processModel.getLabelName();
            Attribute label = exampleSet.getAttributes().get(labelName);
            // A numeric label with discretization on is not nominal, but isDiscretizeLabel is
            // true, so model_types_classification.html is shown.
            if (!label.isNominal() && !processModel.isDiscretizeLabel()) {
                helpViewPanel.setStep("model_types_regression.html");
            } else {
                helpViewPanel.setStep("model_types_classification.html");
            }
        } else if (processModel.getTaskType().equals(TaskPanel.TaskType.SEGMENT)) {
            helpViewPanel.setStep("model_types_clustering.html");
        } else if (processModel.getTaskType().equals(TaskPanel.TaskType.OUTLIERS)) {
            helpViewPanel.setStep("model_types_outliers.html");

        }
    }


    /**
     * Resets all selections on the Wizards steps by creating a new empty process model.
     * Goes back to the initial starting point with empty fields, e.g. provided for a clean sheet training.
     */
    void reset() {
        // Clears the lock first so the final checkButtons actually runs, then starts over from a
        // fresh process model on STEP1_DATA.
        ignoreEnableChecks = false;
        processModel = new ModelWizardProcessModel();

        currentStep = WizardStep.STEP1_DATA;
        helpViewPanel.setStep("select_data.html");
        progressBar.setCurrentStep(WizardStep.STEP1_DATA.toString());
        // Only the task step's selection is cleared here; the later steps receive the new process
        // model through their updateProcessModel calls as the user moves forward again.
        defineTaskStep.resetTaskSelection();
        cardLayout.show(mainPanel, WizardStep.STEP1_DATA.toString());

        checkButtons();
    }

    /**
     * Chooses the centre content from the active license: below precedence 30 the restriction
     * panel, otherwise the step cards, removing the other panel first so only one occupies
     * BorderLayout.CENTER.
     */
    private void buildView() {
        SwingTools.invokeLater(() -> {

            if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
                if (mainPanel != null) {
                    topLevelPanel.remove(mainPanel);
                    topLevelPanel.add(restrictionPanel, BorderLayout.CENTER);
                }
            } else {
                if (restrictionPanel != null) {
                    topLevelPanel.remove(restrictionPanel);
                    topLevelPanel.add(mainPanel, BorderLayout.CENTER);
                }
            }

            topLevelPanel.revalidate();
            topLevelPanel.repaint();
        });
    }


    /**
     * Sets the current repository location and moves to next step.
     *
     * @param repositoryLocation repository location
     */
    public void setRepositoryLocation(RepositoryLocation repositoryLocation) {
        // Resets first, so a location chosen from outside the wizard always starts from a fresh
        // process model; a null location leaves the wizard on STEP1_DATA.
        reset();
        if (repositoryLocation != null) {
            handleNextDataSelection(helpViewPanel, repositoryLocation);
        }
    }

    /**
     * Shows the central working panel and disables all actions until this panel is subsequently hidden.
     *
     * @param title loading title
     */
    public void showGeneralWorkingView(String title) {
        // Shows the loading card in indeterminate mode and locks every button; the caller must
        // later clear the lock, for example through showResultsViewAfterStoring,
        // switchToResultViewAfterLoading or reset.
        generalLoadingStep.setIndeterminate(true);
        generalLoadingStep.setTitle(title);
        cardLayout.show(mainPanel, GENERAL_LOADING_VIEW);
        disableAllActions();
    }

    /**
     * Shows the results panel after storing a process.
     */
    public void showResultsViewAfterStoring() {
        // Returns from the loading card to the results card and clears the lock set by
        // showGeneralWorkingView; currentStep is not changed.
        cardLayout.show(mainPanel, WizardStep.STEP6_RESULTS.toString());
        ignoreEnableChecks = false;
        checkButtons();
    }

    /**
     * Returns the current step.
     *
     * @return current step of this panel
     */
    public WizardStep getCurrentStep() {
        return currentStep;
    }

    /**
     * Opens the results file panel for a previous result location
     *
     * @param location identifying the result location
     */
    public void openResults(RepositoryLocation location) {
        // Puts the progress bar on STEP5_MODEL with an indeterminate sub-progress on
        // STEP6_RESULTS, and shows the locked loading card before the worker looks for results at
        // the location.
        progressBar.setCurrentStep(progressBar.getIndexForName(WizardStep.STEP5_MODEL.toString()));
        progressBar.startIndeterminateSubprocess(progressBar.getIndexForName(WizardStep.STEP6_RESULTS.toString()));
        showGeneralWorkingView(I18N.getGUILabel("model_explorer.panel.loading.label"));
        MultiSwingWorker<Void, Void> modelApplicationWorker = new MultiSwingWorker<Void, Void>() {

            private AutoModelResults autoModelResults = null;

            @Override
            protected Void doInBackground() {
                try {
                    // A failure to locate or refresh the folder is logged as a warning and does
                    // not stop the validity check below.
                    Folder folder = location.locateFolder();
                    if (folder != null) {
                        //might be already loaded, so we refresh instead to force a re-load
                        folder.refresh();
                    }
                } catch (Exception e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot refresh auto model results folder: " + e.getMessage(), e);
                }
                autoModelResults = null;
                // Loading is tried only when the location passes the validity check; a failed
                // check or a load exception leaves autoModelResults null, which done treats as no
                // usable results.
                boolean checkResult = ResultPersistence.checkIfResultLocationIsValid(location);
                if (checkResult) {
                    try {
                        autoModelResults = ResultPersistence.loadAutoModelResults(location);
                    } catch (MalformedRepositoryLocationException | RepositoryException e) {
                        LogService.getRoot().log(Level.WARNING, "Cannot load previous Auto Model results: " + e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            public void done() {
                if (autoModelResults != null) {
                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_LOAD_PREVIOUS_RESULT);
                    // The loaded process model replaces the wizard's own, so the help page below
                    // and later Back steps work on the stored settings.
                    processModel = autoModelResults.getProcessModel();
                    if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
                        ExampleSet exampleSet = processModel.getExampleSet();
                        String labelName = processModel.getLabelName();
                        Attribute label = exampleSet.getAttributes().get(labelName);
                        if (!label.isNominal() && !processModel.isDiscretizeLabel()) {
                            helpViewPanel.setStep("results_regression.html");
                        } else {
                            helpViewPanel.setStep("results_classification.html");
                        }
                    } else if (processModel.getTaskType().equals(TaskPanel.TaskType.SEGMENT)) {
                        helpViewPanel.setStep("results_clustering.html");
                    } else if (processModel.getTaskType().equals(TaskPanel.TaskType.OUTLIERS)) {
                        helpViewPanel.setStep("results_outliers.html");
                    }

                    // The results panel first receives the process model, then loadResults fills
                    // it from the stored results while the listener drives the loading card.
                    wizardResultsPanel.loadAutoModelResults(processModel);

                    // Turns the loading card into a bar of numberOfSteps steps and updates its
                    // title and step per result; every update is posted with invokeLater, so the
                    // Swing components are touched only on the event dispatch thread.
                    ResultLoadingListener loadingListener = new ResultLoadingListener() {
                        @Override
                        public void startLoading(int numberOfSteps) {

                            SwingUtilities.invokeLater(() -> generalLoadingStep.setDeterminate(numberOfSteps));
                        }

                        @Override
                        public void startStep(int step, String nameOfResult) {
                            SwingUtilities.invokeLater(() -> generalLoadingStep.setTitle(I18N.getGUILabel("model_explorer.panel.loading_something.label", nameOfResult)));

                        }

                        @Override
                        public void finishedStep(int step, String nameOfResult) {
                            SwingUtilities.invokeLater(() -> {
                                generalLoadingStep.setDeterminateStep(step);
                                generalLoadingStep.setTitle(I18N.getGUILabel("model_explorer.panel.finished_something.label", nameOfResult));
                            });
                        }

                        @Override
                        public void finishedLoading() {
                            SwingUtilities.invokeLater(() -> {
                                generalLoadingStep.setDeterminateFinished();
                                generalLoadingStep.setTitle(I18N.getGUILabel("model_explorer.panel.finished.label"));
                            });
                        }


                    };
                    // Nothing here clears ignoreEnableChecks, so the buttons stay locked and the
                    // loading card stays up until switchToResultViewAfterLoading runs.
                    wizardResultsPanel.loadResults(autoModelResults, location, loadingListener);


                    //ensure that the location is in the recent results
                    ResultPersistence.addToRecentResults(location);

                } else {

                    // the selected location does not contain any valid Auto Model results

                    dataChooserStep.handleProblematicResultFolder(location);

                    // Without usable results the data chooser handles the folder, and reset clears
                    // the lock and returns to STEP1_DATA with a fresh process model.
                    reset();
                }

            }

        };
        modelApplicationWorker.execute();
    }

    /**
     * Switches to the results view after successful loading of a stored results process.
     */
    public void switchToResultViewAfterLoading() {
        // Completes openResults: shows the results card, makes STEP6_RESULTS current on both the
        // wizard and the progress bar, and clears the lock so checkButtons can show the results
        // buttons.
        cardLayout.show(mainPanel, WizardStep.STEP6_RESULTS.toString());
        currentStep = WizardStep.STEP6_RESULTS;
        progressBar.setCurrentStep(progressBar.getIndexForName(WizardStep.STEP6_RESULTS.toString()));
        ignoreEnableChecks = false;
        checkButtons();
    }

    /**
     * Disables every navigation and result button and sets ignoreEnableChecks, so any checkButtons
     * call made while the work runs leaves them disabled.
     */
    private void disableAllActions() {
        openProcessButton.setEnabled(false);
        deployButton.setEnabled(false);
        exportDataButton.setEnabled(false);
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        runButton.setEnabled(false);
        stopButton.setEnabled(false);
        restartButton.setEnabled(false);
        ignoreEnableChecks = true;
    }

    /**
     * Checks the button status and sets the correct visibility and enables buttons according to enabling conditions.
     */
    public void checkButtons() {
        // While locked nothing is recomputed; this early return is what keeps disableAllActions in
        // effect.
        if (ignoreEnableChecks) {
            return;
        }

        // Starts from a baseline (Back and Next visible, Restart enabled, result buttons hidden,
        // Next and Export disabled) that each step case adjusts; Run, Open Process and Deploy are
        // enabled only in the cases that show them.
        prevButton.setVisible(true);
        prevButton.setEnabled(true);
        stopButton.setVisible(false);
        restartButton.setEnabled(true);
        nextButton.setVisible(true);
        runButton.setVisible(false);
        openProcessButton.setVisible(false);
        exportDataButton.setVisible(false);
        deployButton.setVisible(false);

        exportDataButton.setEnabled(false);
        nextButton.setEnabled(false);

        switch (currentStep) {
            case STEP1_DATA:
                prevButton.setEnabled(false);
                restartButton.setEnabled(false);
                // With a valid data selection and license precedence 30 or more Next is enabled;
                // with precedence 29 it stays disabled even though the data is valid.
                nextButton.setEnabled(ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() >= 30 && dataChooserStep.isDataValid());
                break;
            case STEP2_TASK:
                nextButton.setEnabled(defineTaskStep.isTaskValid());
                break;
            case STEP3_PREP_TARGET:
                nextButton.setEnabled(prepareTargetStep.isTargetValid());
                break;
            case STEP4_SELECT_INPUTS:
                nextButton.setEnabled(selectInputsStep.isSelectionValid());
                break;
            case STEP5_MODEL:
                nextButton.setVisible(false);
                runButton.setVisible(true);
                // Run needs at least one selected model and an execution setup the model step
                // accepts.
                runButton.setEnabled(modelSelectionStep.isOneModelSelected() && modelSelectionStep.isExecutionProperlySetup());
                openProcessButton.setVisible(false);
                exportDataButton.setVisible(false);
                break;
            case STEP6_RESULTS:
                nextButton.setVisible(false);
                runButton.setVisible(false);
                // Open Process appears only in FULL mode; in other modes it keeps the baseline's
                // hidden state.
                if (SolreVexMode.FULL.equals(SolreVexMode.getCurrentMode())) {
                    openProcessButton.setVisible(true);
                }
                exportDataButton.setVisible(true);

                openProcessButton.setEnabled(wizardResultsPanel.isOpenableProcessSelected());
                exportDataButton.setEnabled(wizardResultsPanel.isExportableResultSelected());
                // Deploy appears only once setDeploymentAction has installed an action, and is
                // enabled only when no run is going on and the results panel offers deployment
                // components for the selection.
                deployButton.setVisible(deploymentAction != null);
                deployButton.setEnabled(!wizardResultsPanel.isCurrentlyRunning() && wizardResultsPanel.getSelectedDeploymentComponents() != null);

                //hide previous button once the process has started
                if (wizardResultsPanel.isCurrentlyRunning()) {
                    // While a run is going on, Stop replaces Back and Restart is disabled;
                    // afterwards Back is shown only when the results panel does not report loaded
                    // results, and Restart is enabled again.
                    prevButton.setVisible(false);
                    stopButton.setVisible(true);
                    restartButton.setEnabled(false);
                } else {
                    prevButton.setVisible(!wizardResultsPanel.isResultsLoaded());
                    stopButton.setVisible(false);
                    restartButton.setEnabled(true);
                }
                break;
        }
    }

    /** Installs the action that deploys a model chosen in the results (by the extension that manages deployments). */
    public void setDeploymentAction(DeploymentAction deploymentAction) {
        // checkButtons runs at once so the Deploy button can appear while the results step is
        // already showing.
        this.deploymentAction = deploymentAction;
        checkButtons();
    }

    /**
     * Returns the dock key for this dockable.
     */
    @Override
    public DockKey getDockKey() {
        // The same unclosable key serves for the panel's whole life.
        return dockKey;
    }

    /**
     * Return the component that is displayed if this dockable is added to a perspective.
     */
    @Override
    public Component getComponent() {
        // The panel itself is the component placed in the dock.
        return this;
    }

}
