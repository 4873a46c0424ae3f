package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;
import com.altair.ks_engine.clients.KSEngineClients;
import com.altair.ks_engine.clients.KSEngineDataStatisticsClient;
import com.altair.ks_engine.clients.KSEngineWorkspaceDataClient;
import com.altair.ks_engine.clients.KSEngineWorkspacesClient;
import com.altair.ks_engine.util.KSEngineTools;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.altair.license.AltairLicenseException;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.StepLeaveException;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.tools.LicenseUsageTracker;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.recent.RecentDataManager;
import com.solrevex.storage.hdf5.IOTableHdf5Writer;
import com.solrevex.tools.belt.BeltConversionTools;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class LoadDataStepController implements InteractiveWizardStepController {

    public static final String KEY_WORKSPACE_NAME = "workspace_name";

    public static final String KEY_DATA_NAME = "data_name";

    public static final String KEY_DATA_ORIGIN = "repo_loc_absolute";
    private static final LicenseUsageTracker<LoadDataStepController> LICENSE_USAGE_TRACKER =
            new LicenseUsageTracker<>("SolreVexStudio",
                                      10);
    /**
     * Data of the decision tree step
     */
    private DecisionTreeConfiguration config;
    /**
     * Frontend for this step
     */
    private LoadDataStep loadDataStep;
    /**
     * Reference to wizard internals
     */
    private InteractiveWizardCallback wizardCallbacks;

    /**
     * Saves the given configuration for later use
     */
    @Override
    public void withConfiguration(WizardConfiguration configuration) {
        // Only a DecisionTreeConfiguration is accepted; any other type fails the cast.
        this.config = (DecisionTreeConfiguration)configuration;
    }

    @Override
    public DecisionTreeConfiguration getConfiguration() {
        return config;
    }

    @Override
    public void registerForFrontendStep(InteractiveWizardFrontendStep step) {
        this.loadDataStep = (LoadDataStep)step;
    }

    @Override
    public void registerWizardCallbacks(InteractiveWizardCallback wizardCallbacks) {
        this.wizardCallbacks = wizardCallbacks;
    }

    @Override
    public boolean canLeave(StepDirection stepDirection) {
        // Leaving is allowed in any direction only while the frontend holds valid data.
        return loadDataStep.isDataValid();
    }

    @Override
    public void performStepEnterAction(StepDirection stepDirection) {
        // The license is released on every entry and only required again when leaving forward, so
        // going back and forth never keeps it across a revisit of this step.
        LICENSE_USAGE_TRACKER.releaseLicense(this);

        // Usage is only logged while the main application window exists and is visible.
        if (ApplicationFrame.getApplicationFrame() != null && ApplicationFrame.getApplicationFrame().isVisible()) {
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_LOAD_DATA_ENTERED,
                    stepDirection.toString());
        }
        //dont restore data origin when coming backwards
        if (stepDirection == StepDirection.BACKWARDS) {
            // Coming back from a later step keeps the current selection instead of restoring the
            // stored origin.
            return;
        }

        // If we get here directly (and not via the welcome step),
        // we need to create a new workspace name as the initial value of the configuration
        if (stepDirection == StepDirection.START && getConfiguration().getWorkspaceName() == null) {
            try {
                // The name is "IDT " plus the current time in milliseconds.
                getConfiguration().setWorkspaceName("IDT " + System.currentTimeMillis());
            } catch (KSEngineWorkspaceInvalidNameException e) {
                // won't happen. The used name only consists of white-listed characters.
            }
        }
        //restore the last data entry selected in this configuration
        String dataOrigin = config.getDataOrigin();
        // With no stored origin there is nothing to restore and the frontend keeps its own state.
        if (dataOrigin != null) {
            try {
                RepositoryLocation repLoc = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(dataOrigin);
                loadDataStep.setRepoLoc(repLoc);
            } catch (MalformedRepositoryLocationException e) {
                //"remember last selection" only, so just show a warning message in case it could not be restored
                showUserMessage(InteractiveWizardPanel.MessageType.WARNING, () -> WizardTools.createErrorMessage("restore_from_origin", loadDataStep.getKey(), dataOrigin));
            }
        }
    }

    @Override
    public void performStepLeaveAction(StepDirection stepDirection) throws StepLeaveException {
        // only need to do anything when leaving forward
        if (stepDirection != StepDirection.FORWARDS){
            // Leaving backwards or in any other direction prepares nothing and takes no license.
            return;
        }

        KSEngineWorkspacesClient client = KSEngineClients.newWorkspacesClient();
        try {
            RepositoryLocation repositoryLocation = new RepositoryLocationBuilder().buildFromAbsoluteLocation(config.getDataOrigin());
            // create the new workspace
            if (!client.doesWorkspaceExist(config.getWorkspaceName())) {
                client.createWorkspace(config.getWorkspaceName(), false);
            }
            KSEngineWorkspaceDataClient idtData = KSEngineClients.newWorkspaceDataClient(config.getWorkspaceName());
            // locate the selected data entry and write its table to the workspace
            RepositoryLocation repLoc =
                    new RepositoryLocationBuilder().buildFromAbsoluteLocation(repositoryLocation.getAbsoluteLocation());
            Entry selectedEntry = repLoc.locateData();

            if (!(selectedEntry instanceof IOObjectEntry)) {
                throw new StepLeaveException("not_a_data_table", loadDataStep.getKey(),
                                             selectedEntry != null ? selectedEntry.getType() : null);
            }
            IOObjectEntry ioObjectEntry = (IOObjectEntry)selectedEntry;
            IOObject ioObject = ioObjectEntry.retrieveData(null);
            IOTable ioTable = BeltConversionTools.asIOTableOrNull(ioObject, null);
            // Data that cannot be converted to a table is rejected with its class name.
            if (ioTable == null) {
                throw new StepLeaveException("not_a_data_table", loadDataStep.getKey(),
                                             ioObject.getClass().getSimpleName());
            }
            // Lambdas cannot assign local variables, so errors travel out through these
            // references. errorReference serves both the label check and the write callback and is
            // read right after each.
            AtomicReference<Exception> errorReference = new AtomicReference<>(null);
            AtomicReference<String> blacklistedCharacter = new AtomicReference<>(null);
            AtomicReference<String> blacklistedColumn = new AtomicReference<>(null);
            Table dataTable = ioTable.getTable();
            // check labels
            dataTable.labels().forEach(label -> {
                try {
                    KSEngineTools.checkColumnNameValidity(label);
                } catch (KSEngineWorkspaceInvalidNameException e1) {
                    errorReference.set(e1);
                    blacklistedCharacter.set(e1.getForbiddenCharacter());
                    blacklistedColumn.set(e1.getName());
                }
            });
            Exception exception = errorReference.get();
            if (exception != null) {
                // track blacklisted character usage
                UsageStatisticsInteractivity.logInteractiveAnalysisError(UsageStatisticsInteractivity.IA_ERROR_BLACKLISTED_COLUMN,
                        blacklistedCharacter.get());
                throw new StepLeaveException("forbidden_column_name", loadDataStep.getKey(), blacklistedColumn.get(),
                        blacklistedCharacter.get());
            }
            // The supplier gives a random UUID as a fallback name for the stored data.
            String dataName = KSEngineTools.stripBlacklistedStorageCharacters(selectedEntry.getName(),
                    () -> UUID.randomUUID().toString());
            // The writer's IOException cannot leave the callback, so it is stored and checked
            // below instead of thrown.
            idtData.addDataToWorkspace(dataName, dataTable,
                    (table, targetPath) -> {
                        try {
                            new IOTableHdf5Writer(ioTable).write(targetPath);
                        } catch (IOException e1) {
                            errorReference.set(e1);
                        }
                    });
            exception = errorReference.get();
            if (exception != null) {
                UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IA_EXCEPTION_WORKSPACE_WRITE,
                        exception);
                throw new StepLeaveException("write_to_ks_workspace_error", loadDataStep.getKey(), exception,
                                             exception.getMessage());
            }

            // client to get chosen table's predictor column cardinalities
            KSEngineDataStatisticsClient statisticsClient = KSEngineClients.newDataStatisticsClient(config.getWorkspaceName());
            // set configuration name and remember data usage
            stepLeftWithData();

            List<Column> columns = dataTable.select().matchesPredicate((col, label) -> label.equals(config.getTargetColumn())).columns();
            // set or overwrite target column in case it doesn't fit the new potential target columns
            if (columns.isEmpty() || !Objects.equals(config.getDataName(),dataName)){
                config.setTargetColumn(null);
            }

            // If no column has the label role, the target stays null.
            if(config.getTargetColumn() == null) {
                // if label column exists, take first
                List<String> columnNamesWithLabelRole = dataTable.select().withMetaData(ColumnRole.LABEL).labels();
                if (!columnNamesWithLabelRole.isEmpty()) {
                    config.setTargetColumn(columnNamesWithLabelRole.get(0));
                }
            }

            config.setDataTable(dataTable);
            // get column cardinalities as column metadata for later usage
            config.setColumnCardinalityList(statisticsClient.getCardinalityForColumns(dataName));

            config.setDataName(dataName);
            // For data named "Iris" the model name becomes "Iris_Tree".
            config.setModelName(String.format("%s_%s", dataName, "Tree"));
        } catch (KSEngineWorkspaceException | RepositoryException | MalformedRepositoryLocationException e) {
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IA_EXCEPTION_PREPARE_WORKSPACE,
                    e);
            throw new StepLeaveException("prepare_ks_workspace_error", loadDataStep.getKey(), e, e.getMessage());
        }

        try {
            // The license is required last, only after the workspace and data were prepared; on
            // failure the step is not left and the error is logged under insufficient units.
            LICENSE_USAGE_TRACKER.requireLicense(this);
        } catch (AltairLicenseException e) {
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IA_EXCEPTION_INSUFFICIENT_UNITS,
                    e);
            throw new StepLeaveException("insufficient_units", loadDataStep.getKey(), e, e.getMessage());
        }
    }


    @Override
    public void resetStep() {}

    @Override
    public void freeResources() {
        // The license is released before the frontend frees its resources.
        LICENSE_USAGE_TRACKER.releaseLicense(this);
        loadDataStep.freeResources();
    }

    /**
     * Updates the message on the {@link LoadDataStep} frontend step through the callback.
     *
     * @param messageType
     *            Can be {@code null} for default
     * @param message
     *            the message to show
     */
    void showUserMessage(InteractiveWizardPanel.MessageType messageType, Supplier<String> message) {
        wizardCallbacks.showMessage(messageType, message);
    }

    /**
     * Lets the frontend step know that the used selection has been changed and resets the message and stepper buttons.
     */
    void selectionUpdated() {
        // A null type and a null message clear the current message.
        showUserMessage(null, null);
        // update stepper buttons for Next step
        wizardCallbacks.updateStepperButtons();
    }

    /**
     * Informs the wizard that the next step can now be activated.
     */
    void advanceToNextStep() {
        wizardCallbacks.advanceToNextStep();
    }

    /**
     * Sets all data from the repository location in this configuration. If {@code advanceToNextStep} is {@code true} moves the wizard to the next step.
     *
     * @param repositoryLocation
     *            the location set from the frontend step.
     * @param advanceToNextStep
     *            {@code true} if next step should be started now
     */
    void selectedRepositoryEntry(RepositoryLocation repositoryLocation, boolean advanceToNextStep) {
        // Only the absolute location is stored; the entry is not read until the step is left
        // forward.
        config.setDataOrigin(repositoryLocation.getAbsoluteLocation());
        selectionUpdated();
        if (advanceToNextStep) {
            advanceToNextStep();
        }
    }

    /**
     * Names the configuration after the selected entry and records the entry as recently used.
     */
    private void stepLeftWithData() throws MalformedRepositoryLocationException {
        RepositoryLocation repoLoc =
                new RepositoryLocationBuilder().buildFromAbsoluteLocation(config.getDataOrigin());
        config.setName(WizardTools.createGUILabel("name.title", repoLoc.getName()));
        RecentDataManager.INSTANCE.addDataUsage(repoLoc);
    }
}
