/*
 * Menu action that runs the main frame's current process as a test on a background ProgressThread
 * and reports the outcome in dialogs. Only a process with a repository location is tested;
 * otherwise an error dialog tells the user it is not saved. A successful run hands its results to
 * ProcessTestSuccessfulDialog. A failure is shown as one simple error message, or through
 * showExceptionList when a multi-exception holds more than one exception.
 */
package com.solrevex.extension.test.gui.actions;

import com.solrevex.extension.test.gui.dialog.ProcessTestSuccessfulDialog;
import com.solrevex.extension.test.gui.tools.dialogs.ExceptionsDialog;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutor;
import com.solrevex.extension.test.tools.testing.ProcessTestFailedException;
import com.solrevex.extension.test.tools.testing.ProcessTestFailedMultiException;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.operator.IOContainer;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 *         A simple {@link ResourceAction} which executes the current process to assert for any exception
 */
public class ExecuteTestAction extends ResourceAction {

    private static final long serialVersionUID = -2836978556530957075L;
    /**
     * The main frame whose process is tested.
     */
    private final MainFrame mainFrame;

    public ExecuteTestAction(MainFrame mainFrame) {
        super("test.execute");
        this.mainFrame = mainFrame;
        setCondition(6, -1);
        setCondition(9, -1);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The test runs off the Swing event thread, and each dialog is then posted back to it with
        // invokeLater.
        final ProgressThread processTestThread = new ProgressThread("test.running") {

            @Override
            public void run() {
                try {
                    final com.solrevex.Process process = ExecuteTestAction.this.mainFrame.getProcess();
                    // A process without a repository location is not executed at all.
                    if (process.getRepositoryLocation() != null) {
                        IOContainer results = ProcessTestExecutor.INSTANCE.executeProcessTest(process);

                        // No setVisible call is needed here, because the
                        // ProcessTestSuccessfulDialog constructor makes itself visible.
                        SwingUtilities.invokeLater(() -> new ProcessTestSuccessfulDialog("test-successful", mainFrame, results));
                    } else {
                        SwingUtilities.invokeLater(() -> new ErrorDialog(ApplicationFrame.getApplicationFrame(), "test.run.process_not_saved").setVisible(true));
                    }

                } catch (ProcessTestFailedMultiException multiException) {
                    // With exactly one entry, its single key is wrapped in a
                    // ProcessTestFailedException, so the user sees the same simple message as for
                    // a plain failure; the Integer value is not read on this path.
                    if (multiException.getExceptionMap().size() == 1) {
                        SwingTools.showSimpleErrorMessage("test-error", new ProcessTestFailedException(multiException.getExceptionMap().keySet().iterator().next()));
                    } else {
                        showExceptionList("test-error-multiple", multiException.getExceptionMap());
                    }

                } catch (Throwable exception) {
                    // Catching Throwable also covers errors, and each one is wrapped in a
                    // ProcessTestFailedException before it is shown.
                    SwingTools.showSimpleErrorMessage("test-error", new ProcessTestFailedException(exception));
                }
            }
        };
        processTestThread.start();
    }

    /**
     * Logs each exception only when the debug mode parameter is exactly the string "true", then
     * opens an ExceptionsDialog for the whole map on the event thread.
     */
    public static void showExceptionList(String key, Map<Throwable, Integer> exceptions, Object... arguments) {
        if ("true".equals(ParameterService.getParameterValue("solrevex.general.debugmode"))) {
            // For a map with 3 entries this logs "3 exceptions found:" followed by each exception
            // with its stack trace.
            LogService.getRoot().log(Level.WARNING, exceptions.size() + " exceptions found:");
            for (Throwable e : exceptions.keySet()) {
                LogService.getRoot().log(Level.WARNING, e.getMessage(), e);
            }
        }
        SwingTools.invokeLater(() -> {
            ExceptionsDialog dialog = new ExceptionsDialog(key, exceptions);
            dialog.setVisible(true);
        });
    }

}
