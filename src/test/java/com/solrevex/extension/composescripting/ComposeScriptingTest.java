/*
 * Tests the Compose scripting extension end to end against shell scripts written into a temporary
 * folder. Before all tests the platform starts in command-line mode and four installation roots
 * are built: root runs ComposeStandIn in batch mode, failing exits with a code read from a file,
 * slow sleeps, and bridged also has a bridge launcher. The default installation setting points at
 * root and a local repository "composeRepo" is registered; both are undone after all tests. Tests
 * share the static folder, so files such as in.csv and the failing root's "code" file are
 * rewritten by the tests that use them.
 */
package com.solrevex.extension.composescripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeEntryIntoProcessCallback;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeFileIntoProcessCallback;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeProcessBuilder;
import com.solrevex.extension.composescripting.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeProcessManager;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeScriptRunner;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeScriptingOperator;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeSetupTester;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeUtils;
import com.solrevex.extension.composescripting.parameter.ParameterTypeScriptingPath;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.LoadFileOperator;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Compose operator with a stand-in installation: the Compose_Batch script under <root>/altair/Compose2025/scripts
 * runs the stand-in program (it hands back its inputs); another root's script exits with the code in its folder's
 * file "code"; a third has the bridge launcher too.
 */
class ComposeScriptingTest {

	/**
	 * Settings key for the default installation path, set before all tests and cleared after them.
	 */
	private static final String PATH = "solrevex.compose_scripting.path";

	/**
	 * Static, so one temporary folder holds the installations and files for every test in the
	 * class.
	 */
	@TempDir
	static Path dir;

	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		// The platform is started before any setting, operator or repository below is touched.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Runs the same JVM with the test class path, so the scripts can start the ComposeStandIn
		// class.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java") + " -cp " + System.getProperty("java.class.path");
		script(dir.resolve("root"), "Compose_Batch", "exec " + java + " compose.standin.ComposeStandIn batch \"$@\"");
		// Exits with the number in the file "code" beside the script; each test writes that file
		// before running.
		script(dir.resolve("failing"), "Compose_Batch", "exit $(cat \"$(dirname \"$0\")/code\")");
		// Sleeps 30 seconds so the cancel test has a program that is still running.
		script(dir.resolve("slow"), "Compose_Batch", "exec sleep 30");
		script(dir.resolve("bridged"), "Compose_Batch", "exec " + java + " compose.standin.ComposeStandIn batch \"$@\"");
		// The bridged root gets both scripts, so a bridge can be found and started there.
		script(dir.resolve("bridged"), "omlrmbridge_launcher", "exec " + java + " compose.standin.ComposeStandIn bridge \"$@\"");
		// Makes root the installation used by operators that keep the default.
		ParameterService.setParameterValue(PATH, dir.resolve("root").toString());
		repository = new LocalRepository("composeRepo", dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
	}

	@AfterAll
	static void stop() {
		RepositoryManager.getInstance(null).removeRepository(repository);
		ParameterService.setParameterValue(PATH, null);
	}

	private static void script(Path root, String name, String line) throws IOException {
		// Creates the scripts folder under the given root and writes a sh script with the line;
		// the assertion fails if the file cannot be made executable.
		Path folder = Files.createDirectories(root.resolve("altair/Compose2025/scripts"));
		Path script = Files.writeString(folder.resolve(name), "#!/bin/sh\n" + line + "\n");
		assertTrue(script.toFile().setExecutable(true));
	}

