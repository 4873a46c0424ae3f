package com.solrevex.extension.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesView;
import com.solrevex.extension.concurrency.gui.actions.ProcessLogAction;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundAction;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundRepositoryAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.logging.LogModel;
import com.solrevex.gui.tools.logging.LogModelRegistry;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionService;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecutionServiceListener;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;
import com.solrevex.tools.ParameterService;

class ConcurrencyTest {

	private static BackgroundExecutionService service;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what the refused initPlugin sets
		service = new BackgroundExecutionService();
		ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(service);
		for (String key : new String[] { "stop", "remove", "remove_finished" }) {
			ParameterService.setParameterValue("solrevex.confirm.background_executions." + key, "true");
		}
	}

	@Test
	void startReportsTheInitRefused() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("concurrency") && e.isRefused()));
		Throwable error = assertThrows(Throwable.class, PluginInitConcurrency::initPlugin);
		String causes = "";
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		assertTrue(causes.contains("PluginInitProfessional, com.solrevex.extension.concurrency.PluginInitConcurrency"), causes);
	}

	@Test
	void backgroundRunListedInTheViewWithResultsAndLogWhileTheLicenceAllowsNone() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			// what the refused initGui registers
			BackgroundExecutionProcessesView view = new BackgroundExecutionProcessesView();
			RunProcessInBackgroundAction run = new RunProcessInBackgroundAction();
			SwingUtilities.invokeAndWait(() -> {
				frame.registerDockable(view);
				frame.getProcessMenu().add(run);
			});
			com.solrevex.repository.gui.RepositoryTree.addRepositoryAction(RunProcessInBackgroundRepositoryAction.class,
					new com.solrevex.repository.RepositoryActionConditionImplStandard(
							new Class[] { com.solrevex.repository.ProcessEntry.class }, new Class[0]), true, false);

			// no licence: no parallel processes, so the actions are off and the view shows "not allowed"
			assertFalse(run.isEnabled());
			assertFalse(new RunProcessInBackgroundRepositoryAction(frame.getRepositoryTree()).isEnabled());
			Component glass = ((JLayer<?>) view.getComponent()).getGlassPane();
			assertTrue(glass.isVisible());

			// from behind the check: the process runs in the background and the view lists it
			Gate.open = new CountDownLatch(1);
			CompletableFuture<Thread> ranOn = new CompletableFuture<>();
			Gate.ranOn = ranOn;
			SwingUtilities.invokeAndWait(() -> RunProcessInBackgroundAction.executeProcessInBackground(gated("ok")));
			assertNotSame(Thread.currentThread(), ranOn.get(10, TimeUnit.SECONDS));
			ProcessBackgroundExecution execution = last();
			waitUntil(() -> execution.getBackgroundExecutionState().getState() == State.RUNNING);
			JList<?> processes = list(view, BackgroundExecutionProcessesController.INSTANCE.getFilteredProcesses());
			waitUntil(() -> onEdt(() -> contains(processes, execution)));
			Gate.open.countDown();
			waitUntil(() -> execution.getBackgroundExecutionState().getState() == State.FINISHED);

			// selecting it shows its result
			SwingUtilities.invokeAndWait(() -> processes.setSelectedValue(execution, false));
			JList<?> results = list(view, BackgroundExecutionProcessesController.INSTANCE.getResultListModel());
			waitUntil(() -> onEdt(() -> results.getModel().getSize() == 2));
			assertEquals(execution, results.getModel().getElementAt(0));
			assertEquals("ok", ((IOObject) results.getModel().getElementAt(1)).getSource());

			// its log holds what its operator logged on the pool's thread
			SwingUtilities.invokeAndWait(() -> new ProcessLogAction(execution).actionPerformed(null));
			LogModel log = LogModelRegistry.INSTANCE.getRegisteredObjects().get(LogModelRegistry.INSTANCE.getRegisteredObjects().size() - 1);
			assertTrue(log.getLogEntries().stream().anyMatch(r -> r.getMessage().contains("gate ok passed")));
		} finally {
			Gate.open.countDown();
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void stopCancelsPendingAndRunningRunsAndOnlyEndedOnesAreCleared() throws Exception {
		Gate.open = new CountDownLatch(1);
		Gate.ranOn = new CompletableFuture<>();
		// one pool thread without a licence: the second run waits
		ProcessBackgroundExecution running = service.executeProcess(gated("first"));
		waitUntil(() -> running.getBackgroundExecutionState().getState() == State.RUNNING);
		ProcessBackgroundExecution pending = service.executeProcess(gated("second"));
		ProcessBackgroundExecution failing = service.executeProcess(failing());
		assertEquals(State.PENDING, pending.getBackgroundExecutionState().getState());

		BackgroundExecutionProcessesController controller = BackgroundExecutionProcessesController.INSTANCE;
		controller.setSelectedProcesses(List.of(pending));
		controller.stopExecution();
		assertEquals(State.CANCELED, pending.getBackgroundExecutionState().getState());

		controller.setSelectedProcesses(List.of(running));
		controller.stopExecution();
		waitUntil(() -> running.getBackgroundExecutionState().getState() == State.CANCELED);
		assertInstanceOf(ProcessStoppedException.class, running.getBackgroundExecutionState().getException());
		waitUntil(() -> failing.getBackgroundExecutionState().getState() == State.FAILED);
		assertEquals("broken", failing.getBackgroundExecutionState().getException().getMessage());

		Gate.open = new CountDownLatch(1);
		ProcessBackgroundExecution unfinished = service.executeProcess(gated("third"));
		waitUntil(() -> unfinished.getBackgroundExecutionState().getState() == State.RUNNING);
		controller.removeFinishedExecutions();
		List<BackgroundExecution> left = service.getExecutions();
		assertTrue(left.contains(unfinished));
		assertFalse(left.contains(running) || left.contains(pending) || left.contains(failing));
		waitUntil(() -> onEdt(() -> !controller.getBackgroundProcesses().getAll().contains(failing)));

		// the filter hides runs in a state; removing stops the run and drops it
		SwingUtilities.invokeAndWait(() -> controller.setFilter(State.RUNNING, false));
		assertFalse(onEdt(() -> indexOf(controller.getFilteredProcesses(), unfinished) >= 0));
		SwingUtilities.invokeAndWait(() -> controller.setFilter(State.RUNNING, true));
		assertTrue(onEdt(() -> indexOf(controller.getFilteredProcesses(), unfinished) >= 0));
		controller.setSelectedProcesses(List.of(unfinished));
		controller.removeProcesses();
		assertFalse(service.getExecutions().contains(unfinished));
		waitUntil(() -> unfinished.getBackgroundExecutionState().getState() == State.CANCELED);
	}

	@Test
	void executingFromTheViewDoesNotRunOnTheCallersThread() throws Exception {
		BackgroundExecutionProcessesController controller = BackgroundExecutionProcessesController.INSTANCE;
		CompletableFuture<Thread> submittedOn = new CompletableFuture<>();
		CountDownLatch release = new CountDownLatch(1);
		ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(new ConcurrencyExecutionService() {

			@Override
			public ProcessBackgroundExecution executeProcess(Process process) {
				submittedOn.complete(Thread.currentThread());
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}

			@Override
			public List<BackgroundExecution> getExecutions() {
				return List.of();
			}

			@Override
			public void addListener(BackgroundExecutionServiceListener listener) {}

			@Override
			public void stopProcessExecution(ProcessBackgroundExecution execution) {}

			@Override
			public void removeProcessExecution(ProcessBackgroundExecution execution) {}
		});
		try {
			controller.executeProcess(new Process());
			release.countDown();
			assertNotSame(Thread.currentThread(), submittedOn.get(10, TimeUnit.SECONDS));
		} finally {
			release.countDown();
			ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(service);
		}
	}

	/** Test-only operator: logs, waits until the gate opens (stopping if asked) and delivers a result named by its source. */
	public static class Gate extends Operator {

		static volatile CountDownLatch open;
		static volatile CompletableFuture<Thread> ranOn;
		private final OutputPort out = getOutputPorts().createPort("out");
		String source;

		public Gate(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			ranOn.complete(Thread.currentThread());
			while (true) {
				checkForStop();
				try {
					if (open.await(20, TimeUnit.MILLISECONDS)) {
						break;
					}
				} catch (InterruptedException e) {
					throw new OperatorException("interrupted");
				}
			}
			logNote("gate " + source + " passed");
			ResultObjectAdapter result = new ResultObjectAdapter() {

				private static final long serialVersionUID = 1L;
			};
			result.setSource(source);
			out.deliver(result);
		}
	}

	/** Test-only operator that fails. */
	public static class Fails extends Operator {

		public Fails(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			throw new OperatorException("broken");
		}
	}

	private static Process gated(String source) {
		Process process = new Process();
		Gate gate = new Gate(new OperatorDescription("test:gate", Gate.class));
		gate.source = source;
		process.getRootOperator().getSubprocess(0).addOperator(gate);
		gate.getOutputPorts().getPortByName("out").connectTo(process.getRootOperator().getProcessResult(1));
		return process;
	}

	private static Process failing() {
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(new Fails(new OperatorDescription("test:fails", Fails.class)));
		return process;
	}

	private static ProcessBackgroundExecution last() throws Exception {
		waitUntil(() -> !service.getExecutions().isEmpty());
		List<BackgroundExecution> all = service.getExecutions();
		return (ProcessBackgroundExecution) all.get(all.size() - 1);
	}

	private static JList<?> list(Container container, javax.swing.ListModel<?> model) {
		List<JList<?>> found = new ArrayList<>();
		collect(container, found);
		return found.stream().filter(l -> l.getModel() == model).findFirst().orElseThrow();
	}

	private static void collect(Container container, List<JList<?>> found) {
		for (Component c : container.getComponents()) {
			if (c instanceof JList) {
				found.add((JList<?>) c);
			} else if (c instanceof Container) {
				collect((Container) c, found);
			}
		}
	}

	private static boolean contains(JList<?> list, Object value) {
		return indexOf(list.getModel(), value) >= 0;
	}

	private static int indexOf(javax.swing.ListModel<?> model, Object value) {
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i) == value) {
				return i;
			}
		}
		return -1;
	}

	private static boolean onEdt(java.util.concurrent.Callable<Boolean> check) throws Exception {
		boolean[] result = new boolean[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = check.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		return result[0];
	}

	interface Check {
		boolean holds() throws Exception;
	}

	private static void waitUntil(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!check.holds()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}
}
