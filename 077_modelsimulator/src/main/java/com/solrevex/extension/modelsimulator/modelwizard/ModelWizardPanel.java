/*
 * Runs a six-step dockable wizard that shows each step as a card in a CardLayout, with a progress
 * bar, a help panel and Back, Next and Restart buttons. Next copies the current step's settings
 * into the shared ModelWizardProcessModel and shows the following card. Back clears the settings
 * that the left step wrote and shows the earlier card. After every move, checkPrevEnabled and
 * checkNextEnabled refresh the buttons from currentStep and the step panels. A license listener
 * swaps the card panel for a restriction panel whenever the active license precedence is below 30.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.ModelSelectionStep;
import com.solrevex.extension.modelsimulator.modelwizard.results.WizardResultsPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * GUI for the Model Wizard. The wizard guides you through the process of loading data, determining
 * task, selecting inputs and running models.
 *
 */
public class ModelWizardPanel extends JPanel implements Dockable {

	private static final long serialVersionUID = -3047888717824093255L;

	/**
	 * Resource key for the dock key; it is also exposed publicly for docking lookups.
	 */
	public static final String DOCK_KEY_AUTO_MODELER = "model_wizard";

	/**
	 * The wizard steps
	 */
	public enum WizardStep {
		/**
		 * Each display name is used three ways: as the CardLayout card name, as the progress bar
		 * step name and in getIndexForName lookups. Declaration order sets the progress bar order,
		 * because initGUI builds the bar from values().
		 */
		STEP1_DATA("Select Data"), STEP2_TASK("Select Task"), STEP3_PREP_TARGET("Prepare Target"),
		STEP4_SELECT_INPUTS("Select Inputs"), STEP5_MODEL("Model Types"), STEP6_RESULTS("Results");

		private String name;

