/*
 * Exercises the background-execution extension after the launcher starts in command-line mode. One
 * BackgroundExecutionService is built and installed in the provider singleton once for all tests,
 * and each test checks one path through it. The tests cover four paths: the launcher's report that
 * the extension was refused, together with the error initPlugin throws; the disabled actions,
 * covering overlay and refused runs when parallel processes are not permitted; the controller
 * handing runs to another thread; and the stop action following a selected execution's state.
 * Tests that change the provider's service or the controller's selection restore them in finally
 * blocks, because both singletons outlive each test.
 */
package com.solrevex.extension.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLayer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesView;
import com.solrevex.extension.concurrency.gui.actions.ProcessStopAction;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundAction;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundRepositoryAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionService;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecutionServiceListener;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.operator.UserError;

class ConcurrencyTest {

	/**
	 * Shared by all tests; the one test that installs another service in the provider puts this
	 * one back afterwards.
	 */
	private static BackgroundExecutionService service;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what the refused initPlugin sets
		service = new BackgroundExecutionService();
		ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(service);
	}

	@Test
	void startReportsTheInitRefused() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The launcher returns one entry per extension, and anyMatch is true only if the
		// concurrency entry is listed and flagged as refused.
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("concurrency") && e.isRefused()));
		Throwable error = assertThrows(Throwable.class, PluginInitConcurrency::initPlugin);
		String causes = "";
		// Walks the whole cause chain, adding each throwable's toString on its own line, so the
		// expected class names are found even when they sit in a wrapped cause.
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		// Passing causes as the message prints the full chain when the text is not found.
		assertTrue(causes.contains("PluginInitProfessional, com.solrevex.extension.concurrency.PluginInitConcurrency"), causes);
	}

	@Test
	void withoutALicenceTheActionsAreOffTheViewSaysNotAllowedAndRunsAreRefused() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			// what the refused initGui registers
			BackgroundExecutionProcessesView view = new BackgroundExecutionProcessesView();
			RunProcessInBackgroundAction run = new RunProcessInBackgroundAction();
			// Registering the dockable and adding the menu entry touch Swing components, so they
			// run on the event dispatch thread; invokeAndWait makes them finish before the
			// assertions.
			SwingUtilities.invokeAndWait(() -> {
				frame.registerDockable(view);
				frame.getProcessMenu().add(run);
			});
			// Registers the repository action for ProcessEntry items, with an empty array of
			// excluded classes.
			com.solrevex.repository.gui.RepositoryTree.addRepositoryAction(RunProcessInBackgroundRepositoryAction.class,
					new com.solrevex.repository.RepositoryActionConditionImplStandard(
							new Class[] { com.solrevex.repository.ProcessEntry.class }, new Class[0]), true, false);

			// no licence: no parallel processes, so the actions are off and the view shows "not allowed"
			assertFalse(run.isEnabled());
			assertFalse(new RunProcessInBackgroundRepositoryAction(frame.getRepositoryTree()).isEnabled());
			// The cast requires the view's component to be a JLayer; its glass pane being visible
			// means the overlay covers the view.
			Component glass = ((JLayer<?>) view.getComponent()).getGlassPane();
			assertTrue(glass.isVisible());

			// nor does the service itself: without a licence every run is refused
			UserError refused = assertThrows(UserError.class, () -> service.executeProcess(new Process()));
			// The refusal comes as a UserError with this identifier, and it happens before any
			// execution is recorded, so the list stays empty.
			assertEquals("background_executions.not_allowed", refused.getErrorIdentifier());
			assertTrue(service.getExecutions().isEmpty());
		} finally {
			// Disposed on the event thread in finally, so the window does not outlive a failed
			// assertion.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void executingFromTheViewDoesNotRunOnTheCallersThread() throws Exception {
		BackgroundExecutionProcessesController controller = BackgroundExecutionProcessesController.INSTANCE;
		// Completed with whichever thread enters the service's executeProcess, so the test can
		// compare it with its own.
		CompletableFuture<Thread> submittedOn = new CompletableFuture<>();
		// Blocks the service's executeProcess for at most ten seconds until the test counts down;
		// a synchronous controller would block the test thread there, then complete the future
		// with the test thread and fail assertNotSame.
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
				// Returning null is enough, because only the calling thread is checked.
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
			// Opening the latch lets the background call finish rather than wait out its timeout.
			release.countDown();
			// Waits up to ten seconds for the call to arrive; a thread other than the test's shows
			// the controller handed the run off.
			assertNotSame(Thread.currentThread(), submittedOn.get(10, TimeUnit.SECONDS));
		} finally {
			// Counted down again in case an earlier step threw; counting down an open latch has no
			// effect.
			release.countDown();
			// Puts the shared service back so later tests reach it through the provider.
			ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(service);
		}
	}

	@Test
	void theStopActionFollowsASelectedPendingRunThatStartsAndEnds() throws Exception {
		ProcessStopAction stop = new ProcessStopAction();
		// A new execution has not been set to RUNNING yet, and the first assertion expects stop to
		// be disabled in that state.
		ProcessBackgroundExecution execution = new ProcessBackgroundExecution(new Process());
		try {
			// Once the execution is selected, the action must track its state: each setState below
			// is followed by a check without reselecting.
			BackgroundExecutionProcessesController.INSTANCE.setSelectedProcesses(List.of(execution));
			assertFalse(stop.isEnabled());
			execution.getBackgroundExecutionState().setState(ProcessBackgroundExecutionState.State.RUNNING);
			assertTrue(stop.isEnabled());
			execution.getBackgroundExecutionState().setState(ProcessBackgroundExecutionState.State.FINISHED);
			assertFalse(stop.isEnabled());
		} finally {
			// Clearing the selection keeps this execution from driving the shared controller in
			// other tests.
			BackgroundExecutionProcessesController.INSTANCE.setSelectedProcesses(List.of());
		}
	}
}
