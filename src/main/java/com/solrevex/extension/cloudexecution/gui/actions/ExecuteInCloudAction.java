/*
 * Submits the process open in the main frame for execution on the hardware chosen when the action
 * was built. actionPerformed starts a background progress thread that saves unsaved changes,
 * refreshes the user info, runs checkForPotentialProblems and then a confirmation dialog for the
 * time limit. Both dialogs run on the Swing event thread through invokeAndWait and hand their
 * results back in atomic holders. On confirmation, executeProcessInCloud starts a second progress
 * thread that logs in, builds a JobUpload, uploads and executes it, starts monitoring and shows
 * the success popup. The two notification panels are built once in the constructor and reused for
 * every run.
 */
package com.solrevex.extension.cloudexecution.gui.actions;

import com.solrevex.extension.cloudexecution.ProblemOperator;
import com.solrevex.extension.cloudexecution.gui.dialog.CloudExecutionConfirmDialog;
import com.solrevex.extension.cloudexecution.gui.dialog.CloudProcessCheckDialog;
import com.solrevex.extension.cloudexecution.gui.monitoring.controller.MonitoringController;
import com.solrevex.extension.cloudexecution.job.JobUpload;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.job.exception.JobExecutionException;
import com.solrevex.extension.cloudexecution.job.exception.JobInvalidHardwareException;
import com.solrevex.extension.cloudexecution.job.exception.JobPaymentException;
import com.solrevex.extension.cloudexecution.job.exception.JobUploadException;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceInterval;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceService;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.repository.entity.UserInfo;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.extension.cloudexecution.tools.CredentialsInputCancelledException;
import com.solrevex.extension.cloudexecution.tools.CredentialsInvalidException;
import com.solrevex.extension.cloudexecution.tools.ServerAPILevelIncompatibleException;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.SaveAction;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.nexus.NexusCommunicationException;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Executes a Job in the Cloud
 */
public class ExecuteInCloudAction extends AbstractAction {

    private static final long serialVersionUID = 2421301989243330887L;

    /**
     * Dialog texts are resolved once, at class load, from the GUI bundle. Each one is paired with
     * one problem type in checkForPotentialProblems, and the potential-problems text is the
     * fallback for any type without its own text.
     */
    private static final String MESSAGE_POTENTIAL_PROBLEMS = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_potential_problems");
    private static final String MESSAGE_INVALID_REPOSITORY_USED = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_invalid_repository_used");
    private static final String MESSAGE_INVALID_DATABASE_DRIVER = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_nonstandard_database_driver");
    private static final String MESSAGE_THE_OPERATOR_IS_FORBIDDEN = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_operator_forbidden");
    private static final String MESSAGE_ACCESS_FILE_SYSTEM = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_access_file_system");
    private static final String MESSAGE_POTENTIAL_INFINITE_LOOP = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_potential_infinite_loop");
    private static final String MESSAGE_WARNING_QUOTA = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_warning_quota");
    private static final String MESSAGE_MAINTENANCE_WARNING = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_maintenance_running");

    /**
     * Added as an error, not a warning, when the process holds no enabled operator besides the
     * root.
     */
    private static final String MESSAGE_PROCESS_EMPTY = I18N.getMessage(I18N.getGUIBundle(),
            "gui.dialog.cloud_process_check.message_process_empty");

    /**
     * Fade delays handed to NotificationPopup: the success popup uses the shorter one, and the
     * popup after a failed save uses DELAY_BEFORE_FADE_ERROR.
     */
    private static final int DELAY_BEFORE_FADE = 3000;
    private static final int DELAY_BEFORE_FADE_ERROR = 10000;
    /**
     * Insets for the notification panels. The outer edges get BORDER_SIZE, and icon and label each
     * add DISTANCE_BETWEEN_ICON_AND_LABEL on their facing side.
     */
    private static final int BORDER_SIZE = 20;
    /**
     * Both distances go unchanged into every showFadingPopup call together with the lower-right
     * placement.
     */
    private static final int DISTANCE_TO_THE_BOTTOM = 40;
    private static final int DISTANCE_TO_THE_RIGHT = 30;
    private static final int DISTANCE_BETWEEN_ICON_AND_LABEL = 10;
    private static final NotificationPopup.PopupLocation POPUP_LOCATION = NotificationPopup.PopupLocation.LOWER_RIGHT;

