package com.solrevex.extension.test.tools.testing;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.test_utils.Util;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Pick a process test case, run it, check the process outcome for correctness
 */
public enum ProcessTestExecutor {

    /**
     * Single shared executor. The running flag allows only one execution at a time across all
     * callers.
     */
    INSTANCE;

    /**
     * notifies listeners about the status of the executor
     */
    private final List<ProcessTestExecutorListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * whether an execution is currently in progress
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by stopExecution and checked before each test of a list run, so a test that is already
     * running always completes.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * Executes one process test case
     *
     * @param data the process test case
     * @throws RepositoryException if the process cannot be retrieved from repository
     * @throws IOException         if the process cannot be retrieved from repository
     * @throws XMLException        if the process cannot be retrieved from repository
     */
    private void executeProcessTest(final ProcessEntry data) throws RepositoryException, IOException, XMLException {
        // Loading errors are thrown to the caller before any listener event, so listeners never
        // hear of such a test.
        final com.solrevex.Process process = new com.solrevex.Process(data.retrieveXML());
        process.setProcessLocation(new RepositoryProcessLocation(data.getLocation()));
        try {
            fireExecuteTest(data);
            executeProcessTest(process);
            fireSuccess(data);
        } catch (AssertionError | ProcessTestFailedException | ProcessTestFailedMultiException e) {
            fireFailure(data, e);
        }
    }

