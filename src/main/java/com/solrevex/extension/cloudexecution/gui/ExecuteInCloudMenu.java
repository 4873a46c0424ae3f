/*
 * Builds the execute in cloud menu, which shows status messages, a maintenance notice, the
 * hardware choices and the credit balance for the current cloud session. Its state lives in the
 * fields loggedIn, processRunnable, broadcastMessage and maintenanceInterval. Observers on the
 * cloud client, the main frame's process editor, process storage and the maintenance service
 * overwrite these fields as events arrive, then queue updateGUI on the Swing event thread.
 * updateGUI clears the menu, rebuilds the two inner panels from the fields, and adds entries in a
 * fixed order, with separators only where a section is already above. Each logged-in connection
 * event also starts a progress thread that fetches the operator whitelist.
 */
package com.solrevex.extension.cloudexecution.gui;

import com.solrevex.Process;
import com.solrevex.ProcessStorageListener;
import com.solrevex.extension.cloudexecution.gui.actions.ExecuteInCloudAction;
import com.solrevex.extension.cloudexecution.gui.tools.CloudGUIUtilities;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceInterval;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceService;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.tools.BroadcastMessage;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.RMUrlHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * The menu for the cloud execution action. It displays additional cloud information (e.g. broadcast message, credits,
 * maintenance information) and provides hardware selection.
 */
@SuppressFBWarnings("SE_BAD_FIELD_STORE")
public class ExecuteInCloudMenu extends JMenu {

    /**
     * These texts are read once from the GUI bundle when the class loads.
     */
    private static final String CREDITS_URL = I18N.getGUIMessage("gui.cloud_account.credits.url");

    private static final String SUBSCRIBE_URL = I18N.getGUIMessage("gui.cloud_account.subscription.url");

    private static final String MAINTENANCE_TIME_UNKNOWN = I18N.getGUIMessage("gui.cloud.maintenance.time_unknown.label");

    /**
     * DateFormat is not thread safe, so each thread gets its own medium date and time formatter,
     * built the first time that thread asks for one.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {

        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        }
    };

    /**
     * Sorts hardware by credits per minute, lowest first. At equal cost, hardware the user is
     * subscribed to comes first, and after that the name decides. Null entries sort before all
     * others. For example, at a cost of 5 a subscribed "B" comes before an unsubscribed "A", and
     * two unsubscribed entries at 5 fall back to name order.
     */
    private static final Comparator<Hardware> HARDWARE_COST_COMPARATOR = new Comparator<Hardware>() {

        @Override
        public int compare(Hardware h1, Hardware h2) {
            if (h1 == null || h2 == null) {
                if (h1 != null) {
                    return 1;
                }
                if (h2 != null) {
                    return -1;
                }

                return 0;
            }

            int comparison = Integer.compare(h1.getCreditsPerMinute(), h2.getCreditsPerMinute());
            // Subscription is looked up on the client on every comparison, even when the costs
            // already differ.
            boolean subscribed1 = CloudClient.INSTANCE.isUserSubscribedToHardware(h1);
            boolean subscribed2 = CloudClient.INSTANCE.isUserSubscribedToHardware(h2);
            if (comparison == 0) {
                if (subscribed1 == subscribed2) {
                    comparison = h1.getName().compareTo(h2.getName());
                } else if (subscribed1) {
                    comparison = -1;
                } else {
                    comparison = 1;
                }
            }
            return comparison;
        }
    };

    /**
     * Top section of the menu. When logged in it holds the broadcast message and the
     * store-in-cloud warning; when logged out it holds a login link. Its empty flag tells the
     * outer updateGUI whether to add the panel and whether a separator is needed.
     */
    private class CloudInfoPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private boolean empty = true;

