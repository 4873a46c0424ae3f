/*
 * Opens the new-location wizard and registers the location it returns. For a monitored location, a
 * worker first makes sure MDMLogging is initialized for it and adds the location there. Any
 * failure in that setup shows an error, deletes the location's settings and removes the location
 * from MDMLogging again. The done step registers the location with DeploymentLocationManager and
 * logs usage only when that setup did not fail, so an unmonitored location is always registered.
 */
package com.solrevex.extension.mdm.gui.actions;

import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.DeploymentLocationManager;
import com.solrevex.extension.mdm.UsageStatistics;
import com.solrevex.extension.mdm.gui.locations.NewLocationWizard;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Action to create a new deployment location.
 */
public class NewDeploymentLocationAction extends AbstractAction {

    private static final long serialVersionUID = -2295328773921890685L;

    public NewDeploymentLocationAction() {
        super("New");
        putValue(SHORT_DESCRIPTION, "Create a new location for deployments.");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NewLocationWizard newLocationWizard = new NewLocationWizard(PluginInitModelSimulator.getMainApplicationFrame());
        newLocationWizard.setVisible(true);
        DeploymentLocation deploymentLocation = newLocationWizard.getDeploymentLocation();
        if (deploymentLocation != null) {
            MultiSwingWorker<Void, Void> newLocationWorker = new MultiSwingWorker<Void, Void>() {

                // Set only by the logging setup's catch. done reads it to decide whether the
                // location is registered.
                private boolean initFailed = false;

                @Override
                protected Void doInBackground() {
                    if (deploymentLocation.isMonitoring()) {
                        try {
                            // init runs only when the check reports the location as not yet
                            // initialized, so an existing logging setup is reused.
                            boolean initialized = MDMLogging.getInstance().checkIfInitialized(deploymentLocation);
                            if (!initialized) {
                                MDMLogging.getInstance().init(deploymentLocation);
                            }
                            MDMLogging.getInstance().addDeploymentLocation(deploymentLocation);
                        } catch (Throwable ex) {
                            LogService.getRoot().log(Level.SEVERE, "Problems with logging: " + ex.getMessage(), ex);
                            // The message dialog is handed to the Swing event queue through
                            // invokeLater rather than shown inside the background step.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Problem with logging initialization: " + ex.getMessage(), "Problem with Logging", JOptionPane.ERROR_MESSAGE));
                            initFailed = true;
                        }
                    }

                    // Undoes the setup: the settings are always deleted, and removal from
                    // MDMLogging is tried for monitored locations. Failures during that removal
                    // are only logged.
                    if (initFailed) {
                        deploymentLocation.deleteSettings();
                        if (deploymentLocation.isMonitoring()) {
                            try {
                                MDMLogging.getInstance().removeDeploymentLocation(deploymentLocation);
                            } catch (Throwable ex) {
                                LogService.getRoot().log(Level.WARNING, "Problems when cleaning up failed deployment location: " + ex.getMessage(), ex);
                            }
                        }
                    }

                    return null;
                }

                @Override
                public void done() {
                    // A failed location is never added to the manager. The usage detail uses the
                    // same type, monitored and email format as the connect action.
                    if (!initFailed) {
                        DeploymentLocationManager.getInstance().add(deploymentLocation);
                        UsageStatistics.logModelOpsAction(UsageStatistics.LOCATION_NEW, "type=" + (deploymentLocation.isRemote() ? "remote" : "local") + "|monitored=" + deploymentLocation.isMonitoring() + "|email=" + deploymentLocation.hasEmail());
                    }
                }
            };
            newLocationWorker.execute();
        }
    }

}