	/** Runs the operator with the parameters on the hand-made CSV at input 1, its output 1 the result. */
	private static String run(String... parameters) throws Exception {
		// Parameters are read as key/value pairs: run("a", "1", "b", "2") adds two parameter
		// elements to the operator.
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"compose_scripting:execute_compose\" name=\"Compose\">");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key=\"").append(parameters[i]).append("\" value=\"").append(parameters[i + 1]).append("\"/>");
		}
		// Wires process input 1 to the operator's input 1 and its output 1 to result 1.
		xml.append("</operator><connect from_port=\"input 1\" to_op=\"Compose\" to_port=\"input 1\"/>"
				+ "<connect from_op=\"Compose\" from_port=\"output 1\" to_port=\"result 1\"/></process></operator></process>");
		// The CSV is rewritten on each call with the same header and two rows.
		File csv = Files.writeString(dir.resolve("in.csv"), "a,b\n1,x\n2,y\n").toFile();
		IOContainer result = new Process(xml.toString()).run(new IOContainer(Launcher.readCsv(csv)));
		// Only the first result element is turned into text.
		return Launcher.toText(result.getElementAt(0));
	}

	@Test
	void startRegistersTheSettings() {
		// Both settings must be registered with their own parameter types once the platform has
		// started.
		assertInstanceOf(ParameterTypeScriptingPath.class,
				com.solrevex.tools.ParameterService.getParameterType(PluginInitComposeScripting.PROPERTY_COMPOSE_PATH));
		assertInstanceOf(com.solrevex.parameter.ParameterTypeBoolean.class,
				com.solrevex.tools.ParameterService.getParameterType(PluginInitComposeScripting.PROPERTY_INITIALIZED));
	}

	@Test
	void operatorHandsTheCsvBack() throws Exception {
		// The output equals the input rows joined by the platform line separator, with none after
		// the last row.
		assertEquals("a,b" + System.lineSeparator() + "1,x" + System.lineSeparator() + "2,y", run());
	}

	@Test
	void exitCodesGiveTheirErrors() throws Exception {
		// A script file that does not exist gives the filenotfound error.
		UserError missing = assertThrows(UserError.class, () -> run("script_file", dir.resolve("none.oml").toString()));
		assertEquals("compose_scripting.failure.filenotfound", missing.getErrorIdentifier());
		String failing = dir.resolve("failing").toString();
		// Exit code 55 maps to the parsing error and exit code 1 to the execution error.
		Files.writeString(dir.resolve("failing/altair/Compose2025/scripts/code"), "55");
		assertEquals("compose_scripting.failure.parsing", assertThrows(UserError.class,
				() -> run("use_default_Compose_installation", "false", "Altair_Compose_installation_path", failing)).getErrorIdentifier());
		Files.writeString(dir.resolve("failing/altair/Compose2025/scripts/code"), "1");
		assertEquals("compose_scripting.failure.execution", assertThrows(UserError.class,
				() -> run("use_default_Compose_installation", "false", "Altair_Compose_installation_path", failing)).getErrorIdentifier());
	}

	@Test
	void aWrongPathIsNotInstalledWithAFix() throws Exception {
		String wrong = dir.resolve("nowhere").toString();
		// A path without an installation fails at run time with the setup-test error.
		assertEquals("compose_scripting.setup_test.failure.operator", assertThrows(UserError.class,
				() -> run("use_default_Compose_installation", "false", "Altair_Compose_installation_path", wrong)).getErrorIdentifier());

		ComposeScriptingOperator operator = OperatorService.createOperator(ComposeScriptingOperator.class);
		operator.setParameter("use_default_Compose_installation", "false");
		operator.setParameter("Altair_Compose_installation_path", wrong);
		// transformMetaData runs the checks that fill the error list without running the process;
		// exactly one error with one quick fix is expected.
		operator.getTransformer().transformMetaData();
		List<ProcessSetupError> errors = operator.getErrorList();
		assertEquals(1, errors.size());
		assertEquals(1, errors.get(0).getQuickFixes().size());
	}

	@Test
	void versionTestPassesOnTheInstallationOnly() {
		// A VERSION check on root succeeds with the version in its message; the message is also
		// passed as assertion text so a failure shows it.
		ActionResult good = ComposeSetupTester.INSTANCE.scriptingSetupTest(
				new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.VERSION, dir.resolve("root").toString()));
		assertEquals(ActionResult.Result.SUCCESS, good.getResult(), good.getMessage());
		assertTrue(good.getMessage().contains("Compose 2025.1"), good.getMessage());
		// The same check on a folder without an installation gives FAILURE.
		assertEquals(ActionResult.Result.FAILURE, ComposeSetupTester.INSTANCE.scriptingSetupTest(
				new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.VERSION, dir.resolve("nowhere").toString())).getResult());
	}

	@Test
	void bridgeStartsWithItsMarkersAndStopsAtTheExitMarker() throws Exception {
		Path bridged = dir.resolve("bridged");
		ComposeProcessBuilder builder = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE, bridged.toString());
		// After this check the manager holds a live bridge process for the root, as the next
		// assertions require.
		assertTrue(ComposeSetupTester.INSTANCE.isBridgeInstalled(builder));
		ComposeProcessManager manager = ComposeProcessManager.getInstance();
		java.lang.Process bridge = manager.getProcess(bridged);
		assertTrue(bridge != null && bridge.isAlive());
		List<String> command = builder.getProcessBuilder().command();
		// Command positions 3 and 6 hold the marker folder and the exit marker's file name.
		assertEquals(manager.getMarkerDir(bridged).toString(), command.get(3));
		assertEquals("omlrmbridge_exit.log", command.get(6));
		// a bridge found at another installation but never started
		assertTrue(manager.isBridgeEnabled(Files.createDirectories(dir.resolve("idle"))) == false);
		Path idle = dir.resolve("idle2");
		script(idle, "omlrmbridge_launcher", "exit 0");
		assertTrue(manager.isBridgeEnabled(idle));

		// The private deleteBridgeProcesses is reached by reflection; afterwards the bridge must
		// end within 10 seconds and the manager no longer return it.
		Method delete = ComposeProcessManager.class.getDeclaredMethod("deleteBridgeProcesses");
		delete.setAccessible(true);
		delete.invoke(manager);
		assertTrue(bridge.waitFor(10, TimeUnit.SECONDS));
		assertNull(manager.getProcess(bridged));
	}

	@Test
	void aBridgeWhoseOutputEndsIsReadOnce() throws Exception {
		Path quiet = dir.resolve("quiet");
		// The launcher closes stdout and stderr, then sleeps, so its output ends while the process
		// is still alive.
		script(quiet, "omlrmbridge_launcher", "exec >&- 2>&-; exec sleep 30");
		AtomicInteger warnings = new AtomicInteger();
		// Counts WARNING records on the root logger while the bridge runs.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					warnings.incrementAndGet();
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		LogService.getRoot().addHandler(handler);
		// Building an INITIALIZE builder starts the bridge for this root, which the next line
		// fetches.
		new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE, quiet.toString());
		java.lang.Process bridge = ComposeProcessManager.getInstance().getProcess(quiet);
		try {
			assertTrue(bridge.isAlive());
			// One second gives the output reader time to reach the end of the stream.
			Thread.sleep(1000);
		} finally {
			// The handler is removed and the process destroyed even if the assertion fails, so
			// later tests see neither.
			LogService.getRoot().removeHandler(handler);
			bridge.destroy();
		}
		// the reader stops at the end of the output instead of failing on the closed stream while the bridge lives
		assertEquals(0, warnings.get());
	}

	@Test
	void killEndsTheProcess() throws Exception {
		// A plain sleep process is killed by its pid and must exit within 10 seconds.
		java.lang.Process sleeping = new ProcessBuilder("sleep", "30").start();
		ComposeUtils.killProcess(sleeping.pid());
		assertTrue(sleeping.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void droppedFileAndEntryGiveTheirOperators() throws Exception {
		ComposeScriptingOperator template = OperatorService.createOperator(ComposeScriptingOperator.class);
		// The operator's default OML_Script value counts as having an entry point, while "x = 1"
		// does not.
		String function = String.valueOf(template.getParameterType("OML_Script").getDefaultValue());
		Method entryPoint = Class.forName("com.solrevex.extension.composescripting.gui.draganddrop.ComposeOperatorFactory")
				.getDeclaredMethod("isEntrypointDefined", String.class);
		entryPoint.setAccessible(true);
		assertTrue((Boolean) entryPoint.invoke(null, function));
		assertFalse((Boolean) entryPoint.invoke(null, "x = 1"));

		Path file = Files.writeString(dir.resolve("rm_main.oml"), function);
		List<Operator> dropped = new DropComposeFileIntoProcessCallback().createAndConfigureOperatorsForDroppedFile(file);
		// A dropped file yields an operator whose user-defined OML file is that path.
		assertEquals(file.toString(), ((ComposeScriptingOperator) dropped.get(0)).getUserDefinedOMLFile());

		Files.createDirectories(dir.resolve("repo/scripts"));
		// A file named f.oml.blob in the repository folder appears as the binary entry
		// "//composeRepo/scripts/f.oml".
		Files.writeString(dir.resolve("repo/scripts/f.oml.blob"), function);
		BinaryEntry entry = (BinaryEntry) new RepositoryLocation("//composeRepo/scripts/f.oml").locateEntry();
		List<Operator> pair = new DropComposeEntryIntoProcessCallback().createAndConfigureOperatorsForDroppedEntry(entry, new Process());
		// A dropped entry yields a loader pointing at the entry, whose first output feeds the
		// second operator's first input.
		LoadFileOperator loader = assertInstanceOf(LoadFileOperator.class, pair.get(0));
		assertEquals("//composeRepo/scripts/f.oml", loader.getParameter("repository_entry"));
		assertSame(pair.get(1).getInputPorts().getPortByIndex(0), loader.getOutputPorts().getPortByIndex(0).getDestination());
	}

	@Test
	void cancelEndsTheRunningProgram() throws Exception {
		ComposeScriptingOperator operator = OperatorService.createOperator(ComposeScriptingOperator.class);
		// An empty script on the slow root runs on a pool thread so the test thread can cancel it.
		ComposeScriptRunner runner = new ComposeScriptRunner("", operator, dir.resolve("slow").toString());
		CompletableFuture<List<IOObject>> run = CompletableFuture.supplyAsync(() -> {
			try {
				return runner.run(List.of(), 0);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		// Half a second lets the program start before it is cancelled.
		Thread.sleep(500);
		runner.cancel();
		ExecutionException stopped = assertThrows(ExecutionException.class, () -> run.get(10, TimeUnit.SECONDS));
		// The cancellation may arrive as the direct cause or wrapped once more in
		// CompletionException, so either depth is accepted.
		assertInstanceOf(CancellationException.class, stopped.getCause().getCause() == null ? stopped.getCause()
				: stopped.getCause().getCause());
	}

	@Test
	void pathEditorTestsTheInstallation() throws Exception {
		ParameterTypeScriptingPath type = new ParameterTypeScriptingPath(PATH, "path", "", ComposeSetupTester.INSTANCE, true);
		ScriptingPathValueCellEditor editor = new ScriptingPathValueCellEditor(type);
		// The editor's component is searched for the button labelled "Test".
		Container panel = (Container) editor.getTableCellEditorComponent(null, dir.resolve("root").toString(), false, 0, 0);
		JButton test = null;
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton && "Test".equals(((JButton) c).getText())) {
				test = (JButton) c;
			}
		}
		test.doClick();
		JDialog shown = null;
		// The dialog opens asynchronously, so the loop polls up to 100 times every 100 ms, about
		// 10 seconds, for any showing JDialog.
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					shown = (JDialog) window;
				}
			}
		}
		assertEquals("Compose test", shown.getTitle());
		// The dialog's first content component is the option pane, whose message must report a
		// working installation with its version.
		JOptionPane pane = (JOptionPane) shown.getContentPane().getComponent(0);
		assertTrue(String.valueOf(pane.getMessage()).contains("The Compose installation works: Compose 2025.1"), String.valueOf(pane.getMessage()));
		// Disposed so the dialog does not stay open for later tests.
		shown.dispose();
	}
}
