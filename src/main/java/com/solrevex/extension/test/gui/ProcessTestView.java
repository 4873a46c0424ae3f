/*
 * Shows process tests run by the shared ProcessTestExecutor in a dockable Swing panel. It has a
 * list of entries with state icons and run times, passed and failed counts, a clock, a progress
 * bar and a text area with the failure details of the selected entry. The constructor registers an
 * executor listener whose callbacks fill two list models and five maps keyed by (process entry,
 * position) pairs, then call update() to refresh labels, buttons and the details. The open, stop,
 * rerun-one and rerun-all actions start work on ProgressThreads, and their results come back
 * through that same listener. Before a single rerun starts, rerunTestIndex is set so the callbacks
 * file the result under that entry's position instead of the running count.
 */
package com.solrevex.extension.test.gui;

import com.solrevex.ProcessLocation;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutor;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutorListener;
import com.solrevex.extension.test.tools.testing.ProcessTestFailedMultiException;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.gui.tools.dialogs.ExtendedErrorDialog;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.I18N;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;

/**
 * Dockable panel for test results. All state lives in this instance and the nested actions reach
 * into it, so results, counters and list models must only be changed on the event thread.
 */
public class ProcessTestView extends JPanel implements Dockable {

    /**
     * RUNNING is set by executeTest and SUCCESSFUL or FAILED by the result callbacks. STOPPED is
     * given to entries that had no state when a run was stopped. An entry with no state at all is
     * drawn and described as waiting.
     */
    private enum ProcessTestState {RUNNING, SUCCESSFUL, FAILED, STOPPED}

    /**
     * Texts shown in the detail area for a selected entry that has no stack trace, resolved once
     * through getLabel, which appends ".label" to the key.
     */
    private static final String SUCCESS_TEXT = getLabel("gui.label.test.process-test-view.stack-trace.success");
    private static final String RUNNING_TEXT = getLabel("gui.label.test.process-test-view.stack-trace.running");
    private static final String WAITING_TEXT = getLabel("gui.label.test.process-test-view.stack-trace.waiting");
    private static final String STOPPED_TEXT = getLabel("gui.label.test.process-test-view.stack-trace.stopped");
    /**
     * These four keys are handed to ResourceAction constructors as they are, without the
     * "gui.label." prefix or ".label" suffix used by the other constants.
     */
    private static final String OPEN_BUTTON_I18NKEY = "test.process-test-view.process-test-open";
    private static final String STOP_BUTTON_I18NKEY = "test.process-test-view.process-test-stop";
    private static final String RERUN_BUTTON_I18NKEY = "test.process-test-view.process-test-rerun";
    private static final String RERUN_ALL_BUTTON_I18NKEY = "test.process-test-view.process-test-rerun-all";
    private static final String PROGRESS_LABEL_ALL = getLabel("gui.label.test.process-test-view.progress.all");
    private static final String PROGRESS_LABEL_SUCCESSFUL = getLabel("gui.label.test.process-test-view.progress.successful");
    private static final String PROGRESS_LABEL_FAILED = getLabel("gui.label.test.process-test-view.progress.failed");
    private static final String PROGRESS_LABEL_HIDE_SUCCESSFUL = getLabel("gui.label.test.process-test-view.progress.hide");
    /**
     * Resolved through getIcon, which gives a larger generic icon when the bundle has no ".icon"
     * entry for the key.
     */
    private static final Icon PROGRESS_LABEL_SUCCESSFUL_ICON = getIcon("gui.label.test.process-test-view.progress.successful");
    private static final Icon PROGRESS_LABEL_FAILED_ICON = getIcon("gui.label.test.process-test-view.progress.failed");
    private static final String STACK_TRACE_LABEL = getLabel("gui.label.test.process-test-view.stack-trace");
    public static final String UNIT_TEST_DOCK_KEY = "process_test_view";
    /**
     * Shared by every instance; its dock group is set once in the static block below.
     */
    private static final transient DockKey DOCK_KEY = new ResourceDockKey(UNIT_TEST_DOCK_KEY);

    static {
        DOCK_KEY.setDockGroup(MainFrame.DOCK_GROUP_ROOT);
    }

    /**
     * Fires once a second to refresh the clock. It is created at the end of the constructor,
     * started by update() while testRunning is true and stopped otherwise.
     */
    private Timer overallClockTimer;
    /**
     * True from started or executeTest until readyCheck sees every entry counted, stopped arrives,
     * or a single rerun's thread calls setReady. It decides which buttons are enabled.
     */
    private boolean testRunning = false;
    private JLabel labelAll = new JLabel();
    private JLabel labelSuccessful = new JLabel();
    private JLabel labelFailed = new JLabel();
    /**
     * labelAllCount is the size of the list last passed to started. The sum of the other two is
     * the number of finished tests, and during a full run it is also the position of the test now
     * running.
     */
    private int labelAllCount = 0;
    private int labelSuccessfulCount = 0;
    private int labelFailedCount = 0;
    private JCheckBox hideSuccessful;
    private JLabel timeLabel = new JLabel("0:00:00");
    /**
     * Set by executeTest on the executor's own thread and read by success and failure to measure
     * one test. overallStartTime feeds the clock instead.
     */
    private long processStartTime;
    private long overallStartTime;
    /**
     * How many times rerun-all queues each distinct process. It is normalised to at least 1 on
     * focus loss or Enter.
     */
    private JTextField repeats = new JTextField("1");
    private JButton stopTestButton = new JButton();
    private JButton rerunTestButton = new JButton();
    /**
     * -1 while no single rerun is pending. Otherwise it holds the position of the entry being
     * rerun, and success or failure reset it once they consume it.
     */
    private int rerunTestIndex = -1;
    private JButton rerunAllTestButton = new JButton();
    private JProgressBar progressBar = new JProgressBar();
    //represents an entry in the list
    //first contains process
    //second is the test number, that can be used as an id
    //(the same process could be run multiple times, and viewed in the same list at the same time)
    private JList<Pair<ProcessEntry, Integer>> testList = new JList<>();
    /**
     * listModel holds every entry of the run. filteredListModel holds only those not yet
     * successful and is shown while hideSuccessful is ticked. Both keep entries in ascending
     * position order.
     */
    private final DefaultListModel<Pair<ProcessEntry, Integer>> listModel = new DefaultListModel<>();
    private final DefaultListModel<Pair<ProcessEntry, Integer>> filteredListModel = new DefaultListModel<>();
    private JButton openTestButton = new JButton();
    private JTextArea stackTextArea = new JTextArea();
    private JPanel stackTraceHeadingPanel = new JPanel();
    private LinkLocalButton stackTraceOperatorLinkButton = null;