    /**
     * Fixed for the lifetime of the action, so every submission from this instance targets this
     * hardware; it is passed both to the confirm dialog and to the job.
     */
    private final Hardware hw;
    /**
     * Built once in the constructor and shown again by each popup, so repeated runs share the same
     * component instances.
     */
    private JPanel notificationSuccessfulPanel;
    private JPanel notificationFailedPanel;

    /**
     * Initialize the action with the given hardware, on which the job should be executed.
     *
     * @param hw
     *            the hardware to use
     */
    public ExecuteInCloudAction(Hardware hw) {
        super(I18N.getMessage(I18N.getGUIBundle(), "gui.action.cloud_execution.execute.label"));

        this.hw = hw;

        // build tool tip
        String tip = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action.cloud_execution.execute.tip");
        // A missing tip key leaves the action without a short description.
        if (tip != null) {
            putValue(AbstractAction.SHORT_DESCRIPTION, tip);
        }

        // Both panels are built eagerly here, so the worker threads only have to display them.
        this.notificationSuccessfulPanel = createNotificationPanel("gui.dialog.message.cloud_execution.execute.icon",
                "gui.dialog.message.cloud_execution.execute.message");
        this.notificationFailedPanel = createNotificationPanel("gui.dialog.error.cloud_execution.execute.icon",
                "gui.dialog.error.cloud_execution.execute.message");
    }