		private WizardStep(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final Icon PREV_ICON = SwingTools.createIcon("24/navigate_left.png");
	private static final Icon NEXT_ICON = SwingTools.createIcon("24/navigate_right.png");
	private static final Icon RUN_ICON = SwingTools.createIcon("24/media_play.png");
	private static final Icon OPEN_ICON = SwingTools.createIcon("24/folder_open.png");
	private static final Icon STOP_ICON = SwingTools.createIcon("24/sign_stop.png");
	private static final Icon ERROR_ICON = SwingTools.createIcon("24/error.png");
	private static final Icon RESTART_ICON = SwingTools.createIcon("24/navigate_left2.png");

	private static final String STOP_BUTTON_LABEL = "Stop";
	private static final String BACK_BUTTON_LABEL = "Back";
	private static final String NEXT_BUTTON_LABEL = "Next";
	private static final String OPEN_PROCESS_BUTTON_LABEL = "Open Process";
	private static final String RUN_BUTTON_LABEL = "Run";
	private static final String RESTART_BUTTON_LABEL = "Restart";


	/**
	 * Only one dock key exists per panel; it is configured once in initGUI and returned by
	 * getDockKey.
	 */
	private final DockKey dockKey = new ResourceDockKey(DOCK_KEY_AUTO_MODELER);

	/**
	 * Every listener switch and both check methods read this field, so each transition assigns it
	 * before calling checkPrevEnabled or checkNextEnabled.
	 */
	private ModelWizardPanel.WizardStep currentStep = ModelWizardPanel.WizardStep.STEP1_DATA;

	private MultiStepProgressBar progressBar;

	private DataChooserStep dataChooserStep;
	private DefineTaskStep defineTaskStep;
	private PrepareTargetStep prepareTargetStep;
	private SelectInputsStep selectInputsStep;
	private ModelSelectionStep modelSelectionStep;
	private WizardResultsPanel wizardResultsPanel;

	/**
	 * prevButton serves as Back on most steps and as Stop while results are running; its text
	 * tells the two roles apart (see setUsePrevButton).
	 */
	private JButton prevButton, nextButton, restartButton;

	private CardLayout cardLayout;
	private JPanel mainPanel;
	/**
	 * Shown in the CENTER region in place of mainPanel when the license check in buildView fails.
	 */
	private JPanel restrictionPanel;

	/**
	 * Kept so that reset can change the help page without being given the panel.
	 */
	private HelpViewPanel helpViewPanel;

	// data
	private ModelWizardProcessModel processModel;

	public ModelWizardPanel(HelpViewPanel helpViewPanel) {
		super();
		initGUI(helpViewPanel);
	}

	/**
	 * Inits visuals, panels and components
	 *
	 * @param helpViewPanel the model wizard help panel
	 */
	private void initGUI(final HelpViewPanel helpViewPanel) {
		// init fields
		this.helpViewPanel = helpViewPanel;
		// A fresh model starts empty; reset replaces it the same way rather than clearing its
		// fields.
		processModel = new ModelWizardProcessModel();
		// The bar's step labels come from the enum's toString values in declaration order, so
		// STEP1_DATA is index 0 and STEP6_RESULTS is index 5.
		progressBar = new MultiStepProgressBar(Stream.of(WizardStep.values()).map(WizardStep::toString).toArray(String[]::new), ChartTools.HIGHLIGHT_COLOR);
		dataChooserStep = new DataChooserStep(this);
		defineTaskStep = new DefineTaskStep(this);
		prepareTargetStep = new PrepareTargetStep(this);
		selectInputsStep = new SelectInputsStep(this);
		modelSelectionStep = new ModelSelectionStep(this);
		// Unlike the other steps, the results panel also receives the progress bar.
		wizardResultsPanel = new WizardResultsPanel(this, progressBar);
		prevButton = new JButton(BACK_BUTTON_LABEL);
		nextButton = new JButton(NEXT_BUTTON_LABEL);
		restartButton = new JButton(RESTART_BUTTON_LABEL);
		cardLayout = new CardLayout();
		mainPanel = new JPanel(cardLayout);
		restrictionPanel = new JPanel(new BorderLayout());

		// configure dock key
		dockKey.setDockGroup(MainFrame.DOCK_GROUP_ROOT);
		// The wizard lives in the root dock group and cannot be closed by the user.
		dockKey.setCloseEnabled(false);

		// set layout
		setLayout(new BorderLayout());

		// buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 20, 4));

		// disabling
		checkPrevEnabled();
		checkNextEnabled();

		// add progress bar
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 5, 10));
		progressBarPanel.add(progressBar);
		add(progressBarPanel, BorderLayout.NORTH);
		// Index 0 matches STEP1_DATA because of the enum-ordered labels.
		progressBar.setCurrentStep(0);

		// set bg of define task card
		defineTaskStep.setBackground(getBackground());

		restrictionPanel.add(new LicenseRestrictionStep());

		// add steps
		mainPanel.add(dataChooserStep, ModelWizardPanel.WizardStep.STEP1_DATA.toString());
		mainPanel.add(defineTaskStep, ModelWizardPanel.WizardStep.STEP2_TASK.toString());
		mainPanel.add(prepareTargetStep, ModelWizardPanel.WizardStep.STEP3_PREP_TARGET.toString());
		mainPanel.add(selectInputsStep, ModelWizardPanel.WizardStep.STEP4_SELECT_INPUTS.toString());
		mainPanel.add(modelSelectionStep, ModelWizardPanel.WizardStep.STEP5_MODEL.toString());
		mainPanel.add(wizardResultsPanel, ModelWizardPanel.WizardStep.STEP6_RESULTS.toString());