    /**
     * Per-entry results: stack trace text, state, duration in ms, failed operator name and count
     * of further failed ports. The callbacks look these up with newly built pairs of the same
     * entry and position, so the pair's equality decides whether an entry is found.
     */
    private transient Map<Pair<ProcessEntry, Integer>, String> stackTraceMap = new HashMap<>();
    private transient Map<Pair<ProcessEntry, Integer>, ProcessTestState> processTestStateMap = new HashMap<>();
    private transient Map<Pair<ProcessEntry, Integer>, Long> processTestTimeMap = new HashMap<>();
    private transient Map<Pair<ProcessEntry, Integer>, String> failedOperatorMap = new HashMap<>();
    private transient Map<Pair<ProcessEntry, Integer>, Integer> additionalErrorsMap = new HashMap<>();

    /**
     * Opens the selected entry's process in the editor and brings the process panel forward; it
     * does nothing when nothing is selected.
     */
    private static class OpenTestAction extends ResourceAction {
        private ProcessTestView processTestView;

        private OpenTestAction(ProcessTestView processTestView) {
            super(OPEN_BUTTON_I18NKEY);
            this.processTestView = processTestView;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Pair<ProcessEntry, Integer> selectedEntry = processTestView.getSelectedValue();
            if (selectedEntry != null) {
                RepositoryTree.openProcess(selectedEntry.getFirst());
                DockingTools.openDockable("process_panel");
            }
        }
    }

    /**
     * Disables its button at once so stop cannot be sent twice. The button is enabled again by
     * started or by update() during a later run.
     */
    private static class StopTestAction extends ResourceAction {
        private JButton stopButton;

        private StopTestAction(JButton stopButton) {
            super(true, STOP_BUTTON_I18NKEY);
            this.stopButton = stopButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            stopButton.setEnabled(false);
            ProcessTestExecutor.INSTANCE.stopExecution();
        }
    }

    /**
     * Reruns only the selected entry. It first takes the entry's old result back out of the
     * counters and maps so the new result is counted once, then executes on a ProgressThread.
     */
    private static class RerunTestAction extends ResourceAction {
        private Component rerunComponent;
        private ProcessTestView processTestView;

        private RerunTestAction(Component rerunComponent, ProcessTestView processTestView) {
            super(RERUN_BUTTON_I18NKEY);
            this.rerunComponent = rerunComponent;
            this.processTestView = processTestView;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            rerunComponent.setEnabled(false);

            processTestView.setOverallStartTime(System.currentTimeMillis());

            Pair<ProcessEntry, Integer> processEntry = processTestView.getSelectedValue();

            if (processEntry != null) {
                // update maps
                ProcessTestState oldState = processTestView.processTestStateMap.get(processEntry);

                // Only SUCCESSFUL and FAILED entries were counted. RUNNING and STOPPED entries
                // need no undo.
                switch (oldState) {
                    case SUCCESSFUL:
                        processTestView.labelSuccessfulCount--;
                        DefaultListModel<Pair<ProcessEntry, Integer>> filteredListModel = processTestView.filteredListModel;
                        int index;
                        // A formerly successful entry must reappear in the hide-successful view at
                        // its place. With an empty filtered model it is simply added.
                        if (filteredListModel.isEmpty()) {
                            filteredListModel.addElement(processEntry);
                        } else {
                            // Finds the insertion point by position. Filtered positions 1, 4, 6
                            // and entry 3: index goes -1 to 0, then 3 < 4 breaks, index++ gives 1
                            // and the list becomes 1, 3, 4, 6. Entry 7 walks past all three and is
                            // appended at index 3.
                            index = -1;
                            Enumeration<Pair<ProcessEntry, Integer>> failedEntries =
                                    filteredListModel.elements();
                            while (failedEntries.hasMoreElements()) {
                                Pair<ProcessEntry, Integer> failedEntry = failedEntries.nextElement();
                                if (processEntry.getSecond() < failedEntry.getSecond()) {
                                    break;
                                }
                                index++;
                            }
                            index++;
                            filteredListModel.add(index, processEntry);
                        }
                        break;
                    case FAILED:
                        processTestView.labelFailedCount--;
                        // Old failure details are dropped so a later success shows the success
                        // text. updateStackTraceArea checks stackTraceMap before the state.
                        processTestView.stackTraceMap.remove(processEntry);
                        processTestView.failedOperatorMap.remove(processEntry);
                        processTestView.additionalErrorsMap.remove(processEntry);
                        break;
                    default:
                        break;
                }

                // Set before execution starts so executeTest, success and failure key their
                // updates to this entry and not to the finished-count position.
                processTestView.rerunTestIndex = processEntry.getSecond();

                ProgressThread processTestThread = new ProgressThread("test.running") {
                    @Override
                    public void run() {
                        try {
                            // A single test, so the progress total is 1.
                            getProgressListener().setTotal(1);
                            ProcessTestExecutor.INSTANCE.execute(processEntry.getFirst(), true);
                        } catch (RepositoryException | IOException | XMLException e) {
                            new ExtendedErrorDialog(SolreVexGUI.getMainFrame(),
                                    "test.execute-error", e, true).setVisible(true);
                        } finally {
                            // Runs after success or an error dialog alike, so testRunning ends
                            // false, update() enables the rerun buttons again and the progress
                            // listener is always completed.
                            processTestView.setReady();
                            processTestView.update();
                            getProgressListener().complete();
                        }
                    }
                };
                processTestThread.start();
            }
        }
    }

