/*
 * Keeps the metadata of one deployed model in a Settings entry inside its repository folder, and
 * loads the stored artifacts from that folder when asked: the analytics process, production model,
 * simulator, weights, cost matrix, input data and scoring processes. A model is built in one of
 * three ways. From deployment components, it stores the results and derives class names, an
 * input-data hash and the pre-deployment error. As a copy of another model, it clones that model's
 * settings and copies its repository entries. Through loadModel, it only reads settings that
 * already exist. The artifact loaders first find the analytics process whose key equals the stored
 * model class, then resolve entries below the subfolder named by that key.
 */
package com.solrevex.extension.mdm;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.mdm.services.WebServicesHandler;
import com.solrevex.extension.mdm.tools.Settings;
import com.solrevex.extension.modelsimulator.modelwizard.DeploymentComponents;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcessResultHandlerPredict;
import com.solrevex.extension.modelsimulator.modelwizard.results.AutoModelResults;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultPersistence;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultsObjectsLoader;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultsStorer;
import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.CostSensitiveModel;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.io.process.ProcessOriginProcessXMLFilter;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.operator.performance.LenientRelativeError;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Represents a model in a deployment.
 */
public class Model {

	/**
	 * Separator used to join multiple nominal values into one string
	 */
	public static final String COLUMN_SEPARATOR = "\u203C\u2021\u203C";

	/**
	 * The name of the settings entry in the repository folders
	 */
	private static final String SETTINGS_NAME = "Settings";

	/**
	 * Default for the author and several other string settings; getClassNames, loadInputData and
	 * the copy constructor treat a stored value equal to it as "not set".
	 */
	private static final String UNKNOWN_AUTHOR = "Unknown";

	// Settings fields
	private static final String SETTING_ID = "id";
	private static final String SETTING_NAME = "name";
	private static final String SETTING_DESCRIPTION = "description";
	private static final String SETTING_STATUS = "status";
	private static final String SETTING_MODEL_CLASS = "model_class";
	private static final String SETTING_MODEL_TYPE = "model_type";
	private static final String SETTING_AUTHOR = "author";
	private static final String SETTING_CREATED = "created";
	private static final String SETTING_INPUT_DATA = "input_data";
	private static final String SETTING_INPUT_DATA_HASH_CODE = "input_data_hash_code";
	private static final String SETTING_LABEL_NAME = "label_name";
	private static final String SETTING_PREDEPLOYMENT_ERROR = "pre_deployment_error";
	private static final String SETTING_PREDEPLOYMENT_STD_DEV = "pre_deployment_standard_deviation";
	private static final String SETTING_CLASS_NAMES = "class_names";

	/**
	 * Settings store the constant name through toString and read it back with valueOf, so a
	 * renamed constant no longer matches values written earlier; the text field is only a display
	 * label.
	 */
	public enum Status {
		ACTIVE("Active"),
		CHALLENGER("Challenger"),
		INACTIVE("Inactive");

		private String text;

		Status(String text){
			this.text = text;
		}

		public String getStatusText(){
			return text;
		}
	}

	private String id;
	private String name;
	private String description;

	/**
	 * Main folder of this model, holding the Settings entry, the stored input data, the auto model
	 * results and a subfolder named by the model class.
	 */
	private com.solrevex.repository.RepositoryLocation modelFolder;
	private Deployment deployment;
	private Settings settings;