    /**
     * Execute a process test case, hand back its results
     * @param process process with a test case to be executed
     */
    public IOContainer executeProcessTest(final com.solrevex.Process process)
            throws AssertionError, ProcessTestFailedException, ProcessTestFailedMultiException {
        //disable all breakpoints
        for (Operator op : process.getRootOperator().getAllInnerOperators()) {
            op.setBreakpoint(1, false);
            op.setBreakpoint(0, false);
        }
        process.getRootOperator().setBreakpoint(1, false);
        process.getRootOperator().setBreakpoint(0, false);

        // run meta data to properly interpret results
        process.getRootOperator().getSubprocess(0).transformMetaData();

        //run the process
        IOContainer results;
        // Any exception during the run counts as a test failure and is wrapped, so callers only
        // see one checked type.
        try {
            results = process.run();
        } catch (Exception e) {
            throw new ProcessTestFailedException(e);
        }
        List<IOObject> expected;
        List<IOObject> actual;
        try {
            expected = Util.getExpectedResult(process);
            actual = results.asList();
            // Errors while loading the expected results, or a failed size check, fail the test as
            // a whole. The paired loop below stops at the end of the shorter list.
            RapidAssert.assertSize(expected, actual);
        } catch (Throwable e) {
            throw new ProcessTestFailedException(e);
        }

        Iterator<IOObject> expectedIter = expected.iterator();
        Iterator<IOObject> actualIter = actual.iterator();
        Map<Throwable, Integer> exceptions = new HashMap<>();
        Map<Integer, Class<?>> skipped = new HashMap<>();
        // Ports are numbered from 0 in result order. This number is what the exception map and the
        // skipped message report.
        int currentPort = 0;
        while (expectedIter.hasNext() && actualIter.hasNext()) {
            IOObject expectedIOO = expectedIter.next();
            IOObject actualIOO = actualIter.next();
            try {
                if (RapidAssert.comparable(actualIOO, expectedIOO)) {
                    RapidAssert.assertEquals(expectedIOO, actualIOO);
                } else {
                    skipped.put(currentPort, actualIOO.getClass());
                }
            } catch (Throwable e) {
                // Failures are collected rather than thrown, so every port is compared and each
                // mismatch is reported with its port.
                exceptions.put(e, currentPort);
            }
            currentPort++;
        }
        if (!exceptions.isEmpty()) {
            throw new ProcessTestFailedMultiException(exceptions);
        } else {
            // Non-comparable ports only fail the test when every comparable port matched. The
            // message lists each such port and its class.
            if (!skipped.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (int port : skipped.keySet()) {
                    builder.append("<p>Cannot compare port number ").append(port).append(" which delivers an object of the class ").append(skipped.get(port)).append("</p>");
                }
                throw new ProcessTestFailedException(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.test-successful-but-not-comparable-ports.title") + "\n" + builder.toString());
            }
            return results;
        }
    }

    /**
     * Runs a single process
     *
     * @param data the process test to be run
     * @throws RepositoryException if the process cannot be retrieved from repository
     * @throws IOException         if the process cannot be retrieved from repository
     * @throws XMLException        if the process cannot be retrieved from repository
     */
    public void execute(final ProcessEntry data) throws RepositoryException, IOException, XMLException {
        execute(data, false);
    }

    /**
     * Runs a single process
     *
     * @param data             the process test to be run
     * @param dontFireStarted whether the started event shall not be fired
     * @throws RepositoryException if the process cannot be retrieved from repository
     * @throws IOException         if the process cannot be retrieved from repository
     * @throws XMLException        if the process cannot be retrieved from repository
     */
    public void execute(final ProcessEntry data, boolean dontFireStarted) throws RepositoryException, IOException, XMLException {
        // If an execution is already running, the call returns without running anything or firing
        // any event.
        if (!running.getAndSet(true)) {
            try {
                if (!dontFireStarted) {
                    fireStarted(Collections.singletonList(data));
                }
                // Clears a stop request left over from earlier, so it cannot cancel this run.
                stop.set(false);
                if (!stop.get()) {
                    executeProcessTest(data);
                } else {
                    fireStopped();
                    stop.set(false);
                }
            } finally {
                running.set(false);
            }
        }
    }

    /**
     * Runs all process test cases in a list
     *
     * @param processEntryList the process test cases to be run
     * @throws RepositoryException if the process cannot be retrieved from repository
     * @throws IOException         if the process cannot be retrieved from repository
     * @throws XMLException        if the process cannot be retrieved from repository
     */
    public void execute(final List<ProcessEntry> processEntryList) throws RepositoryException, IOException, XMLException {
        // Same guard as the single-test variant: a call made while another execution runs does
        // nothing.
        if (!running.getAndSet(true)) {
            try {
                fireStarted(processEntryList);

                stop.set(false);
                // Stopping skips the remaining tests but never interrupts the current one. The
                // stopped event is fired once and the flag is reset for the next run.
                for (final ProcessEntry process : processEntryList) {
                    if (stop.get()) {
                        fireStopped();
                        stop.set(false);
                        break;
                    }

                    // A loading error from one entry ends the whole list run. The finally block
                    // still clears the running flag.
                    executeProcessTest(process);
                }
            } finally {
                running.set(false);
            }
        }
    }

    /**
     * Notify all listeners about this occurrence
     *
     * @param listOfProcessTests the process test cases about to be executed
     */
    private void fireStarted(final List<ProcessEntry> listOfProcessTests) {
        // The copy-on-write list lets listeners register or unregister during notification. A
        // throwing listener is logged and the remaining listeners still get the event.
        for (ProcessTestExecutorListener l : listeners) {
            try {
                l.started(listOfProcessTests);
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Listener crashed unexpectedly, skipping: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Notify all listeners about this occurrence
     *
     * @param ProcessTest the one single passed test
     */
    private void fireSuccess(final ProcessEntry ProcessTest) {
        for (ProcessTestExecutorListener l : listeners) {
            try {
                l.success(ProcessTest);
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Listener crashed unexpectedly, skipping: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Notify all listeners about this occurrence
     *
     * @param ProcessTest the one single failed test
     * @param e       the error raised
     */
    private void fireFailure(final ProcessEntry ProcessTest, Throwable e) {
        for (ProcessTestExecutorListener l : listeners) {
            try {
                l.failure(ProcessTest, e);
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Listener crashed unexpectedly, skipping: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Notify all listeners about this occurrence
     *
     * @param ProcessTest process test to start execution
     */
    private void fireExecuteTest(final ProcessEntry ProcessTest) {
        for (ProcessTestExecutorListener l : listeners) {
            try {
                l.executeTest(ProcessTest);
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Listener crashed unexpectedly, skipping: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Notify all listeners about this occurrence
     */
    private void fireStopped() {
        for (ProcessTestExecutorListener l : listeners) {
            try {
                l.stopped();
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Listener crashed unexpectedly, skipping: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Registers the given {@link ProcessTestExecutorListener}.
     */
    public void registerListener(final ProcessTestExecutorListener l) {
        listeners.add(l);
    }

    /**
     * Removes the given {@link ProcessTestExecutorListener}.
     */
    public void removeListener(final ProcessTestExecutorListener l) {
        listeners.remove(l);
    }

    /**
     * Requests the running execution to stop before the next process test
     */
    public void stopExecution() {
        // Takes effect only at the next check before a test of a list run.
        stop.set(true);
    }

}
