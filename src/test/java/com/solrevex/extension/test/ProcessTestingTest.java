/*
 * Tests the process testing extension against a local repository kept in a temporary folder for
 * the whole class. setUp starts the application in command-line mode, registers the repository and
 * writes a suite of processes. Each process's first result is compared with an expected result
 * stored under the entry path plus Util.EXPECTED_SUFFIX plus the port index. The tests run
 * processes through Launcher.run and check its exit code and printed text, build a process in
 * code, or open the main window and drive its menu, dialogs and test view. The GUI tests rely on
 * the polling helpers at the end, which search the live Swing component tree.
 */
package com.solrevex.extension.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.remote.repository.rest.DefaultRESTRepository;
import com.solrevex.extension.test.gui.actions.ExecuteTestFromRepositoryAction;
import com.solrevex.extension.test.gui.tools.dialogs.ExceptionsDialog;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutor;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutorListener;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.test_utils.Util;

class ProcessTestingTest {

	/**
	 * Every location in the tests starts with "//" plus this name.
	 */
	private static final String REPO = "process_tests";

	/**
	 * Static, so JUnit creates it before setUp and shares it across all tests of the class; the
	 * repository root is its repo subfolder.
	 */
	@TempDir
	static Path dir;

	private static LocalRepository repository;

	@BeforeAll
	static void setUp() throws Exception {
		// The application starts once for the class, before any repository or process is touched.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		repository = new LocalRepository(REPO, dir.resolve("repo").toFile());
		// Registering makes locations such as //process_tests/suite/pass resolvable by load and by
		// the execute_tests operator.
		RepositoryManager.getInstance(null).addRepository(repository);
		// The empty folder exists on disk so execute_tests finds a folder with no process in it,
		// while //process_tests/missing is never created.
		Files.createDirectories(dir.resolve("repo/empty"));
		// a suite: one process matching its stored result, one differing, one without stored result, one skipped
		storeProcess("suite/pass", testsOf("//" + REPO + "/empty", false));
		storeProcess("suite/fail", testsOf("//" + REPO + "/empty", false));
		storeProcess("suite/unstored", testsOf("//" + REPO + "/empty", false));
		storeProcess("suite/skipNOTEST", testsOf("//" + REPO + "/missing", false));
		// Both stored results come from running suite/pass, which at this point is identical to
		// suite/fail, so both hold the same table; suite/unstored gets none.
		repository.store(runStored("suite/pass"), "/suite/pass" + Util.EXPECTED_SUFFIX + 0);
		repository.store(runStored("suite/pass"), "/suite/fail" + Util.EXPECTED_SUFFIX + 0);
		// the failing process yields the same table with the runtime column added, so it differs from its expected result
		storeProcess("suite/fail", testsOf("//" + REPO + "/empty", true));
	}

	@AfterAll
	static void tearDown() {
		// Keeps the repository from staying registered in the shared RepositoryManager after the
		// class ends.
		RepositoryManager.getInstance(null).removeRepository(repository);
	}

	/** A process delivering the result of ExecuteProcessTests on the location. */
	private static String testsOf(String location, boolean measureRuntime) {
		// With measureRuntime true the table carries the runtime column, so it no longer equals a
		// result stored from a run with false.
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"process_testing:execute_tests\" name=\"Tests\">"
				+ "<parameter key=\"repository_location\" value=\"" + location + "\"/>"
				+ "<parameter key=\"measure_runtime\" value=\"" + measureRuntime + "\"/></operator>"
				+ "<connect from_op=\"Tests\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>";
	}

	private static void storeProcess(String path, String xml) throws Exception {
		// The file is written straight to disk, not through the repository, so its parent folders
		// must exist first; for "suite/pass" that is repo/suite.
		Files.createDirectories(dir.resolve("repo").resolve(path).getParent());
		Files.writeString(dir.resolve("repo").resolve(path + LocalRepository.PROCESS_SUFFIX), xml);
	}

	private static Process load(String path) throws Exception {
		// Resolves through the repository registered in setUp, so this works only between setUp
		// and tearDown.
		return new RepositoryProcessLocation(new RepositoryLocation("//" + REPO + "/" + path)).load(null);
	}

	private static ExampleSet runStored(String path) throws Exception {
		// Every process written here connects its table to result 1, which is element 0 of the
		// returned container.
		return (ExampleSet) load(path).run().getElementAt(0);
	}