	/**
	 * Creates a new challenger model from deployment components; every setting below is written
	 * before copyModelRepositoryEntries runs, because that step reads SETTING_INPUT_DATA back
	 * through loadInputData and then adds class names, the data hash and the pre-deployment error.
	 */
	Model(String id, Deployment deployment, String name, String description, DeploymentComponents deploymentComponents, RepositoryLocation modelFolder) throws RepositoryException, XMLException, IOException, MalformedRepositoryLocationException {
		this.id = id;
		this.deployment = deployment;
		this.name = name;
		this.description = description;
		this.modelFolder = modelFolder;

		this.settings = new Settings(modelFolder, SETTINGS_NAME);

		settings.put(SETTING_ID, id);
		settings.put(SETTING_NAME, name);
		// A null description is stored as an empty string, while the description field itself
		// keeps null.
		if (description != null) {
			settings.put(SETTING_DESCRIPTION, description);
		} else {
			settings.put(SETTING_DESCRIPTION, "");
		}
		settings.put(SETTING_MODEL_CLASS, deploymentComponents.getAnalyticsProcess().getKey());
		settings.put(SETTING_MODEL_TYPE, deploymentComponents.getAnalyticsProcess().getProcessType().toString());
		// Only the last name segment of the data location is stored; loadInputData later resolves
		// that name relative to modelFolder.
		RepositoryLocation inputDataLocation = new RepositoryLocation(deploymentComponents.getProcessModel().getRepositoryLocation());
		settings.put(SETTING_INPUT_DATA, inputDataLocation.getName());
		settings.put(SETTING_LABEL_NAME, deploymentComponents.getProcessModel().getLabelName());

		// The author falls back to the Unknown default both when locating the folder entry fails
		// (the failure is logged) and when it returns null.
		String author = UNKNOWN_AUTHOR;
		com.solrevex.repository.Entry modelFolderEntry = null;
		try {
			modelFolderEntry = modelFolder.locateEntry();
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot determine author of newly deployed model: " + e.getMessage());
		}
		if (modelFolderEntry != null) {
			author = modelFolderEntry.getOwner();
		}
		settings.put(SETTING_AUTHOR, author);
		settings.put(SETTING_CREATED, new java.util.Date());
		// A new model always starts as Challenger, whatever status the other models in the
		// deployment have.
		settings.put(SETTING_STATUS, Status.CHALLENGER.toString());

		copyModelRepositoryEntries(deploymentComponents);
	}

	/**
	 * Clones another model into a new folder under a new ID; class, type, author, creation date,
	 * status, errors and hash are taken from the original's settings rather than recomputed, so a
	 * copy of an active model is also stored as Active.
	 */
	Model(String id, Deployment deployment, Model original, RepositoryLocation modelFolder) throws RepositoryException, XMLException, IOException, MalformedRepositoryLocationException {
		this.id = id;
		this.deployment = deployment;
		this.name = original.getName();
		this.description = original.getDescription();
		this.modelFolder = modelFolder;
		this.settings = new Settings(modelFolder, SETTINGS_NAME);

		settings.put(SETTING_ID, id);
		settings.put(SETTING_NAME, name);
		if (description != null) {
			settings.put(SETTING_DESCRIPTION, description);
		} else {
			settings.put(SETTING_DESCRIPTION, "");
		}
		settings.put(SETTING_MODEL_CLASS, original.getModelClass());
		settings.put(SETTING_MODEL_TYPE, original.getModelType().toString());
		settings.put(SETTING_INPUT_DATA, original.getSettings().get(SETTING_INPUT_DATA, ""));
		settings.put(SETTING_LABEL_NAME, original.getLabelName());
		settings.put(SETTING_AUTHOR, original.getAuthor());
		settings.put(SETTING_CREATED, original.getCreationDate());
		settings.put(SETTING_STATUS, original.getStatus().toString());
		settings.put(SETTING_PREDEPLOYMENT_ERROR, original.getPreDeploymentError());
		settings.put(SETTING_PREDEPLOYMENT_STD_DEV, original.getPreDeploymentStandardDeviation());
		settings.put(SETTING_INPUT_DATA_HASH_CODE, original.getInputDataHashCode());
		// Class names are copied only when the original has them; a missing key reads as the
		// Unknown default and is skipped, so the copy also lacks the key.
		String originalClassNames = original.getSettings().get(SETTING_CLASS_NAMES, UNKNOWN_AUTHOR);
		if (!UNKNOWN_AUTHOR.equals(originalClassNames)) {
			settings.put(SETTING_CLASS_NAMES, originalClassNames);
		}

		// Runs after all settings are written, and finally pushes this model's data to the web
		// services logging parameters.
		copyModelRepositoryEntries(original);
	}