    /**
     * Builds a horizontal strip: an icon loaded from the "48/" folder under the file name read
     * from the bundle for iconKey, followed by an HTML label holding the bundle text for
     * messageKey.
     */
    private JPanel createNotificationPanel(final String iconKey, final String messageKey) {
        JPanel notificationPanel = new JPanel() {


            private static final long serialVersionUID = -5995006010456449949L;

            @Override
            protected void paintComponent(Graphics g) {
                // The gradient fills the whole panel after the default painting. The icon and
                // label still show because Swing paints children after paintComponent.
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                Color bg = this.getBackground();
                // Vertical gradient that runs from a brighter shade of the background at the top
                // edge to the plain background at the bottom.
                GradientPaint gp = new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg);
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        notificationPanel.setLayout(new BoxLayout(notificationPanel, BoxLayout.X_AXIS));
        JLabel icon = new JLabel();
        icon.setIcon(SwingTools.createIcon("48/" + I18N.getGUIMessage(iconKey)));
        // The icon gets 20 on top, left and bottom and 10 on the right, and the label mirrors
        // this, so icon and text sit 10 + 10 = 20 apart.
        icon.setBorder(new EmptyBorder(ExecuteInCloudAction.BORDER_SIZE, ExecuteInCloudAction.BORDER_SIZE,
                ExecuteInCloudAction.BORDER_SIZE, ExecuteInCloudAction.DISTANCE_BETWEEN_ICON_AND_LABEL));
        // The HTML wrapper sets a 12px font for the message text.
        JLabel label = new JLabel("<html><div style='font-size:12px;'>" + I18N.getGUIMessage(messageKey) + "</div></html>");
        label.setBorder(new EmptyBorder(ExecuteInCloudAction.BORDER_SIZE,
                ExecuteInCloudAction.DISTANCE_BETWEEN_ICON_AND_LABEL, ExecuteInCloudAction.BORDER_SIZE,
                ExecuteInCloudAction.BORDER_SIZE));
        notificationPanel.add(icon);
        notificationPanel.add(label);
        return notificationPanel;
    }

    /**
     * Runs the whole submission on a non-cancelable, indeterminate progress thread, so saving,
     * network calls and the waits on dialogs stay off the event thread.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final ProgressThread executeInCloudProgressThread = new ProgressThread("cloud_execution.execute_in_cloud") {

            @Override
            public void run() {
                // save process
                if (SolreVexGUI.getMainFrame().isChanged()) {
                    // Only a cancel result stops the submission; otherwise the changed process is
                    // saved before anything is checked or sent.
                    if (SwingTools.showConfirmDialog("save_before_cloud_run",
                            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
                        return;
                    }

                    // A failed save shows the error popup with the longer fade delay and abandons
                    // the submission.
                    if (!SaveAction.save(SolreVexGUI.getMainFrame().getProcess())) {
                        NotificationPopup.showFadingPopup(notificationFailedPanel, MainFrame.getApplicationFrame(),
                                POPUP_LOCATION, DELAY_BEFORE_FADE_ERROR, DISTANCE_TO_THE_RIGHT, DISTANCE_TO_THE_BOTTOM);
                        return;
                    }
                }

                try {
                    // Refreshed before the checks so that the quota read in
                    // checkForPotentialProblems is current. A CloudClientException here ends the
                    // run silently through the outer catch.
                    CloudClient.INSTANCE.updateUserInfo();
                    // False when the user declines in the problem dialog or that dialog could not
                    // be shown; in that case no confirmation is asked.
                    boolean executeInCloud = checkForPotentialProblems();

                    if (executeInCloud) {
                        // confirm run and select execution time limit
                        AtomicBoolean confirmed = new AtomicBoolean(false);
                        // The atomic holders are final containers that the event-thread runnable
                        // can write and this thread reads after invokeAndWait returns. confirmed
                        // starts false, so any failure means no submission.
                        AtomicInteger timeLimit = new AtomicInteger();

                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    CloudExecutionConfirmDialog timeLimitDialog;
                                    try {
                                        // Each failure leaves confirmed false: a
                                        // CloudClientException is dropped quietly, and a
                                        // JobMonitoringException shows its message.
                                        timeLimitDialog = new CloudExecutionConfirmDialog(hw);
                                        timeLimitDialog.setVisible(true);

                                        // The time limit is read only after confirmation, so a
                                        // dismissed dialog never sets it.
                                        if (timeLimitDialog.wasConfirmed()) {
                                            confirmed.set(true);
                                            timeLimit.set(timeLimitDialog.getExecutionTimeLimit());
                                        }
                                    } catch (CloudClientException e) {
                                        // ignored, the job is not submitted
                                    } catch (JobMonitoringException e) {
                                        SwingTools.showMessageDialog("execution_time_limit_failed", e.getMessage());
                                    }
                                }
                            });
                        } catch (InvocationTargetException | InterruptedException e) {
                            // Interruption, or an exception inside the dialog, is only logged;
                            // confirmed stays false and nothing is submitted.
                            LogService.getRoot().log(Level.SEVERE, "Failed to display SolreVex Cloud job submission dialog.",
                                    e);
                        }

                        if (confirmed.get()) {
                            // run the process
                            executeProcessInCloud(SolreVexGUI.getMainFrame().getProcess(), hw, timeLimit.get());

                            // executeProcessInCloud only starts its own thread, so the monitoring
                            // view opens while the job is still being prepared.
                            MonitoringController.INSTANCE.showMonitoringView();
                            // The dockable is opened later on the event thread because this code
                            // runs on the progress thread.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    DockingTools.openDockable("cloud_process_monitor");
                                }
                            });
                        }
                    }
                } catch (CloudClientException e) {
                    // ignored, the job is not submitted
                }
            }
        };
        executeInCloudProgressThread.setCancelable(false);
        executeInCloudProgressThread.setIndeterminate(true);
        executeInCloudProgressThread.addDependency("save_action");
        executeInCloudProgressThread.start();
    }

    /**
     * Keeps the tooltip in step with the state: the normal tip when enabled, the disabled tip
     * otherwise. A missing key keeps the previous tip.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // update the tool tip according to the enabled state
        String tip = null;
        if (enabled) {
            // build tool tip
            tip = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action.cloud_execution.execute.tip");
        } else {
            tip = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action.cloud_execution.execute_disabled.tip");
        }

        if (tip != null) {
            putValue(AbstractAction.SHORT_DESCRIPTION, tip);
        }
    }

    /**
     * Checks whether this process is stored in the cloud
     *
     * @param process
     *            the process to check
     * @return whether the process is stored in the cloud
     */
    private boolean isStoredInCloud(com.solrevex.Process process) {
        // True only when the process has a location whose repository is a CloudRepository; a
        // RepositoryException counts as not stored.
        try {
            RepositoryLocation location = process.getRepositoryLocation();
            // checks whether this location is null or in the cloud repo
            if (location == null || !(location.getRepository() instanceof CloudRepository)) {
                return false;
            }
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Generates a job, upload the data and execute it on the cloud hardware
     *
     * @param process
     *            process to be executed in the cloud
     * @param selectedHardware
     *            the hardware on which the job should be executed on
     * @param executionTimeLimit
     *            the time limit after which the job will be terminated
     */
    private void executeProcessInCloud(final com.solrevex.Process process, final Hardware selectedHardware,
            final int executionTimeLimit) {
        // The process must be stored in the cloud to be executed in the cloud.
        if (!isStoredInCloud(process)) {
            // Returns without a message and without starting a thread, so a process stored
            // elsewhere, or not stored at all, is never submitted.
            return;
        }

        // Job creation runs in two phases on one thread: first login and building the JobUpload,
        // then upload and execution.
        final ProgressThread jobCreation = new ProgressThread("cloud_job_creation", true) {

            @Override
            public void run() {
                // Stays null whenever the first phase throws, and the check after that phase uses
                // this to stop before uploading.
                JobUpload jobUpload = null;

                try {
                    // Progress is counted out of 100: 5 after login and 50 once the JobUpload is
                    // built.
                    getProgressListener().setTotal(100);
                    CloudClient.INSTANCE.login();
                    getProgressListener().setCompleted(5);

                    // create job
                    jobUpload = new JobUpload(process, selectedHardware, executionTimeLimit);

                    getProgressListener().setCompleted(50);

                } catch (CredentialsInputCancelledException e) {
                    // do nothing
                } catch (CredentialsInvalidException e) {
                    // Known login and preparation failures each map to one message key. A
                    // cancelled credential prompt, caught just above, ends the run without any
                    // message.
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.invalid_credentials");
                } catch (ServerAPILevelIncompatibleException e) {
                    SwingTools.showMessageDialog("cloud_server_api_level_incompatible", e.getMessage());
                } catch (NexusCommunicationException e) {
                    SwingTools.showVerySimpleErrorMessage("nexus_comm_problem");
                } catch (NoSuchAlgorithmException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.encryption_not_available");
                } catch (Exception e) {
                    // Any other failure shows a generic error and is logged as severe with its
                    // stack trace.
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.execute");
                    LogService.getRoot().log(Level.SEVERE, "Failed to prepare process for cloud execution.", e);
                } finally {
                    // Runs on every path; on success, the same listener is then passed to
                    // uploadAndExecute.
                    getProgressListener().complete();
                }

                // Null here means one of the catches above has already handled the failure.
                if (jobUpload == null) {
                    return;
                }

                // Monitoring starts and the success popup appears only if uploadAndExecute returns
                // without throwing.
                try {
                    // upload data and execute job
                    jobUpload.uploadAndExecute(getProgressListener());

                    // start monitoring
                    MonitoringController.INSTANCE.startMonitoring();

                    // show that the job has been created
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // Shown on the event thread with the short fade delay.
                            NotificationPopup.showFadingPopup(notificationSuccessfulPanel, MainFrame.getApplicationFrame(),
                                    POPUP_LOCATION, DELAY_BEFORE_FADE, DISTANCE_TO_THE_RIGHT, DISTANCE_TO_THE_BOTTOM);
                        }
                    });
                } catch (JobInvalidHardwareException e) {
                    // Each job failure maps to one message key and ends the thread. Upload and
                    // execution failures also log their HTTP code at warning level. A cancelled
                    // credential prompt here reports missing credentials, unlike the silent cancel
                    // in the first phase.
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.invalid_hardware");
                    return;
                } catch (JobUploadException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.execute");
                    LogService.getRoot().log(Level.WARNING, "Job submission failed, code: " + e.getHTTPCode());
                    return;
                } catch (JobExecutionException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.execute");
                    LogService.getRoot().log(Level.WARNING, "Job execution failed, code: " + e.getHTTPCode());
                    return;
                } catch (CredentialsInputCancelledException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.no_credentials");
                    return;
                } catch (CredentialsInvalidException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.invalid_credentials");
                    return;
                } catch (JobPaymentException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.not_enough_credits");
                    return;
                } catch (JobMonitoringException e) {
                    SwingTools.showVerySimpleErrorMessage("cloud_monitor.cancel_timer");
                    return;
                } catch (Exception e) {
                    // Any failure not listed above is shown as a connection error and logged with
                    // its stack trace.
                    SwingTools.showVerySimpleErrorMessage("cloud_execution.connection_error");
                    LogService.getRoot().log(Level.WARNING, "Job submission and execution failed!", e);
                    return;
                } finally {
                    // Marks the listener complete on success and on every failure return.
                    getProgressListener().complete();
                }
            }
        };
        jobCreation.start();
    }