	private int run(String processXml, PrintStream out, File... inputs) throws Exception {
		// Each call gets a fresh temporary file, so runs never overwrite one another's process.
		File process = Files.writeString(Files.createTempFile(dir, "process", ".xml"), processXml).toFile();
		// The files fill the process inputs in order, input 1 first; the tests expect exit code 0
		// on success and 1 on failure.
		return Launcher.run(process, List.of(inputs), out);
	}

	/**
	 * The expect_usererror operator runs execute_tests on the location as its subprocess and
	 * expects the user error with the given key; no result port is connected.
	 */
	private static String expectUserError(String key, String location) {
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"process_testing:expect_usererror\" name=\"Expect\">"
				+ "<parameter key=\"i18n_key\" value=\"" + key + "\"/><process>"
				+ "<operator class=\"process_testing:execute_tests\" name=\"Tests\">"
				+ "<parameter key=\"repository_location\" value=\"" + location + "\"/></operator>"
				+ "</process></operator></process></operator></process>";
	}

	@Test
	void expectUserErrorPassesOnlyWhenTheExpectedErrorIsThrown() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
		// the missing entry throws user error 317
		assertEquals(0, run(expectUserError("317", "//" + REPO + "/missing"), print));
		// The empty folder runs without error, so the expectation itself fails with exit code 1.
		assertEquals(1, run(expectUserError("317", "//" + REPO + "/empty"), print));
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("The error 317 was expected, but the subprocess ran without error."), out.toString());
		// Clearing the buffer lets the next check see only the following run's output.
		out.reset();
		// A different key while 317 is thrown also fails, and the message names both numbers.
		assertEquals(1, run(expectUserError("318", "//" + REPO + "/missing"), print));
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("The error 318 was expected, but the subprocess failed with 317."), out.toString());
		// a repository whose folders cannot be read while they are walked (its server is down) gives 317 as well
		int port;
		// Binding port 0 takes a free loopback port, and closing the socket at once leaves nothing
		// listening there, so the REST repository's connections are expected to be refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		DefaultRESTRepository unreadable = new DefaultRESTRepository("unreadable", new URL("http://127.0.0.1:" + port), null, true);
		RepositoryManager.getInstance(null).addRepository(unreadable);
		// Exit code 0 means the unreachable server surfaced as user error 317, the same as a
		// missing entry.
		try {
			assertEquals(0, run(expectUserError("317", "//unreadable"), print), out.toString());
		} finally {
			// Removing in finally keeps the unreachable repository out of later tests even when
			// the assertion fails.
			RepositoryManager.getInstance(null).removeRepository(unreadable);
		}
	}

	@Test
	void assertEqualsPassesOnEqualInputsAndFailsOnOthers() throws Exception {
		// Process inputs 1 and 2 feed the two inputs of assert_equals, and its equal output goes
		// to result 1, which Launcher.run prints.
		String xml = "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"process_testing:assert_equals\" name=\"Assert\"/>"
				+ "<connect from_port=\"input 1\" to_op=\"Assert\" to_port=\"input 1\"/>"
				+ "<connect from_port=\"input 2\" to_op=\"Assert\" to_port=\"input 2\"/>"
				+ "<connect from_op=\"Assert\" from_port=\"equal\" to_port=\"result 1\"/></process></operator></process>";
		File a = Files.writeString(dir.resolve("a.csv"), "x,y\n1,p\n2,q\n").toFile();
		File same = Files.writeString(dir.resolve("same.csv"), "x,y\n1,p\n2,q\n").toFile();
		File other = Files.writeString(dir.resolve("other.csv"), "x,y\n1,p\n2,r\n").toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
		assertEquals(0, run(xml, print, a, same));
		// On success the first input is passed on and printed as CSV lines, header first.
		assertEquals(List.of("x,y", "1,p", "2,q"), out.toString(StandardCharsets.UTF_8).lines().toList());
		out.reset();
		// The files differ only in the last cell, q against r, which is enough for exit code 1.
		assertEquals(1, run(xml, print, a, other));
		assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("Input 2 is not equal to the first input:"), out.toString());
		out.reset();
		// A plain text file as second input gives the message that the inputs cannot be compared,
		// rather than that they are not equal.
		assertEquals(1, run(xml, print, a, Files.writeString(dir.resolve("plain.txt"), "text").toFile()));
		assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("Input 2 cannot be compared with the first input:"), out.toString());
	}

	@Test
	void executeProcessTestsReportsEachProcessOfAFolder() throws Exception {
		Process process = new Process();
		Operator tests = OperatorService.createOperator("process_testing:execute_tests");
		tests.setParameter("repository_location", "//" + REPO + "/suite");
		process.getRootOperator().getSubprocess(0).addOperator(tests);
		tests.getOutputPorts().getPortByName("output").connectTo(process.getRootOperator().getProcessResult(1));
		ExampleSet result = (ExampleSet) process.run().getElementAt(0);
		List<String> rows = new ArrayList<>();
		for (Example example : result) {
			rows.add(example.getValueAsString(result.getAttributes().get("location")) + " "
					+ example.getValueAsString(result.getAttributes().get("outcome")));
		}
		// Only three rows are expected, in the order fail, pass, unstored; suite/skipNOTEST gives
		// none.
		assertEquals(List.of("/suite/fail failure", "/suite/pass success", "/suite/unstored failure"), rows);
		// Row 0 is suite/fail, whose runtime column makes its table differ from the stored one.
		assertTrue(result.getExample(0).getValueAsString(result.getAttributes().get("error")).contains("not equal"));
		// Row 2 is suite/unstored, which has no stored result, so the count of results differs.
		assertTrue(result.getExample(2).getValueAsString(result.getAttributes().get("error")).contains("Number of results is not equal"));
	}

	@Test
	void testMenuDockableAndRepositoryActionInTheMainWindow() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			JMenu menu = null;
			// There is no break, so if several menus carry the text "Test" the last one is used.
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				if ("Test".equals(frame.getJMenuBar().getMenu(i).getText())) {
					menu = frame.getJMenuBar().getMenu(i);
				}
			}
			assertNotNull(menu);
			// Taken by position: the first item tests the current process, the second stores its
			// results.
			Action execute = menu.getItem(0).getAction();
			Action store = menu.getItem(1).getAction();

			// the current process, saved in the repository, passes its test
			SwingUtilities.invokeAndWait(() -> frame.setOpenedProcess(uncheckedLoad("suite/pass")));
			// invokeLater, because the action shows a modal dialog; waiting for it here would
			// block until the dialog closed, and waitForDialog could never click it.
			SwingUtilities.invokeLater(() -> execute.actionPerformed(null));
			click(waitForDialog(d -> "Process test successful".equals(d.getTitle())), "OK");

			// one that differs on two ports lists both failures
			storeProcess("two/ports", testsOf("//" + REPO + "/empty", true).replace("</process></operator></process>",
					"<operator class=\"process_testing:execute_tests\" name=\"Tests2\">"
							+ "<parameter key=\"repository_location\" value=\"//" + REPO + "/empty\"/>"
							+ "<parameter key=\"measure_runtime\" value=\"true\"/></operator>"
							+ "<connect from_op=\"Tests2\" from_port=\"output\" to_port=\"result 2\"/></process></operator></process>"));
			// Expected results for ports 0 and 1 both come from suite/pass, which lacks the
			// runtime column, so each port fails.
			repository.store(runStored("suite/pass"), "/two/ports" + Util.EXPECTED_SUFFIX + 0);
			repository.store(runStored("suite/pass"), "/two/ports" + Util.EXPECTED_SUFFIX + 1);
			SwingUtilities.invokeAndWait(() -> frame.setOpenedProcess(uncheckedLoad("two/ports")));
			SwingUtilities.invokeLater(() -> execute.actionPerformed(null));
			Dialog exceptions = waitForDialog(d -> d instanceof ExceptionsDialog);
			assertEquals(2, find(exceptions, JList.class).getModel().getSize());
			click(exceptions, "Close");

			// storing the current results makes the test pass
			SwingUtilities.invokeLater(() -> store.actionPerformed(null));
			click(waitForDialog(d -> "Store expected results".equals(d.getTitle())), "Yes");
			// Reruns the test until the newly stored results make it pass, within the waitUntil
			// limit.
			waitUntil(() -> passes("two/ports"));

			// the repository action on a folder runs its tests in the process test view
			Entry suite = new RepositoryLocation("//" + REPO + "/suite").locateEntry();
			SwingUtilities.invokeAndWait(() -> {
				// Refreshed before selecting, since the suite's files were written straight to
				// disk.
				frame.getRepositoryTree().refresh();
				frame.getRepositoryTree().selectEntry(suite);
			});
			Action fromRepository = frame.getRepositoryTree().getContextActions().stream()
					.filter(a -> a instanceof ExecuteTestFromRepositoryAction).findFirst().orElseThrow();
			// The listener may be called from another thread while this thread reads the list,
			// hence the synchronized wrapper.
			List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
			ProcessTestExecutorListener listener = new ProcessTestExecutorListener() {

				@Override
				public void success(ProcessEntry entry) {
					outcomes.add(entry.getName() + " ok");
				}

				@Override
				public void failure(ProcessEntry entry, Throwable throwable) {
					outcomes.add(entry.getName() + " failed");
				}
			};
			// Registered before the action so no outcome is missed, and removed afterwards because
			// ProcessTestExecutor.INSTANCE is shared.
			ProcessTestExecutor.INSTANCE.registerListener(listener);
			SwingUtilities.invokeAndWait(() -> fromRepository.actionPerformed(null));
			waitUntil(() -> outcomes.size() == 3);
			ProcessTestExecutor.INSTANCE.removeListener(listener);
			// The suite folder yields three outcomes, fail, pass, unstored; two/ports lies outside
			// it.
			assertEquals(List.of("fail failed", "pass ok", "unstored failed"), outcomes);
			Component view = frame.getDockable("process_test_view").getComponent();
			waitUntil(view::isShowing);
			assertEquals(3, find((Container) view, JList.class).getModel().getSize());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void theTestViewChangesItsListOnTheEventThread() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			JList<?> list = find((Container) frame.getDockable("process_test_view").getComponent(), JList.class);
			// One entry per model or list event, true when it fired on the event dispatch thread.
			List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<>());
			ListDataListener recorder = new ListDataListener() {

				@Override
				public void intervalAdded(ListDataEvent e) {
					onEventThread.add(SwingUtilities.isEventDispatchThread());
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
					onEventThread.add(SwingUtilities.isEventDispatchThread());
				}

				@Override
				public void contentsChanged(ListDataEvent e) {
					onEventThread.add(SwingUtilities.isEventDispatchThread());
				}
			};
			// Each new model the list receives is recorded and gets the recorder, so changes
			// inside later models are recorded too.
			SwingUtilities.invokeAndWait(() -> list.addPropertyChangeListener("model", e -> {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
				((ListModel<?>) e.getNewValue()).addListDataListener(recorder);
			}));
			// the view's actions run the tests on a thread of their own, as here
			ProcessTestExecutor.INSTANCE.execute(List.of((ProcessEntry) new RepositoryLocation("//" + REPO + "/suite/pass").locateEntry()));
			waitUntil(() -> list.getModel().getSize() == 1);
			// An empty task queued after all pending ones returns only once they have run, so
			// every queued event is recorded before the check.
			SwingUtilities.invokeAndWait(() -> {});
			// The list must not be empty, or a view that never changed would pass.
			assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false), onEventThread.toString());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Any Throwable, including an assertion error from the comparison, counts as a failure.
	 */
	private static boolean passes(String path) {
		try {
			ProcessTestExecutor.INSTANCE.executeProcessTest(load(path));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Wraps the checked exception so load can be called inside Runnable lambdas.
	 */
	private static Process uncheckedLoad(String path) {
		try {
			return load(path);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A condition that may throw, which Predicate and Supplier do not allow.
	 */
	private interface Check {

		boolean holds() throws Exception;
	}

	/**
	 * Polls up to 200 times, 50 ms apart, about 10 seconds plus the checks' own time, then fails
	 * the test.
	 */
	private static void waitUntil(Check check) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (check.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	private static Dialog waitForDialog(Predicate<Dialog> which) throws Exception {
		// A one-element array, since the lambda cannot assign a local variable.
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				// Only showing dialogs count, so a dialog that is no longer visible is not picked.
				if (window instanceof Dialog && window.isShowing() && which.test((Dialog) window)) {
					found[0] = (Dialog) window;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Searches depth first in component order and returns the first instance of the type, or null
	 * when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T inner = find((Container) c, type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static void click(Container container, String text) throws Exception {
		List<AbstractButton> buttons = new ArrayList<>();
		collectButtons(container, buttons);
		// orElseThrow fails the test when no button in the tree has exactly this text.
		AbstractButton button = buttons.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
		// Runs on the event thread; invokeAndWait returns after doClick and the listeners it calls
		// have run.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Every AbstractButton is itself a Container, so the search also descends into buttons.
	 */
	private static void collectButtons(Container container, List<AbstractButton> buttons) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton) {
				buttons.add((AbstractButton) c);
			}
			if (c instanceof Container) {
				collectButtons((Container) c, buttons);
			}
		}
	}
}