        public CloudInfoPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(Colors.MENU_ITEM_BACKGROUND);
            updateGUI();
        }

        /**
         * @return whether this panel is currently empty (no content components)
         */
        public boolean isEmpty() {
            return empty;
        }

        /**
         * Updates the GUI information.
         */
        public void updateGUI() {
            // The panel is rebuilt from scratch on every call so old labels never pile up; empty
            // is reset here and set to false by each branch that adds a component.
            removeAll();
            empty = true;
            if (loggedIn) {
                // add label with broadcast message if exists
                if (broadcastMessage != null) {
                    JPanel wrapper = new JPanel();
                    wrapper.setBackground(Colors.MENU_ITEM_BACKGROUND);
                    wrapper.add(new JLabel(I18N.getGUILabel("cloud_execution.info_box", broadcastMessage.getMessage())));
                    add(wrapper);
                    empty = false;
                }
                // warning store first
                if (!processRunnable) {
                    JPanel wrapper = new JPanel();
                    wrapper.setBackground(Colors.MENU_ITEM_BACKGROUND);
                    wrapper.add(new JLabel(I18N.getGUILabel("cloud_execution.store_in_cloud")));
                    add(wrapper);
                    empty = false;
                }
            } else {
                // if not logged in, show login option
                add(new LinkLocalButton(new ResourceAction("cloud_execution.log_in") {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        CloudGUIUtilities.login();
                        // Clears the menu selection path, which closes the open menu once login
                        // has been started.
                        MenuSelectionManager.defaultManager().clearSelectedPath();
                    }

                }));
                // When logged out this link is always added, so the panel is never empty in that
                // state.
                empty = false;
            }
            // revalidate is needed after removeAll and add so the layout picks up the new
            // children.
            revalidate();
        }
    }

    /**
     * Built once and reused; updateGUI adds it only when at least one suggested hardware entry is
     * not subscribed.
     */
    private JPanel upgradePanel = new JPanel() {

        private static final long serialVersionUID = 1L;

        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(Colors.MENU_ITEM_BACKGROUND);
            add(new LinkRemoteButton(new ResourceAction("cloud_execution.upgrade") {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    try {
                        RMUrlHandler.openInBrowser(new URI(SUBSCRIBE_URL));
                    } catch (URISyntaxException e1) {
                        SwingTools.showVerySimpleErrorMessage("cloud_account.url_error", SUBSCRIBE_URL);
                    }
                }

            }));
        }
    };

    private static final long serialVersionUID = 1L;

    private static final String PROGRESS_THREAD_QUERY_WHITELIST = "cloud_job_query_whitelist";

    /**
     * Bottom section, showing the current credit count as a link to the credits page; it gets no
     * children when logged out.
     */
    private class CloudStatusPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        public CloudStatusPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(Colors.MENU_ITEM_BACKGROUND);
            updateGUI();
        }

        public void updateGUI() {
            removeAll();
            if (loggedIn) {
                // display credits
                int credits = CloudClient.INSTANCE.getUserInfo().getCurrentCredits();
                add(new LinkRemoteButton(new ResourceAction("cloud_execution.buy_credits", credits) {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        try {
                            RMUrlHandler.openInBrowser(new URI(CREDITS_URL));
                        } catch (URISyntaxException e1) {
                            SwingTools.showVerySimpleErrorMessage("cloud_account.url_error", CREDITS_URL);
                        }
                    }

                }));
            }
            revalidate();
        }
    }

    /**
     * Background job that fetches the operator whitelist from the cloud and stores it in
     * CloudUtilities. A null or empty reply leaves the current whitelist unchanged and logs a
     * warning. The progress total is set to 100 and marked complete at the end, with no steps in
     * between.
     */
    private ProgressThread whitelistQuery = new ProgressThread(PROGRESS_THREAD_QUERY_WHITELIST, false) {

        @Override
        public void run() {
            getProgressListener().setTotal(100);
            final List<String> fetchedOperatorWhitelist = CloudClient.INSTANCE.getOperatorWhitelist();
            if (fetchedOperatorWhitelist != null && !fetchedOperatorWhitelist.isEmpty()) {
                CloudUtilities.setWhitelist(fetchedOperatorWhitelist);
            } else {
                LogService.getRoot().log(Level.WARNING, "Failed to fetch available operator whitelist from Cloud");
            }
            getProgressListener().complete();

        }
    };

    /**
     * These four fields are written by observer callbacks and read by updateGUI; the panels read
     * loggedIn, processRunnable and broadcastMessage directly.
     */
    private boolean loggedIn = false;

    private boolean processRunnable = false;

    private BroadcastMessage broadcastMessage = null;

    private MaintenanceInterval maintenanceInterval = null;

    /**
     * Fields are set up in the order they are declared, so the panels are built after the state
     * fields above. Their first updateGUI therefore sees the logged-out defaults.
     */
    private final CloudInfoPanel infoPanel = new CloudInfoPanel();

    private final CloudStatusPanel statusPanel = new CloudStatusPanel();

    /**
     * One shared runnable lets every observer queue the same rebuild with invokeLater.
     */
    private final Runnable updateGUI = new Runnable() {

        @Override
        public void run() {
            updateGUI();
        }
    };

    /**
     * Creates the execute in cloud menu.
     */
    public ExecuteInCloudMenu() {
        String iconName = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action.cloud_execution.execute.icon");
        // The icon is set only when the bundle yields a name; otherwise the menu shows text alone.
        if (iconName != null) {
            setIcon(SwingTools.createIcon("16/" + iconName));
        }
        setText(I18N.getGUILabel("cloud_execution.menu"));
        // register observers
        CloudClient.INSTANCE.addConnectionObserver(new Observer<Boolean>() {

            @Override
            public void update(Observable<Boolean> observable, Boolean status) {
                // The queued rebuild reads loggedIn, so it is set before invokeLater.
                loggedIn = status;
                updateExecuteActionStatus(SolreVexGUI.getMainFrame().getProcess());
                if (loggedIn) {
                    // Every logged-in event starts the whitelist fetch.
                    whitelistQuery.start();
                }
                SwingUtilities.invokeLater(updateGUI);
            }
        });
        CloudClient.INSTANCE.addBroadcastObserver(new Observer<BroadcastMessage>() {

            @Override
            public void update(Observable<BroadcastMessage> observable, BroadcastMessage message) {
                broadcastMessage = message;
                SwingUtilities.invokeLater(updateGUI);
            }
        });
        SolreVexGUI.getMainFrame().addExtendedProcessEditor(new ExtendedProcessEditor() {

            @Override
            public void setSelection(List<Operator> selection) {
                // ignored
            }

            @Override
            public void processUpdated(Process process) {
                // ignored
            }

            @Override
            public void processChanged(Process process) {
                // Switching to another process checks again whether it is stored in a cloud
                // repository, which enables or disables the hardware items and the store warning.
                updateExecuteActionStatus(process);
                SwingUtilities.invokeLater(updateGUI);
            }

            @Override
            public void processViewChanged(Process process) {
                // ignored
            }
        });
        SolreVexGUI.getMainFrame().addProcessStorageListener(new ProcessStorageListener() {

            @Override
            public void stored(Process process) {
                // Saving can put a process into a cloud repository, so runnability is checked
                // again after each store.
                updateExecuteActionStatus(process);
                SwingUtilities.invokeLater(updateGUI);

            }

            @Override
            public void opened(Process process) {
                // ignored
            }
        });
        MaintenanceService.INSTANCE.addMaintenanceObserver(new Observer<List<MaintenanceInterval>>() {

            @Override
            public void update(Observable<List<MaintenanceInterval>> observable, List<MaintenanceInterval> arg) {
                // The list passed in is not used; the service is asked for the next interval
                // instead. That interval may be null, which hides the maintenance entry.
                maintenanceInterval = MaintenanceService.INSTANCE.getNextMaintenanceInterval();
                SwingUtilities.invokeLater(updateGUI);

            }
        });
        // Builds the first logged-out content directly.
        updateGUI();
        whitelistQuery.addDependency(PROGRESS_THREAD_QUERY_WHITELIST);
    }

    /**
     * Update the GUI.
     */
    private void updateGUI() {
        // Each call removes every menu entry and rebuilds from the current fields; observers reach
        // it through invokeLater so the rebuild runs on the event thread.
        removeAll();
        // The panels are refreshed first because the isEmpty checks below depend on their new
        // content.
        infoPanel.updateGUI();
        statusPanel.updateGUI();

        // add info panel
        if (!infoPanel.isEmpty()) {
            add(infoPanel);
        }
        // if logged in display execution options
        if (loggedIn) {
            // display maintenance info if there is info
            if (maintenanceInterval != null) {
                // A separator goes between sections only when something already sits above it.
                if (!infoPanel.isEmpty()) {
                    addSeparator();
                }
                final long startTime = maintenanceInterval.getStartTime();
                // A start time of zero or less counts as unknown. For example, a start time in the
                // past gives the running message with the formatted date, a future start gives the
                // planned message, and a start of 0 gives the planned message with the unknown
                // label.
                Date startDate = startTime <= 0 ? null : new Date(startTime);
                String key;
                Object[] arguments;
                if (startDate != null) {
                    // if maintenance was started, use different message
                    if (startTime < System.currentTimeMillis()) {
                        key = "cloud.maintenance_running";
                    } else {
                        key = "cloud.maintenance";
                    }
                    arguments = new Object[] { formatDate(startDate) };
                } else {
                    key = "cloud.maintenance";
                    arguments = new Object[] { MAINTENANCE_TIME_UNKNOWN };
                }
                add(new ResourceAction(key, arguments) {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showMaintenanceDialog();
                    }

                });
            }
            // display hardware options, possibly with upgrade option
            if (maintenanceInterval != null || !infoPanel.isEmpty()) {
                addSeparator();
            }
            // The client's list is copied into a new list, and only the copy is sorted.
            List<Hardware> suggestedHardware = new ArrayList<>(CloudClient.INSTANCE.getSuggestedHardware());
            Collections.sort(suggestedHardware, HARDWARE_COST_COMPARATOR);
            boolean upgradePossible = false;
            for (Hardware hardware : suggestedHardware) {
                boolean subscribed = CloudClient.INSTANCE.isUserSubscribedToHardware(hardware);
                // Any unsubscribed entry makes an upgrade possible; such entries are still listed,
                // but disabled.
                upgradePossible |= !subscribed;
                JMenuItem item = new JMenuItem(new ExecuteInCloudAction(hardware));
                item.setText(String.format(I18N.getGUILabel("cloud_execution.hardware_entry"), hardware.getName(),
                        hardware.getCreditsPerMinute(), hardware.getHardwareDescription()));
                // An item is enabled only when the process is stored in the cloud and the user is
                // subscribed to that hardware.
                item.setEnabled(processRunnable && subscribed);
                add(item);
            }
            if (upgradePossible) {
                add(upgradePanel);
            }
            // With an empty suggestion list upgradePossible stays false, so no separator is added
            // before the status panel.
            if (!suggestedHardware.isEmpty() || upgradePossible) {
                addSeparator();
            }
            // display credit status
            add(statusPanel);
        }
        revalidate();
        // pack resizes the popup to fit the rebuilt entries.
        getPopupMenu().pack();
    }

    /**
     * shows a dialog with the next maintenance date
     */
    private void showMaintenanceDialog() {
        // The interval is read again at click time rather than taken from the field; if it is null
        // by then, no dialog is shown.
        MaintenanceInterval maintenanceInterval = MaintenanceService.INSTANCE.getNextMaintenanceInterval();
        if (maintenanceInterval != null) {
            long startTime = maintenanceInterval.getStartTime();
            long endTime = maintenanceInterval.getEndTime();
            String description = maintenanceInterval.getDescription();
            // Start and end each fall back to the unknown label when they are zero or negative,
            // and the dialog with a description is used only when the description is not null.
            Date startDate = startTime <= 0 ? null : new Date(startTime);
            Date endDate = endTime <= 0 ? null : new Date(endTime);
            String startTimeStr;
            String endTimeStr;
            if (startDate != null) {
                startTimeStr = ExecuteInCloudMenu.this.formatDate(startDate);
            } else {
                startTimeStr = MAINTENANCE_TIME_UNKNOWN;
            }

            if (endDate != null) {
                endTimeStr = ExecuteInCloudMenu.this.formatDate(endDate);
            } else {
                endTimeStr = MAINTENANCE_TIME_UNKNOWN;
            }

            if (description != null) {
                SwingTools.showMessageDialog("maintenance_description", startTimeStr, endTimeStr, description);
            } else {
                SwingTools.showMessageDialog("maintenance", startTimeStr, endTimeStr);
            }
        }
    }

    /**
     * formats a date for the gui
     *
     * @param date
     *            the date formatted
     * @return the formatted date
     */
    private String formatDate(Date date) {
        return DATE_FORMAT.get().format(date);
    }

    /**
     * Updates whether the given process can be executed in the cloud, based on its repository location.
     */
    private void updateExecuteActionStatus(Process process) {
        try {
            // A RepositoryException from this lookup counts as not runnable. Only a location whose
            // repository is a CloudRepository makes the process runnable.
            RepositoryLocation location = process.getRepositoryLocation();

            // if process has not been stored -> location == null -> not runnable
            this.processRunnable = location != null && location.getRepository() instanceof CloudRepository;
        } catch (RepositoryException e) {
            processRunnable = false;
        }
    }
}
