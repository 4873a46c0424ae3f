/*
 * Builds the cloud account menu, whose items open the credits and help pages in a browser, open
 * the cloud process monitor, open the cloud settings, and log in or out. The credits, monitoring
 * and preferences actions start disabled, and one menu item starts with the login action. A
 * connection observer on the cloud client later enables or disables those three actions and swaps
 * that item's action between login and logout. Each observer update is moved onto the Swing event
 * thread before it touches any action.
 */
package com.solrevex.extension.cloudexecution.gui;

import com.solrevex.extension.cloudexecution.gui.tools.CloudGUIUtilities;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.gui.properties.SettingsDialog;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceMenu;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.RMUrlHandler;

import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The tools menu for cloud operations.
 */
public class CloudToolsMenu extends ResourceMenu {

    private static final long serialVersionUID = 1L;

    /**
     * Both URLs are read once from the GUI message bundle when the class loads, so bundle changes
     * made after that are not seen here.
     */
    private static final String WHATSTHIS_URL = I18N.getGUIMessage("gui.cloud_account.whatsthis.url");

    private static final String CREDITS_URL = I18N.getGUIMessage("gui.cloud_account.credits.url");

    public CloudToolsMenu() {
        super("cloud_account");

        // purchase credits action
        Action purchaseAction = new ResourceAction("cloud_account.purchasecredits") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Any failure is caught below and reported with the URL that failed, whether
                    // the bundle text is not a valid URI or the browser cannot be opened.
                    RMUrlHandler.openInBrowser(new URI(CREDITS_URL));
                } catch (Exception e1) {
                    SwingTools.showVerySimpleErrorMessage("cloud_account.url_error", CREDITS_URL);
                }
            }
        };
        // Stays disabled until the connection observer reports a logged-in status.
        purchaseAction.setEnabled(false);
        add(purchaseAction);

        // cloud monitoring action
        Action monitoringAction = new ResourceAction("cloud_account.showcloudmonitoring") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                DockingTools.openDockable("cloud_process_monitor");
            }
        };
        monitoringAction.setEnabled(false);
        add(monitoringAction);

        // cloud preferences
        Action preferencesAction = new ResourceAction("cloud_account.configure_cloud_preferences") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                SettingsDialog dialog = new SettingsDialog("cloud");
                dialog.setVisible(true);
            }
        };
        preferencesAction.setEnabled(false);
        add(preferencesAction);

        // whatsthis menu
        add(new ResourceAction("cloud_account.whatsthis") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    RMUrlHandler.openInBrowser(new URI(WHATSTHIS_URL));
                } catch (Exception e1) {
                    SwingTools.showVerySimpleErrorMessage("cloud_account.url_error", WHATSTHIS_URL);
                }
            }
        });

        addSeparator();

        // two actions where only one will be shown, depending on the login state reported by the observer
        Action loginAction = new ResourceAction("cloud_account.login") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                CloudGUIUtilities.login();
            }
        };
        Action logoutAction = new ResourceAction("cloud_account.logout") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // log out in a separate thread
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        CloudClient.INSTANCE.logout();
                    }
                }).start();
            }
        };

        // One item serves both actions, and setAction replaces its text and handler, so login and
        // logout never appear together.
        final JMenuItem logInOutItem = new JMenuItem(loginAction);
        add(logInOutItem);

        CloudClient.INSTANCE.addConnectionObserver(new Observer<Boolean>() {

            @Override
            public void update(Observable<Boolean> observable, final Boolean status) {
                // Observer calls may come from any thread, so the actions are changed only inside
                // invokeLater.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        purchaseAction.setEnabled(status);
                        monitoringAction.setEnabled(status);
                        preferencesAction.setEnabled(status);

                        // For example, a status of true enables all three actions and shows
                        // logout, while false disables them and shows login.
                        if (status) {
                            logInOutItem.setAction(logoutAction);
                        } else {
                            logInOutItem.setAction(loginAction);
                        }
                    }
                });
            }
        });
    }

}
