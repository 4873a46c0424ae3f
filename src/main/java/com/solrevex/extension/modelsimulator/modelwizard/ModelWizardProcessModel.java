package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultTreeRenderer;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.I18N;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds all the selections the user made during the model explorer wizard, offers
 * accessors to the wizard data, and is the centralized model for the wizard across (most of)
 * the panels.
 *
 */
public class ModelWizardProcessModel implements Serializable {

	/**
	 * Keep this value fixed while the field set stays compatible, so that earlier serialized
	 * wizard states still deserialize.
	 */
	private static final long serialVersionUID = -357867073361567671L;

	// Model parameter keys
	public static final String MODEL_PARAMETER_AUTO = "auto";
	public static final String MODEL_PARAMETER_MAX_DEPTH = "max_depth";
	public static final String MODEL_PARAMETER_NO_TREES = "no_trees";
	public static final String MODEL_PARAMETER_LEARNING_RATE = "learning_rate";
	public static final String MODEL_PARAMETER_REGULARIZATION = "regularization";
	public static final String MODEL_PARAMETER_P_VALUES = "p_values";
	public static final String MODEL_PARAMETER_SEGMENTS = "segments";
	/**
	 * This key has a space instead of an underscore, unlike the other keys. Parameter maps must
	 * use this exact string to find the value.
	 */
	public static final String MODEL_PARAMETER_MAX_SEGMENTS = "max segments";
	public static final String MODEL_PARAMETER_OUTLIER_PERCENTAGE = "percentage";

	/*
	 * Input data tab
	 */
	/** The current local repository location of the exampleSet. */
	private String repositoryLocation;
	/** The current example set. */
	private ExampleSet exampleSet;
	/** A name for the {@link #repositoryLocation} or the retrieved data. */
	private String dataName;

	/*
	 * Label selection tab
	 */
	/** The user-selected task type. */
	private TaskPanel.TaskType taskType;
	/** The user-selected label attribute. */
	private String labelName;
	/** The flag for the user-selected missing labels in the example set. */
	private boolean hasMissingLabels;
	/** The flag for the user-selected discretization option. */
	private boolean discretizeLabel;
	/** The type of discretization selected */
	private DiscretizationType discretizationType;
	/** Number of bins to span if {@link #discretizeLabel} has been checked. */
	private int numberOfDiscretizedClasses;
	/** Indicates if the user wants to map the label. */
	private boolean mapLabel;
	/** The user-defined class map of the label. */
	private Map<String, String> classMapping;
	/** The flag for the user to define the positive class. */
	private boolean positiveClassDefined;
	/** The user-selected positive class. */
	private String positiveClass;
	/** The user-selected negative class. */
	private String negativeClass;
	/** The cost matrix. */
	private CostMatrix costMatrix;

	/*
	 * Columns selection tab
	 */
	/** The flags for the attribute selection. */
	private Map<String, Boolean> attributeSelection;
	/** The date attributes selected by the user for extracting information. */
	private Collection<String> selectedDateAttributes;
	/** The text attributes determined when loading the data and to be modified by the user. */
	private Collection<String> autoIdentifiedTextAttributes;
	/** The text attributes selected by the user so far for extracting information includes sentiment. */
	private Collection<String> selectedTextAttributes;

	public enum ExecutionLocationType {
		LOCAL(I18N.getGUILabel("model_explorer.process_model.execution.local.label")),
		SERVER(I18N.getGUILabel("model_explorer.process_model.execution.server.label"));

		private final String name;

		ExecutionLocationType(String type) {
			this.name = type;
		}

		/**
		 * Returns the localized label, not the constant name. String concatenation, as in the
		 * execution location usage entry, therefore yields the translated text. Use name() where a
		 * language-independent value is needed.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}

	public enum DiscretizationType {
		BINNING(I18N.getGUILabel("model_explorer.process_model.discretization.binning.label")),
		FREQUENCY(I18N.getGUILabel("model_explorer.process_model.discretization.frequency.label"));

		private final String name;

		DiscretizationType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Returns the localized label. Use name() for a stable identifier.
			return this.name;
		}
	}

	/**
	 * Select between simple, balanced and accurate. Enhances the selected model types.
	 */
	public enum AccuracyComplexityBalance {
		/**
		 * The balance value rises with the accuracy preference: 0.5 for simple, 0.75 for balanced
		 * and 1.0 for accurate.
		 */
		SIMPLE(I18N.getGUILabel("model_explorer.process_model.complexity.simple.label"), 0.5),
		BALANCED(I18N.getGUILabel("model_explorer.process_model.complexity.balanced.label"), 0.75),
		ACCURATE(I18N.getGUILabel("model_explorer.process_model.complexity.accurate.label"), 1.0);