    /**
     * Reruns every distinct process in the list repeats times. totalSize, testsDone and PTListener
     * are fields so the anonymous listener inside the thread can update them, and each click
     * overwrites them.
     */
    private static class RerunAllTestAction extends ResourceAction {
        private JButton rerunAllButton;
        private DefaultListModel<Pair<ProcessEntry, Integer>> listModel;
        private ProcessTestExecutorListener PTListener;
        private JTextField repeats;
        private int totalSize;
        private int testsDone;

        private RerunAllTestAction(JButton rerunAllButton,
                                   DefaultListModel<Pair<ProcessEntry, Integer>> listModel) {
            super(true, RERUN_ALL_BUTTON_I18NKEY);
            this.rerunAllButton = rerunAllButton;
            this.listModel = listModel;
        }

        private RerunAllTestAction(JButton rerunAllButton,
                                   DefaultListModel<Pair<ProcessEntry, Integer>> listModel,
                                   JTextField repeats) {
            this(rerunAllButton, listModel);
            this.repeats = repeats;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            rerunAllButton.setEnabled(false);

            // Collapses the list to distinct processes in first-seen order, so an earlier repeated
            // run of A, A, B, B becomes A, B before repeats are applied again.
            Set<ProcessEntry> processEntries =
                    Arrays.stream(listModel.toArray())
                            .map(o -> ((Pair<ProcessEntry, Integer>) o).getFirst())
                            .collect(Collectors.toCollection(LinkedHashSet::new));

            List<ProcessEntry> processEntryList = new LinkedList<>();
            // The text is only corrected to a number of at least 1 when the field loses focus or
            // Enter is pressed. Text typed just before clicking the button is parsed as it stands,
            // and text that is not a number counts as 1.
            int repeatCount;
            try {
                repeatCount = Integer.parseInt(repeats.getText());
            } catch (NumberFormatException ex) {
                repeatCount = 1;
            }
            // Copies of one process are queued back to back: A, B with a count of 3 gives A, A, A,
            // B, B, B. A count of zero or less adds nothing.
            for (ProcessEntry element : processEntries) {
                for (int i = 0; i < repeatCount; i++) {
                    processEntryList.add(element);
                }
            }

            ProgressThread processTestThread = new ProgressThread("test.running") {
                @Override
                public void run() {
                    try {
                        // totalSize is fixed before the listener is registered, so every callback
                        // compares against the size of this queue.
                        totalSize = processEntryList.size();
                        getProgressListener().setTotal(totalSize);
                        testsDone = 0;
                        // A second listener, separate from the view's, drives only this thread's
                        // progress. It removes itself once all tests are done or the run is
                        // stopped, so later runs do not report into this finished progress.
                        PTListener = new ProcessTestExecutorListener() {
                            @Override
                            public void started(List<ProcessEntry> locations) {
                            }

                            @Override
                            public void executeTest(ProcessEntry location) {
                            }

                            @Override
                            public void success(ProcessEntry location) {
                                // Success and failure both count as done; the last one completes
                                // the progress instead of setting a partial value.
                                testsDone++;
                                if (testsDone == totalSize) {
                                    getProgressListener().complete();
                                    ProcessTestExecutor.INSTANCE.removeListener(PTListener);
                                } else {
                                    getProgressListener().setCompleted(testsDone);
                                }
                            }

                            @Override
                            public void stopped() {
                                getProgressListener().setCompleted(testsDone);
                                ProcessTestExecutor.INSTANCE.removeListener(PTListener);
                            }

                            @Override
                            public void failure(ProcessEntry location, Throwable error) {
                                testsDone++;
                                if (testsDone == totalSize) {
                                    getProgressListener().complete();
                                    ProcessTestExecutor.INSTANCE.removeListener(PTListener);
                                } else {
                                    getProgressListener().setCompleted(testsDone);
                                }
                            }
                        };
                        // Registered before execute so no callback of this run is missed.
                        ProcessTestExecutor.INSTANCE.registerListener(PTListener);
                        ProcessTestExecutor.INSTANCE.execute(processEntryList);
                    } catch (RepositoryException | IOException | XMLException e) {
                        // On a load or parse error the listener is removed and the progress closed
                        // before the dialog is shown.
                        ProcessTestExecutor.INSTANCE.removeListener(PTListener);
                        getProgressListener().complete();
                        new ExtendedErrorDialog(SolreVexGUI.getMainFrame(),
                                "test.execute-error", e, true).setVisible(true);
                    }
                }
            };
            processTestThread.start();
        }
    }

