/*
 * Manages one deployment kept in a repository folder that holds a settings store and one subfolder
 * per model, each named by a random UUID. Instances come from createNewDeployment, which seeds
 * fresh settings, or from loadDeployment, which reads the existing ones. Model queries load every
 * subfolder through Model.loadModel and group the models by status. Adding or copying a model
 * creates a new subfolder and, for monitoring locations, registers the model with MDMLogging. The
 * stored flags for active state, active model and input-data hash are shared by all methods, and
 * activation keeps the alert scheduler and the scoring control process in step.
 */
package com.solrevex.extension.mdm;

import com.solrevex.extension.mdm.logging.LoggingException;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.mdm.services.AlertsHandler;
import com.solrevex.extension.mdm.services.WebServicesHandler;
import com.solrevex.extension.mdm.tools.Settings;
import com.solrevex.extension.modelsimulator.modelwizard.DeploymentComponents;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;
import java.util.logging.Level;

public class Deployment {

    /**
     * Name of the settings store that both constructors open under the deployment's repository
     * location.
     */
    private static final String SETTINGS_NAME = "Settings";

    /**
     * Fallback for missing settings. checkIfModelsExist also writes this same text into the
     * input-data hash key as a reset marker, which makes checkCompatibility treat the next model
     * as the first one.
     */
    private static final String UNKNOWN_SETTING_VALUE = "UNKNOWN";

    private static final String SETTING_DEPLOYMENT_ID = "deployment_id";

    private static final String SETTING_ACTIVE = "active";

    private static final String SETTING_MODEL_TYPE = "model_type";

    private static final String SETTING_HAS_ACTIVE_MODEL = "has_active_model";

    /**
     * Holds the input-data hash of the first compatible model, or the marker text after a reset;
     * checkCompatibility compares later models against it.
     */
    private static final String SETTING_INPUT_DATA_HASH_CODE = "input_data_hash_code";


    private DeploymentLocation deploymentLocation;

    private RepositoryLocation repositoryLocation;

    private Settings settings;

    /**
     * Used only by createNewDeployment. It seeds the settings with an inactive state, a fresh
     * random deployment ID, the model type's enum name and no active model. The type is stored via
     * toString so that getModelType can map it back with valueOf.
     */
    private Deployment(DeploymentLocation deploymentLocation, RepositoryLocation repositoryLocation, AnalyticsProcess.ProcessType modelType) {
        this.deploymentLocation = deploymentLocation;
        this.repositoryLocation = repositoryLocation;
        // create deployment settings
        settings = new Settings(this.repositoryLocation, SETTINGS_NAME);
        settings.put(SETTING_ACTIVE, false);

        settings.put(SETTING_DEPLOYMENT_ID, UUID.randomUUID().toString());
        settings.put(SETTING_MODEL_TYPE, modelType.toString());
        settings.put(SETTING_HAS_ACTIVE_MODEL, false);
    }

    /**
     * Used only by loadDeployment. It writes nothing, so every value comes from what the settings
     * store already holds for this location.
     */
    private Deployment(DeploymentLocation deploymentLocation, RepositoryLocation repositoryLocation) {
        this.deploymentLocation = deploymentLocation;
        this.repositoryLocation = repositoryLocation;
        // load deployment settings
        settings = new Settings(this.repositoryLocation, SETTINGS_NAME);
    }

    public String getID() {
        // The second argument is the fallback, so a newly generated UUID is returned when no ID is
        // stored.
        return settings.get(SETTING_DEPLOYMENT_ID, UUID.randomUUID().toString());
    }

    public DeploymentLocation getDeploymentLocation() {
        return deploymentLocation;
    }

    public String getName() {
        return repositoryLocation.getName();
    }

    public RepositoryLocation getRepositoryLocation() {
        return repositoryLocation;
    }

    public boolean isActive() {
        // Falls back to true when no active flag is stored, so a deployment without this setting
        // counts as active.
        return settings.getBoolean(SETTING_ACTIVE, true);
    }

