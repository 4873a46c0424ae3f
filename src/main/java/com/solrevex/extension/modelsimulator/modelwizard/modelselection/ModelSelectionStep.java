/*
 * Swing step of the model wizard that shows a scroll pane with a model switch panel beside a
 * general switch panel, and writes the user's choices back into the process model.
 * updateProcessModel counts examples and attributes from the process model, picks a switch panel
 * generator by task and label type, rebuilds the visible panels from it and lets its switches take
 * their state from the data. updateModelTypes later walks the generator's panels and copies every
 * switch state into the process model. The generator and the counts live in fields, so
 * getNumberOfAttributes and getNumberOfExamples return zero until updateProcessModel has run.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.modelwizard.TaskPanel.TaskType;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ModelSelectionStep extends JPanel {

	private static final long serialVersionUID = -7382933448691367385L;

	/**
	 * Upper limits on example and attribute counts, one pair per analysis or model; the outlier
	 * generator passes the LOF and correlation limits to its switches together with the step
	 * itself.
	 */
	public static final int FEATURE_SELECTION_MAX_ATTRIBUTES = 200;
	public static final int FEATURE_SELECTION_MAX_EXAMPLES = 10000;

	public static final int FEATURE_GENERATION_MAX_ATTRIBUTES = 20;
	public static final int FEATURE_GENERATION_MAX_EXAMPLES = 5000;

	public static final int CORRELATIONS_MAX_ATTRIBUTES = 100;
	public static final int WEIGHTS_MAX_ATTRIBUTES = 1500;
	public static final int EXPLAIN_PREDICTIONS_MAX_ATTRIBUTES = 500;
	public static final int EXPLAIN_PREDICTIONS_MAX_EXAMPLES = 20000;

	public static final int DECISION_TREE_MAX_EXAMPLES = 100000;
	public static final int DECISION_TREE_MAX_ATTRIBUTES = 5000;
	public static final int RF_MAX_EXAMPLES = 25000;
	public static final int RF_MAX_ATTRIBUTES = 2500;
	public static final int GBT_MAX_EXAMPLES = 25000;
	public static final int GBT_MAX_ATTRIBUTES = 2500;

	public static final int GLM_MAX_EXAMPLES = 200000;
	public static final int GLM_MAX_ATTRIBUTES = 1500;
	public static final int LR_MAX_EXAMPLES = 100000;
	public static final int LR_MAX_ATTRIBUTES = 500;

	public static final int DEEP_LEARNING_MAX_EXAMPLES = 50000;
	public static final int DEEP_LEARNING_MAX_ATTRIBUTES = 500;

	public static final int SVM_MAX_EXAMPLES = 5000;
	public static final int SVM_MAX_ATTRIBUTES = 7500;

	public static final int FLM_MAX_EXAMPLES = 200000;
	public static final int FLM_MAX_ATTRIBUTES = 10000;

	public static final int XMEANS_MAX_EXAMPLES = 50000;
	public static final int XMEANS_MAX_ATTRIBUTES = 2000;

	public static final int LOF_MAX_EXAMPLES = 5000;
	public static final int LOF_MAX_ATTRIBUTES = 100;

	/**
	 * Flat estimate of the extra columns that date extraction adds, counted once on top of the
	 * date attributes themselves in getNumberOfAttributes.
	 */
	private static final int NUMBER_OF_EXTRACTED_DATE_FEATURES_APPROX = 30;

	private JPanel mainPanel;
	/**
	 * Replaced together with currentSwitchPane on every rebuild, so no reference to an older row
	 * or pane stays valid.
	 */
	private Box currentSwitchPanels;
	private ExtendedJScrollPane currentSwitchPane;
	private int numberOfExamples;
	private int numberOfBasicAttributes;
	private int numberOfDateAttributes;
	private ModelWizardPanel modelWizardPanel;

	/**
	 * Null until updateProcessModel meets a task it supports; while null, isOneModelSelected and
	 * isExecutionProperlySetup both return false.
	 */
	private ModelSwitchPanelGenerator currentGenerator;

	public ModelSelectionStep(ModelWizardPanel modelWizardPanel){
		this.modelWizardPanel = modelWizardPanel;
		initGUI();
	}

	/**
	 * Only mainPanel is placed on the step here; the scroll pane built here stays empty and
	 * outside the layout until addModelSwitchPanels swaps in one that holds the generator's
	 * panels.
	 */
	private void initGUI(){
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);

		currentSwitchPanels = new Box(BoxLayout.X_AXIS);
		currentSwitchPanels.setBackground(Color.WHITE);

		currentSwitchPane = new ExtendedJScrollPane(currentSwitchPanels);
		currentSwitchPane.setBackground(Color.WHITE);
		currentSwitchPane.getViewport().setBackground(Color.WHITE);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Discards the previous pane and builds a new horizontal row with the model panel first,
	 * padded 40 pixels on its right, followed by the general panel; the execution panel is not
	 * shown. Needs currentGenerator set before the call.
	 */
	private void addModelSwitchPanels(){
		if(currentSwitchPane != null){
			mainPanel.remove(currentSwitchPane);
		}

		currentSwitchPanels = new Box(BoxLayout.X_AXIS);

		SwitchPanel modelPanel = currentGenerator.getModelPanel();
		modelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 40));
		currentSwitchPanels.add(modelPanel);

		currentSwitchPanels.add(currentGenerator.getGeneralPanel());

		currentSwitchPane = new ExtendedJScrollPane(currentSwitchPanels);
        currentSwitchPane.setBorder(null);

		mainPanel.add(currentSwitchPane, BorderLayout.CENTER);
	}

	void checkNextButtonEnablement(){
		modelWizardPanel.checkButtons();
	}

	/**
	 * False before any generator exists; otherwise defers to the model panel's own check.
	 */
	public boolean isOneModelSelected(){
		return currentGenerator != null && currentGenerator.getModelPanel().isOneModelSelected();
	}

	/**
	 * True as soon as a generator exists, that is, after updateProcessModel has chosen one for a
	 * supported task.
	 */
	public boolean isExecutionProperlySetup(){
		if(currentGenerator == null){
			return false;
		}

		return true;
	}

	/**
	 * Lets the general panel's switches, and then the model panel's switches, take their initial
	 * state from the process model.
	 */
	private void updateSwitches(ModelWizardProcessModel processModel) {
		if(currentGenerator != null) {
			currentGenerator.getGeneralPanel().updateSwitches(processModel);
		}
		if(currentGenerator != null) {
			currentGenerator.getModelPanel().updateSwitches(processModel);
		}
	}

	/**
	 * Estimated column count after preparation: the selected attributes, plus the date attributes
	 * and the date feature estimate when date handling is on, plus selected text attributes times
	 * features per text attribute when text handling is on. E.g. 10 selected, 2 date attributes,
	 * and 3 text attributes with 5 features each give 10 + (2 + 30) + 15 = 57. textHandlingSwitch
	 * is only dereferenced when textHandlingActive is true.
	 */
	int getNumberOfAttributes(boolean dateHandlingActive, boolean textHandlingActive, TextHandlingSwitch textHandlingSwitch) {
		return numberOfBasicAttributes
				+ (dateHandlingActive ? numberOfDateAttributes + NUMBER_OF_EXTRACTED_DATE_FEATURES_APPROX : 0)
				+ (textHandlingActive ? textHandlingSwitch.getSelectedTextAttributes().size() * textHandlingSwitch.getNumberOfExtractedTextFeatures() : 0);
	}

	int getNumberOfExamples(){
		return numberOfExamples;
	}

	/**
	 * A null process model leaves everything unchanged. Otherwise the example set must be present,
	 * and the counts are refreshed before the generator is replaced.
	 */
	public void updateProcessModel(ModelWizardProcessModel processModel){
		if(processModel == null){
			return;
		}
		ExampleSet exampleSet = processModel.getExampleSet();
		String labelName = processModel.getLabelName();
		// When this yields null, the PREDICT case below leaves the previous generator and panels
		// in place.
		Attribute label = exampleSet.getAttributes().get(labelName);

		numberOfExamples = exampleSet.size();
		numberOfBasicAttributes = 0;
		// Counts only attribute selection entries set to true; unselected entries are ignored.
		for(boolean selected : processModel.getAttributeSelection().values()) {
			if(selected) {
				numberOfBasicAttributes++;
			}
		}
		numberOfDateAttributes = processModel.getSelectedDateAttributes().size();

		TaskType taskType = processModel.getTaskType();
		switch(taskType) {
			case PREDICT:
				if (label != null) {
					// Nominal labels, and numeric labels the user chose to discretize, go to
					// classification; twoClass is set when a positive class is defined.
					boolean classification = label.isNominal() || processModel.isDiscretizeLabel();
					if (classification) {
						boolean twoClass = processModel.isPositiveClassDefined();
						// Each branch replaces the generator, rebuilds the panels from it and then
						// seeds its switches, in that order, because addModelSwitchPanels and
						// updateSwitches both read currentGenerator.
						currentGenerator = new ClassificationSwitchPanelGenerator(this, twoClass);
						addModelSwitchPanels();
						updateSwitches(processModel);
					} else {
						currentGenerator = new RegressionSwitchPanelGenerator(this);
						addModelSwitchPanels();
						updateSwitches(processModel);
					}
				}
				break;
			case SEGMENT:
				currentGenerator = new ClusteringSwitchPanelGenerator(this);
				addModelSwitchPanels();
				updateSwitches(processModel);
				break;
			case OUTLIERS:
				currentGenerator = new OutlierSwitchPanelGenerator(this);
				addModelSwitchPanels();
				updateSwitches(processModel);
				break;
			// Any other task type keeps the previous generator and panels.
			default:
				break;
		}
	}

	/**
	 * Copies switch states from the execution, general and model panels in that order. Each
	 * updateModelSettings call hands the process model a fresh model type list and parameter map
	 * built from that panel alone, so the model panel's lists are the last ones passed.
	 */
	public void updateModelTypes(ModelWizardProcessModel processModel){
		if(currentGenerator != null) {
			updateModelSettings(currentGenerator.getExecutionPanel(), processModel);
			updateModelSettings(currentGenerator.getGeneralPanel(), processModel);
			updateModelSettings(currentGenerator.getModelPanel(), processModel);
		}
	}

	/**
	 * Switches whose ID is one of the setting types are written to their dedicated setters whether
	 * they are on or off. Every other switch that is on is taken as a model, with its parameters
	 * stored only when non-null. A duplicate model ID would appear twice in the list while the map
	 * keeps the later parameters.
	 */
	private void updateModelSettings(SwitchPanel modelSwitchPanel, ModelWizardProcessModel processModel){
		List<ModelType> modelTypes = new LinkedList<>();
		Map<ModelType, Map<String, String>> modelParameters = new HashMap<>();
		for (SwitchComponent modelSwitch : modelSwitchPanel.getAllSwitches()) {
			if(ModelType.NOMINAL_COLUMNS.equals(modelSwitch.getSwitchID())){
				// The cast relies on the switch with this ID being a NominalRemovalSwitch; the
				// text, feature engineering and unsupervised branches below rely on the same kind
				// of pairing.
				NominalRemovalSwitch nominalRemovalSwitch = (NominalRemovalSwitch) modelSwitch;
				processModel.setRemoveNominalWithTooManyValues(nominalRemovalSwitch.isRemoveTooManyValues());
				processModel.setMaximumNumberOfValues(nominalRemovalSwitch.getNumberOfValues());
			} else if(ModelType.DATE_HANDLING.equals(modelSwitch.getSwitchID())){
				processModel.setExtractDateInformation(modelSwitch.isSelected());
			} else if(ModelType.TEXT_HANDLING.equals(modelSwitch.getSwitchID())){
				TextHandlingSwitch textHandlingSwitch = (TextHandlingSwitch) modelSwitch;
				if(modelSwitch.isSelected()) {
					processModel.setNumberOfExtractedTextFeatures(textHandlingSwitch.getNumberOfExtractedTextFeatures());
					processModel.setAddSentimentColumn(textHandlingSwitch.addSentimentColumn());
					processModel.setAddLanguageColumn(textHandlingSwitch.addLanguageColumn());
					processModel.setSelectedTextAttributes(textHandlingSwitch.getSelectedTextAttributes());
				} else {
					processModel.setNumberOfExtractedTextFeatures(0);
					processModel.setAddSentimentColumn(false);
					processModel.setAddLanguageColumn(false);
					processModel.setSelectedTextAttributes(null);
				}
			} else if(ModelType.FEATURE_ENGINEERING.equals(modelSwitch.getSwitchID())){
				FeatureEngineeringSwitch featureEngineeringSwitch = (FeatureEngineeringSwitch) modelSwitch;
				processModel.setFeatureSelection(featureEngineeringSwitch.isFeatureSelection());
				processModel.setFeatureGeneration(featureEngineeringSwitch.isFeatureGeneration());
				processModel.setAdditionalMinutesForFeatureEngineering(featureEngineeringSwitch.getAdditionalMinutes());
				processModel.setAccuracyBalance(featureEngineeringSwitch.getAccuracyBalance());
				processModel.setFunctionComplexity(featureEngineeringSwitch.getFunctionComplexityLevel());
			} else if(ModelType.UNSUPERVISED_FEATURE_ENGINEERING.equals(modelSwitch.getSwitchID())){
				UnsupervisedFeatureSelectionSwitch featureSelectionSwitch = (UnsupervisedFeatureSelectionSwitch) modelSwitch;
				processModel.setFeatureSelection(featureSelectionSwitch.isFeatureSelection());
				// Unsupervised feature engineering has no generation option, so generation is
				// forced off, while accuracy balance and function complexity are left untouched.
				processModel.setFeatureGeneration(false);
				processModel.setAdditionalMinutesForFeatureEngineering(featureSelectionSwitch.getAdditionalMinutes());
				processModel.setUnsupervisedSimplicityBalance(featureSelectionSwitch.getSimplicityBalance());
			} else if(ModelType.CORRELATIONS.equals(modelSwitch.getSwitchID())){
				processModel.setCalculateCorrelations(modelSwitch.isSelected());
			} else if(ModelType.WEIGHTS.equals(modelSwitch.getSwitchID())){
				processModel.setCalculateWeights(modelSwitch.isSelected());
			} else if(ModelType.EXPLAIN_PREDICTIONS.equals(modelSwitch.getSwitchID())){
				processModel.setExplainPredictions(modelSwitch.isSelected());
			} else if(modelSwitch.isSelected()){
				modelTypes.add((ModelType) modelSwitch.getSwitchID());
				Map<String, String> parameters = modelSwitch.getParameters();
				if(parameters != null) {
					modelParameters.put((ModelType) modelSwitch.getSwitchID(), parameters);
				}
			}
		}
		processModel.setModelTypes(modelTypes);
		processModel.setModelParameters(modelParameters);
	}

}