	/**
	 * Reattaches to an existing folder without writing anything; only id, name and description are
	 * cached, and every other value is read from Settings each time it is needed.
	 */
	private Model(Deployment deployment, RepositoryLocation modelFolder){
		this.deployment = deployment;
		this.modelFolder = modelFolder;
		this.settings = new Settings(modelFolder, SETTINGS_NAME);
		// fall back to a random ID if none is stored in the settings
		this.id = settings.get(SETTING_ID, UUID.randomUUID().toString());
		// The name falls back to the folder name when none is stored.
		this.name = settings.get(SETTING_NAME, this.modelFolder.getName());
		this.description = settings.get(SETTING_DESCRIPTION, "");
	}

	public Deployment getDeployment() {
		return deployment;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription(){
		return description;
	}

	public String getModelClass(){
		// The model class is the analytics process key, and also the name of the subfolder used by
		// getModelFolder and getScoringProcess.
		return settings.get(SETTING_MODEL_CLASS, UNKNOWN_AUTHOR);
	}

	AnalyticsProcess.ProcessType getModelType(){
		// Parsed with valueOf, so a stored text that matches no ProcessType constant throws
		// IllegalArgumentException; a missing value means CLASSIFICATION.
		return AnalyticsProcess.ProcessType.valueOf(settings.get(SETTING_MODEL_TYPE, "CLASSIFICATION"));
	}

	public String getAuthor(){
		return settings.get(SETTING_AUTHOR, UNKNOWN_AUTHOR);
	}

	public Date getCreationDate(){
		// Returns null when no creation date is stored.
		return settings.getDate(SETTING_CREATED, null);
	}

	public Status getStatus(){
		// A missing status reads as INACTIVE.
		return Status.valueOf(settings.get(SETTING_STATUS, Status.INACTIVE.toString()));
	}

	/**
	 * Demoting the current active model makes the deployment forget it before the new status is
	 * written; promoting a model to ACTIVE demotes no other model here. Every call writes the
	 * setting and logs a usage event, even one that keeps the same status; for example, CHALLENGER
	 * with class key k logs "CHALLENGER|k".
	 */
	public void setStatus(Status status){
		if (Status.ACTIVE.equals(getStatus()) && !Status.ACTIVE.equals(status)) {
			deployment.forgetActiveModel();
		}
		settings.put(SETTING_STATUS, status.toString());
		UsageStatistics.logModelOpsAction(UsageStatistics.MODEL_STATE_CHANGE, status.name() + "|" + getModelClass());
	}

	public double getPreDeploymentError(){
		// NaN when no performance vector was found at deployment time.
		return settings.getDouble(SETTING_PREDEPLOYMENT_ERROR, Double.NaN);
	}

	public double getPreDeploymentStandardDeviation(){
		return settings.getDouble(SETTING_PREDEPLOYMENT_STD_DEV, Double.NaN);
	}

	int getInputDataHashCode(){
		// Returns -1 when no hash is stored.
		return settings.getInt(SETTING_INPUT_DATA_HASH_CODE, -1);
	}

	public String getLabelName(){
		return settings.get(SETTING_LABEL_NAME, UNKNOWN_AUTHOR);
	}

	public RepositoryLocation getMainFolder(){
		return modelFolder;
	}

	/**
	 * Builds a new location on each call: the subfolder of the main folder named by the current
	 * model class.
	 */
	public RepositoryLocation getModelFolder() throws MalformedRepositoryLocationException {
		return new RepositoryLocation(modelFolder, getModelClass());
	}

	public Settings getSettings(){
		return settings;
	}

	/**
	 * Deletes the whole main folder entry and skips it if the entry is missing; a repository
	 * failure here propagates and skips the steps after it. For monitoring deployments, any
	 * Throwable raised while removing the model from the logging tables is only logged, so
	 * checkIfModelsExist still runs.
	 */
	public void delete() throws RepositoryException {
		// delete model data from repository first
		com.solrevex.repository.Entry modelEntry = modelFolder.locateEntry();
		if(modelEntry != null) {
			modelEntry.delete();
		}
		// delete model from monitoring log if that's a monitoring deployment
		if (getDeployment().getDeploymentLocation().isMonitoring()) {
			try {
				MDMLogging.getInstance().removeModel(this);
			} catch (Throwable e) {
				LogService.getRoot().log(Level.WARNING, "Cannot delete deployed model from logging tables: " + e.getMessage(), e);
			}
		}

		deployment.checkIfModelsExist();
	}

	/**
	 * Returns null when no simulator result is stored. Otherwise it turns off test-data results,
	 * panel headers and interpretation, takes the class of interest from the owning process when
	 * that process is found, and replaces the global weights with this model's weights. Each
	 * helper it calls reloads the auto model results again.
	 */
	public ModelSimulatorIOObject loadSimulator() throws RepositoryException, MalformedRepositoryLocationException {
		ModelSimulatorIOObject modelSimulatorIOObject = (ModelSimulatorIOObject) loadResults(AnalyticsProcessResultHandlerPredict.ResultNames.MODEL_SIMULATOR);
		if (modelSimulatorIOObject != null) {
			// processing and rendering preparations
			AnalyticsProcess owner = loadAnalyticsProcess();
			modelSimulatorIOObject.setShowTestDataResults(false);
			modelSimulatorIOObject.setShowPanelHeaders(false);
			modelSimulatorIOObject.setShowInterpretation(false);
			if (owner != null) {
				modelSimulatorIOObject.setClassOfInterest(owner.getClassOfInterest());
			}
			// use the weights of this model as global weights
			AttributeWeights modelSpecificWeightsIOObject = loadWeights();
			if (modelSpecificWeightsIOObject != null) {
				modelSimulatorIOObject.setGlobalWeights(modelSpecificWeightsIOObject);
			}
		}
		return modelSimulatorIOObject;
	}

	/**
	 * Stored weights are used only when the owning process explains predictions; otherwise, or
	 * when no process is found, weights are derived from the production statistics.
	 */
	public AttributeWeights loadWeights() throws RepositoryException, MalformedRepositoryLocationException {
		AnalyticsProcess analyticsProcess = loadAnalyticsProcess();
		if (analyticsProcess != null) {
			if (analyticsProcess.isExplainPredictions()) {
				return (AttributeWeights) loadResults(AnalyticsProcessResultHandlerPredict.ResultNames.WEIGHTS);
			} else {
				return createWeightsFromStatistics();
			}
		} else {
			return createWeightsFromStatistics();
		}
	}

	/**
	 * Gives each known attribute except the label the absolute value of its correlation; for
	 * example, a correlation of -0.6 gives a weight of 0.6. Returns null when no production
	 * statistics are stored.
	 */
	private AttributeWeights createWeightsFromStatistics() throws RepositoryException, MalformedRepositoryLocationException {
		StatisticsIOObject statisticsIOObject = (StatisticsIOObject) loadResults(AnalyticsProcessResultHandlerPredict.ResultNames.PRODUCTION_STATISTICS);
		if (statisticsIOObject != null) {
			PreparationStatistics statistics = statisticsIOObject.getStatistics();
			AttributeWeights weights = new AttributeWeights();
			for (String attName : statistics.getKnownAttributes().keySet()) {
				if (!attName.equals(getLabelName())) {
					double correlation = statistics.getQualityMeasurementsHandler().getCorrelation(attName);
					weights.setWeight(attName, Math.abs(correlation));
				}
			}
			return weights;
		}
		return null;
	}

	/**
	 * Only cost-sensitive production models carry a matrix; for any other model, or when none is
	 * stored, this returns null.
	 */
	public CostMatrix loadCostMatrix() throws RepositoryException, MalformedRepositoryLocationException {
		com.solrevex.operator.Model productionModel = loadProductionModel();
		if (productionModel != null && productionModel instanceof CostSensitiveModel) {
			CostSensitiveModel costSensitiveModel = (CostSensitiveModel) productionModel;
			return costSensitiveModel.getCostMatrix();
		}
		return null;
	}

	public com.solrevex.operator.Model loadProductionModel() throws RepositoryException, MalformedRepositoryLocationException {
		return (com.solrevex.operator.Model) loadResults(AnalyticsProcessResultHandlerPredict.ResultNames.PRODUCTION_MODEL);
	}

	/**
	 * Returns null when no input data name is stored or the entry is missing; a found entry is
	 * cast to IOObjectEntry and its data to ExampleSet.
	 */
	public ExampleSet loadInputData() throws MalformedRepositoryLocationException, RepositoryException {
		String inputDataName = settings.get(SETTING_INPUT_DATA, UNKNOWN_AUTHOR);
		if(! UNKNOWN_AUTHOR.equals(inputDataName)) {
			RepositoryLocation inputDataLocation = new RepositoryLocation(modelFolder, inputDataName);
			IOObjectEntry inputDataEntry = (IOObjectEntry) inputDataLocation.locateEntry();
			if(inputDataEntry != null) {
				return (ExampleSet) inputDataEntry.retrieveData(null);
			}
		}
		return null;
	}

	/**
	 * Loads the IOContainer representing the AutoModel result of this model.
	 */
	public IOContainer loadResults() {
		// Finds the analytics process whose key equals the stored model class; a repository
		// failure is logged and leaves no process, so null is returned.
		AnalyticsProcess analyticsProcess = null;
		String keyFromClass = getModelClass();
		try {
			AutoModelResults autoModelResults = ResultPersistence.loadAutoModelResults(modelFolder);
			List<AnalyticsProcess> allProcesses = autoModelResults.getAnalyticsProcesses();
			for (AnalyticsProcess ap : allProcesses) {
				if (ap.getKey().equals(keyFromClass)) {
					analyticsProcess = ap;
					break;
				}
			}
		} catch (MalformedRepositoryLocationException | RepositoryException e){
			LogService.getRoot().log(Level.WARNING, "Cannot load auto model results from repository: " + e.getMessage(), e);
		}

		IOContainer results = null;
		if (analyticsProcess != null) {
			try {
				// The process XML sits at <model class>/process below the main folder; it is
				// parsed, marked as generated by auto model, and attached to the analytics process
				// with its location before the results loader reads the remaining objects.
				RepositoryLocation processLocation = new RepositoryLocation(modelFolder, analyticsProcess.getKey() + "/process");
				ProcessEntry processEntry = (ProcessEntry) processLocation.locateEntry();
				String processXML = processEntry.retrieveXML();
				com.solrevex.Process process = new com.solrevex.Process(processXML);
				ProcessOriginProcessXMLFilter.setProcessOriginState(process, ProcessOriginProcessXMLFilter.ProcessOriginState.GENERATED_AUTOMODEL);
				analyticsProcess.setProcess(process);
				analyticsProcess.setStoredProcessLocation(processLocation);
				ResultsObjectsLoader resultsObjectsLoader = new ResultsObjectsLoader(modelFolder);
				results = resultsObjectsLoader.getResultsFromRepository(analyticsProcess);
			} catch (RepositoryException | MalformedRepositoryLocationException | XMLException | IOException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot load auto model results from repository: " + e.getMessage(), e);
			}
		}
		return results;
	}

	/**
	 * Unlike the public overload, this one lets repository exceptions propagate. It reads
	 * modelFolder/<key>/<result annotation> and returns null when no process matches, when the
	 * entry is missing, or when the entry is not an IOObjectEntry.
	 */
	private IOObject loadResults(AnalyticsProcessResultHandlerPredict.ResultNames resultName) throws MalformedRepositoryLocationException, RepositoryException {
		AnalyticsProcess analyticsProcess = null;
		String keyFromClass = getModelClass();
		AutoModelResults autoModelResults = ResultPersistence.loadAutoModelResults(modelFolder);
		List<AnalyticsProcess> allProcesses = autoModelResults.getAnalyticsProcesses();
		for (AnalyticsProcess ap : allProcesses) {
			if (ap.getKey().equals(keyFromClass)) {
				analyticsProcess = ap;
				break;
			}
		}
		if (analyticsProcess != null) {
			RepositoryLocation objectLocation = new RepositoryLocation(new RepositoryLocation(modelFolder, analyticsProcess.getKey()), resultName.getResultAnnotation());
			com.solrevex.repository.Entry objectEntry = objectLocation.locateEntry();
			if (objectEntry instanceof IOObjectEntry) {
				IOObjectEntry ioObjectEntry = (IOObjectEntry) objectEntry;
				return ioObjectEntry.retrieveData(null);
			}
		}
		return null;
	}

	/**
	 * Repository failures are logged and turn into a null result, as they do when no process key
	 * matches the model class.
	 */
	private AnalyticsProcess loadAnalyticsProcess() {
		AnalyticsProcess analyticsProcess = null;
		String keyFromClass = getModelClass();
		try {
			AutoModelResults autoModelResults = ResultPersistence.loadAutoModelResults(modelFolder);
			List<AnalyticsProcess> allProcesses = autoModelResults.getAnalyticsProcesses();
			for (AnalyticsProcess ap : allProcesses) {
				if (ap.getKey().equals(keyFromClass)) {
					analyticsProcess = ap;
					break;
				}
			}
		} catch (MalformedRepositoryLocationException | RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot load auto model process from repository: " + e.getMessage(), e);
		}
		return analyticsProcess;
	}

	/**
	 * Loads the same process XML as loadResults, but returns only the parsed process without
	 * attaching it to the analytics process or loading any results; any failure yields null.
	 */
	public com.solrevex.Process loadProcess() {
		AnalyticsProcess analyticsProcess = loadAnalyticsProcess();
		com.solrevex.Process process = null;
		if (analyticsProcess != null) {
			try {
				RepositoryLocation processLocation = new RepositoryLocation(modelFolder, analyticsProcess.getKey() + "/process");
				ProcessEntry processEntry = (ProcessEntry) processLocation.locateEntry();
				String processXML = processEntry.retrieveXML();
				process = new com.solrevex.Process(processXML);
				ProcessOriginProcessXMLFilter.setProcessOriginState(process, ProcessOriginProcessXMLFilter.ProcessOriginState.GENERATED_AUTOMODEL);
			} catch (RepositoryException | MalformedRepositoryLocationException | XMLException | IOException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot load auto model process from repository: " + e.getMessage(), e);
			}
		}
		return process;
	}

	/**
	 * Resolves the scoring process directly under the model-class subfolder, without looking up
	 * the analytics process, and tags it as generated by model ops instead of auto model. Returns
	 * null when the entry is missing or not a process, or when loading or parsing fails.
	 */
	public com.solrevex.Process getScoringProcess(AnalyticsProcess.ScoringType scoringType) {

		// load scoring process of a given process type from repository and return a RM process representation of it
		com.solrevex.Process process;
		try {
			RepositoryLocation actualModelFolder = new RepositoryLocation(modelFolder, getModelClass());
			RepositoryLocation scoringProcessLocation = new RepositoryLocation(actualModelFolder, scoringType.getProcessName());
			com.solrevex.repository.Entry scoringProcessEntryCandidate = scoringProcessLocation.locateEntry();

			// make sure we only check process entries
			if (!(scoringProcessEntryCandidate instanceof ProcessEntry)){
				return null;
			}

			ProcessEntry scoringProcessEntry = (ProcessEntry) scoringProcessEntryCandidate;
			String scoringProcessXML = scoringProcessEntry.retrieveXML();
			process = new com.solrevex.Process(scoringProcessXML);
			ProcessOriginProcessXMLFilter.setProcessOriginState(process, ProcessOriginProcessXMLFilter.ProcessOriginState.GENERATED_MODELOPS);

		}catch (MalformedRepositoryLocationException | RepositoryException | XMLException | IOException e){
			LogService.getRoot().log(Level.WARNING, "Cannot load scoring process (type: " + scoringType + ") for model " + getName() + ": " + e.getMessage(), e);
			return null;
		}
		return process;
	}

	/**
	 * Returns null when no class names are stored; otherwise the stored string is split on
	 * COLUMN_SEPARATOR into a sorted set. For example, "no", separator, "yes" gives {no, yes}.
	 */
	SortedSet<String> getClassNames(){
		String classNamesString = settings.get(SETTING_CLASS_NAMES, UNKNOWN_AUTHOR);
		if(UNKNOWN_AUTHOR.equals(classNamesString)){
			return null;
		}
		String[] classNamesArray = classNamesString.split(COLUMN_SEPARATOR);
		SortedSet<String> result = new TreeSet<>();
		Collections.addAll(result, classNamesArray);
		return result;
	}

	@Override
	public String toString(){
		return name + "(" + modelFolder + ")";
	}

	/**
	 * Writes the deployment results into the main folder first, because loadInputData reads the
	 * data back from there, then derives the settings that depend on that data.
	 */
	private void copyModelRepositoryEntries(DeploymentComponents deploymentComponents) throws RepositoryException, MalformedRepositoryLocationException, XMLException, IOException {
		// 1. write results to the model folder
		ResultsStorer resultsStorer = new ResultsStorer();
		resultsStorer.addResults(deploymentComponents.getAnalyticsProcess(), deploymentComponents.getAllResults());
		resultsStorer.store(deploymentComponents.getProcessModel(), modelFolder, false);

		// 2. instantiate important settings values from the input data and metadata
		ExampleSet inputData = loadInputData();
		String labelName = deploymentComponents.getProcessModel().getLabelName();
		SortedSet<String> classNames = null;
		// A cost matrix supplies the class names directly. Without one, only classification
		// processes with a label collect the distinct non-missing label values; the TreeSet sorts
		// and removes duplicates, so labels yes, no, yes and a missing value give {no, yes}.
		CostMatrix costMatrix = deploymentComponents.getProcessModel().getCostMatrix();
		if(costMatrix != null) {
			classNames = new TreeSet<>(costMatrix.getClasses());
		} else {
			if(AnalyticsProcess.ProcessType.CLASSIFICATION.equals(deploymentComponents.getAnalyticsProcess().getProcessType()) && labelName != null) {
				Attribute label = inputData.getAttributes().get(labelName);
				if(label != null){
					classNames = new TreeSet<>();
					for(Example example : inputData){
						double labelValue = example.getValue(label);
						if(!Double.isNaN(labelValue)){
							classNames.add(example.getValueAsString(label));
						}
					}
				}
			}
		}
		// An empty or null set writes no class names key, so getClassNames later returns null.
		if(classNames != null && classNames.size() > 0){
			StringBuilder classNameBuilder = new StringBuilder();
			boolean first = true;
			for(String className : classNames){
				if(!first){
					classNameBuilder.append(COLUMN_SEPARATOR);
				}
				classNameBuilder.append(className);
				first = false;
			}
			settings.put(SETTING_CLASS_NAMES, classNameBuilder.toString());
		}
		// The hash is stored even when classNames is null; in that case it covers only the columns
		// and the label.
		int hashCode = getDataHashCode(inputData, labelName, classNames);
		settings.put(SETTING_INPUT_DATA_HASH_CODE, hashCode);

		// 3. store the error calculated in the process as the pre-deployment quality
		IOContainer results = deploymentComponents.getAllResults();
		PerformanceVector performanceVector = null;
		try {
			// When the results hold no performance vector, the failure is logged and both error
			// settings stay unset, so their getters return NaN.
			performanceVector = results.get(PerformanceVector.class);
		} catch (MissingIOObjectException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot find performance vector containing training data in " +
					"deployment components: " + e.getMessage(), e);
		}
		if(performanceVector != null) {
			double error;
			double stdDev;
			if (AnalyticsProcess.ProcessType.CLASSIFICATION.equals(deploymentComponents.getAnalyticsProcess().getProcessType())) {
				// For classification, the first criterion is used and the error is 1 minus its
				// macro average; for example, 0.85 gives an error of 0.15.
				PerformanceCriterion pc = performanceVector.getCriterion(0);
				double value = pc.getMakroAverage();
				error = 1.0 - value;
				stdDev = pc.getMakroStandardDeviation();
			} else {
				// For other process types, the criterion is looked up by the name of a fresh
				// LenientRelativeError, and its macro average is stored as the error itself.
				LenientRelativeError relErrorPC = new LenientRelativeError();
				PerformanceCriterion pc = performanceVector.getCriterion(relErrorPC.getName());
				error = pc.getMakroAverage();
				stdDev = pc.getMakroStandardDeviation();
			}
			settings.put(SETTING_PREDEPLOYMENT_ERROR, error);
			settings.put(SETTING_PREDEPLOYMENT_STD_DEV, stdDev);
		}
	}