    public void setActive(boolean active) throws RepositoryException, MalformedRepositoryLocationException {
        // The flag is stored before the alerts are touched, so the scheduler and scoring-control
        // code below sees the new state. Activating registers every stored alert with the
        // scheduler and then refreshes them all; deactivating only removes the scheduler entries.
        // Scoring-control failures are logged, but failures from loading alerts or from scheduler
        // calls propagate after the flag has already changed.
        settings.put(SETTING_ACTIVE, active);
        List<Alert> alerts = loadAlerts();
        if (active) {
            for (Alert alert : alerts) {
                AlertsHandler.addSchedulerEntry(this, alert);
            }
            Alert.updateAllAlerts(this, alerts);
        } else {
            for (Alert alert : alerts) {
                AlertsHandler.deleteSchedulerEntry(this, alert);
            }
        }
        try {
            WebServicesHandler.updateScoringControlProcess(this);
        } catch (OperatorCreationException | MalformedRepositoryLocationException | RepositoryException ex) {
            LogService.getRoot().log(Level.WARNING, "Update of the scoring control process failed: " + ex.getMessage(), ex);
        }
        // Records the new state as the text "true" or "false".
        UsageStatistics.logModelOpsAction(UsageStatistics.ACTIVATE_DEPLOYMENT, Boolean.toString(active));
    }

    public void setInputDataHashCode(int hashCode) {
        // Overwrites the stored hash directly, without the first-model handling done in
        // checkCompatibility.
        settings.put(SETTING_INPUT_DATA_HASH_CODE, hashCode);
    }

    public int getInputDataHashCode() {
        // Returns -1 when nothing is stored; checkCompatibility treats -1 as a signal to skip the
        // input-data comparison.
        return settings.getInt(SETTING_INPUT_DATA_HASH_CODE, -1);
    }

    public AnalyticsProcess.ProcessType getModelType() {
        // A missing type maps to null rather than an exception. A stored value is converted back
        // with valueOf, which throws IllegalArgumentException for a name that matches no constant.
        String modelTypeString = settings.get(SETTING_MODEL_TYPE, UNKNOWN_SETTING_VALUE);
        if (UNKNOWN_SETTING_VALUE.equals(modelTypeString)) {
            return null;
        } else {
            return AnalyticsProcess.ProcessType.valueOf(modelTypeString);
        }
    }

    public String getModelTypeAsString() {
        AnalyticsProcess.ProcessType modelType = getModelType();
        String modelTypeString = modelType == null ? UNKNOWN_SETTING_VALUE : modelType.toString();
        // Keeps the first character and lower-cases the rest. For example, CLASSIFICATION becomes
        // "Classification" and a missing type gives "Unknown".
        return modelTypeString.substring(0, 1) + modelTypeString.substring(1, modelTypeString.length()).toLowerCase();
    }


    /**
     * Returns the number of models that are deployed for this deployment (this includes active models, challengers, and
     * inactive models).
     *
     * @return the number of deployed models
     */
    public int getNumberOfModels() throws RepositoryException {
        // Each model lives in its own subfolder of the deployment folder, so the subfolder count
        // is the model count. An unreachable remote repository raises an exception instead of
        // returning a count, while a missing deployment folder gives 0.
        Repository repository = repositoryLocation.getRepository();
        if((repository instanceof RemoteRepository) && !((RemoteRepository) repository).isReachable()) {
            throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
        }
        Folder parentFolder = (Folder) repositoryLocation.locateEntry();
        if (parentFolder != null) {
            List<Folder> modelFolders = parentFolder.getSubfolders();
            return modelFolders.size();
        }
        return 0;
    }

    public boolean hasActiveModel() {
        // Reads only the stored flag, which falls back to false when unset.
        return settings.getBoolean(SETTING_HAS_ACTIVE_MODEL, false);
    }

