/*
 * Holds the choices the model wizard gathers, as a plain mutable bean with getters and setters:
 * the data location and example set, the task type, how the label column is prepared (discretized,
 * classes renamed, positive and negative class), the attribute selection, the insight flags, and
 * the chosen model types with their parameters. Two enums give display names through toString.
 * logAllUsageStats reads this state and reports each setting to UsageStatistics as a key=value
 * string. It reads attributeSelection, taskType, modelTypes and modelParameters without null
 * checks, so all four must be set before it is called.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;

import java.util.List;
import java.util.Map;

public class ModelWizardProcessModel {

	/**
	 * toString returns the display wording rather than the constant name, so any place that prints
	 * a constant shows "Equal Ranges" or "Equal Sizes".
	 */
	public enum DiscretizationType {
		BINNING("Equal Ranges"), FREQUENCY("Equal Sizes");

		private String name;

		DiscretizationType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * toString gives the display name, and several names repeat between the classification and
	 * regression constants (for example "Decision Tree"), so only the constant itself tells them
	 * apart. Logging concatenates the constant, so logged keys carry the display name, such as
	 * "model_Random Forest=true".
	 */
	public enum ModelType {
		CORRELATIONS("Correlations"),
		WEIGHTS("Weights"),
		CLASSIFICATION_NB("Naive Bayes"),
		CLASSIFICATION_DT("Decision Tree"),
		CLASSIFICATION_GLM("Generalized Linear Model"),
		CLASSIFICATION_LR("Logistic Regression"),
		CLASSIFICATION_DL("Deep Learning"),
		CLASSIFICATION_RF("Random Forest"),
		CLASSIFICATION_GBT("Gradient Boosted Trees"),
		REGRESSION_GLM("Generalized Linear Model"),
		REGRESSION_DL("Deep Learning"),
		REGRESSION_DT("Decision Tree"),
		REGRESSION_RF("Random Forest"),
		REGRESSION_GBT("Gradient Boosted Trees"),
		CLUSTERING_K_MEANS("k-Means"),
		CLUSTERING_X_MEANS("x-Means"),
		OUTLIERS_DISTANCE("Distance-based Outliers"),
		OUTLIERS_LOF("Local Outlier Factors");

		private String name;

		ModelType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final String MODEL_PARAMETER_AUTO = "auto";


	/**
	 * These are keys of the inner maps in modelParameters; logAllUsageStats copies them into the
	 * logged key unchanged.
	 */
	public static final String MODEL_PARAMETER_MAX_DEPTH = "max_depth";
	public static final String MODEL_PARAMETER_NO_TREES = "no_trees";
	public static final String MODEL_PARAMETER_REGULARIZATION = "regularization";
	public static final String MODEL_PARAMETER_P_VALUES = "p_values";

	public static final String MODEL_PARAMETER_SEGMENTS = "segments";
	/**
	 * This key and the next contain a space, which also appears unchanged in the logged keys.
	 */
	public static final String MODEL_PARAMETER_MIN_SEGMENTS = "min segments";
	public static final String MODEL_PARAMETER_MAX_SEGMENTS = "max segments";
	public static final String MODEL_PARAMETER_OUTLIER_PERCENTAGE = "percentage";

	private String repositoryLocation;

	private ExampleSet exampleSet;

	// task
	private TaskPanel.TaskType taskType;

	// label
	private String labelName;

	// missing values
	private boolean hasMissingLabels;

	// discretization
	private boolean discretizeLabel;

	private DiscretizationType discretizationType;
	private int numberOfDiscretizedClasses;

	// map label
	private boolean mapLabel;

	/**
	 * This map has the same shape that NominalValueMapping builds: each original label value maps
	 * to the text entered for it.
	 */
	private Map<String, String> classMapping;

	// binary classification
	private boolean positiveClassDefined;
	private String positiveClass;
	private String negativeClass;

	// attribute selection
	private Map<String, Boolean> attributeSelection;

	// insights
	private boolean calculateCorrelations;
	private boolean calculateWeights;

	// models
	private List<ModelType> modelTypes;

	// model parameters
	private Map<ModelType, Map<String, String>> modelParameters;

	/**
	 * The constructor is empty, so every field starts as null, false or 0 until the wizard's
	 * setters fill it.
	 */
	ModelWizardProcessModel() {

	}

	/**
	 * Emits one AM_RUN_PARAMETER event per setting. For example, with 5 attributes of which 3 are
	 * selected, it logs "attribute_count=3" and "attributes_selected=true".
	 */
	void logAllUsageStats() {

		// Counts map values that are TRUE; a null value in the map throws a NullPointerException
		// when it is unboxed in the if.
		int numberOfSelectedAttributes = 0;
		for (Boolean s : attributeSelection.values()) {
			if (s) {
				numberOfSelectedAttributes++;
			}
		}

		// The type stays "unknown" when there is no example set or label name, when the label is
		// not in the set, or when it is neither nominal nor numerical.
		String labelValueType = "unknown";
		if (exampleSet != null) {

			if (labelName != null) {
				Attribute label = exampleSet.getAttributes().get(labelName);
				if (label != null) {
					if (label.isNominal()) {
						labelValueType = "nominal";
					} else if (label.isNumerical()) {
						labelValueType = "numerical";
					}
				}
			}

			// The example count is logged only when an example set exists.
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "example_count=" + exampleSet.size());
		}

		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER,
				"attribute_count=" + numberOfSelectedAttributes);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "task_type=" + taskType.name());
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "label_type=" + labelValueType);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "has_missing_labels=" + hasMissingLabels);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "discretize_label=" + discretizeLabel);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER,
				"number_of_discretized_classes=" + numberOfDiscretizedClasses);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "map_label=" + mapLabel);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER,
				"positive_class_defined=" + positiveClassDefined);
		// True when at least one attribute was left out: 3 selected of 5 gives true, while 5 of 5
		// gives false.
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER,
				"attributes_selected=" + (numberOfSelectedAttributes < exampleSet.getAttributes().size()));
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER,
				"calculate_correlations=" + calculateCorrelations);
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "calculate_weights=" + calculateWeights);

		// For each chosen model this logs a flag, then one entry per parameter; a model with no
		// entry in modelParameters logs only the flag. For example, Random Forest with no_trees=20
		// gives "model_Random Forest=true" and "model_Random Forest_parameter_no_trees=20".
		for (ModelType modelType : modelTypes) {

			UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "model_" + modelType + "=true");

			Map<String, String> singleModelParameters = modelParameters.get(modelType);
			if (singleModelParameters != null) {
				for (String key : singleModelParameters.keySet()) {
					UsageStatistics.logAutoModelAction(UsageStatistics.AM_RUN_PARAMETER, "model_" + modelType + "_parameter_" + key + "=" + singleModelParameters.get(key));
				}
			}
		}

	}

	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	public TaskPanel.TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskPanel.TaskType taskType) {
		this.taskType = taskType;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	public boolean isMissingLabels() {
		return hasMissingLabels;
	}

	public void setMissingLabels(boolean hasMissingLabels) {
		this.hasMissingLabels = hasMissingLabels;
	}

	public boolean isDiscretizeLabel() {
		return discretizeLabel;
	}

	public void setDiscretizeLabel(boolean discretizeLabel) {
		this.discretizeLabel = discretizeLabel;
	}

	public DiscretizationType getDiscretizationType() {
		return discretizationType;
	}

	public void setDiscretizationType(DiscretizationType discretizationType) {
		this.discretizationType = discretizationType;
	}

	public int getNumberOfDiscretizedClasses() {
		return numberOfDiscretizedClasses;
	}

	public void setNumberOfDiscretizedClasses(int numberOfDiscretizedClasses) {
		this.numberOfDiscretizedClasses = numberOfDiscretizedClasses;
	}

	public boolean isMapLabel() {
		return mapLabel;
	}

	public void setMapLabel(boolean mapLabel) {
		this.mapLabel = mapLabel;
	}

	/**
	 * Returns the stored map itself rather than a copy, so changes the caller makes to it are seen
	 * here, and the same holds for the other collection getters.
	 */
	public Map<String, String> getClassMapping() {
		return classMapping;
	}

	public void setClassMapping(Map<String, String> classMapping) {
		this.classMapping = classMapping;
	}

	public void setPositiveClassDefined(boolean positiveClassDefined) {
		this.positiveClassDefined = positiveClassDefined;
	}

	public boolean isPositiveClassDefined() {
		return positiveClassDefined;
	}

	public String getPositiveClass() {
		return positiveClass;
	}

	public void setPositiveClass(String positiveClass) {
		this.positiveClass = positiveClass;
	}

	public String getNegativeClass() {
		return negativeClass;
	}

	public void setNegativeClass(String negativeClass) {
		this.negativeClass = negativeClass;
	}

	public Map<String, Boolean> getAttributeSelection() {
		return attributeSelection;
	}

	public void setAttributeSelection(Map<String, Boolean> attributeSelection) {
		this.attributeSelection = attributeSelection;
	}

	public void setCalculateCorrelations(boolean calculateCorrelations) {
		this.calculateCorrelations = calculateCorrelations;
	}

	public boolean isCalculateCorrelations() {
		return calculateCorrelations;
	}

	public void setCalculateWeights(boolean calculateWeights) {
		this.calculateWeights = calculateWeights;
	}

	public boolean isCalculateWeights() {
		return calculateWeights;
	}

	public List<ModelType> getModelTypes() {
		return modelTypes;
	}

	public void setModelTypes(List<ModelType> modelTypes) {
		this.modelTypes = modelTypes;
	}

	public Map<ModelType, Map<String, String>> getModelParameters() {
		return modelParameters;
	}


	public void setModelParameters(Map<ModelType, Map<String, String>> modelParameters) {
		this.modelParameters = modelParameters;
	}
}
