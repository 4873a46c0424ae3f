package com.solrevex.extension.test.tools.testing;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.test_utils.Util;
import com.solrevex.tools.I18N;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executes a list of process test files. It runs every process on it's own and notifies the listeners
 *
 */
public enum ProcessTestExecutor {

	/**
	 * This is an enum singleton, so the running flag is shared: only one execution runs at a time
	 * in the JVM.
	 */
	INSTANCE;

	private final List<ProcessTestExecutorListener> listeners = new LinkedList<>();

	private final AtomicBoolean running = new AtomicBoolean(false);

	private final AtomicBoolean stop = new AtomicBoolean(false);


	/**
	 * Retrieving and parsing the XML happen outside the try. Their exceptions reach the caller
	 * before any executeTest or failure event is fired.
	 */
	private void executeProcessTest(ProcessEntry data) throws RepositoryException, IOException, XMLException {

		com.solrevex.Process process = new com.solrevex.Process(data.retrieveXML());
		// set the repository location of the process
		process.setProcessLocation(new RepositoryProcessLocation(data.getLocation()));

		try {

			fireExecuteTest(data);

			this.executeProcessTest(process);

			fireSuccess(data);
		} catch (OperatorException | AssertionError | ProcessTestFailedException | ProcessTestFailedMultiException e) {

			// Listed test failures are reported to listeners, not thrown, so a list run continues
			// with the next test.
			fireFailure(data, e);

		}

	}


	/**
	 * Returns the results only if every port compared equal. Fails with
	 * ProcessTestFailedMultiException if any comparison failed. Otherwise it fails with
	 * ProcessTestFailedException: when the run fails, when the expected results cannot be read or
	 * differ in size, or when any port was skipped.
	 */
	public IOContainer executeProcessTest(com.solrevex.Process process) throws RepositoryException, IOException, XMLException, OperatorException, AssertionError, ProcessTestFailedException, ProcessTestFailedMultiException {

		// disable operator breakpoints
		for (Operator op : process.getRootOperator().getAllInnerOperators()) {
			// Both breakpoint positions, 0 and 1, are cleared so an unattended run is not halted.
			op.setBreakpoint(1, false);
			op.setBreakpoint(0, false);
		}

		// disable process breakpoints
		process.getRootOperator().setBreakpoint(1, false);
		process.getRootOperator().setBreakpoint(0, false);

		// transform the meta data before running the process
		process.getRootOperator().getSubprocess(0).transformMetaData();
		IOContainer results;
		try {

			results = process.run();

		} catch (Exception e) {
			// Any exception from run, including runtime ones, becomes a test failure with the
			// original as cause.
			throw new ProcessTestFailedException(e);
		}

		List<IOObject> expected;
		List<IOObject> actual;
		try {
			expected = Util.getExpectedResult(process);
			actual = results.asList();
			// Done inside the try so a size mismatch is wrapped too. The loop below relies on both
			// lists having equal length.
			RapidAssert.assertSize(expected, actual);
		} catch (Throwable e) {
			throw new ProcessTestFailedException(e);
		}

		Iterator<IOObject> expectedIter = expected.iterator();
		Iterator<IOObject> actualIter = actual.iterator();

		Map<Throwable, Integer> exceptions = new HashMap<>();
		Map<Integer, Class<?>> skipped = new HashMap<>();

		int currentPort = 0;

		// Ports are numbered from 0 in result order.
		while (expectedIter.hasNext() && actualIter.hasNext()) {
			IOObject expectedIOO = expectedIter.next();
			IOObject actualIOO = actualIter.next();
			try {
				if (RapidAssert.comparable(actualIOO, expectedIOO)) {
					RapidAssert.assertEquals(expectedIOO, actualIOO);
				} else {
					// An object that cannot be compared is recorded by port instead of failing.
					skipped.put(currentPort, actualIOO.getClass());
				}
			} catch (Throwable e) {
				// Throwable is caught so one failing port does not stop comparison of the
				// remaining ports.
				exceptions.put(e, currentPort);
			}
			currentPort++;
		}

		// Comparison failures take precedence; skipped ports are reported only when nothing
		// failed.
		if (exceptions.isEmpty()) {
			if (!skipped.isEmpty()) {
				// One HTML paragraph per skipped port, following a localized title line. The
				// HashMap order may not follow port numbers.
				StringBuilder builder = new StringBuilder();
				for (int port : skipped.keySet()) {
					builder.append("<p>Can not compare port number ");
					builder.append(port);
					builder.append(" which delivers an object of the class ");
					builder.append(skipped.get(port));
					builder.append("</p>");
				}
				throw new ProcessTestFailedException(I18N.getMessage(I18N.getGUIBundle(),
						"gui.dialog.test-successful-but-not-comparable-ports.title") + "\n" + builder.toString());
			}

			return results;
		} else {
			throw new ProcessTestFailedMultiException(exceptions);
		}

	}