		private final String name;
		private final double balanceValue;

		AccuracyComplexityBalance(String name, double balanceValue) {
			this.name = name;
			this.balanceValue = balanceValue;
		}

		public double getBalanceValue() {
			return balanceValue;
		}

		@Override
		public String toString() {
			// Returns the localized label, so the accuracy balance usage entry depends on the UI
			// language.
			return this.name;
		}
	}

	public enum FunctionComplexityLevel {
		/**
		 * The maximum complexity grows with the level: 2 for low, 3 for medium and 5 for high.
		 */
		LOW(I18N.getGUILabel("model_explorer.process_model.function.low.label"), 2),
		MEDIUM(I18N.getGUILabel("model_explorer.process_model.function.medium.label"), 3),
		HIGH(I18N.getGUILabel("model_explorer.process_model.function.high.label"), 5);

		private final String name;
		private final int maximumComplexity;

		FunctionComplexityLevel(String name, int maximumComplexity) {
			this.name = name;
			this.maximumComplexity = maximumComplexity;
		}

		public int getMaximumComplexity() {
			return maximumComplexity;
		};

		@Override
		public String toString() {
			// Returns the localized label, so the function complexity usage entry depends on the
			// UI language.
			return this.name;
		}
	}

	public enum UnsupervisedSimplicityBalance {
		/**
		 * The values run opposite to the accuracy balance. The smallest result gets the highest
		 * value (0.9), and staying close to the original gets the lowest (0.1).
		 */
		SMALL(I18N.getGUILabel("model_explorer.process_model.simplicity.small.label"), 0.9),
		BALANCED(I18N.getGUILabel("model_explorer.process_model.simplicity.balanced.label"), 0.5),
		CLOSE_TO_ORIGINAL(I18N.getGUILabel("model_explorer.process_model.simplicity.original.label"), 0.1);

		private final String name;
		private final double balanceValue;

		UnsupervisedSimplicityBalance(String name, double balanceValue) {
			this.name = name;
			this.balanceValue = balanceValue;
		}

