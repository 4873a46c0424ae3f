/*
 * Builds and runs one analysis for the Model Wizard results page from a bundled process template.
 * run starts a background thread. That thread picks a template resource and a result handler from
 * the process type, the model type, the positive-class setting and the "auto" model parameter. It
 * then reads the XML, builds a Process, fills operator parameters from the ModelWizardProcessModel
 * and runs it. Listeners get processStarted, then either processError or processEnded with the
 * results. The twoClass and optimize flags are set while the template is chosen and read later by
 * the parameter setters, so the choice must come first.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.Process;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.DiscretizationType;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.modelwizard.TaskPanel.TaskType;
import com.solrevex.io.process.AutoModelProcessXMLFilter;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Represents a specific analytics process in the results page of the Model Wizard
 */
public class AnalyticsProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	// process resource paths
	private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/processes/";
	/**
	 * Each path below is relative to RESOURCE_PREFIX. run passes both parts with the class loader
	 * to Tools.getResource. The "_twoclass"/"_multiclass" and "_optimized" variants are chosen in
	 * run from the positive-class setting and the "auto" model parameter.
	 */
	private static final String RESOURCE_DATA = "data/data.xml";
	private static final String RESOURCE_CORRELATIONS = "data/correlations.xml";
	private static final String RESOURCE_WEIGHTS_NUMERICAL = "data/weights_numerical.xml";
	private static final String RESOURCE_WEIGHTS_NOMINAL = "data/weights_nominal.xml";
	/**
	 * Classification templates come in pairs. run takes the two-class file when the process model
	 * has a positive class defined, and the multiclass file otherwise.
	 */
	private static final String RESOURCE_CLASSIFICATION_NB_MULTICLASS = "classification/nb_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_NB_TWOCLASS = "classification/nb_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DT_MULTICLASS = "classification/dt_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DT_TWOCLASS = "classification/dt_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DT_OPTIMIZED_MULTICLASS = "classification/dt_optimized_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DT_OPTIMIZED_TWOCLASS = "classification/dt_optimized_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_RF_MULTICLASS = "classification/rf_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_RF_TWOCLASS = "classification/rf_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_RF_OPTIMIZED_MULTICLASS = "classification/rf_optimized_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_RF_OPTIMIZED_TWOCLASS = "classification/rf_optimized_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GBT_MULTICLASS = "classification/gbt_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GBT_TWOCLASS = "classification/gbt_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GBT_OPTIMIZED_MULTICLASS = "classification/gbt_optimized_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GBT_OPTIMIZED_TWOCLASS = "classification/gbt_optimized_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GLM_MULTICLASS = "classification/glm_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_GLM_TWOCLASS = "classification/glm_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_LR_MULTICLASS = "classification/lr_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_LR_TWOCLASS = "classification/lr_twoclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DL_MULTICLASS = "classification/dl_multiclass.xml";
	private static final String RESOURCE_CLASSIFICATION_DL_TWOCLASS = "classification/dl_twoclass.xml";
	/**
	 * Regression templates have no two-class split. Only the model type and, for trees, the "auto"
	 * parameter pick among them.
	 */
	private static final String RESOURCE_REGRESSION_GLM = "regression/glm.xml";
	private static final String RESOURCE_REGRESSION_DT = "regression/dt.xml";
	private static final String RESOURCE_REGRESSION_DT_OPTIMIZED = "regression/dt_optimized.xml";
	private static final String RESOURCE_REGRESSION_DL = "regression/dl.xml";
	private static final String RESOURCE_REGRESSION_RF = "regression/rf.xml";
	private static final String RESOURCE_REGRESSION_RF_OPTIMIZED = "regression/rf_optimized.xml";
	private static final String RESOURCE_REGRESSION_GBT = "regression/gbt.xml";
	private static final String RESOURCE_REGRESSION_GBT_OPTIMIZED = "regression/gbt_optimized.xml";
	/**
	 * Clustering and outlier templates are chosen by model type alone. Neither kind has an
	 * optimized variant.
	 */
	private static final String RESOURCE_CLUSTERING_K_MEANS = "clustering/k_means.xml";
	private static final String RESOURCE_CLUSTERING_X_MEANS = "clustering/x_means.xml";
	private static final String RESOURCE_OUTLIERS_DISTANCE = "outliers/distance.xml";
	private static final String RESOURCE_OUTLIERS_LOF = "outliers/lof.xml";

	/** Stores analytics process key */
	private String key;

	/** Stores analytics process type */
	private ProcessType processType;

	/** Stores model type (if applicable). May be used to get correct process.*/
	private ModelType modelType;

	/** Enumeration of possible process types*/
	public enum ProcessType {
		DATA,
		CORRELATIONS,
		WEIGHTS_NUMERICAL,
		WEIGHTS_NOMINAL,
		CLASSIFICATION,
		REGRESSION,
		CLUSTERING,
		OUTLIERS,
		/**
		 * TEXTS has no case in either switch of run, so running it ends in the null-URL error.
		 * getResultHandler also leaves the handler null for it unless one was set before.
		 */
		TEXTS
	}

	/** The ways a deployed model scores data, each by a process stored (under its name) in the model's folder. */
	public enum ScoringType {
		/**
		 * The only constant. The constructor stores its display string unchanged, and
		 * getProcessName returns it.
		 */
		ORIGINAL_DATA("Scoring Original Data");

		private final String processName;

		ScoringType(String processName) {
			this.processName = processName;
		}

		public String getProcessName() {
			return processName;
		}
	}

	/** stores whether the classification is a two class problem */
	private boolean twoClass = false;

	/** stores if the parameters are automatically optimized */
	private boolean optimize = false;

	/** SolreVex process underlying this analytics process */
	private transient Process process;

	/** where the process of loaded results is stored, if it is */
	private transient RepositoryLocation storedProcessLocation;

	/** stores run runTime of the process */
	private long runTime;

	/** Model representing the wizard process settings */
	private ModelWizardProcessModel processModel;

	/** list of registered {@link AnalyticsProcessListener} */
	private transient List<AnalyticsProcessListener> listeners = new CopyOnWriteArrayList<AnalyticsProcessListener>();

	/** process result handler used to retrieve results */
	private transient AnalyticsProcessResultHandler resultHandler;

	/**
	 * Creates an Analytics Process
	 * @param key the analytics process key
	 * @param processModel the processmodel
	 * @param processType the ProcessType
	 */
	AnalyticsProcess(String key, ModelWizardProcessModel processModel, ProcessType processType) {
		// Passes a null model type. For CLASSIFICATION, REGRESSION, CLUSTERING and OUTLIERS, no
		// model branch in run then matches, so resourceURL stays null and listeners receive an
		// error.
		this(key, processModel, processType, null);
	}

	/**
	 * Creates an Analytics Process
	 * @param key the analytics process key
	 * @param processModel the processmodel
	 * @param processType the ProcessType
	 * @param modelType the modelType (may be used to get correct process) 
	 */
	AnalyticsProcess(String key, ModelWizardProcessModel processModel, ProcessType processType,
			ModelType modelType) {
		// Only stores the settings. No template is read and no Process exists until run is called.
		this.key = key;
		this.processModel = processModel;
		this.processType = processType;
		this.modelType = modelType;
	}

	/**
	 * Register a {@link AnalyticsProcessListener}
	 * @param listener the {@link AnalyticsProcessListener} 
	 */
	void addAnalyticsProcessListener(AnalyticsProcessListener listener) {
		// The copy-on-write list lets the worker thread iterate while listeners are added. A
		// listener added after run has started misses processStarted but may still get the final
		// callback.
		listeners.add(listener);
	}

	/**
	 * Removes an already registered listener
	 * @param listener the {@link AnalyticsProcessListener}
	 */
	public void removeAnalyticsProcessListener(AnalyticsProcessListener listener) {
		// Removing does not disturb a notification loop already in progress. That loop works on
		// the snapshot taken when it began, so the removed listener can still get that one
		// callback.
		listeners.remove(listener);
	}

	/**
	 * Returns the result handler for this analytics process
	 * @return the result handler
	 */
	AnalyticsProcessResultHandler getResultHandler() {
		// Loaded results are not run, so their handler is made here from the process type.
		if (resultHandler == null) {
			// Mirrors the handler choice in run. Both weight types share one handler, and
			// CLASSIFICATION and REGRESSION share the predict handler.
			switch (processType) {
				case DATA:
					resultHandler = new AnalyticsProcessResultHandlerData();
					break;
				case CORRELATIONS:
					resultHandler = new AnalyticsProcessResultHandlerCorrelations();
					break;
				case WEIGHTS_NUMERICAL:
				case WEIGHTS_NOMINAL:
					resultHandler = new AnalyticsProcessResultHandlerWeights();
					break;
				case CLASSIFICATION:
				case REGRESSION:
					resultHandler = new AnalyticsProcessResultHandlerPredict();
					break;
				case CLUSTERING:
					resultHandler = new AnalyticsProcessResultHandlerClusters();
					break;
				case OUTLIERS:
					resultHandler = new AnalyticsProcessResultHandlerOutliers();
					break;
				default:
					break;
			}
		}
		// A handler set by run or by an earlier call is returned as is. run assigns a fresh
		// handler each time it is started.
		return resultHandler;
	}

	/**
	 * Returns this analytics process key
	 * @return the analytics process key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the {@link ProcessType}
	 * @return the {@link ProcessType}
	 */
	public ProcessType getProcessType() {
		return processType;
	}

	/**
	 * Returns true if the classification problem (if type is classification) is a two class problem
	 * @return true if the classification problem is a two class problem
	 */
	boolean isTwoClass() {
		// Only run sets this flag, and only for a classification model with a positive class
		// defined, so it reads false before a run.
		return twoClass;
	}

	/**
	 * Returns true if the parameters are automatically optimized
	 * @return true if parameters are automatically optimized
	 */
	public boolean isOptimization() {
		// Set by run when the "auto" parameter of a decision tree, random forest or gradient
		// boosted trees model parses as true. When set, the depth and tree-count parameters are
		// not copied into the process.
		return optimize;
	}

	/**
	 * Returns the class of interest (if any defined)
	 * @return the class of interest
	 */
	public String getClassOfInterest() {
		// Read from the process model on each call rather than kept in this object.
		return processModel.getPositiveClass();
	}

	/**
	 * Returns the ModelType of the underlying model
	 * @return the {@link ModelType}
	 */
	ModelType getModelType() {
		return modelType;
	}

	/**
	 * Returns the underlying {@link Process} object
	 * @return the {@link Process}
	 */
	public Process getProcess() {
		// Null until run parses the template or setProcess is called. After a template parse
		// failure in run, it is null again.
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * Holds whatever setStoredProcessLocation last stored. Nothing in this class sets it
	 * otherwise.
	 */
	RepositoryLocation getStoredProcessLocation() {
		return storedProcessLocation;
	}

	public void setStoredProcessLocation(RepositoryLocation storedProcessLocation) {
		this.storedProcessLocation = storedProcessLocation;
	}

	/**
	 * Delegates to the process model on each call.
	 */
	public boolean isExplainPredictions() {
		return processModel.isExplainPredictions();
	}

	/**
	 * Returns the runTime of the process
	 * @return the runTime
	 */
	long getRunTime() {
		// Milliseconds measured with System.currentTimeMillis around process.run only, so template
		// loading and parameter filling are excluded. It keeps its previous value, 0 at first, if
		// the run throws.
		return runTime;
	}

	/**
	 * Stops the process (if running)
	 */
	void stopProcess() {
		// Listeners are cleared first, so the notification loops on the worker thread find an
		// empty list after the stop. process must already have been created by run or setProcess.
		listeners.clear();
		process.stop();
	}

	/**
	 * Run the analytics process and notify the listeners. Running the process is done asynchronously.
	 */
	public void run(final WizardResultsPanel wizardResultsPanel) {
		// run in new thread
		new Thread(new Runnable() {

			// Everything below runs on the new thread, so listeners are called off the caller's
			// thread. Each exit path either calls processError on the registered listeners and
			// returns, or ends with processEnded.
			@Override
			public void run() {
				// inform listeners that we start
				for (AnalyticsProcessListener listener : listeners) {
					// Sent before the template is even looked up, so a listener can get
					// processStarted followed directly by processError.
					listener.processStarted(AnalyticsProcess.this);
				}
				// setup process XML
				URL resourceURL = null;
				// This switch must come before the parameter switch further down. It sets
				// resultHandler, twoClass and optimize, and setClassificationParameters and
				// setRegressionParameters read the two flags.
				switch (processType) {
				case DATA:
					resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_DATA);
					resultHandler = new AnalyticsProcessResultHandlerData();
					break;
				case CORRELATIONS:
					resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CORRELATIONS);
					resultHandler = new AnalyticsProcessResultHandlerCorrelations();
					break;
				case WEIGHTS_NUMERICAL:
					resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_WEIGHTS_NUMERICAL);
					resultHandler = new AnalyticsProcessResultHandlerWeights();
					break;
				case WEIGHTS_NOMINAL:
					resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_WEIGHTS_NOMINAL);
					resultHandler = new AnalyticsProcessResultHandlerWeights();
					break;
				case CLASSIFICATION:
					resultHandler = new AnalyticsProcessResultHandlerPredict();
					// A defined positive class picks the two-class template and sets twoClass.
					// Without one, the multiclass template is used and twoClass keeps its value.
					if (ModelType.CLASSIFICATION_NB.equals(modelType)) {
						if (processModel.isPositiveClassDefined()) {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_NB_TWOCLASS);
							twoClass = true;
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_NB_MULTICLASS);
						}
					} else if (ModelType.CLASSIFICATION_DT.equals(modelType)) {

						// Boolean.parseBoolean gives true only for "true", ignoring case. For
						// example "TRUE" selects the optimized template, while "yes", an empty
						// string or a missing key (null) select the plain one.
						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.CLASSIFICATION_DT);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));

						if (autoModel) {
							// Makes setClassificationParameters skip copying max_depth into the
							// Decision Tree operator.
							optimize = true;
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DT_OPTIMIZED_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DT_OPTIMIZED_MULTICLASS);
							}
						} else {
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DT_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DT_MULTICLASS);
							}
						}
					} else if (ModelType.CLASSIFICATION_RF.equals(modelType)) {

						// Same pattern as the decision tree branch: "auto" selects the optimized
						// random forest template, and the positive class selects two-class.
						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.CLASSIFICATION_RF);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));

						if (autoModel) {
							optimize = true;
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_RF_OPTIMIZED_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_RF_OPTIMIZED_MULTICLASS);
							}
						} else {
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_RF_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_RF_MULTICLASS);
							}
						}
					} else if (ModelType.CLASSIFICATION_GBT.equals(modelType)) {

						// Same pattern for gradient boosted trees, with optimized and plain
						// templates in two-class and multiclass forms.
						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.CLASSIFICATION_GBT);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));

						if (autoModel) {
							optimize = true;
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GBT_OPTIMIZED_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GBT_OPTIMIZED_MULTICLASS);
							}
						} else {
							if (processModel.isPositiveClassDefined()) {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GBT_TWOCLASS);
								twoClass = true;
							} else {
								resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GBT_MULTICLASS);
							}
						}
					} else if (ModelType.CLASSIFICATION_GLM.equals(modelType)) {
						// GLM, LR and DL have no optimized variant here, so only the
						// positive-class setting picks their template.
						if (processModel.isPositiveClassDefined()) {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GLM_TWOCLASS);
							twoClass = true;
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_GLM_MULTICLASS);
						}
					} else if (ModelType.CLASSIFICATION_LR.equals(modelType)) {
						if (processModel.isPositiveClassDefined()) {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_LR_TWOCLASS);
							twoClass = true;
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_LR_MULTICLASS);
						}
					} else if (ModelType.CLASSIFICATION_DL.equals(modelType)) {
						if (processModel.isPositiveClassDefined()) {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DL_TWOCLASS);
							twoClass = true;
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLASSIFICATION_DL_MULTICLASS);
						}
					}
					// If modelType matches none of the classification branches, including null,
					// resourceURL stays null. The check after the switch then reports the error.
					break;
				case REGRESSION:
					// Regression never sets twoClass. optimize is set only for the tree models
					// whose "auto" parameter is true.
					resultHandler = new AnalyticsProcessResultHandlerPredict();
					if (ModelType.REGRESSION_GLM.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_GLM);
					} else if (ModelType.REGRESSION_DT.equals(modelType)) {

						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.REGRESSION_DT);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));

						if (autoModel) {
							optimize = true;
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_DT_OPTIMIZED);
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_DT);
						}
					} else if (ModelType.REGRESSION_DL.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_DL);
					} else if (ModelType.REGRESSION_RF.equals(modelType)) {

						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.REGRESSION_RF);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));
						// "auto" is parsed as in the decision tree branch, so a missing key
						// selects the plain random forest template.
						if(autoModel) {
							optimize = true;
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_RF_OPTIMIZED);
						}else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_RF);
						}
					} else if (ModelType.REGRESSION_GBT.equals(modelType)) {

						Map<String, String> modelParameters = processModel.getModelParameters().get(ModelType.REGRESSION_GBT);
						Boolean autoModel = Boolean.parseBoolean(modelParameters.get("auto"));

						if (autoModel) {
							optimize = true;
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_GBT_OPTIMIZED);
						} else {
							resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_REGRESSION_GBT);
						}
					}
					break;
				// Clustering needs a k-means or x-means model type. Any other type leaves the URL
				// null.
				case CLUSTERING:
					resultHandler = new AnalyticsProcessResultHandlerClusters();
					if (ModelType.CLUSTERING_K_MEANS.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLUSTERING_K_MEANS);
					} else if (ModelType.CLUSTERING_X_MEANS.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_CLUSTERING_X_MEANS);
					}
					break;
				case OUTLIERS:
					// Outlier detection needs the distance or LOF model type. Only the distance
					// variant gets a user parameter later.
					resultHandler = new AnalyticsProcessResultHandlerOutliers();
					if (ModelType.OUTLIERS_DISTANCE.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_OUTLIERS_DISTANCE);
					} else if (ModelType.OUTLIERS_LOF.equals(modelType)) {
						resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, RESOURCE_OUTLIERS_LOF);
					}
					break;
				}

				// get process
				String processXML = null;
				// The handler chosen above has already replaced the old one even on this path.
				// Listeners receive a new Exception carrying the process key.
				if (resourceURL == null) {
					LogService.getRoot().log(Level.SEVERE, "The process URL for an analytics process was not initialized! Process will not be created: " + key);
					// notify listeners that error happened
					for (AnalyticsProcessListener listener : listeners) {
						listener.processError(AnalyticsProcess.this,
								new Exception("The process URL for an analytics process was not initialized! Process will not be created: " + key));
					}
					return;
				} else {
					try {
						// A failure opening or reading the resource goes to processError, and the
						// thread returns before any Process is built.
						processXML = readProcessXML(resourceURL);
					} catch (IOException e) {
						// notify listeners that error happened
						for (AnalyticsProcessListener listener : listeners) {
							listener.processError(AnalyticsProcess.this, e);
						}
						return;
					}
				}

				// create process from XML
				process = null;
				// process was reset to null just above, so after a parse failure getProcess
				// returns null rather than the process of an earlier run.
				try {
					process = new Process(processXML);
				} catch (IOException | XMLException e) {
					// notify listeners that error happened
					for (AnalyticsProcessListener listener : listeners) {
						listener.processError(AnalyticsProcess.this, e);
					}
					return;
				}

				for (Operator operator : process.getAllOperators()) {
					// Every operator in the built process is marked with the GENERATED state
					// before any parameter is filled in.
					AutoModelProcessXMLFilter.setAutoModelState(operator, AutoModelProcessXMLFilter.AutoModelState.GENERATED);
				}

				// The setters find operators by name within the loaded template. The names they
				// look up must therefore exist in the template chosen for that type.
				switch (processType) {
				case CLASSIFICATION:
					setPreprocessingParameters(process);
					setClassificationParameters(process);
					break;
				case CLUSTERING:
					setPreprocessingParameters(process);
					setClusteringParameters(process);
					// falls through
				case OUTLIERS:
					setPreprocessingParameters(process);
					setOutlierParameters(process);
					break;
				case CORRELATIONS:
					setPreprocessingParameters(process);
					setCorrelationParameters(process);
					break;
				case DATA:
					setPreprocessingParameters(process);
					break;
				case REGRESSION:
					setPreprocessingParameters(process);
					setRegressionParameters(process);
					break;
				case WEIGHTS_NOMINAL:
					// Nominal weights reuse the numerical label switch and then also fill in the
					// label name.
					setPreprocessingParameters(process);
					setWeightParametersNominal(process);
					break;
				case WEIGHTS_NUMERICAL:
					setPreprocessingParameters(process);
					setWeightParametersNumerical(process);
					break;
				default:
					break;
				}

				IOContainer results;
				try {
					// Timing starts only now, so runTime covers the process run and nothing before
					// it.
					long startTime = System.currentTimeMillis();
					// run process
					results = process.run();
					long endTime = System.currentTimeMillis();
					// Assigned only after run returns normally. On failure the previous runTime
					// remains.
					runTime = endTime - startTime;
				} catch (Throwable e) {
					// notify listeners that error happened
					for (AnalyticsProcessListener listener : listeners) {
						// Any Throwable from the run, errors included, goes to the listeners.
						// processEnded is then not sent for this run.
						listener.processError(AnalyticsProcess.this, e);
					}
					return;
				}

				// notify listeners that process has ended
				for (AnalyticsProcessListener listener : listeners) {
					// Listeners get the IOContainer returned by the run, and resultHandler was
					// chosen earlier in this thread.
					listener.processEnded(AnalyticsProcess.this, results);
				}
			}
		}).start();
	}

	/**
	 * Fills preprocessing parameters within the process
	 * @param process the process
	 */
	private void setPreprocessingParameters(Process process) {
		// get operators in outer preprocessing chain
		Operator retrieve = process.getOperator("Retrieve Data");
		// Only the switch operators are fetched up front. The operators inside a branch are
		// fetched only when that branch is enabled. Before anything else, the "Retrieve Data"
		// operator gets the process model's repository location as its repository_entry.
		Operator defineTargetSwitch = process.getOperator("Define Target?");
		Operator defineTarget = null;
		Operator mapValuesSwitch = process.getOperator("Map Values?");
		Operator mapValues = null;
		Operator discretizeTargetSwitch = process.getOperator("Should Discretize?");
		Operator binning = null;
		Operator frequency = null;
		Operator positiveClassSwitch = process.getOperator("Positive Class?");
		Operator nominalToBinominal = null;
		Operator positiveClass = null;
		Operator removeColumnsSwitch = process.getOperator("Remove Columns?");
		Operator removeColumns = null;

		// fill all parameters
		retrieve.setParameter("repository_entry", processModel.getRepositoryLocation());

		// fill parameters for Define Target?

		if (processModel.getTaskType().equals(TaskType.PREDICT)) {
			// The PREDICT task sets "2" and names the label in Define Target's attribute_name.
			// Other task types set "1" and leave Define Target untouched.
			defineTargetSwitch.setParameter("select_which", "2");
			defineTarget = process.getOperator("Define Target");
			defineTarget.setParameter("attribute_name", processModel.getLabelName());
		} else {
			defineTargetSwitch.setParameter("select_which", "1");
		}

		// fill parameters for Discretize Target?

		if (processModel.isDiscretizeLabel()) {
			// Binning sets "2", frequency sets "3", and no discretization sets "1". If
			// discretization is on but the type is neither, select_which keeps the template's
			// value. The class count becomes a string, so 4 becomes "4".
			if (DiscretizationType.BINNING.equals(processModel.getDiscretizationType())) {
				discretizeTargetSwitch.setParameter("select_which", "2");
				binning = process.getOperator("Binning");
				binning.setParameter("attribute", processModel.getLabelName());
				binning.setParameter("number_of_bins", processModel.getNumberOfDiscretizedClasses() + "");
			} else if (DiscretizationType.FREQUENCY.equals(processModel.getDiscretizationType())) {
				discretizeTargetSwitch.setParameter("select_which", "3");
				frequency = process.getOperator("Frequency");
				frequency.setParameter("attribute", processModel.getLabelName());
				frequency.setParameter("number_of_bins", processModel.getNumberOfDiscretizedClasses() + "");
			}
		} else {
			discretizeTargetSwitch.setParameter("select_which", "1");
		}

		// fill parameters for Map Values?

		if (processModel.isMapLabel()) {
			// Each class-mapping entry becomes one key/value pair in value_mappings. For example,
			// {"yes"→"1"} becomes [["yes","1"]], in the map's iteration order.
			mapValuesSwitch.setParameter("select_which", "2");
			mapValues = process.getOperator("Map Values");
			mapValues.setParameter("attribute", processModel.getLabelName());
			Map<String, String> mappingMap = processModel.getClassMapping();
			List<String[]> mappingList = new LinkedList<>();
			for (String key : mappingMap.keySet()) {
				mappingList.add(new String[] { key, mappingMap.get(key) });
			}
			mapValues.setListParameter("value_mappings", mappingList);
		} else {
			mapValuesSwitch.setParameter("select_which", "1");
		}

		// fill parameters for Positive Class?

		if (processModel.isPositiveClassDefined()) {
			// Enables the branch that turns the label binominal and names both its negative and
			// positive values. This is the same condition that makes run choose a two-class
			// template.
			positiveClassSwitch.setParameter("select_which", "2");
			nominalToBinominal = process.getOperator("Nominal to Binominal");
			nominalToBinominal.setParameter("attribute", processModel.getLabelName());
			positiveClass = process.getOperator("Define Positive Class");
			positiveClass.setParameter("attribute", processModel.getLabelName());
			positiveClass.setParameter("negative_value", processModel.getNegativeClass());
			positiveClass.setParameter("positive_value", processModel.getPositiveClass());
		} else {
			positiveClassSwitch.setParameter("select_which", "1");
		}

		// fill parameters for Remove Columns?
		Map<String, Boolean> attributeSelection = processModel.getAttributeSelection();
		// A false value marks a column for removal and true keeps it. An empty map or one with
		// only true values sets "1" and removes nothing.
		boolean shouldRemoveFlag = false;
		for (boolean removeFlag : attributeSelection.values()) {
			if (!removeFlag) {
				shouldRemoveFlag = true;
				break;
			}
		}
		if (shouldRemoveFlag) {
			removeColumnsSwitch.setParameter("select_which", "2");
			removeColumns = process.getOperator("Remove Columns");

			StringBuilder removeExpression = new StringBuilder();

			// Names are joined with "|", and each is quoted so that regex characters match
			// literally. For example, {"a"→true, "b.c"→false, "d"→false} gives \Qb.c\E|\Qd\E.
			boolean first = true;
			for (String attributeName : attributeSelection.keySet()) {
				if (!attributeSelection.get(attributeName)) {
					if (!first) {
						removeExpression.append("|");
					}
					removeExpression.append(Pattern.quote(attributeName));
					first = false;
				}
			}

			// The expression lists only the deselected names, in the map's iteration order.
			removeColumns.setParameter("regular_expression", removeExpression.toString());
		} else {
			removeColumnsSwitch.setParameter("select_which", "1");
		}

	}

	/**
	 * Fills correlation parameters within the process
	 * @param process the process
	 */
	private void setCorrelationParameters(Process process) {
		// get operators
		Operator handleLabelSwitch = process.getOperator("Handle Label?");
		Operator labelToRegular = null;

		// fill all parameters
		if (processModel.getTaskType().equals(TaskType.PREDICT)) {
			// For PREDICT, the label named in the process model is turned into a regular attribute
			// through Label to Regular. Other task types set "1" and look up no inner operator.
			handleLabelSwitch.setParameter("select_which", "2");
			labelToRegular = process.getOperator("Label to Regular");
			labelToRegular.setParameter("attribute_name", processModel.getLabelName());
		} else {
			handleLabelSwitch.setParameter("select_which", "1");
		}
	}

	/**
	 * Fills weight parameters within the process
	 * @param process the process
	 */
	private void setWeightParametersNumerical(Process process) {
		// get operators
		Operator handleLabelSwitch = process.getOperator("Handle Label?");

		// fill all parameters
		if (processModel.getTaskType().equals(TaskType.PREDICT)) {
			// Only the switch is set here, with "2" for PREDICT and "1" otherwise. No operator
			// inside the branch is configured.
			handleLabelSwitch.setParameter("select_which", "2");
		} else {
			handleLabelSwitch.setParameter("select_which", "1");
		}
	}

	private void setWeightParametersNominal(Process process) {
		// Sets the same label switch as for numerical weights first. A null label name leaves the
		// template's value in Define Label Name.
		setWeightParametersNumerical(process);
		Operator defineLabelName = process.getOperator("Define Label Name");

		String labelName = processModel.getLabelName();
		if (labelName != null) {
			defineLabelName.setParameter("value", labelName);
		}
	}

	/**
	 * Fills classification parameters within the process
	 * @param process the process
	 */
	private void setClassificationParameters(Process process) {

		// twoClass was set by run while choosing the template. Only two-class templates get their
		// lift chart's target class filled with the positive class.
		if (twoClass) {
			// get operators
			Operator liftChart = process.getOperator("Create Lift Chart");
			// fill parameters
			liftChart.setParameter("target class", processModel.getPositiveClass());
		}

		// Values are copied as the raw strings stored in the model parameters. With optimize set,
		// the template's own settings stay in place.
		if (!optimize) {
			if (ModelType.CLASSIFICATION_DT.equals(modelType)) {
				// get operators
				Operator decisionTree = process.getOperator("Decision Tree");
				String maxDepth = processModel.getModelParameters().get(ModelType.CLASSIFICATION_DT).get("max_depth");
				decisionTree.setParameter("maximal_depth", maxDepth);
			} else if (ModelType.CLASSIFICATION_RF.equals(modelType)) {

				Operator rfLearner = process.getOperator("Random Forest");
				String maxDepth = processModel.getModelParameters().get(ModelType.CLASSIFICATION_RF).get("max_depth");
				rfLearner.setParameter("maximal_depth", maxDepth);
				String noOfTrees = processModel.getModelParameters().get(ModelType.CLASSIFICATION_RF).get("no_trees");
				rfLearner.setParameter("number_of_trees", noOfTrees);

			} else if (ModelType.CLASSIFICATION_GBT.equals(modelType)) {

				Operator gbtLearner = process.getOperator("Gradient Boosted Trees");
				String maxDepth = processModel.getModelParameters().get(ModelType.CLASSIFICATION_GBT).get("max_depth");
				gbtLearner.setParameter("maximal_depth", maxDepth);
				String noOfTrees = processModel.getModelParameters().get(ModelType.CLASSIFICATION_GBT).get("no_trees");
				gbtLearner.setParameter("number_of_trees", noOfTrees);

			}
		}

		// GLM settings are copied whether or not optimize is set, since run never sets optimize
		// for GLM.
		if (ModelType.CLASSIFICATION_GLM.equals(modelType)) {

			Operator glmLearner = process.getOperator("Generalized Linear Model");
			String regularization = processModel.getModelParameters().get(ModelType.CLASSIFICATION_GLM).get("regularization");
			String pValues = processModel.getModelParameters().get(ModelType.CLASSIFICATION_GLM).get("p_values");

			glmLearner.setParameter("use_regularization", regularization);
			glmLearner.setParameter("compute_p-values", pValues);
		}
	}

	/**
	 * Fills regression parameters within the process
	 * @param process the process
	 */
	private void setRegressionParameters(Process process) {

		// Same rule as for classification: tree depth and tree count are copied only when the
		// model was not marked "auto".
		if (!optimize) {
			if (ModelType.REGRESSION_DT.equals(modelType)) {
				// get operators
				Operator decisionTree = process.getOperator("Decision Tree");
				String maxDepth = processModel.getModelParameters().get(ModelType.REGRESSION_DT).get("max_depth");
				decisionTree.setParameter("maximal_depth", maxDepth);
			} else if (ModelType.REGRESSION_RF.equals(modelType)) {

				Operator rfLearner = process.getOperator("Random Forest");
				String maxDepth = processModel.getModelParameters().get(ModelType.REGRESSION_RF).get("max_depth");
				rfLearner.setParameter("maximal_depth", maxDepth);
				String noOfTrees = processModel.getModelParameters().get(ModelType.REGRESSION_RF).get("no_trees");
				rfLearner.setParameter("number_of_trees", noOfTrees);

			} else if (ModelType.REGRESSION_GBT.equals(modelType)) {

				Operator gbtLearner = process.getOperator("Gradient Boosted Trees");
				String maxDepth = processModel.getModelParameters().get(ModelType.REGRESSION_GBT).get("max_depth");
				gbtLearner.setParameter("maximal_depth", maxDepth);
				String noOfTrees = processModel.getModelParameters().get(ModelType.REGRESSION_GBT).get("no_trees");
				gbtLearner.setParameter("number_of_trees", noOfTrees);
			}
		}

		// Regularization and p-value strings go straight into the GLM operator's parameters.
		if (ModelType.REGRESSION_GLM.equals(modelType)) {

			Operator glmLearner = process.getOperator("Generalized Linear Model");
			String regularization = processModel.getModelParameters().get(ModelType.REGRESSION_GLM).get("regularization");
			String pValues = processModel.getModelParameters().get(ModelType.REGRESSION_GLM).get("p_values");

			glmLearner.setParameter("use_regularization", regularization);
			glmLearner.setParameter("compute_p-values", pValues);
		}
	}

	/**
	 * Fills clustering parameters within the process
	 * @param process the process
	 */
	private void setClusteringParameters(Process process) {

		// The "segments" parameter becomes k for the Clustering operator in the k-means template.
		if (ModelType.CLUSTERING_K_MEANS.equals(modelType)) {
			// get operators
			Operator clustering = process.getOperator("Clustering");
			String k = processModel.getModelParameters().get(ModelType.CLUSTERING_K_MEANS).get("segments");
			clustering.setParameter("k", k);
		}

		// x-means gets a range instead of a fixed k, taken from "min segments" and "max segments".
		if(ModelType.CLUSTERING_X_MEANS.equals(modelType)) {
			// get operators
			Operator clustering = process.getOperator("Clustering");
			String minK = processModel.getModelParameters().get(ModelType.CLUSTERING_X_MEANS).get("min segments");
			String maxK = processModel.getModelParameters().get(ModelType.CLUSTERING_X_MEANS).get("max segments");
			clustering.setParameter("k_min", minK);
			clustering.setParameter("k_max", maxK);
		}
	}

	/**
	 * Fills outlier detection parameters within the process
	 * @param process the process
	 */
	private void setOutlierParameters(Process process) {

		if (ModelType.OUTLIERS_DISTANCE.equals(modelType)) {
			// percentage is a string holding a percent value and is parsed with Double.parseDouble
			// before use.
			String percentage = processModel.getModelParameters().get(ModelType.OUTLIERS_DISTANCE).get("percentage");
			int exampleSetSize = processModel.getExampleSet().size();
			// The count is rounded, with a floor of 1. For example, 250 rows at "5" give 12.5,
			// which rounds to 13. 10 rows at "2" give 0.2, which rounds to 0 and is raised to 1.
			int numberOfOutliers = Math.max(1, (int) Math.round(exampleSetSize * (Double.parseDouble(percentage) / 100d)));
			// get operators
			Operator outlierDetection = process.getOperator("Outlier Detection");
			// fill parameters
			outlierDetection.setParameter("number_of_outliers", numberOfOutliers + "");
		}

		// for other model types there are no parameters that the user could set
	}

	/**
	 * Reads the process XML from a URL.
	 * @param resourceURL the url to the process xml
	 * @return the process XML
	 * @throws IOException if an error occurs
	 */
	private String readProcessXML(URL resourceURL) throws IOException {
		// The resource is read line by line as UTF-8 through a URLConnection. The lines are
		// appended with no separator between them.
		URLConnection connection = resourceURL.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		String inputLine;
		StringBuilder result = new StringBuilder();
		while ((inputLine = in.readLine()) != null) {
			result.append(inputLine);
		}
		in.close();
		return result.toString();
	}

	/**
	 * Returns a representation of the process
	 */
	@Override
	public String toString() {
		// Joins the key and the type name, so key "dt" with CLASSIFICATION gives "dt:
		// CLASSIFICATION".
		return key + ": " + processType;
	}

}