    public Model getActiveModel() throws RepositoryException {
        Repository repository = repositoryLocation.getRepository();
        if((repository instanceof RemoteRepository) && !((RemoteRepository) repository).isReachable()) {
            throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
        }
        // Unlike getModels, a missing deployment folder is an error here, while a folder with no
        // active model gives null. Models are loaded one at a time and the scan stops at the first
        // ACTIVE one.
        Folder parentFolder = (Folder) repositoryLocation.locateEntry();
        if (parentFolder != null) {
            List<Folder> modelFolders = parentFolder.getSubfolders();
            for (Folder folder : modelFolders) {
                Model model = Model.loadModel(this, folder.getLocation());
                if (Model.Status.ACTIVE.equals(model.getStatus())) {
                    return model;
                }
            }
            return null;
        }
        throw new RepositoryException("Cannot load parent folder for active model.");
    }

    public List<Model> getModels() throws RepositoryException {
        // Separate lists per status let the result be assembled in a fixed group order.
        List<Model> activeModels = new LinkedList<>();
        List<Model> challengerModels = new LinkedList<>();
        List<Model> inactiveModels = new LinkedList<>();
        Repository repository = repositoryLocation.getRepository();
        if((repository instanceof RemoteRepository) && !((RemoteRepository) repository).isReachable()) {
            throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
        }
        Folder parentFolder = (Folder) repositoryLocation.locateEntry();
        if (parentFolder != null) {
            List<Folder> modelFolders = parentFolder.getSubfolders();
            for (Folder folder : modelFolders) {
                Model model = Model.loadModel(this, folder.getLocation());
                // A status other than these three cases puts the model in no list, so it is left
                // out of the result.
                switch (model.getStatus()) {
                    case ACTIVE:
                        activeModels.add(model);
                        break;
                    case CHALLENGER:
                        challengerModels.add(model);
                        break;
                    case INACTIVE:
                        inactiveModels.add(model);
                        break;
                }
            }
        }
        // ensure that models are returned always in the same order (active, challengers, inactive models) and sorted by name
        Comparator<Model> modelComparator = Comparator.comparing(Model::getName);
        activeModels.sort(modelComparator);
        challengerModels.sort(modelComparator);
        inactiveModels.sort(modelComparator);
        // Example: active B, challengers D and A, inactive C give [B, A, D, C]. When the
        // deployment folder is missing, the result is an empty list.
        List<Model> result = new LinkedList<>();
        result.addAll(activeModels);
        result.addAll(challengerModels);
        result.addAll(inactiveModels);
        return result;
    }

    public Model getModelByID(String uuid) throws RepositoryException {
        // Reloads every model through getModels on each call and returns null when no ID matches.
        for (Model model : getModels()) {
            if (model.getID().equals(uuid)) {
                return model;
            }
        }
        return null;
    }

    public boolean canBeActivated() {
        // Depends only on the stored flag, not on a fresh scan of the models; checkForActiveModel
        // refreshes that flag from the repository.
        return hasActiveModel();
    }

    public void changeToActive(Model newActiveModel) throws RepositoryException {
        // Only the first ACTIVE model found is demoted to CHALLENGER; then the new model is set
        // ACTIVE and the flag is stored. Because getModels lists active models first, sorted by
        // name, the demoted model is the one with the lowest name.
        Model previouslyActive = null;
        List<Model> allModels = getModels();
        for (Model model : allModels) {
            if (Model.Status.ACTIVE.equals(model.getStatus())) {
                previouslyActive = model;
                break;
            }
        }
        if (previouslyActive != null) {
            previouslyActive.setStatus(Model.Status.CHALLENGER);
        }
        newActiveModel.setStatus(Model.Status.ACTIVE);
        settings.put(SETTING_HAS_ACTIVE_MODEL, true);
    }

    void forgetActiveModel() {
        // Clears only the stored flag; no model's status changes.
        settings.put(SETTING_HAS_ACTIVE_MODEL, false);
    }

    public void checkForActiveModel() throws RepositoryException {
        // Recomputes the flag by scanning the repository, so it fails with the same exceptions as
        // getActiveModel.
        settings.put(SETTING_HAS_ACTIVE_MODEL, getActiveModel() != null);
    }