		public double getBalanceValue() {
			return balanceValue;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * The model types. The {@link #isMachineLearningModel()} controls if it belongs to the data processing (left) or model training tree (right).
	 */
	public enum ModelType {
		/**
		 * The constructor flags are, in order: machine learning model, uses H2O, and needs
		 * numerical attributes. Data processing nodes have no process abbreviation and are not
		 * machine learning models.
		 */
		DATA("Data", null, false, false, false),
		NOMINAL_COLUMNS("Remove Too Many Values", null, false, false, false),
		DATE_HANDLING("Handle Dates / Time", null, false, false, false),
		TEXT_HANDLING("Handle Text", null, false, false, false),
		FEATURE_ENGINEERING("Feature Engineering", null, false, false, false),
		UNSUPERVISED_FEATURE_ENGINEERING("Unsupervised Feature Engineering", null, false, false, false),

		/**
		 * Correlations and weights need numerical attributes, although they are not machine
		 * learning models.
		 */
		CORRELATIONS("Correlations", null, false, false, true),

		WEIGHTS("Weights", null, false, false, true),

		EXPLAIN_PREDICTIONS("Explain Predictions", null, false, false, false),

		/**
		 * Abbreviations and keys repeat between classification and regression, for example "glm"
		 * and "Generalized Linear Model". Neither value identifies a constant on its own, so use
		 * the enum itself where the task type matters.
		 */
		CLASSIFICATION_NB("Naive Bayes", "nb", true, false, false),
		CLASSIFICATION_DT("Decision Tree", "dt", true, false, false),
		CLASSIFICATION_GLM("Generalized Linear Model", "glm", true, true, false),
		CLASSIFICATION_LR("Logistic Regression", "lr", true, true, false),
		/**
		 * Fast large margin and support vector machine are the only classification models flagged
		 * as needing numerical attributes.
		 */
		CLASSIFICATION_FLM("Fast Large Margin", "flm", true, false, true),
		CLASSIFICATION_DL("Deep Learning", "dl", true, true, false),
		CLASSIFICATION_RF("Random Forest", "rf", true, false, false),
		CLASSIFICATION_GBT("Gradient Boosted Trees", "gbt", true, true, false),
		CLASSIFICATION_SVM("Support Vector Machine", "svm", true, false, true),

		REGRESSION_GLM("Generalized Linear Model", "glm", true, true, false),
		REGRESSION_DL("Deep Learning", "dl", true, true, false),
		REGRESSION_DT("Decision Tree", "dt", true, false, false),
		REGRESSION_RF("Random Forest", "rf", true, false, false),
		REGRESSION_GBT("Gradient Boosted Trees", "gbt", true, true, false),
		REGRESSION_SVM("Support Vector Machine", "svm", true, false, true),

		/**
		 * Clustering and outlier models count as machine learning models but have no process
		 * abbreviation, so getProcessAbbreviation() returns null for them.
		 */
		CLUSTERING_K_MEANS("k-Means", null, true, false, true),
		CLUSTERING_X_MEANS("x-Means", null, true, false, true),

		OUTLIERS_DISTANCE("Distance-based Outliers", null, true, false, true),
		OUTLIERS_LOF("Local Outlier Factors", null, true, false, true);

		private final String key;
		private final String processAbbreviation;
		private final boolean machineLearningModel;
		private final boolean usesH2O;
		private final boolean needsNumericalAttributes;

		/**
		 * Creates a new model type.
		 * @param key the model key
		 * @param processAbbreviation the short machine key for the process name
		 * @param machineLearningModel if this is an actual machine learning model
		 * @param usesH2O if this model is part of h2o
		 * @param needsNumericalAttributes if this model or subprocess needs numerical attributes only
		 */
		ModelType(String key, String processAbbreviation, boolean machineLearningModel, boolean usesH2O, boolean needsNumericalAttributes) {
			this.key = key;
			this.processAbbreviation = processAbbreviation;
			this.machineLearningModel = machineLearningModel;
			this.usesH2O = usesH2O;
			this.needsNumericalAttributes = needsNumericalAttributes;
		}

		public String getProcessAbbreviation() {
			return processAbbreviation;
		}

		public boolean isMachineLearningModel() {
			return machineLearningModel;
		}

		public boolean isUsingH2O() {
			return usesH2O;
		}

		public boolean isNeedingNumericalAttributes() {
			return needsNumericalAttributes;
		}

		@Override
		public String toString() {
			// The display text is the key passed through the result tree label lookup. getKey()
			// returns the raw key, which is what the usage log uses.
			return ResultTreeRenderer.toI18NLabel(key);
		}

		public String getKey() {
			return key;
		}
	}

	/*
	 * Data adjustment tab
	 */
	/** The flag to remove too many column. */
	private boolean removeNominalWithTooManyValues = true;
	/** The maximum number of values a column is allowed to have before being removed. */
	private int maximumNumberOfValues = 50;
	/** Flag indicating if dates shall be separated. */
	private boolean extractDateInformation;
	/** The number of extracted text features (through term occurrence vectors). */
	private int numberOfExtractedTextFeatures;
	/** The flag if a sentiment column should be added. */
	private boolean addSentimentColumn;
	/** The flag if a language column should be added. */
	private boolean addLanguageColumn;

	/** The flag for feature selection. Part of feature engineering node. */
	private boolean featureSelection;
	/** The flag for feature generation. Part of feature engineering node. */
	private boolean featureGeneration;
	/** The number of minutes for feature engineering. */
	private int additionalMinutesForFeatureEngineering;

	/** Whether to focus on accuracy or complexity. */
	private AccuracyComplexityBalance accuracyBalance;

	/** The function complexity level. */
	private FunctionComplexityLevel functionComplexity;

	/** Simplicity balance for unsupervised learning. */
	private UnsupervisedSimplicityBalance simplicityBalance;


	/*
	 * Understanding the data tab
	 */
	/** Flag for correlation calculation. */
	private boolean calculateCorrelations;
	/** Flag for weight calculation. */
	private boolean calculateWeights;
	/** Flag for prediction explanation. */
	private boolean explainPredictions;

	/*
	 * Model training tab
	 */
	/** The user selected model types. */
	private List<ModelType> modelTypes;
	/** The user chosen model parameters. */
	private Map<ModelType, Map<String, String>> modelParameters;

	/*
	 * Remote execution panel
	 */
	/** The execution location, e.g. local */
	private ExecutionLocationType executionLocation = ExecutionLocationType.LOCAL;
	/** The local repository name where the results will go in remote execution mode */
	private String remoteRepository;
	/** The storage location on the server */
	private String serverStorageLocation;
	/** The selected queue name */
	private String remoteQueueName;


	/**
	 * Logs all usage statistics of the accumulated model wizard.
	 * @param usageStatsKey the key of the event, to be prefixed
	 * @param additionalLogs additional logs, especially interesting for subprocess level process launches
	 */
	public void logAllUsageStats(UsageStatistics usageStatsKey, String... additionalLogs) {
		// execution location
		UsageStatistics.logAutoModelAction(usageStatsKey, "execution_location"+"="+ executionLocation);
		// attribute count
		int numberOfSelectedAttributes = 0;
		// Counts the entries that are true. The map must be set before logging, and each value
		// must be non-null, because unboxing a null Boolean throws a NullPointerException.
		for (Boolean s : attributeSelection.values()) {
			if (s) {
				numberOfSelectedAttributes++;
			}
		}
		// label type
		String labelValueType = "unknown";
		// Without an example set, no example count is logged and the label type stays "unknown".
		if (exampleSet != null) {
			if (labelName != null) {
				Attribute label = exampleSet.getAttributes().get(labelName);
				// If the label name is not an attribute of the current example set, the label type
				// stays "unknown". It also stays "unknown" for a label that is neither nominal nor
				// numerical.
				if (label != null) {
					if (label.isNominal()) {
						labelValueType = "nominal";
					} else if (label.isNumerical()) {
						labelValueType = "numerical";
					}
				}
			}
			UsageStatistics.logAutoModelAction(usageStatsKey, "example_count"+"="+ exampleSet.size());
		}
		// label control:
		UsageStatistics.logAutoModelAction(usageStatsKey, "attribute_count"+"="+ numberOfSelectedAttributes);
		// The task type must be set before logging, because name() on a null task type throws.
		UsageStatistics.logAutoModelAction(usageStatsKey, "task_type"+"="+ taskType.name());
		UsageStatistics.logAutoModelAction(usageStatsKey, "label_type"+"="+ labelValueType);
		UsageStatistics.logAutoModelAction(usageStatsKey, "has_missing_labels"+"="+ hasMissingLabels);
		UsageStatistics.logAutoModelAction(usageStatsKey, "discretize_label"+"="+ discretizeLabel);
		UsageStatistics.logAutoModelAction(usageStatsKey, "number_of_discretized_classes"+"="+ numberOfDiscretizedClasses);
		// Counts as defined only if a cost matrix exists and has been changed from its initial
		// costs.
		UsageStatistics.logAutoModelAction(usageStatsKey, "cost_matrix_define"+"="+ (costMatrix != null && !costMatrix.isInitialCosts()));
		UsageStatistics.logAutoModelAction(usageStatsKey, "map_label"+"="+ mapLabel);
		UsageStatistics.logAutoModelAction(usageStatsKey, "positive_class_defined"+"="+ positiveClassDefined);

		// attribute control
		UsageStatistics.logAutoModelAction(usageStatsKey, "attributes_selected"+"="+ (exampleSet != null && numberOfSelectedAttributes < exampleSet.getAttributes().size()));
		UsageStatistics.logAutoModelAction(usageStatsKey, "remove_too_many_nominals"+"="+ removeNominalWithTooManyValues);
		UsageStatistics.logAutoModelAction(usageStatsKey, "maximum_nominal_values"+"="+ maximumNumberOfValues);
		UsageStatistics.logAutoModelAction(usageStatsKey, "extract_date_information"+"="+ extractDateInformation);
		// Derived from the selected text attributes, not from a stored flag. It is true only when
		// at least one text attribute is selected.
		UsageStatistics.logAutoModelAction(usageStatsKey, "extract_text_information"+"="+ isExtractTextInformation());
		UsageStatistics.logAutoModelAction(usageStatsKey, "extract_text_number_columns"+"="+ numberOfExtractedTextFeatures);
		UsageStatistics.logAutoModelAction(usageStatsKey, "feature_selection"+"="+ featureSelection);
		UsageStatistics.logAutoModelAction(usageStatsKey, "feature_generation"+"="+ featureGeneration);
		UsageStatistics.logAutoModelAction(usageStatsKey, "additional_minutes_fe"+"="+ additionalMinutesForFeatureEngineering);

		// model control
		UsageStatistics.logAutoModelAction(usageStatsKey, "accuracy_balance"+"="+ (accuracyBalance == null ? "" : accuracyBalance.toString()));
		// A null complexity level is logged as an empty value rather than "null".
		UsageStatistics.logAutoModelAction(usageStatsKey, "function_complexity"+"="+ (functionComplexity == null ? "" : functionComplexity.toString()));

		UsageStatistics.logAutoModelAction(usageStatsKey, "calculate_correlations"+"="+ calculateCorrelations);
		UsageStatistics.logAutoModelAction(usageStatsKey, "calculate_weights"+"="+ calculateWeights);
		UsageStatistics.logAutoModelAction(usageStatsKey, "explain_predictions"+"="+ explainPredictions);

		// Both the model type list and the parameter map must be non-null here. Each model logs a
		// "true" entry under its raw key, for example "model_Decision Tree=true". It then logs one
		// entry per parameter, for example "model_Decision Tree_parameter_max_depth=5".
		// Classification and regression variants share keys, so their entries cannot be told
		// apart.
		for (ModelType modelType : modelTypes) {
			UsageStatistics.logAutoModelAction(usageStatsKey, "model_" + modelType.getKey() + "=" + "true");
			Map<String, String> singleModelParameters = modelParameters.get(modelType);
			// A model type with no parameter map logs only its selection entry.
			if (singleModelParameters != null) {
				for (String key : singleModelParameters.keySet()) {
					UsageStatistics.logAutoModelAction(usageStatsKey, "model_" + modelType.getKey() + "_parameter_" + key + "=" + singleModelParameters.get(key));
				}
			}
		}
		// Extra entries are logged verbatim, after all the standard entries. An empty argument
		// list adds nothing.
		for (String additionalLog : additionalLogs) {
			UsageStatistics.logAutoModelAction(usageStatsKey, additionalLog);
		}
	}

	/**
	 * @return the data name
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * @param dataName a name for the {@link #repositoryLocation} or the retrieved data
	 */
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * @return the local repository location
	 */
	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	/**
	 * @param repositoryLocation the current local repository location of the exampleSet
	 */
	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	/**
	 * @return the selected task type
	 */
	public TaskPanel.TaskType getTaskType() {
		return taskType;
	}

	/**
	 * @param taskType the user-selected task type
	 */
	public void setTaskType(TaskPanel.TaskType taskType) {
		this.taskType = taskType;
	}

	/**
	 * @return the label column
	 */
	public String getLabelName() {
		return labelName;
	}

	/**
	 * @param labelName the user-selected label attribute.
	 */
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * @return the example set
	 */
	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	/**
	 * @param exampleSet The current example set.
	 */
	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	/**
	 * @return true if the current data has missing labels
	 */
	public boolean isMissingLabels() {
		return hasMissingLabels;
	}

	/**
	 * @param hasMissingLabels the flag for the user-selected missing labels in the example set.
	 */
	public void setMissingLabels(boolean hasMissingLabels) {
		this.hasMissingLabels = hasMissingLabels;
	}

	/**
	 * @return the costMatrix
	 */
	public CostMatrix getCostMatrix() {
		return costMatrix;
	}

	/**
	 * @param costMatrix the costMatrix to set
	 */
	public void setCostMatrix(CostMatrix costMatrix) {
		this.costMatrix = costMatrix;
	}

	/**
	 * @return the discretizeLabel
	 */
	public boolean isDiscretizeLabel() {
		return discretizeLabel;
	}

	/**
	 * @param discretizeLabel the discretizeLabel to set
	 */
	public void setDiscretizeLabel(boolean discretizeLabel) {
		this.discretizeLabel = discretizeLabel;
	}

	/**
	 * @return the discretizationType
	 */
	public DiscretizationType getDiscretizationType() {
		return discretizationType;
	}

	/**
	 * @param discretizationType the discretizationType to set
	 */
	public void setDiscretizationType(DiscretizationType discretizationType) {
		this.discretizationType = discretizationType;
	}

	/**
	 * @return the discretizeClasses
	 */
	public int getNumberOfDiscretizedClasses() {
		return numberOfDiscretizedClasses;
	}

	/**
	 * @param discretizeClasses the discretizeClasses to set
	 */
	public void setNumberOfDiscretizedClasses(int discretizeClasses) {
		this.numberOfDiscretizedClasses = discretizeClasses;
	}

	/**
	 * @param mapLabel the mapLabel to set
	 */
	public void setMapLabel(boolean mapLabel) {
		this.mapLabel = mapLabel;
	}

	/**
	 * @return the mapLabel
	 */
	public boolean isMapLabel() {
		return mapLabel;
	}

	/**
	 * @param classMapping the classMapping to set
	 */
	public void setClassMapping(Map<String, String> classMapping) {
		this.classMapping = classMapping;
	}

	/**
	 * @return the classMapping
	 */
	public Map<String, String> getClassMapping() {
		return classMapping;
	}

	/**
	 * @param positiveClassDefined the positiveClassDefined to set
	 */
	public void setPositiveClassDefined(boolean positiveClassDefined) {
		this.positiveClassDefined = positiveClassDefined;
	}

	/**
	 * @return the positiveClassDefined
	 */
	public boolean isPositiveClassDefined() {
		return positiveClassDefined;
	}

	/**
	 * @return the positiveClass
	 */
	public String getPositiveClass() {
		return positiveClass;
	}

	/**
	 * @param positiveClass the positiveClass to set
	 */
	public void setPositiveClass(String positiveClass) {
		this.positiveClass = positiveClass;
	}

	/**
	 * @return the negativeClass
	 */
	public String getNegativeClass() {
		return negativeClass;
	}

	/**
	 * @param negativeClass the negativeClass to set
	 */
	public void setNegativeClass(String negativeClass) {
		this.negativeClass = negativeClass;
	}

	/**
	 * @return the attributeSelection
	 */
	public Map<String, Boolean> getAttributeSelection() {
		// Returns the stored map itself, not a copy. Changes made through it alter this model and
		// the selected attribute count in the usage log.
		return attributeSelection;
	}

	/**
	 * @param attributeSelection the attribute selection map to set
	 */
	public void setAttributeSelection(Map<String, Boolean> attributeSelection) {
		this.attributeSelection = attributeSelection;
	}

	/**
	 * @return the selectedDateAttributes
	 */
	public Collection<String> getSelectedDateAttributes() {
		return selectedDateAttributes;
	}

	/**
	 * @param selectedDateAttributes the selectedDateAttributes to set
	 */
	public void setSelectedDateAttributes(Collection<String> selectedDateAttributes) {
		this.selectedDateAttributes = selectedDateAttributes;
	}

	/**
	 * @return the autoIdentifiedTextAttributes
	 */
	public Collection<String> getAutoIdentifiedTextAttributes() {
		return autoIdentifiedTextAttributes;
	}

	/**
	 * Sets the text attribute candidates.
	 *
	 * @param autoIdentifiedTextAttributes the text attribute candidates
	 */
	public void setAutoIdentifiedTextAttributes(List<String> autoIdentifiedTextAttributes) {
		// The stored collection is the given list itself. The getter returns it as a Collection.
		this.autoIdentifiedTextAttributes = autoIdentifiedTextAttributes;
	}

	/**
	 * @return the selectedTextAttributes
	 */
	public Collection<String> getSelectedTextAttributes() {
		return selectedTextAttributes;
	}

	/**
	 * @param selectedTextAttributes the selectedTextAttributes to set
	 */
	public void setSelectedTextAttributes(Collection<String> selectedTextAttributes) {
		// This collection alone decides isExtractTextInformation(). A null or empty collection
		// turns text extraction off.
		this.selectedTextAttributes = selectedTextAttributes;
	}

	/**
	 *
	 * @return if too many values shall be removed
	 */
	public boolean isRemoveNominalWithTooManyValues() {
		return removeNominalWithTooManyValues;
	}

	/**
	 * Setter
	 * @param removeNominalWithTooManyValues see variable
	 */
	public void setRemoveNominalWithTooManyValues(boolean removeNominalWithTooManyValues) {
		this.removeNominalWithTooManyValues = removeNominalWithTooManyValues;
	}

	/**
	 * @return the maximumNumberOfValues
	 */
	public int getMaximumNumberOfValues() {
		return maximumNumberOfValues;
	}

	/**
	 * Setter
	 * @param maximumNumberOfValues max number of values
	 */
	public void setMaximumNumberOfValues(int maximumNumberOfValues) {
		this.maximumNumberOfValues = maximumNumberOfValues;
	}

	/**
	 * @return if the user wants dates to be separated
	 */
	public boolean isExtractDateInformation() {
		return extractDateInformation;
	}

	/**
	 * Setter
	 * @param extractDateInformation if to extract date info
	 */
	public void setExtractDateInformation(boolean extractDateInformation) {
		this.extractDateInformation = extractDateInformation;
	}

	/**
	 * Getter. The flag if text information shall be extracted, i.e. if any text attributes are selected.
	 *
	 * @return the flag
	 */
	public boolean isExtractTextInformation() {
		// False for both null and empty, so callers need no separate null check.
		return selectedTextAttributes != null && selectedTextAttributes.size() > 0;
	}

	/**
	 * @param numberOfExtractedTextFeatures the numberOfExtractedTextFeatures to set
	 */
	public void setNumberOfExtractedTextFeatures(int numberOfExtractedTextFeatures) {
		this.numberOfExtractedTextFeatures = numberOfExtractedTextFeatures;
	}

	/**
	 * @return the numberOfExtractedTextFeatures
	 */
	public int getNumberOfExtractedTextFeatures() {
		return numberOfExtractedTextFeatures;
	}

	/**
	 * @param addSentimentColumn the addSentimentColumn to set
	 */
	public void setAddSentimentColumn(boolean addSentimentColumn) {
		this.addSentimentColumn = addSentimentColumn;
	}

	/**
	 * @return the sentiment flag
	 */
	public boolean getAddSentimentColumn() {
		return addSentimentColumn;
	}

	/**
	 * @param addLanguageColumn the addLanguageColumn to set
	 */
	public void setAddLanguageColumn(boolean addLanguageColumn) {
		this.addLanguageColumn = addLanguageColumn;
	}

	/**
	 * @return the language flag
	 */
	public boolean getAddLanguageColumn() {
		return addLanguageColumn;
	}

	/**
	 * @return the featureSelection
	 */
	public boolean isFeatureSelection() {
		return featureSelection;
	}

	/**
	 * @param featureSelection the featureSelection to set
	 */
	public void setFeatureSelection(boolean featureSelection) {
		this.featureSelection = featureSelection;
	}

	/**
	 * @return the featureGeneration
	 */
	public boolean isFeatureGeneration() {
		return featureGeneration;
	}

	/**
	 * @param featureGeneration the featureGeneration to set
	 */
	public void setFeatureGeneration(boolean featureGeneration) {
		this.featureGeneration = featureGeneration;
	}

	/**
	 * @param additionalMinutesForFeatureEngineering the additionalMinutesForFeatureEngineering to set
	 */
	public void setAdditionalMinutesForFeatureEngineering(int additionalMinutesForFeatureEngineering) {
		this.additionalMinutesForFeatureEngineering = additionalMinutesForFeatureEngineering;
	}

	/**
	 * @return the additionalMinutesForFeatureEngineering
	 */
	public int getAdditionalMinutesForFeatureEngineering() {
		return additionalMinutesForFeatureEngineering;
	}

	/**
	 * @return the accuracyBalance
	 */
	public AccuracyComplexityBalance getAccuracyBalance() {
		return accuracyBalance;
	}

	/**
	 * @param accuracyBalance the accuracyBalance to set
	 */
	public void setAccuracyBalance(AccuracyComplexityBalance accuracyBalance) {
		this.accuracyBalance = accuracyBalance;
	}

	/**
	 * @return simplicity value
	 */
	public UnsupervisedSimplicityBalance getUnsupervisedSimplicityBalance() {
		return simplicityBalance;
	}

	/**
	 * @param unsupervisedSimplicityBalance simplicity value
	 */
	public void setUnsupervisedSimplicityBalance(UnsupervisedSimplicityBalance unsupervisedSimplicityBalance) {
		// The value is stored and returned but is not part of the usage log.
		this.simplicityBalance = unsupervisedSimplicityBalance;
	}

	/**
	 * @return low/medium/...
	 */
	public FunctionComplexityLevel getFunctionComplexity() {
		return functionComplexity;
	}

	/**
	 * @param functionComplexity the functionComplexity to set
	 */
	public void setFunctionComplexity(FunctionComplexityLevel functionComplexity) {
		this.functionComplexity = functionComplexity;
	}

	/**
	 * @param calculateCorrelations the calculateCorrelations to set
	 */
	public void setCalculateCorrelations(boolean calculateCorrelations) {
		this.calculateCorrelations = calculateCorrelations;
	}

	/**
	 * @return the calculateCorrelations
	 */
	public boolean isCalculateCorrelations() {
		return calculateCorrelations;
	}

	/**
	 * @param calculateWeights the calculateWeights to set
	 */
	public void setCalculateWeights(boolean calculateWeights) {
		this.calculateWeights = calculateWeights;
	}

	/**
	 * @return the calculateWeights
	 */
	public boolean isCalculateWeights() {
		return calculateWeights;
	}

	/**
	 * @param explainPredictions the explainPredictions to set
	 */
	public void setExplainPredictions(boolean explainPredictions) {
		this.explainPredictions = explainPredictions;
	}

	/**
	 * @return the explainPredictions
	 */
	public boolean isExplainPredictions() {
		return explainPredictions;
	}

	/**
	 * @return the modelTypes
	 */
	public List<ModelType> getModelTypes() {
		return modelTypes;
	}

	/**
	 * @param modelTypes the modelTypes to set
	 */
	public void setModelTypes(List<ModelType> modelTypes) {
		// The list must be non-null before logAllUsageStats is called, because that method
		// iterates over it directly.
		this.modelTypes = modelTypes;
	}

	/**
	 * @return the modelParameters
	 */
	public Map<ModelType, Map<String, String>> getModelParameters() {
		return modelParameters;
	}

	/**
	 * @param modelParameters the modelParameters to set
	 */
	public void setModelParameters(Map<ModelType, Map<String, String>> modelParameters) {
		// The map must be non-null before logAllUsageStats is called. Model types without an entry
		// are allowed.
		this.modelParameters = modelParameters;
	}

	/**
	 * Returns the execution location type (valid options are local and server at the moment)
	 * @return execution location type
	 */
	public ExecutionLocationType getExecutionLocationType() {
		// The default is LOCAL until a different type is set.
		return this.executionLocation;
	}

	/**
	 *  Sets the execution location type (valid options are local and server at the moment)
	 * @param type execution location type
	 */
	public void setExecutionLocationType(ExecutionLocationType type) {
		this.executionLocation = type;
	}

	/**
	 * Sets the repository to deposit the results in
	 * @param repository the selected repository
	 */
	public void setRemoteRepository(String repository) {
		this.remoteRepository = repository;
	}

	/**
	 *
	 * @return the repository location to deposit the server-side results in
	 */
	public RepositoryLocation getServerStorageLocation() {
		// An unset location and a malformed one both return null, so callers cannot tell the two
		// apart.
		if (serverStorageLocation == null) {
			return null;
		} else {
			try {
				// The stored string is read as an absolute location and built as a folder
				// location. A relative string is not resolved against any base.
				return new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.FOLDER).buildFromAbsoluteLocation(serverStorageLocation);
			} catch (MalformedRepositoryLocationException e) {
				return null;
			}
		}
	}

	/**
	 * Sets the storage location for results created on the server for later download
	 * @param storageLocation the absolute storage location string
	 */
	public void setServerStorageLocation(String storageLocation) {
		// The string is stored unchecked. Whether it parses is only known when
		// getServerStorageLocation() is called, which returns null if it does not.
		this.serverStorageLocation = storageLocation;
	}

	/**
	 *
	 * @return the server storage queue name
	 */
	public String getRemoteQueueName() {
		return remoteQueueName;
	}

	/**
	 * @param queueName the name of the queue
	 */
	public void setRemoteQueueName(String queueName) {
		this.remoteQueueName = queueName;
	}

}