	/**
	 * Copies the original's "Auto Model Results", its input data entry and its model-class
	 * subfolder into this model's main folder, which must already exist as a Folder for the cast
	 * to succeed.
	 */
	private void copyModelRepositoryEntries(Model original) throws RepositoryException, MalformedRepositoryLocationException, XMLException, IOException {
		// Copy Auto Model Results
		Folder targetFolder = (Folder)getMainFolder().locateEntry();
		RepositoryLocation autoModelResultsLoc = new RepositoryLocation(original.getMainFolder(), "Auto Model Results");
    	RepositoryManager.getInstance(null).copy(autoModelResultsLoc, targetFolder, null);
		// Copy Input Data
		RepositoryLocation inputDataLoc = new RepositoryLocation(original.getMainFolder(), original.getSettings().get(SETTING_INPUT_DATA, ""));
    	RepositoryManager.getInstance(null).copy(inputDataLoc, targetFolder, null);
    	// Copy model folder of the original model
    	RepositoryManager.getInstance(null).copy(original.getModelFolder(), targetFolder, null);
		WebServicesHandler.updateLoggingParameters(this);
	}

	/**
	 * Calculates the hashcode of the column names and types, the label name and the class names
	 */
	private int getDataHashCode(ExampleSet inputData, String labelName, SortedSet<String> classNames){
		// Sorts the attribute names so that column order does not change the hash, then appends
		// each name with its type word, then the label, then the sorted class names, and takes
		// String.hashCode of the result. For example, a nominal a, a numerical b, label c and
		// classes {no, yes} give "anominalbnumericalcnoyes".
		SortedSet<String> attributeNames = new TreeSet<>();
		Map<String, String> attributeTypes = new HashMap<>();
		for(Attribute attribute : inputData.getAttributes()){
			String name = attribute.getName();
			attributeNames.add(name);
			if(attribute.isNominal()){
				attributeTypes.put(name, "nominal");
			} else if(attribute.isNumerical()){
				attributeTypes.put(name, "numerical");
			} else if(attribute.isDateTime()){
				attributeTypes.put(name, "date");
			} else {
				attributeTypes.put(name, "unknown");
			}
		}
		StringBuilder hashBuilder = new StringBuilder();
		for(String name : attributeNames){
			hashBuilder.append(name);
			hashBuilder.append(attributeTypes.get(name));
		}
		if(labelName != null){
			hashBuilder.append(labelName);
		}
		if(classNames != null) {
			for(String className : classNames){
				hashBuilder.append(className);
			}
		}
		return hashBuilder.toString().hashCode();
	}

	/**
	 * The only way to reach the private constructor; it reads existing settings and writes nothing
	 * to the repository.
	 */
	static Model loadModel(Deployment deployment, RepositoryLocation modelFolder){
		return new Model(deployment, modelFolder);
	}
}
