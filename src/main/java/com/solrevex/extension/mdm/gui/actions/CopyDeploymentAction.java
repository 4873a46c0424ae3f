/*
 * Copies a deployment into a new deployment chosen in CopyDeploymentWizard. Once the wizard
 * returns a finished deployment, a worker copies each model of the source into it and copies the
 * source's Alerts entry into the target folder. It then carries over the input data hash code and
 * calls checkForActiveModel and updateScoringControlProcess on the copy. Any failure deletes the
 * copy, and the done step reports the failure and switches MainPanel from the loading view back to
 * the overview.
 */
package com.solrevex.extension.mdm.gui.actions;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentResult;
import com.solrevex.extension.mdm.Model;
import com.solrevex.extension.mdm.UsageStatistics;
import com.solrevex.extension.mdm.gui.CopyDeploymentWizard;
import com.solrevex.extension.mdm.gui.MainPanel;
import com.solrevex.extension.mdm.services.WebServicesHandler;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action to copy a deployment.
 */
public class CopyDeploymentAction extends AbstractAction {

    private static final long serialVersionUID = -2295328773921890685L;

    /**
     * The source deployment, whose models, Alerts entry and input data hash code are copied.
     */
    private Deployment deployment;

    public CopyDeploymentAction(Deployment deployment) {
        super("Copy");
        putValue(SHORT_DESCRIPTION, "Copies the deployment to different deployment location.");
        this.deployment = deployment;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CopyDeploymentWizard copyDeploymentWizard = new CopyDeploymentWizard(PluginInitModelSimulator.getMainApplicationFrame(), deployment);
        copyDeploymentWizard.setVisible(true);
        Deployment copyDeployment = null;
        // The wizard's deployment is used only when the wizard reports finished. Otherwise
        // copyDeployment stays null and nothing runs.
        if (copyDeploymentWizard.isFinished()) {
            copyDeployment = copyDeploymentWizard.getDeployment();
        }
        if (copyDeployment != null) {
            // Logged before the copy runs, so failed copies are counted too. The detail is the
            // source's model type name.
            UsageStatistics.logModelOpsAction(UsageStatistics.DEPLOYMENT_COPY, deployment.getModelType().name());
            MainPanel.getSingleton().showLoading("Copy Deployment...");

            // An effectively final reference so the anonymous worker can use the copy.
            final Deployment finalCopyDeployment = copyDeployment;
            MultiSwingWorker<Void, Void> copyWorker = new MultiSwingWorker<Void, Void>() {

                private Throwable exception = null;

                @Override
                protected Void doInBackground() {
                    try {
                        //copy the models from old-deployment to the new one
                        List<Model> models = deployment.getModels();
                        // A null model list skips model copying. The first unsuccessful copy
                        // throws, so later models are not copied and the catch below takes over.
                        if (models != null) {
                            for (Model model : models) {
                                DeploymentResult deploymentResult = finalCopyDeployment.copyModel(model);
                                if (!deploymentResult.wasSuccessful()) {
                                    throw new Exception("Copying of model not successful: " + deploymentResult.getErrorMessage());
                                }
                            }
                        }
                        // Resolves the copy's repository location to its folder. Alerts is
                        // addressed as a child of the source location and copied into that folder.
                        Folder targetFolder = (Folder) finalCopyDeployment.getRepositoryLocation().locateEntry();
                        RepositoryLocation alertsLoc = new RepositoryLocation(deployment.getRepositoryLocation(), "Alerts");
                        RepositoryManager.getInstance(null).copy(alertsLoc, targetFolder, null);
                        // These steps run only after all models and the alerts were copied.
                        finalCopyDeployment.setInputDataHashCode(deployment.getInputDataHashCode());
                        finalCopyDeployment.checkForActiveModel();
                        WebServicesHandler.updateScoringControlProcess(finalCopyDeployment);
                    } catch (Throwable e) {
                        LogService.getRoot().log(Level.WARNING, "Cannot copy deployment: " + e.getMessage(), e);
                        exception = e;
                    }

                    // On failure the partly filled copy is deleted. If the deletion itself fails,
                    // only a stack trace is printed and the copy remains.
                    if (exception != null) {
                        try {
                            finalCopyDeployment.delete();
                        } catch (RepositoryException | MalformedRepositoryLocationException e1) {
                            e1.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                public void done() {
                    if (exception != null) {
                        JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Cannot copy deployment. Reason:\n" + exception.getMessage());
                    }
                    // Runs on success and failure alike, replacing the loading view shown before
                    // the worker started.
                    MainPanel.getSingleton().showOverview();
                }
            };
            copyWorker.execute();
        }
    }

}