		// add LicenseManagerListener to listen for changes to the license (e.g. expiration)
		ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {
			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED || event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
					buildView();
				}
			}
		});

		// The initial build is queued through SwingTools.invokeLater, so the CENTER region stays
		// empty until the queued task runs.
		buildView();

		helpViewPanel.setStep("select_data.html");

		// adding listeners
		prevButton.addActionListener(e -> {
			switch (currentStep) {

				// already at the data chooser, stay there
				case STEP1_DATA:
					// Back is disabled on this step by checkPrevEnabled, so this branch only
					// re-applies the first-step state.
					currentStep = ModelWizardPanel.WizardStep.STEP1_DATA;
					progressBar.setCurrentStep(ModelWizardPanel.WizardStep.STEP1_DATA.toString());
					helpViewPanel.setStep("select_data.html");
					checkPrevEnabled();
					checkNextEnabled();
					break;

				// go back from define task to data chooser
				case STEP2_TASK:
					// Clears everything the task step wrote, including the loaded example set, and
					// resets the task selection in the panel so a new data set starts clean.
					processModel.setTaskType(null);
					processModel.setLabelName(null);
					processModel.setExampleSet(null);
					processModel.setMissingLabels(false);
					currentStep = ModelWizardPanel.WizardStep.STEP1_DATA;
					progressBar.setCurrentStep(ModelWizardPanel.WizardStep.STEP1_DATA.toString());
					helpViewPanel.setStep("select_data.html");
					cardLayout.show(mainPanel, ModelWizardPanel.WizardStep.STEP1_DATA.toString());
					defineTaskStep.resetTaskSelection();
					UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_BACK);
					checkPrevEnabled();
					checkNextEnabled();
					break;

				// go back from prep target to define task
				case STEP3_PREP_TARGET:
					// Puts the target preparation fields back to their neutral values: no
					// discretization, zero classes, binning, no mapping and no positive or
					// negative class.
					processModel.setDiscretizeLabel(false);
					processModel.setNumberOfDiscretizedClasses(0);
					processModel.setDiscretizationType(ModelWizardProcessModel.DiscretizationType.BINNING);
					processModel.setMapLabel(false);
					processModel.setClassMapping(null);
					processModel.setPositiveClassDefined(false);
					processModel.setPositiveClass(null);
					processModel.setNegativeClass(null);
					currentStep = WizardStep.STEP2_TASK;
					progressBar.setCurrentStep(WizardStep.STEP2_TASK.toString());
					helpViewPanel.setStep("select_task.html");
					cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());
					UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_BACK);
					checkPrevEnabled();
					checkNextEnabled();
					break;

				//back from select inputs
				case STEP4_SELECT_INPUTS:
					// Clears the same target settings as the previous case, because moving forward
					// from prepare target wrote them.
					processModel.setDiscretizeLabel(false);
					processModel.setNumberOfDiscretizedClasses(0);
					processModel.setDiscretizationType(ModelWizardProcessModel.DiscretizationType.BINNING);
					processModel.setMapLabel(false);
					processModel.setClassMapping(null);
					processModel.setPositiveClassDefined(false);
					processModel.setPositiveClass(null);
					processModel.setNegativeClass(null);
					// Only prediction tasks pass through prepare target, so other task types
					// return straight to the task step. This relies on the task type set when the
					// task step was left.
					if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
						currentStep = WizardStep.STEP3_PREP_TARGET;
						progressBar.setCurrentStep(WizardStep.STEP3_PREP_TARGET.toString());
						ExampleSet exampleSet = processModel.getExampleSet();
						String labelName = processModel.getLabelName();
						Attribute label = exampleSet.getAttributes().get(labelName);

						// A numerical label means a regression target and gets the regression help
						// page; any other label gets the classification page.
						if (label.isNumerical()) {
							// regression task
							helpViewPanel.setStep("prep_target_regression.html");
						} else {
							helpViewPanel.setStep("prep_target_classification.html");
						}

						cardLayout.show(mainPanel, WizardStep.STEP3_PREP_TARGET.toString());
						UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_BACK);
						checkPrevEnabled();
						checkNextEnabled();
						break;
					} else {
						currentStep = WizardStep.STEP2_TASK;
						progressBar.setCurrentStep(WizardStep.STEP2_TASK.toString());
						helpViewPanel.setStep("select_task.html");
						cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());
						UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_BACK);
						checkPrevEnabled();
						checkNextEnabled();
					}
					break;

				// go back to select inputs
				case STEP5_MODEL:
					processModel.setAttributeSelection(null);
					currentStep = WizardStep.STEP4_SELECT_INPUTS;
					progressBar.setCurrentStep(WizardStep.STEP4_SELECT_INPUTS.toString());
					helpViewPanel.setStep("select_inputs.html");
					cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());
					UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_BACK);
					checkPrevEnabled();
					checkNextEnabled();
					break;

				// stop the running processes or go back to select models step
				case STEP6_RESULTS:
					// While models run, setUsePrevButton(false) has relabelled the button as Stop.
					// A press then only stops the processes and restores Back, and the wizard
					// stays on the results card.
					if (STOP_BUTTON_LABEL.equals(prevButton.getText())) {
						wizardResultsPanel.stopProcesses();
						UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_STOP);
						setUsePrevButton(true);
					} else {
						// Clears the model choices so they are rebuilt from the selection panel
						// the next time Run is pressed.
						processModel.setModelTypes(null);
						processModel.setModelParameters(null);
						currentStep = WizardStep.STEP5_MODEL;
						progressBar.setCurrentStep(WizardStep.STEP5_MODEL.toString());
						updateModelingHelp(helpViewPanel);
						cardLayout.show(mainPanel, WizardStep.STEP5_MODEL.toString());
						UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_BACK);
						setUsePrevButton(true);
						checkPrevEnabled();
						checkNextEnabled();
					}
					break;
				default:
					break;
			}
		});

		// Pressing Next does nothing while the license precedence is below 30. This mirrors
		// buildView, which hides the cards under the same condition.
		nextButton.addActionListener(e -> {

			// license enforcement
			if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
				return;
			}

			switch (currentStep) {

				// from data chooser to define task
				case STEP1_DATA:
					showTaskSelection(helpViewPanel);
					break;

				// from define task to prepare target or select inputs
				case STEP2_TASK:
					performDataChecksAndShowTaskSelection(helpViewPanel);
					break;

				// from prep target to select inputs step
				case STEP3_PREP_TARGET:
					showPrepareTarget(helpViewPanel);
					break;

				// from select inputs to model selection step
				case STEP4_SELECT_INPUTS:
					showSelectInputs(helpViewPanel);
					break;

				// from model selection to auto modeling
				case STEP5_MODEL:
					showAutoModelResults(helpViewPanel);
					break;

				// open the selected process
				case STEP6_RESULTS:
					openSelectedProcess();
					break;

				default:
					break;
			}
		});

		// restart the wizard
		restartButton.addActionListener(e -> reset());

		buttonPanel.add(restartButton);
		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Show the task selection step
	 *
	 * @param helpViewPanel the model wizard help panel
	 */
	private void showTaskSelection(HelpViewPanel helpViewPanel) {
		// The progress bar and the task step's index are handed to loadExampleSet instead of the
		// bar being moved here.
		currentStep = WizardStep.STEP2_TASK;
		helpViewPanel.setStep("select_task.html");
		cardLayout.show(mainPanel, WizardStep.STEP2_TASK.toString());
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_DATA_NEXT);
		try {
			defineTaskStep.loadExampleSet(dataChooserStep.getRepositoryLocation(), progressBar, progressBar.getIndexForName(WizardStep.STEP2_TASK.toString()));
			// The location is stored only when loadExampleSet returns without a
			// MalformedRepositoryLocationException. Otherwise the error is logged and the task
			// card stays shown with no location recorded.
			processModel.setRepositoryLocation(dataChooserStep.getRepositoryLocation());
		} catch (MalformedRepositoryLocationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot load data set", e);
		}
		checkPrevEnabled();
		checkNextEnabled();
	}

	/**
	 * Performs some data checks on the data set and target column. Shows the prepare target or the
	 * select inputs step if the checks are passed OK.
	 *
	 * @param helpViewPanel the model wizard help panel
	 */
	private void performDataChecksAndShowTaskSelection(HelpViewPanel helpViewPanel) {
		// Starts true so that a task without a label skips all checks and proceeds.
		boolean dataSetOk = true;
		ExampleSet testSet = defineTaskStep.getExampleSet();
		String testLabelName = defineTaskStep.getLabelName();
		if (testLabelName != null) {
			Attribute testLabel = testSet.getAttributes().get(testLabelName);
			// The "unknown" statistic is the count of missing label values, truncated to int.
			int missingLabels = (int) testSet.getStatistics(testLabel, "unknown");

			// For example, 120 rows with 80 missing labels leave 40 usable values; 40 is below 50,
			// so the dialog appears and the wizard stays on this step.
			if (testSet.size() - missingLabels < 50) {
				JOptionPane.showMessageDialog(null,
						"You need at least 50 non-missing values for your target column (your data: " + (testSet.size() - missingLabels) + ").",
						"Too many unknown target values", JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
				dataSetOk = false;
			}
			// Looks for at least two distinct label values. Missing (NaN) values are skipped and
			// the others are compared as strings with the first one. For example, NaN, "yes",
			// "yes", "no" passes when "no" is reached.
			if (dataSetOk) {
				// Reset to false so it turns true only when a differing value is found. If every
				// value is equal or missing, the dialog shows and the method returns.
				dataSetOk = false;
				String firstValue = null;
				for (Example testExample : testSet) {
					double testValue = testExample.getValue(testLabel);
					if (Double.isNaN(testValue)) {
						continue;
					}
					String testValueString = testExample.getValueAsString(testLabel);

					if (firstValue == null) {
						firstValue = testValueString;
					} else if (!firstValue.equals(testValueString)) {
						dataSetOk = true;
						break;
					}
				}
				if (!dataSetOk) {
					JOptionPane.showMessageDialog(null,
							"You need at least two different values for your target column.",
							"Constant values", JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
					return;
				}
			}

			// verify numerical labels do not include infinite values
			if (dataSetOk && testLabel.isNumerical()) {
				for (Example testExample : testSet) {
					double testValue = testExample.getValue(testLabel);
					if (Double.isInfinite(testValue)) {
						dataSetOk = false;
						break;
					}
				}
				if (!dataSetOk) {
					JOptionPane.showMessageDialog(null, "Your target column must not contain infinite values.", "Infinite values", JOptionPane.INFORMATION_MESSAGE, ERROR_ICON);
					return;
				}
			}
		}

		// checks OK, proceed to next step
		if (dataSetOk) {
			// From here on, the process model's task type, label and example set describe the
			// chosen task; later steps and the Back handler read them.
			processModel.setTaskType(defineTaskStep.getTargetType());
			processModel.setLabelName(defineTaskStep.getLabelName());
			processModel.setExampleSet(defineTaskStep.getExampleSet());

			// If doing predictions, flag whether training set contains missing labels for select model type panel
			if (defineTaskStep.getTargetType().equals(TaskPanel.TaskType.PREDICT) && defineTaskStep.getLabelName() != null) {
				// The flag is true when any label value is missing. Model selection reads it to
				// know whether the training data has unlabelled rows.
				boolean hasMissingLabels = defineTaskStep.getExampleSet().getStatistics(defineTaskStep.getExampleSet().getAttributes().get(defineTaskStep.getLabelName()), "unknown") > 0;
				processModel.setMissingLabels(hasMissingLabels);
			}

			// Prediction goes to target preparation; every other task skips it and goes straight
			// to input selection.
			if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
				currentStep = WizardStep.STEP3_PREP_TARGET;
				progressBar.setCurrentStep(WizardStep.STEP3_PREP_TARGET.toString());
				ExampleSet exampleSet = processModel.getExampleSet();
				String labelName = processModel.getLabelName();
				Attribute label = exampleSet.getAttributes().get(labelName);
				if (label.isNumerical()) {
					// regression task
					helpViewPanel.setStep("prep_target_regression.html");
				} else {
					// classification task, allow target mapping
					helpViewPanel.setStep("prep_target_classification.html");
				}
				// The prepare-target panel is updated only after the label and example set are
				// stored, because it reads them from the process model.
				prepareTargetStep.updateProcessModel(processModel);
				cardLayout.show(mainPanel, WizardStep.STEP3_PREP_TARGET.toString());
			} else {
				currentStep = WizardStep.STEP4_SELECT_INPUTS;
				helpViewPanel.setStep("select_inputs.html");
				// The input step receives the progress bar and its own index, as the task step did
				// for loading.
				selectInputsStep.updateProcessModel(processModel, progressBar, progressBar.getIndexForName(WizardStep.STEP4_SELECT_INPUTS.toString()));
				cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());
			}
			checkPrevEnabled();
			checkNextEnabled();
		}
		// The action is logged both after success and after the 50-value rejection, but not after
		// the constant or infinite-value rejections, which return early.
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_NEXT);
	}

	/**
	 * Takes over the target preparation settings and shows the select inputs step
	 *
	 * @param helpViewPanel the model wizard help panel
	 */
	private void showPrepareTarget(HelpViewPanel helpViewPanel) {
		// Copies every target preparation choice into the process model. The Back handler resets
		// these same fields.
		processModel.setDiscretizeLabel(prepareTargetStep.isDiscretizeLabel());
		processModel.setNumberOfDiscretizedClasses(prepareTargetStep.getNumberOfDiscretizedClasses());
		processModel.setDiscretizationType(prepareTargetStep.getDiscretizationType());
		processModel.setMapLabel(prepareTargetStep.isMapLabel());
		processModel.setClassMapping(prepareTargetStep.getClassMapping());
		processModel.setPositiveClassDefined(prepareTargetStep.isDefiningPositiveClass());
		// The positive and negative classes are copied only when a positive class is being
		// defined; otherwise the model's existing values stay.
		if (processModel.isPositiveClassDefined()) {
			processModel.setPositiveClass(prepareTargetStep.getPositiveClass());
			processModel.setNegativeClass(prepareTargetStep.getNegativeClass());
		}

		currentStep = WizardStep.STEP4_SELECT_INPUTS;
		helpViewPanel.setStep("select_inputs.html");
		cardLayout.show(mainPanel, WizardStep.STEP4_SELECT_INPUTS.toString());
		selectInputsStep.updateProcessModel(processModel, progressBar, progressBar.getIndexForName(WizardStep.STEP4_SELECT_INPUTS.toString()));
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_NEXT);
		checkPrevEnabled();
		checkNextEnabled();
	}

	/**
	 * Takes over the input selection and shows the model types step
	 */
	private void showSelectInputs(HelpViewPanel helpViewPanel) {
		// Stores the chosen inputs before the model step is updated, so that modelSelectionStep
		// sees them.
		processModel.setAttributeSelection(selectInputsStep.getAttributeSelection());
		currentStep = ModelWizardPanel.WizardStep.STEP5_MODEL;
		progressBar.setCurrentStep(ModelWizardPanel.WizardStep.STEP5_MODEL.toString());
		// The help page depends on the task type and the discretize flag already stored in the
		// process model.
		updateModelingHelp(helpViewPanel);
		modelSelectionStep.updateProcessModel(processModel);
		cardLayout.show(mainPanel, ModelWizardPanel.WizardStep.STEP5_MODEL.toString());
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_NEXT);
		checkPrevEnabled();
		checkNextEnabled();
	}

	/**
	 * Shows the automodeling results step
	 */
	private void showAutoModelResults(HelpViewPanel helpViewPanel) {
		// Update the model tyes to the process model and set the potential model parameters
		modelSelectionStep.updateModelTypes(processModel);
		// The model types are written into the process model first, so the results panel receives
		// the full selection together with its progress bar index.
		wizardResultsPanel.setModelWizardModel(processModel, progressBar.getIndexForName(WizardStep.STEP6_RESULTS.toString()));
		currentStep = ModelWizardPanel.WizardStep.STEP6_RESULTS;
		// Update help according to the type of model we are building
		if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			Attribute label = exampleSet.getAttributes().get(labelName);
			// A numerical label that is being discretized counts as classification. For example, a
			// numeric price split into 3 classes gets the classification results help.
			if ((label.isNominal()) || (processModel.isDiscretizeLabel())) {
				// classification task
				helpViewPanel.setStep("results_classification.html");
			} else {
				// regression task
				helpViewPanel.setStep("results_regression.html");
			}
		} else if (processModel.getTaskType().equals(TaskPanel.TaskType.SEGMENT)) {
			helpViewPanel.setStep("results_clustering.html");
		} else if (processModel.getTaskType().equals(TaskPanel.TaskType.OUTLIERS)) {
			helpViewPanel.setStep("results_outliers.html");
		}
		cardLayout.show(mainPanel, ModelWizardPanel.WizardStep.STEP6_RESULTS.toString());
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_RUN);
		if (processModel != null) {
			processModel.logAllUsageStats();
		}
		checkPrevEnabled();
		checkNextEnabled();
		// Must follow checkPrevEnabled, which re-enables Restart. This call turns Back into Stop
		// and disables Restart while models run.
		setUsePrevButton(false);
	}

	/**
	 * Opens a selected process
	 */
	private void openSelectedProcess() {
		// The results panel returns the opened model's name, or null when nothing was opened; only
		// a non-null name is logged.
		String modelName = wizardResultsPanel.openSelectedProcess();
		if (modelName != null) {
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_OPEN_PROCESS, modelName);
		}
	}

	/**
	 * Sets the modeling help for the current task
	 */
	private void updateModelingHelp(HelpViewPanel helpViewPanel) {
		// Shared by the forward path from inputs and the Back path from results, so both show the
		// same model-types help. Task types other than the three listed leave the help page
		// unchanged.
		if (processModel.getTaskType().equals(TaskPanel.TaskType.PREDICT)) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			Attribute label = exampleSet.getAttributes().get(labelName);
			if ((label.isNominal()) || (processModel.isDiscretizeLabel())) {
				// classification task
				helpViewPanel.setStep("model_types_classification.html");
			} else {
				// regression task
				helpViewPanel.setStep("model_types_regression.html");
			}
		} else if (processModel.getTaskType().equals(TaskPanel.TaskType.SEGMENT)) {
			helpViewPanel.setStep("model_types_clustering.html");
		} else if (processModel.getTaskType().equals(TaskPanel.TaskType.OUTLIERS)) {
			helpViewPanel.setStep("model_types_outliers.html");
		}
	}

	/**
	 * Resets the whole model wizard
	 */
	private void reset() {
		// A new process model drops all earlier settings. Of the step panels, only defineTaskStep
		// is reset here.
		processModel = new ModelWizardProcessModel();
		currentStep = ModelWizardPanel.WizardStep.STEP1_DATA;
		helpViewPanel.setStep("select_data.html");
		progressBar.setCurrentStep(ModelWizardPanel.WizardStep.STEP1_DATA.toString());
		defineTaskStep.resetTaskSelection();
		cardLayout.show(mainPanel, ModelWizardPanel.WizardStep.STEP1_DATA.toString());
		// Restores Back in case the reset happens while the button reads Stop.
		setUsePrevButton(true);
		checkPrevEnabled();
		checkNextEnabled();
	}

	/**
	 * Removes all and rebuilds view.
	 */
	private void buildView() {
		// The swap runs later through SwingTools.invokeLater. It puts either the restriction panel
		// or the card panel into the CENTER region, then revalidates and repaints so the layout
		// picks up the change.
		SwingTools.invokeLater(() -> {
			if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
				if (mainPanel != null) {
					remove(mainPanel);
					add(restrictionPanel, BorderLayout.CENTER);
				}
			} else {
				if (restrictionPanel != null) {
					remove(restrictionPanel);
					add(mainPanel, BorderLayout.CENTER);
				}
			}
			revalidate();
			repaint();
		});
	}

	/**
	 * Resets the model wizard and sets the selected repository location
	 *
	 * @param repositoryLocation the selected repository location
	 */
	void setRepositoryLocation(RepositoryLocation repositoryLocation) {
		// The reset comes first so that the new location starts a fresh wizard. A null location
		// leaves the chooser's current selection as it is.
		reset();
		if (repositoryLocation != null) {
			dataChooserStep.setRepositoryLocation(repositoryLocation);
		}
		// The buttons are re-checked after the location is set, because the chooser's data
		// validity may have changed.
		checkPrevEnabled();
		checkNextEnabled();
	}

	/**
	 * Called to check data and then enable/disable the next button
	 */
	public void checkNextEnabled() {
		// default
		nextButton.setIcon(NEXT_ICON);
		// Defaults are applied first, so each case only has to override them: Next disabled with
		// its normal label and icon.
		nextButton.setText(NEXT_BUTTON_LABEL);
		nextButton.setEnabled(false);
		// STEP1 additionally requires a license precedence of at least 30. STEP5 relabels the
		// button as Run and STEP6 as Open Process, which the Next listener maps to running models
		// and opening a process.
		switch (currentStep) {

			// check data chooser and set next accordingly
			case STEP1_DATA:
				// license enforcement for data import
				nextButton.setEnabled(ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() >= 30 && dataChooserStep.isDataValid());

				break;
			case STEP2_TASK:
				// check define task
				nextButton.setEnabled(defineTaskStep.isTaskValid());
				break;
			case STEP3_PREP_TARGET:
				nextButton.setEnabled(prepareTargetStep.isTargetValid());
				break;
			case STEP4_SELECT_INPUTS:
				nextButton.setEnabled(selectInputsStep.isSelectionValid());
				break;
			case STEP5_MODEL:
				// at least one model type is selected
				nextButton.setEnabled(modelSelectionStep.isOneModelSelected());
				nextButton.setText(RUN_BUTTON_LABEL);
				nextButton.setIcon(RUN_ICON);
				break;
			case STEP6_RESULTS:
				nextButton.setEnabled(wizardResultsPanel.isOpenableProcessSelected());
				nextButton.setText(OPEN_PROCESS_BUTTON_LABEL);
				nextButton.setIcon(OPEN_ICON);
				break;
			default:
				break;
		}
	}

	/**
	 * Called to check data and then enable/disable the previous button
	 */
	public void checkPrevEnabled() {
		// default
		prevButton.setIcon(PREV_ICON);
		// Only icons and enabled states change here. The Back/Stop text is left to
		// setUsePrevButton, and the Back listener reads that text.
		prevButton.setEnabled(true);
		restartButton.setIcon(RESTART_ICON);
		restartButton.setEnabled(true);
		// On the first step there is nothing to go back to or restart, so both buttons are
		// disabled.
		if (ModelWizardPanel.WizardStep.STEP1_DATA.equals(currentStep)) {
			prevButton.setEnabled(false);
			restartButton.setEnabled(false);
		}
	}

	/**
	 * Sets whether the {@link #prevButton} should allow to go back or to stop something. Changes the
	 * text of the button accordingly.
	 *
	 * @param usePrevButton {@code true} to go back, {@code false} to stop
	 */
	public void setUsePrevButton(boolean usePrevButton) {
		// The button text set here is the state the Back listener checks to choose between
		// stopping and going back.
		if (usePrevButton) {
			prevButton.setIcon(PREV_ICON);
			prevButton.setText(BACK_BUTTON_LABEL);
			restartButton.setEnabled(true);
		} else {
			prevButton.setIcon(STOP_ICON);
			prevButton.setText(STOP_BUTTON_LABEL);
			restartButton.setEnabled(false);
		}
	}

	@Override
	public DockKey getDockKey() {
		// Docking uses this key, with closing disabled, to place the panel in the root group.
		return dockKey;
	}

	@Override
	public Component getComponent() {
		// The panel itself is the docked component.
		return this;
	}

}
