/*
 * Opens the connect-location wizard, registers the location it returns with
 * DeploymentLocationManager, and logs a usage entry describing that location.
 */
package com.solrevex.extension.mdm.gui.actions;

import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.DeploymentLocationManager;
import com.solrevex.extension.mdm.UsageStatistics;
import com.solrevex.extension.mdm.gui.locations.ConnectLocationWizard;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to connect a deployment location.
 */
public class ConnectDeploymentLocationAction extends AbstractAction {

    private static final long serialVersionUID = -2295328773921890685L;

    public ConnectDeploymentLocationAction() {
        super("Connect");
        putValue(SHORT_DESCRIPTION, "Connect to an already existing deployment location.");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ConnectLocationWizard connectLocationWizard = new ConnectLocationWizard(PluginInitModelSimulator.getMainApplicationFrame());
        connectLocationWizard.setVisible(true);
        // A null location means nothing was connected, so nothing is registered or logged.
        DeploymentLocation deploymentLocation = connectLocationWizard.getDeploymentLocation();
        if (deploymentLocation != null) {
            DeploymentLocationManager.getInstance().add(deploymentLocation);
            // The detail string packs three fields separated by |, for example
            // type=remote|monitored=true|email=false.
            UsageStatistics.logModelOpsAction(UsageStatistics.LOCATION_CONNECT,
                    "type=" +
                    (deploymentLocation.isRemote() ? "remote" : "local") +
                    "|monitored=" +
                    deploymentLocation.isMonitoring() +
                    "|email=" +
                    deploymentLocation.hasEmail());
        }
    }

}