    void checkIfModelsExist() throws RepositoryException {
        // When the last model is gone, the stored hash is reset to the marker text. The next added
        // model then passes checkCompatibility as a first model, and its hash is stored afresh.
        if (getNumberOfModels() == 0) {
            settings.put(SETTING_HAS_ACTIVE_MODEL, false);
            settings.put(SETTING_INPUT_DATA_HASH_CODE, "UNKNOWN");
            // clean up tables in logging tables
            if (getDeploymentLocation().isMonitoring()) {
                try {
                    MDMLogging.getInstance().cleanDeployment(this);
                } catch (LoggingException | SQLException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot clean up deployment in logging tables after last model has been deleted: " + e.getMessage(), e);
                }
            }
        }
        // Runs whether or not models remain; any Throwable from the update is logged and
        // swallowed.
        try {
            WebServicesHandler.updateScoringControlProcess(this);
        } catch (Throwable ex) {
            LogService.getRoot().log(Level.WARNING, "Update of the scoring control process failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates and adds a new model to this deployment. This method creates a repository folder for the model.  <br/>
     * This method also checks, whether the new model is compatible with this deployment. The new model is incompatible if either the model types are different
     * or its training data is different.
     *
     * @param name                  the name of the new model
     * @param description           the description of the new model
     * @param deploymentComponents the components of the deployed model
     * @return a {@link DeploymentResult}, whether the model has been deployed successfully, and an error message on failure.
     */
    DeploymentResult addModel(String name, String description, DeploymentComponents deploymentComponents) {

        // check if no models have been added yet
        int numberOfExistingModels;
        // The count is taken before the new folder is created, so a value of 0 means the new model
        // is the first one.
        try {
            numberOfExistingModels = getNumberOfModels();
        } catch (RepositoryException e) {
            return new DeploymentResult(false, null, e.getMessage());
        }

        String modelID = UUID.randomUUID().toString();
        String errorMessage = null;

        // create repository folder for model
        RepositoryLocation modelFolder = null;
        try {
            // The folder is named after a new random UUID, which also becomes the model's ID.
            modelFolder = new RepositoryLocation(repositoryLocation, modelID);
            modelFolder.createFoldersRecursively();
        } catch (MalformedRepositoryLocationException | RepositoryException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot create new model folder in repository: " + e.getMessage(), e);
            errorMessage = e.getMessage();
        }
        if (modelFolder != null) {

            // create the model in the new folder
            Model newModel = null;
            try {
                newModel = new Model(modelID, this, name, description, deploymentComponents, modelFolder);
            } catch (RepositoryException | XMLException | IOException | MalformedRepositoryLocationException e) {
                LogService.getRoot().log(Level.WARNING, "Cannot store modeling results for deployed model: " + e.getMessage(), e);
                errorMessage = e.getMessage();
            }
            if (newModel != null) {

                // The check runs only after the model has been stored in its folder. On rejection,
                // the result still carries the model together with the reason text.
                String compatibilityCheckResult = checkCompatibility(newModel);
                if (compatibilityCheckResult == null) {

                    // the first model becomes active
                    if (numberOfExistingModels == 0) {
                        newModel.setStatus(Model.Status.ACTIVE);
                    }

                    // add model to logging table
                    if (newModel.getDeployment().getDeploymentLocation().isMonitoring()) {
                        try {
                            // A logging failure turns the result into a failure even though the
                            // model already exists in the repository.
                            MDMLogging.getInstance().addModel(newModel);
                        } catch (SQLException | LoggingException e) {
                            LogService.getRoot().log(Level.WARNING, "Problems with logging to DB: " + e.getMessage(), e);
                            return new DeploymentResult(false, newModel, e.getMessage());
                        }
                    }

                    // everything is fine
                    return new DeploymentResult(true, newModel, null);
                } else {
                    return new DeploymentResult(false, newModel, compatibilityCheckResult);
                }
            } else {
                return new DeploymentResult(false, null, errorMessage);
            }
        } else {
            return new DeploymentResult(false, null, errorMessage);
        }
    }

    /**
     * Copies an existing model into a new UUID-named folder of this deployment. Unlike addModel,
     * it runs no compatibility check and never makes the copy active.
     */
    public DeploymentResult copyModel(Model original) {

        String modelID = UUID.randomUUID().toString();
        RepositoryLocation modelFolder = null;
        String errorMessage = null;

        // create repository folder for model
        try {
            modelFolder = new RepositoryLocation(repositoryLocation, modelID);
            modelFolder.createFoldersRecursively();
        } catch (MalformedRepositoryLocationException | RepositoryException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot create new model folder in repository: " + e.getMessage(), e);
            errorMessage = e.getMessage();
        }
        if (modelFolder != null) {

            // create the copy in the new folder
            Model newModel = null;
            try {
                newModel = new Model(modelID, this, original, modelFolder);
            } catch (RepositoryException | XMLException | IOException | MalformedRepositoryLocationException e) {
                LogService.getRoot().log(Level.WARNING, "Cannot store modeling results for deployed model: " + e.getMessage(), e);
                errorMessage = e.getMessage();
            }
            if (newModel != null) {

                // add model to logging table
                if (newModel.getDeployment().getDeploymentLocation().isMonitoring()) {
                    try {
                        MDMLogging.getInstance().addModel(newModel);
                    } catch (SQLException | LoggingException e) {
                        LogService.getRoot().log(Level.WARNING, "Problems with logging to DB: " + e.getMessage(), e);
                        return new DeploymentResult(false, newModel, e.getMessage());
                    }
                }

                // everything is fine
                return new DeploymentResult(true, newModel, null);
            } else {
                return new DeploymentResult(false, null, errorMessage);
            }
        } else {
            return new DeploymentResult(false, null, errorMessage);
        }
    }

    public void delete() throws RepositoryException, MalformedRepositoryLocationException {
        // Deactivating first removes the alerts' scheduler entries and updates the scoring control
        // process before the models disappear.
        if (isActive()) {
            setActive(false);
        }
        // delete all models
        for (Model model : getModels()) {
            model.delete();
        }
        // delete web services
        WebServicesHandler.deleteWebServices(this);
        // delete deployment folder
        try {
            Entry deploymentEntry = repositoryLocation.locateEntry();
            if (deploymentEntry != null) {
                deploymentEntry.delete();
            }
        } catch (Throwable e) {
            LogService.getRoot().log(Level.WARNING, "Cannot delete deployment from location: " + e.getMessage(), e);
        }
        // remove deployment entries from logging tables
        if (deploymentLocation.isMonitoring()) {
            try {
                MDMLogging.getInstance().removeDeployment(this);
            } catch (Throwable e) {
                LogService.getRoot().log(Level.WARNING, "Cannot delete deployment from logging tables: " + e.getMessage(), e);
            }
        }
    }

    public void addAlert(Alert alert) throws RepositoryException {
        Alert.addAlert(this, alert);
    }

    public void deleteAlert(Alert alert) throws RepositoryException, MalformedRepositoryLocationException {
        // Scheduler entries exist only while the deployment is active, because setActive adds them
        // on activation and removes them on deactivation.
        if (isActive()) {
            AlertsHandler.deleteSchedulerEntry(this, alert);
        }
        Alert.deleteAlert(this, alert);
        // Notifications raised by the alert are cleared after the alert itself has been deleted.
        clearAlertNotificationsForID(alert.getId());
    }

    public List<Alert> loadAlerts() throws RepositoryException {
        return Alert.loadAlerts(this);
    }

    public int addAlertNotification(String alertID, String reason, Date triggerDate) throws RepositoryException {
        return AlertNotification.addAlertNotification(this, alertID, reason, triggerDate);
    }

    public int getNumberOfAlertNotifications() throws RepositoryException {
        return AlertNotification.getNumberOfAlertNotifications(this);
    }

    public List<AlertNotification> loadAlertNotifications() throws RepositoryException {
        return AlertNotification.loadNotifications(this);
    }

    public void clearAlertNotifications() throws RepositoryException {
        AlertNotification.clearAlertNotifications(this);
    }

    public void clearAlertNotificationsForID(String id) throws RepositoryException {
        AlertNotification.clearAlertNotificationsForID(this, id);
    }

    public SortedSet<String> getClassNames() throws RepositoryException {
        // class names are only returned for classification deployments
        if (AnalyticsProcess.ProcessType.CLASSIFICATION.equals(getModelType())) {
            // Class names come from the first model in getModels order, which is an active model
            // when one exists. With no models, null is returned, as it is for other model types.
            List<Model> models = getModels();
            if (models.size() > 0) {
                return models.get(0).getClassNames();
            }
            return null;
        }
        return null;
    }

    @Override
    public String toString() {
        // Shows the deployment by its repository location name, as getName does.
        return getName();
    }

    /**
     * Validates, whether a new model is compatible with this deployment. A model in this deployment must be of the same model type
     * and be built from the same input data.
     *
     * @param newModel a new model that has just been added to this deployment
     * @return a string describing why the model is incompatible with this deployment, or <code>null</code> if the model is
     * compatible
     */
    private synchronized String checkCompatibility(Model newModel) {

        // on the first model store its input data hash code, initialize the logging db, and return null (all good)
        String inputDataFromSettings = settings.get(SETTING_INPUT_DATA_HASH_CODE, UNKNOWN_SETTING_VALUE);
        // The marker means no first model has been recorded, either for a new deployment or after
        // checkIfModelsExist reset it.
        if (UNKNOWN_SETTING_VALUE.equals(inputDataFromSettings)) {

            // Because the method is synchronized, only one thread at a time can read and write the
            // hash here for a given instance, so two concurrent adds cannot both take this
            // first-model branch.
            settings.put(SETTING_INPUT_DATA_HASH_CODE, newModel.getInputDataHashCode());

            // For monitoring locations, the logging database is seeded from the first model. A
            // failure there is only logged, and the model still counts as compatible.
            if (getDeploymentLocation().isMonitoring()) {
                try {
                    MDMLogging.getInstance().initializeFirstModel(newModel);
                } catch (LoggingException | SQLException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot store classes and attribtue names: " + e.getMessage(), e);
                }
            }
            return null;
        }

        // not first model -> must be of the same model type
        String modelTypeFromSettings = settings.get(SETTING_MODEL_TYPE, UNKNOWN_SETTING_VALUE);
        // The model type is checked before the input data. valueOf throws for the marker text, so
        // this step needs a stored type, such as the one createNewDeployment writes.
        boolean sameModelType = AnalyticsProcess.ProcessType.valueOf(modelTypeFromSettings).equals(newModel.getModelType());
        if (!sameModelType) {
            return "New model has a different model type than this deployment.";
        }

        // training input data must be the same
        int inputDataHashCode = settings.getInt(SETTING_INPUT_DATA_HASH_CODE, -1);
        // Example: with a stored hash of 12345, a new model with hash 12345 passes and one with
        // hash 678 is rejected. A stored -1 skips this comparison entirely.
        if (inputDataHashCode != -1) {
            boolean sameInputData = inputDataHashCode == newModel.getInputDataHashCode();
            if (!sameInputData) {
                return "New model has been trained on input data which is incompatible to " +
                        "existing models.";
            }
        }

        // Reached only when the type matches and the input data either matches or could not be
        // compared.
        return null;
    }


    /**
     * Factory method for creating a new deployment. This does not handle the creation of folders on disk and in the repository!
     */
    static Deployment createNewDeployment(DeploymentLocation deploymentLocation, RepositoryLocation repositoryLocation, AnalyticsProcess.ProcessType modelType) {
        // creates and returns a new Deployment object
        return new Deployment(deploymentLocation, repositoryLocation, modelType);
    }

    /**
     * Factory method for loading an existing deployment from the repository.
     */
    public static Deployment loadDeployment(DeploymentLocation deploymentLocation, RepositoryLocation repositoryLocation) {
        // creates and returns a new Deployment object
        return new Deployment(deploymentLocation, repositoryLocation);
    }

}