	/**
	 * Executes a single ProcessEntry synchronously
	 *
	 * @param data
	 *            the process test to execute
	 * @throws RepositoryException
	 *             if the process cannot be deserialized
	 * @throws IOException
	 * @throws XMLException
	 */

	public void execute(ProcessEntry data) throws	RepositoryException, IOException, XMLException {
		execute(data, false);
	}

	/**
	 * Execute the process test. Fire start event if not suppressed.
	 * @param data
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws XMLException
	 */
	public void execute(ProcessEntry data, boolean dontFireStarted)
			throws	RepositoryException, IOException, XMLException {
		// getAndSet checks and claims in one step. If an execution is already running, this call
		// returns without running or notifying.
		if (!running.getAndSet(true)) {
			try {
				if (!dontFireStarted) {
					fireStarted(Arrays.asList(data));
				}
				// Reset after fireStarted, so a stop requested before this call is discarded.
				stop.set(false);

				if (!stop.get()) {
					executeProcessTest(data);

				} else {
					fireStopped();
					stop.set(false);
				}
			} finally {
				// Releases the flag even if retrieving the process throws.
				running.set(false);
			}

		}
	}


	/**
	 * Execute all process tests contained in the list of ProcesEntries
	 * @param list List of ProcessEntry tests
	 *
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws XMLException
	 */
	public void execute(List<ProcessEntry> list) throws RepositoryException, IOException, XMLException {
		if (!running.getAndSet(true)) {
			try {
				fireStarted(list);

				stop.set(false);
				for (ProcessEntry process : list) {
					// Stop is checked only between tests; a test in progress always completes.
					if (stop.get()) {
						// stop flag is set -> interrupt execution loop
						fireStopped();
						stop.set(false);
						break;
					} else {
						executeProcessTest(process);

					}
				}
			} finally {
				// execution complete
				running.set(false);
			}
		}
	}

	/**
	 * Inform listeners about start event
	 * @param listOfProcessTests
	 */
	private void fireStarted(List<ProcessEntry> listOfProcessTests) {
		List<ProcessTestExecutorListener> copyOfListners = null;

		// get a copy of listeners in order to prevent synchronization over
		// listener firing
		synchronized (listeners) {
			// Listeners run on a copy, so a callback may register or remove listeners without
			// disturbing this iteration.
			copyOfListners = new LinkedList<>(listeners);
		}

		for (ProcessTestExecutorListener l : copyOfListners) {
			l.started(listOfProcessTests);
		}
	}
	private void fireSuccess(ProcessEntry ProcessTest) {
		List<ProcessTestExecutorListener> copyOfListners = null;

		// get a copy of listeners in order to prevent synchronization over
		// listener firing
		synchronized (listeners) {
			copyOfListners = new LinkedList<>(listeners);
		}

		for (ProcessTestExecutorListener l : copyOfListners) {
			l.success(ProcessTest);
		}
	}
	private void fireFailure(ProcessEntry ProcessTest, Throwable e) {
		List<ProcessTestExecutorListener> copyOfListners = null;

		// get a copy of listeners in order to prevent synchronization over
		// listener firing
		synchronized (listeners) {
			copyOfListners = new LinkedList<>(listeners);
		}

		for (ProcessTestExecutorListener l : copyOfListners) {
			l.failure(ProcessTest, e);
		}
	}
	private void fireExecuteTest(ProcessEntry ProcessTest) {
		List<ProcessTestExecutorListener> copyOfListners = null;

		// get a copy of listeners in order to prevent synchronization over
		// listener firing
		synchronized (listeners) {
			copyOfListners = new LinkedList<>(listeners);
		}

		for (ProcessTestExecutorListener l : copyOfListners) {
			l.executeTest(ProcessTest);
		}
	}

	private void fireStopped() {
		List<ProcessTestExecutorListener> copyOfListners = null;

		// get a copy of listeners in order to prevent synchronization over
		// listener firing
		synchronized (listeners) {
			copyOfListners = new LinkedList<>(listeners);
		}

		for (ProcessTestExecutorListener l : copyOfListners) {
			l.stopped();
		}
	}

	public void registerListener(ProcessTestExecutorListener l) {
		// A listener registered twice is notified twice; remove drops one occurrence.
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(ProcessTestExecutorListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Requests the execution to stop. The currently running test is finished first,
	 * the remaining tests are skipped.
	 */
	public void stopExecution() {
		// Only sets the flag; it takes effect at the next check.
		stop.set(true);
	}

}
