/*
 * Logs the user out of the cloud on a non-cancelable background progress thread. It unloads the
 * cloud repositories, stops monitoring, logs out the cloud client, removes the wallet entry for
 * the account at the orchestration URL, and then registers a new CloudRepository named "Cloud
 * Repository".
 */
package com.solrevex.extension.cloudexecution.gui.actions;

import com.solrevex.extension.cloudexecution.gui.monitoring.controller.MonitoringController;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.gui.security.Wallet;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.RepositoryManager;

import java.awt.event.ActionEvent;

public class LogoutAction extends ResourceAction {

    private static final long serialVersionUID = 1L;

    /**
     * Create the logout action.
     *
     * @param i18nKey
     *            denotes i18n String in solrevex.properties
     */
    public LogoutAction(String i18nKey) {
        super(i18nKey);
        setCondition(2, 0);
    }

    /**
     * Create the logout action with the given icon size and i18n arguments.
     */
    public LogoutAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
        // Same as the single-key constructor, with a choice of icon size and arguments for the
        // i18n text.
        super(smallIcon, i18nKey, i18nArgs);
        setCondition(2, 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ProgressThread logoutProgressThread = new ProgressThread("cloud.logout") {

            @Override
            public void run() {

                getProgressListener().setTotal(100);

                // clean up cloud repositories
                getProgressListener().setCompleted(10);
                // Repositories are unloaded before monitoring and the client session are shut
                // down.
                CloudRepository.unloadCloudRepositories();

                // stop monitoring
                getProgressListener().setCompleted(40);
                MonitoringController.INSTANCE.logout();

                // logout from cloud
                getProgressListener().setCompleted(80);
                CloudClient.INSTANCE.logout();

                // Removes the stored wallet entry keyed by the account label and the orchestration
                // URL.
                Wallet.getInstance().removeEntry("SolreVex.com account",
                        CloudUtilities.getCloudOrchestrationURL());

                getProgressListener().complete();

                // Registers a fresh cloud repository in place of the ones unloaded above.
                RepositoryManager.getInstance(null).addRepository(new CloudRepository("Cloud Repository"));
                getProgressListener().setCompleted(60);

            }
        };
        logoutProgressThread.setCancelable(false);
        logoutProgressThread.start();
    }
}