    /**
     * This function checks potential problems and displays a dialog that allows the user to either cancel the job or run it
     * anyway.
     *
     * @return {@code true} if the process is OK and should be run in the Cloud; {@code false} otherwise
     */
    private boolean checkForPotentialProblems() {
        // check forbidden and problematic operators
        final com.solrevex.Process processToCheck = SolreVexGUI.getMainFrame().getProcess();
        // The process counts as empty unless some enabled operator other than the root exists, so
        // a root holding only disabled operators is empty.
        boolean processEmpty = true;
        for (Operator op : processToCheck.getAllOperators()) {
            if (!(op instanceof ProcessRootOperator) && op.isEnabled()) {
                processEmpty = false;
                break;
            }
        }
        // Final copy so that the event-thread runnable can read it.
        final boolean processIsEmpty = processEmpty;

        // May be null, in which case the quota warning is skipped.
        final UserInfo userInfo = CloudClient.INSTANCE.getUserInfo();

        final AtomicBoolean runProcess = new AtomicBoolean(false);
        try {
            // The dialog and the operator scan run on the event thread, and this thread blocks
            // until the user answers.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    CloudProcessCheckDialog dialog = new CloudProcessCheckDialog();
                    List<ProblemOperator> foundProblematicOperators = CloudUtilities.getProblematicOperators(processToCheck);
                    // check Quota over 80%
                    boolean quotaIsAlmostFull = false;
                    // Warns only above 80 percent: 81 warns, 80 does not.
                    if (userInfo != null && userInfo.getQuotaPercentage() > 0 && userInfo.getQuotaPercentage() > 80) {
                        quotaIsAlmostFull = true;
                        // Entries for the main process are keyed by its full location string.
                        dialog.addWarning(processToCheck.getProcessLocation().toString(), MESSAGE_WARNING_QUOTA);
                    }

                    if (processIsEmpty) {
                        dialog.addError(processToCheck.getProcessLocation().toString(), MESSAGE_PROCESS_EMPTY);
                    }

                    // check if maintenance is scheduled
                    boolean maintenanceScheduledSoon = false;
                    // Maintenance that is due soon adds one warning: a countdown while the start
                    // still lies ahead, or the in-progress text once the start has passed.
                    if (MaintenanceService.INSTANCE.isMaintenanceScheduledSoon()) {


                        MaintenanceInterval interval = MaintenanceService.INSTANCE.getNextMaintenanceInterval();
                        long currentTime = System.currentTimeMillis();
                        long startTime = interval.getStartTime();
                        // a start time in the past signals a maintenance in progress
                        if (currentTime < startTime) {
                            // The countdown runs from now until the start and is formatted by
                            // getTimeDiff.
                            String countdown = getTimeDiff(System.currentTimeMillis(), interval.getStartTime());
                            dialog.addWarning(processToCheck.getProcessLocation().toString(),
                                    I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.cloud_process_check.message_maintenance",
                                            countdown));
                        } else {
                            dialog.addWarning(processToCheck.getProcessLocation().toString(), MESSAGE_MAINTENANCE_WARNING);
                        }


                        maintenanceScheduledSoon = true;
                    }

                    // extract all problems with problematic operators
                    for (ProblemOperator problemOperator : foundProblematicOperators) {
                        // The short name labels each entry, while the full location strings decide
                        // whether the operator sits in a subprocess of the checked process.
                        String processName = problemOperator.getProcess().getProcessLocation().getShortName();
                        String opName = problemOperator.getOperator().getName();

                        // if the problem is from a subprocess: add the name of the subprocess
                        if (!problemOperator.getProcess().getProcessLocation().toString()
                                .equals(processToCheck.getProcessLocation().toString())) {

                            // Subprocess entries carry the subprocess location as an extra
                            // argument.
                            String processLocation = problemOperator.getProcess().getProcessLocation().toString();

                            // Only BLACKLISTED becomes an error. Every other known type is a
                            // warning with its own text, and any other type falls back to the
                            // potential-problems text.
                            switch (problemOperator.getProblemType()) {
                                case BLACKLISTED:
                                    dialog.addError(processName, opName, MESSAGE_THE_OPERATOR_IS_FORBIDDEN,
                                            processLocation);
                                    break;
                                case NONSTANDARD_DATABASE_DRIVER:
                                    dialog.addWarning(processName, opName, MESSAGE_INVALID_DATABASE_DRIVER,
                                            processLocation);
                                    break;
                                case POTENTIAL_INFINITE_LOOP:
                                    dialog.addWarning(processName, opName, MESSAGE_POTENTIAL_INFINITE_LOOP,
                                            processLocation);
                                    break;
                                case FILE_ACCESS:
                                    dialog.addWarning(processName, opName, MESSAGE_ACCESS_FILE_SYSTEM,
                                            processLocation);
                                    break;
                                case INVALID_REPOSITORY_USED:
                                    dialog.addWarning(processName, opName, MESSAGE_INVALID_REPOSITORY_USED,
                                            processLocation);
                                    break;
                                default:
                                    dialog.addWarning(processName, opName, MESSAGE_POTENTIAL_PROBLEMS,
                                            processLocation);
                                    break;
                            }
                        } else {
                            // if the problem is from the main process, add it as the main problem

                            switch (problemOperator.getProblemType()) {
                                // Same mapping as for subprocesses, but without the location
                                // argument.
                                case BLACKLISTED:
                                    dialog.addError(processName, opName, MESSAGE_THE_OPERATOR_IS_FORBIDDEN);
                                    break;
                                case NONSTANDARD_DATABASE_DRIVER:
                                    dialog.addWarning(processName, opName, MESSAGE_INVALID_DATABASE_DRIVER);
                                    break;
                                case POTENTIAL_INFINITE_LOOP:
                                    dialog.addWarning(processName, opName, MESSAGE_POTENTIAL_INFINITE_LOOP);
                                    break;
                                case FILE_ACCESS:
                                    dialog.addWarning(processName, opName, MESSAGE_ACCESS_FILE_SYSTEM);
                                    break;
                                case INVALID_REPOSITORY_USED:
                                    dialog.addWarning(processName, opName, MESSAGE_INVALID_REPOSITORY_USED);
                                    break;
                                default:
                                    dialog.addWarning(processName, opName, MESSAGE_POTENTIAL_PROBLEMS);
                                    break;
                            }
                        }
                    }

                    // The dialog appears only when something was found. With no problem operators,
                    // no quota or maintenance warning and a non-empty process, the run goes ahead
                    // without asking.
                    if ((foundProblematicOperators != null && !foundProblematicOperators.isEmpty())
                            || quotaIsAlmostFull || maintenanceScheduledSoon || processIsEmpty) {
                        dialog.refresh();
                        dialog.setVisible(true);
                        // The user's choice to launch anyway becomes the result.
                        runProcess.set(dialog.isLaunchAnyway());
                    } else {
                        runProcess.set(true);
                    }
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // Failure to show the dialog counts as not running.
            LogService.getRoot().log(Level.SEVERE, "Failed to display potential Cloud job problems.", e);
            return false;
        }

        return runProcess.get();
    }

    /**
     * Formats the gap from startTime to endTime as days, hours and minutes, leaving out zero parts
     * and seconds.
     */
    private String getTimeDiff(long startTime, long endTime) {

        long timeDiff = endTime - startTime;

        // Minutes and hours are taken modulo their next unit, so each part holds only the
        // remainder. For example, 90,061,000 ms gives 1501 minutes, which mod 60 is 1; 25 hours,
        // which mod 24 is 1; and 1 day. The result is "1d 1h 1m " with a trailing space, and a gap
        // under one minute yields an empty string.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff) % 60;
        long hours = TimeUnit.MILLISECONDS.toHours(timeDiff) % 24;
        long days = TimeUnit.MILLISECONDS.toDays(timeDiff);
        StringBuffer b = new StringBuffer();
        if (days >= 1) {
            b.append(days + "d ");
        }
        if (hours >= 1) {
            b.append(hours + "h ");
        }
        if (minutes >= 1) {
            b.append(minutes + "m ");
        }
        return b.toString();
    }
}