    /**
     * Builds the executor listener and registers it, then assembles the list, detail area and
     * toolbar, and finally creates the clock timer.
     */
    public ProcessTestView() {
        //create executor listener
        ProcessTestExecutorListener listener = new ProcessTestExecutorListener() {
            @Override
            public void started(List<ProcessEntry> locations) {
                // The executor calls back on the thread running the tests; the lists, maps and
                // components are changed on the event thread, in the order of the calls.
                SwingUtilities.invokeLater(() -> {
                    overallStartTime = System.currentTimeMillis();
                    // Counts every queued run, so repeats are included: two processes queued three
                    // times each give 6.
                    labelAllCount = locations.size();
                    labelSuccessfulCount = 0;
                    labelFailedCount = 0;
                    stopTestButton.setEnabled(true);
                    rerunTestButton.setEnabled(false);
                    rerunAllTestButton.setEnabled(false);

                    // Positions 0 to n-1 follow queue order, the same numbers the callbacks later
                    // compute as pairIndex. Both models start with every entry because none has
                    // succeeded yet.
                    synchronized (listModel) {
                        listModel.clear();
                        int counter = 0;
                        for (ProcessEntry element : locations) {
                            listModel.addElement(new Pair<>(element, counter++));
                        }
                    }

                    synchronized (filteredListModel) {
                        filteredListModel.clear();
                        int counter = 0;
                        for (ProcessEntry element : locations) {
                            filteredListModel.addElement(new Pair<>(element, counter++));
                        }
                    }

                    // All results are cleared because the new run reuses positions from 0, and an
                    // old result at the same position would otherwise show up.
                    stackTraceMap.clear();
                    failedOperatorMap.clear();
                    additionalErrorsMap.clear();
                    processTestStateMap.clear();
                    processTestTimeMap.clear();

                    // The new models are installed according to the checkbox, as the item listener
                    // below does.
                    if (hideSuccessful.isSelected()) {
                        testList.setModel(filteredListModel);
                    } else {
                        testList.setModel(listModel);
                    }

                    testRunning = true;
                    updateClock();
                    update();
                });
            }

            @Override
            public void executeTest(ProcessEntry entry) {
                // Recorded on the executor's thread before posting, so the duration starts when
                // the test starts and not when the event thread gets to it.
                processStartTime = System.currentTimeMillis();
                SwingUtilities.invokeLater(() -> {
                    // Tests run in queue order, so the running test's position equals the number
                    // already finished: after 2 successes and 1 failure it is 3. A pending single
                    // rerun overrides this, and executeTest leaves rerunTestIndex set for the
                    // result callback.
                    int pairIndex = labelSuccessfulCount + labelFailedCount;
                    if (rerunTestIndex >= 0) {
                        pairIndex = rerunTestIndex;
                    }
                    Pair<ProcessEntry, Integer> pair = new Pair<>(entry, pairIndex);
                    processTestStateMap.put(pair, ProcessTestState.RUNNING);
                    testRunning = true;
                    update();
                });
            }

            @Override
            public void success(ProcessEntry entry) {
                // Duration is taken on the executor thread, before the post, for the same reason
                // as processStartTime.
                long t = System.currentTimeMillis() - processStartTime;
                SwingUtilities.invokeLater(() -> {
                    int pairIndex = labelSuccessfulCount + labelFailedCount;
                    if (rerunTestIndex >= 0) {
                        pairIndex = rerunTestIndex;
                        rerunTestIndex = -1;
                    }
                    Pair<ProcessEntry, Integer> pair = new Pair<>(entry, pairIndex);
                    labelSuccessfulCount++;
                    processTestStateMap.put(pair, ProcessTestState.SUCCESSFUL);
                    processTestTimeMap.put(pair, t);
                    // Drops the entry from the hide-successful view. removeElement leaves the
                    // model unchanged when the pair is absent.
                    filteredListModel.removeElement(pair);
                    // For a single rerun the counters were lowered before and are raised here, so
                    // they reach labelAllCount again and the run ends.
                    readyCheck();
                    updateClock();
                    update();
                });
            }

            @Override
            public void failure(ProcessEntry entry, Throwable e) {
                long t = System.currentTimeMillis() - processStartTime;
                SwingUtilities.invokeLater(() -> {
                    int pairIndex = labelSuccessfulCount + labelFailedCount;
                    if (rerunTestIndex >= 0) {
                        pairIndex = rerunTestIndex;
                        rerunTestIndex = -1;
                    }
                    Pair<ProcessEntry, Integer> pair = new Pair<>(entry, pairIndex);
                    labelFailedCount++;

                    // A multi exception maps each failure to the port it came from. Every failure
                    // is written as a port heading, its message if it has one and its stack trace,
                    // separated by a dashed line.
                    if (e instanceof ProcessTestFailedMultiException) {
                        StringBuilder message = new StringBuilder();
                        Map<Throwable, Integer> exceptionMap =
                                ((ProcessTestFailedMultiException) e).getExceptionMap();
                        for (Map.Entry<Throwable, Integer> exceptionEntry : exceptionMap.entrySet()) {
                            int port = exceptionEntry.getValue();
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            exceptionEntry.getKey().printStackTrace(pw);
                            if (message.length() != 0) {
                                message.append("----------\n\n");
                            }
                            message.append(I18N.getMessage(I18N.getGUIBundle(),
                                    "gui.dialog.error.test-error-on-port.message", port));
                            message.append("\n");
                            if (exceptionEntry.getKey().getMessage() != null) {
                                message.append(exceptionEntry.getKey().getMessage());
                                message.append("\n");
                            }
                            message.append(sw.toString());
                        }
                        stackTraceMap.put(pair, message.toString());

                        // Tries to name the operator feeding the first failed port, so the detail
                        // area can offer a link to it.
                        ProcessLocation processLocation =
                                new RepositoryProcessLocation(entry.getLocation());
                        try {
                            Iterator<Map.Entry<Throwable, Integer>> entrySetIterator =
                                    exceptionMap.entrySet().iterator();
                            // The port used is that of the first entry the map's iterator yields;
                            // the iterator then continues below to count the rest.
                            int portIndex = entrySetIterator.next().getValue();
                            com.solrevex.Process process =
                                    SolreVexGUI.getMainFrame().getProcess();
                            System.out.println(process.getProcessLocation());
                            System.out.println(processLocation);
                            System.out.println(
                                    processLocation.equals(process.getProcessLocation()));
                            // Uses the process open in the main frame when it is at the entry's
                            // location; otherwise it loads the process from the repository.
                            if (process.getProcessLocation() == null
                                    || (process.getProcessLocation() != null
                                    && !process.getProcessLocation().equals(processLocation))) {
                                process = processLocation.load(null);
                            }
                            if (process != null) {
                                // The port index selects an inner sink of the root operator's
                                // first subprocess. The owner of whatever is connected to it is
                                // taken as the failed operator.
                                InputPort sink =
                                        process.getRootOperator().getSubprocess(0).getInnerSinks()
                                                .getPortByIndex(portIndex);
                                if (sink != null) {
                                    if (sink.getSource() != null) {
                                        Operator owner =
                                                sink.getSource().getPorts().getOwner().getOperator();
                                        failedOperatorMap.put(pair, owner.getName());
                                        // Counts the further failed ports, shown as a suffix:
                                        // three failures give the first operator's name plus
                                        // "(+2)". Nothing is recorded when the sink has no
                                        // connected source.
                                        int moreErrors = 0;
                                        while (entrySetIterator.hasNext()) {
                                            entrySetIterator.next();
                                            moreErrors++;
                                        }
                                        if (moreErrors > 0) {
                                            additionalErrorsMap.put(pair, moreErrors);
                                        }
                                    }
                                }
                            }
                        } catch (IOException | XMLException e1) {
                            // If the process cannot be loaded only the operator link is lost; the
                            // stack trace stored above is still shown.
                            new ErrorDialog(SolreVexGUI.getMainFrame(),
                                    "test.get-failed-ports-error").setVisible(true);
                        }
                    } else {
                        // Other failures show the message, if any, followed by the stack trace. A
                        // UserError cause names its operator for the link button.
                        String message = "";
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        if (e.getMessage() != null) {
                            message = message + e.getMessage() + "\n";
                        }
                        message = message + sw.toString();
                        stackTraceMap.put(pair, message);
                        if (e.getCause() instanceof UserError) {
                            Operator operator = ((UserError) e.getCause()).getOperator();
                            failedOperatorMap.put(pair, operator.getName());
                        }
                    }

                    // Both branches end with the state and duration stored, then readyCheck may
                    // end the run.
                    processTestStateMap.put(pair, ProcessTestState.FAILED);
                    processTestTimeMap.put(pair, t);
                    readyCheck();
                    updateClock();
                    update();
                });
            }

            @Override
            public void stopped() {
                // Entries that never got a state are marked STOPPED; entries already holding a
                // state keep it. The progress bar is reset to 0.
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(0);
                    for (int i = 0; i < listModel.size(); i++) {
                        Pair<ProcessEntry, Integer> listItem = listModel.get(i);
                        if (!processTestStateMap.containsKey(listItem)) {
                            processTestStateMap.put(listItem, ProcessTestState.STOPPED);
                        }
                    }
                    testRunning = false;
                    // Cleared so a stopped single rerun does not leave its position to be used by
                    // the next run.
                    rerunTestIndex = -1;
                    updateClock();
                    update();
                });
            }
        };

        //register listener at executor
        ProcessTestExecutor.INSTANCE.registerListener(listener);

        //create ui components
        //checkbox panel
        hideSuccessful = new JCheckBox(PROGRESS_LABEL_HIDE_SUCCESSFUL);
        // Switching models may change the selection, so update() also refreshes the detail area.
        ItemListener hideSuccessfulListener = e -> {
            if (hideSuccessful.isSelected()) {
                testList.setModel(filteredListModel);
            } else {
                testList.setModel(listModel);
            }
            update();
        };
        hideSuccessful.addItemListener(hideSuccessfulListener);
        hideSuccessful.setMaximumSize(new Dimension(120, 24));
        hideSuccessful.setPreferredSize(new Dimension(120, 24));
        JPanel hideSuccessfulPanel = new JPanel();
        hideSuccessfulPanel.setLayout(new FlowLayout());
        hideSuccessfulPanel.setMaximumSize(new Dimension(120, 24));
        hideSuccessfulPanel.add(hideSuccessful);

        //progress panel
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout());

        //center panel
        JPanel progressMiddlePanel = new JPanel();
        progressMiddlePanel.setLayout(new GridLayout(1, 4));
        // Initial label texts with zero counts, matching what update() writes later.
        labelAll.setText(PROGRESS_LABEL_ALL + ": " + 0 + "/" + labelAllCount);
        labelSuccessful.setText(PROGRESS_LABEL_SUCCESSFUL + ": " + labelSuccessfulCount);
        labelSuccessful.setIcon(PROGRESS_LABEL_SUCCESSFUL_ICON);
        labelFailed.setText(PROGRESS_LABEL_FAILED + ": " + labelFailedCount);
        labelFailed.setIcon(PROGRESS_LABEL_FAILED_ICON);

        //right panel
        progressBar.setStringPainted(true);
        progressBar.setMaximumSize(new Dimension(200, 24));
        progressBar.setPreferredSize(new Dimension(100, 24));
        progressBar.putClientProperty("progressbar_compressed", true);
        JPanel progressBarAndButtonPanel = new JPanel();
        progressBarAndButtonPanel.setLayout(new FlowLayout());

        //rerun-all-button
        rerunAllTestButton.setPreferredSize(new Dimension(24, 24));
        // The action reads listModel and the repeats field at click time, not now.
        rerunAllTestButton.setAction(new RerunAllTestAction(rerunAllTestButton, listModel, repeats));
        // Stays disabled until a run has entries; update() enables it when nothing runs and
        // labelAllCount is not 0.
        rerunAllTestButton.setEnabled(false);

        //stop-button
        stopTestButton.setPreferredSize(new Dimension(24, 24));
        stopTestButton.setAction(new StopTestAction(stopTestButton));
        stopTestButton.setEnabled(false);

        //button panel
        JPanel buttonBarPanel = new JPanel();
        buttonBarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        //enter number of tests for rerun-button
        repeats.setColumns(6);
        //if the layout manager allows the field to resize, it may override the width
        repeats.setMaximumSize(repeats.getPreferredSize());
        repeats.setHorizontalAlignment(SwingConstants.RIGHT);
        repeats.setToolTipText("Number of times the tests should run");
        // Leaving the field corrects text that is not a number of at least 1 back to "1".
        repeats.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                validateRerunNumber();
            }
        });
        // Enter corrects the count first and then triggers rerun-all as if the button had been
        // clicked.
        repeats.addActionListener(e -> {
            validateRerunNumber();
            rerunAllTestButton.doClick();
        });

        //add components to panels
        buttonBarPanel.add(repeats);
        buttonBarPanel.add(rerunAllTestButton);
        buttonBarPanel.add(stopTestButton);
        progressBarAndButtonPanel.add(repeats);
        progressBarAndButtonPanel.add(rerunAllTestButton);
        progressBarAndButtonPanel.add(stopTestButton);
        progressBarAndButtonPanel.add(progressBar);
        // Toolbar layout: checkbox on the left, the four counters and clock in the middle, count
        // field, buttons and progress bar on the right.
        progressPanel.setPreferredSize(new Dimension(100, 32));
        progressPanel.add(hideSuccessfulPanel, BorderLayout.WEST);
        progressMiddlePanel.add(labelAll);
        progressMiddlePanel.add(labelSuccessful);
        progressMiddlePanel.add(labelFailed);
        progressMiddlePanel.add(timeLabel);
        progressPanel.add(progressMiddlePanel, BorderLayout.CENTER);
        progressPanel.add(progressBarAndButtonPanel, BorderLayout.EAST);

        //left panel
        JScrollPane listScrollPane = new JScrollPane(testList);
        listScrollPane.setBorder(null);
        listScrollPane.setPreferredSize(new Dimension(300, 100));

        //test list
        testList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Open is enabled for any selection, rerun only while no test runs. update() then shows
        // the new entry's details.
        ListSelectionListener listSelectionListener = e -> {
            if (testList.getSelectedValue() != null) {
                openTestButton.setEnabled(true);
                if (!testRunning) {
                    rerunTestButton.setEnabled(true);
                }
            } else {
                openTestButton.setEnabled(false);
                rerunTestButton.setEnabled(false);
            }
            update();
        };
        testList.addListSelectionListener(listSelectionListener);

        ListCellRenderer<Pair<ProcessEntry, Integer>> junitListRenderer =
                new ListCellRenderer<Pair<ProcessEntry, Integer>>() {
                    // One panel and two labels are reused for every cell. Adding the same labels
                    // to the same BorderLayout regions again keeps one of each.
                    private final JPanel listPanel = new JPanel();
                    private final JLabel listLabel = new JLabel();
                    private final JLabel listTimeLabel = new JLabel();

                    @Override
                    public Component getListCellRendererComponent(
                            JList<? extends Pair<ProcessEntry, Integer>> list,
                            Pair<ProcessEntry, Integer> value, int index, boolean isSelected,
                            boolean cellHasFocus) {
                        Icon icon;
                        ProcessTestState state = processTestStateMap.get(value);
                        listPanel.setLayout(new BorderLayout());
                        listPanel.setPreferredSize(new Dimension(150, 20));

                        listLabel.setText(value.getFirst().getName());
                        if (isSelected) {
                            listPanel.setBackground(Colors.MENU_ITEM_BACKGROUND_SELECTED);
                        } else {
                            listPanel.setBackground(Colors.TEXTFIELD_BACKGROUND);
                        }

                        // No state yet means waiting, which also covers entries of a fresh run
                        // before executeTest.
                        if (state == null) {
                            icon = getIcon("gui.label.test.process-test-view.waiting");
                        } else if (state.equals(ProcessTestState.FAILED)) {
                            icon = getIcon("gui.label.test.process-test-view.failed");
                        } else if (state.equals(ProcessTestState.SUCCESSFUL)) {
                            icon = getIcon("gui.label.test.process-test-view.successful");
                        } else if (state.equals(ProcessTestState.RUNNING)) {
                            icon = getIcon("gui.label.test.process-test-view.running");
                        } else if (state.equals(ProcessTestState.STOPPED)) {
                            icon = getIcon("gui.label.test.process-test-view.stopped");
                        } else {
                            icon = getIcon("gui.label.test.process-test-view.waiting");
                        }

                        listTimeLabel.setText("");
                        Object tObj = processTestTimeMap.get(value);
                        if (tObj != null) {
                            long t = (Long) tObj;
                            // Milliseconds become seconds with three decimals: 12345 gives sec 12
                            // and ms 345, shown as "(12.345s) ".
                            long ms = t % 1000;
                            long sec = t / 1000;
                            String time = String.format("(%01d.%03ds) ", sec, ms);
                            listTimeLabel.setText(time);
                            listTimeLabel.setFont(new Font("Small Font", Font.PLAIN, 10));
                        }

                        listLabel.setIcon(icon);
                        listPanel.add(listLabel, BorderLayout.CENTER);
                        listPanel.add(listTimeLabel, BorderLayout.EAST);
                        return listPanel;
                    }
                };
        testList.setCellRenderer(junitListRenderer);
        // Double-click opens the process. Any press selects the row under the pointer, so a right
        // click acts on that row. A popup trigger on release shows open and rerun.
        MouseListener listMouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    Pair<ProcessEntry, Integer> selectedEntry = testList.getSelectedValue();
                    if (selectedEntry != null) {
                        RepositoryTree.openProcess(selectedEntry.getFirst());
                        DockingTools.openDockable("process_panel");
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex returns the nearest row, and -1 only when the list is empty.
                int index = testList.locationToIndex(e.getPoint());
                if (index != -1) {
                    testList.setSelectedIndex(index);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JPopupMenu menu = new JPopupMenu();
                    int index = testList.locationToIndex(e.getPoint());
                    if (index != -1) {
                        testList.setSelectedIndex(index);
                        JMenuItem openProcessItem = new JMenuItem(new OpenTestAction(ProcessTestView.this));
                        JMenuItem rerunProcessItem = new JMenuItem();
                        // The rerun item is disabled while tests run, and the action disables it
                        // again once clicked.
                        rerunProcessItem.setAction(new RerunTestAction(rerunProcessItem, ProcessTestView.this));
                        rerunProcessItem.setEnabled(!testRunning);
                        menu.add(openProcessItem);
                        menu.add(rerunProcessItem);
                        menu.show(testList, e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        };

        testList.addMouseListener(listMouseListener);

        //center panel
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());

        //stack-trace-heading-panel (for open-operator-button)
        stackTraceHeadingPanel.setLayout(new BorderLayout());
        // Holds the "stack trace" label on the left and, for failures with a known operator, the
        // link button on the right.
        stackTraceHeadingPanel.setPreferredSize(new Dimension(100, 24));

        //stack-trace area
        stackTextArea.setEditable(false);
        // Lines are not wrapped so stack trace frames stay on one line and scroll horizontally.
        stackTextArea.setLineWrap(false);
        stackTextArea.setWrapStyleWord(true);
        stackTextArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        //put panels together
        setLayout(new BorderLayout());
        add(progressPanel, BorderLayout.NORTH);
        // List on the left, details on the right, the divider starting at 300 pixels.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(5);
        splitPane.add(listScrollPane);
        splitPane.add(rightPanel);
        JScrollPane stackScrollPanel = new JScrollPane(stackTextArea);
        stackScrollPanel.setBorder(null);
        rightPanel.add(stackScrollPanel, BorderLayout.CENTER);
        JLabel stackTraceLabel = new JLabel();
        stackTraceLabel.setText(STACK_TRACE_LABEL);
        rightPanel.add(stackTraceHeadingPanel, BorderLayout.NORTH);
        stackTraceHeadingPanel.add(stackTraceLabel, BorderLayout.WEST);
        add(splitPane, BorderLayout.CENTER);

        // clock display
        overallClockTimer = new Timer(1000, actionEvent -> updateClock());
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public DockKey getDockKey() {
        return DOCK_KEY;
    }

    /**
     * Ends the run once every entry has a result: with 4 entries, 3 successes and 1 failure give
     * 4.
     */
    private void readyCheck() {
        if (labelSuccessfulCount + labelFailedCount == labelAllCount) {
            testRunning = false;
        }
    }

    /**
     * Keeps a whole number of 1 or more and replaces anything else with "1": "5" stays, "0", "-2"
     * and "abc" become "1".
     */
    private void validateRerunNumber() {
        try {
            if (Integer.parseInt(repeats.getText()) >= 1) {
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        repeats.setText("1");
    }

    /**
     * Posts its work to the event thread, so RerunTestAction's worker thread can call it in its
     * finally block. Counters, buttons, progress, clock and the detail area are all refreshed from
     * the fields.
     */
    private void update() {
        SwingUtilities.invokeLater(() -> {
            labelAll.setText(PROGRESS_LABEL_ALL + ": " + (labelSuccessfulCount + labelFailedCount)
                    + "/" + labelAllCount);
            labelSuccessful.setText(PROGRESS_LABEL_SUCCESSFUL + ": " + labelSuccessfulCount);
            labelFailed.setText(PROGRESS_LABEL_FAILED + ": " + labelFailedCount);
            if (testRunning) {
                stopTestButton.setEnabled(true);
                // The guard avoids dividing by zero before any run. The value is a whole
                // percentage: 3 of 8 finished gives 300 / 8 = 37.
                if (labelAllCount != 0) {
                    progressBar.setValue(
                            100 * (labelSuccessfulCount + labelFailedCount) / labelAllCount);
                }
                if (!overallClockTimer.isRunning()) {
                    overallClockTimer.start();
                }
                rerunTestButton.setEnabled(false);
                rerunAllTestButton.setEnabled(false);
            } else {
                stopTestButton.setEnabled(false);
                progressBar.setValue(0);
                // Rerun-all needs a list to rerun, so it stays disabled until a run has started.
                if (labelAllCount != 0) {
                    rerunAllTestButton.setEnabled(true);
                }
                overallClockTimer.stop();
            }
            // The detail area and list repaint follow the counters so both show the newest state.
            if (testList != null) {
                updateStackTraceArea();
                testList.repaint();
            }
        });
    }

    /**
     * Chooses the detail text for the selected entry in order: stored stack trace, then success,
     * running or stopped text, otherwise waiting. With no selection it is empty. The operator link
     * is rebuilt for failures with a named operator and removed in every other case.
     */
    private void updateStackTraceArea() {
        Pair<ProcessEntry, Integer> selectedValue = testList.getSelectedValue();
        if (selectedValue != null) {
            if (stackTraceMap.containsKey(selectedValue)) {
                String stackTrace = stackTraceMap.get(selectedValue);
                if (failedOperatorMap.containsKey(selectedValue)) {
                    String opName = failedOperatorMap.get(selectedValue);
                    String opDisplayName = opName;
                    if (additionalErrorsMap.containsKey(selectedValue)) {
                        // A recorded count of further failures is appended, for example "Name
                        // (+2)".
                        opDisplayName += " (+" + additionalErrorsMap.get(selectedValue) + ")";
                    }
                    if (stackTraceOperatorLinkButton != null) {
                        stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    }
                    // The link's action jumps straight to the operator if the open process is at
                    // the entry's location. Otherwise it opens the process and registers a
                    // one-time editor that jumps once processUpdated fires and then removes
                    // itself.
                    stackTraceOperatorLinkButton = new LinkLocalButton(
                            new ResourceAction("show_offending_operator", opDisplayName) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            MainFrame mainFrame = SolreVexGUI.getMainFrame();
                            com.solrevex.Process process = mainFrame.getProcess();
                            if (process.getProcessLocation() != null
                                    && new RepositoryProcessLocation(
                                            selectedValue.getFirst().getLocation())
                                    .equals(process.getProcessLocation())) {
                                showFailedOperator(opName, mainFrame, process);
                            } else {
                                ExtendedProcessEditor extendedProcessEditor =
                                        new ExtendedProcessEditor() {
                                            @Override
                                            public void setSelection(List<Operator> selection) {
                                            }

                                            @Override
                                            public void processUpdated(
                                                    com.solrevex.Process process) {
                                                showFailedOperator(opName, mainFrame, process);
                                                mainFrame.removeExtendedProcessEditor(this);
                                            }

                                            @Override
                                            public void processChanged(
                                                    com.solrevex.Process process) {
                                            }

                                            @Override
                                            public void processViewChanged(
                                                    com.solrevex.Process process) {
                                            }
                                        };
                                mainFrame.addExtendedProcessEditor(extendedProcessEditor);
                                RepositoryTree.openProcess(selectedValue.getFirst());
                            }
                            DockingTools.openDockable("process_panel");
                        }

                        // Looks the operator up by its stored name in the given process, shows its
                        // parent chain in the process renderer and selects it.
                        final void showFailedOperator(String opName, MainFrame mainFrame,
                                                      com.solrevex.Process process) {
                            Operator failedOperator = process.getOperator(opName);
                            mainFrame.getProcessPanel().getProcessRenderer().getModel()
                                    .setDisplayedChain(failedOperator.getParent());
                            mainFrame.getProcessPanel().getProcessRenderer().getModel()
                                    .fireDisplayedChainChanged();
                            mainFrame.selectOperator(failedOperator);
                        }
                    });
                    stackTraceHeadingPanel.add(stackTraceOperatorLinkButton, BorderLayout.EAST);
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                } else if (stackTraceOperatorLinkButton != null) {
                    stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    stackTraceOperatorLinkButton = null;
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                }
                // Set after the link button is handled, so text and link always belong to the same
                // entry.
                stackTextArea.setText(stackTrace);
            } else if (processTestStateMap.containsKey(selectedValue)
                    && processTestStateMap.get(selectedValue)
                    .equals(ProcessTestState.SUCCESSFUL)) {
                stackTextArea.setText(SUCCESS_TEXT);
                if (stackTraceOperatorLinkButton != null) {
                    stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    stackTraceOperatorLinkButton = null;
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                }
            } else if (processTestStateMap.containsKey(selectedValue)
                    && processTestStateMap.get(selectedValue).equals(ProcessTestState.RUNNING)) {
                stackTextArea.setText(RUNNING_TEXT);
                if (stackTraceOperatorLinkButton != null) {
                    stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    stackTraceOperatorLinkButton = null;
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                }
            } else if (processTestStateMap.containsKey(selectedValue)
                    && processTestStateMap.get(selectedValue).equals(ProcessTestState.STOPPED)) {
                stackTextArea.setText(STOPPED_TEXT);
                if (stackTraceOperatorLinkButton != null) {
                    stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    stackTraceOperatorLinkButton = null;
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                }
            } else {
                stackTextArea.setText(WAITING_TEXT);
                if (stackTraceOperatorLinkButton != null) {
                    stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                    stackTraceOperatorLinkButton = null;
                    stackTraceHeadingPanel.revalidate();
                    stackTraceHeadingPanel.repaint();
                }
            }
        } else {
            stackTextArea.setText("");
            if (stackTraceOperatorLinkButton != null) {
                stackTraceHeadingPanel.remove(stackTraceOperatorLinkButton);
                stackTraceOperatorLinkButton = null;
                stackTraceHeadingPanel.revalidate();
                stackTraceHeadingPanel.repaint();
            }
        }
    }

    /**
     * Elapsed time since overallStartTime as h:mm:ss with hours not wrapped: 3725000 ms gives 1, 2
     * and 5, shown as "1:02:05".
     */
    private void updateClock() {
        SwingUtilities.invokeLater(() -> {
            long t = System.currentTimeMillis() - overallStartTime;
            long sek = (t / 1000) % 60;
            long min = (t / (1000 * 60)) % 60;
            long std = t / (1000 * 3600);
            String time = String.format("%01d:%02d:%02d", std, min, sek);
            timeLabel.setText(time);
        });
    }

    /**
     * Used by the static nested actions, which cannot reach testList directly.
     */
    private Pair<ProcessEntry, Integer> getSelectedValue() {
        return testList.getSelectedValue();
    }

    /**
     * Only clears the flag; update() must follow to change the buttons.
     */
    private void setReady() {
        testRunning = false;
    }

    /**
     * Lets the static RerunTestAction restart the clock for a single rerun.
     */
    private void setOverallStartTime(long startTime) {
        this.overallStartTime = startTime;
    }

    /**
     * Reads the ".icon" entry for the key. A missing or empty entry gives the generic dialog
     * message icon from the 48-pixel set; otherwise the named icon comes from the 16-pixel set.
     */
    private static Icon getIcon(String key) {
        String iconName = I18N.getMessageOrNull(I18N.getGUIBundle(), key + ".icon");
        if (iconName == null || "".equals(iconName)) {
            return SwingTools.createIcon("48/" + I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.message.icon"));
        } else {
            return SwingTools.createIcon("16/" + iconName);
        }
    }

    /**
     * Appends ".label" to the key and looks it up in the GUI bundle.
     */
    private static String getLabel(String key) {
        return I18N.getMessage(I18N.getGUIBundle(), key + ".label");
    }
}
