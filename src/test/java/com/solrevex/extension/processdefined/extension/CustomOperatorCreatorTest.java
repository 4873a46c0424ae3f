/*
 * Exercises the custom operator creator with the main window open. A CustomOperatorTemplate is
 * saved into a filesystem repository and parsed back. The extension dialog is opened from its
 * action and from a stored .cusext entry, and a tree action turns a .cusop into a temporary
 * operator. Extension building is checked for its dependency list, for a file given as the objects
 * folder, and for a library jar copied byte for byte. Several tests expect an error naming an init
 * class, caught either directly or through a swapped default uncaught-exception handler.
 */
package com.solrevex.extension.processdefined.extension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.actions.CreateTemporaryOperatorAction;
import com.solrevex.extension.processdefined.actions.OpenCustomExtensionCallback;
import com.solrevex.extension.processdefined.actions.OpenCustomOperatorCallback;
import com.solrevex.extension.processdefined.actions.RepositoryActionConditionCusOpOnly;
import com.solrevex.extension.processdefined.actions.SaveAsCustomOperator;
import com.solrevex.extension.processdefined.dialog.CreateCustomExtensionDialog;
import com.solrevex.extension.processdefined.util.CustomModuleUtils.CustomOperatorType;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.FilesystemRepositoryFactory;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.container.Triple;
import com.solrevex.tools.plugin.Plugin;

/**
 * The creator's jobs behind its refused init (the tests do what its initGui would): a template saved and read back, the
 * extension dialog (from its menu action and from a .cusext entry), the save dialog and a custom extension built from two custom operators (these two meet the refusals).
 */
class CustomOperatorCreatorTest {

	/**
	 * One main window is shared by all tests: opened once before them, disposed after them, and
	 * used by several tests for its process or repository tree.
	 */
	private static MainFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = Launcher.openMainWindow();
	}

	@AfterAll
	static void close() throws Exception {
		// Disposal goes through invokeAndWait, so it runs on the event thread and has finished
		// before the test class ends.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** A process passing its input through the operator (key) to its output. */
	private static Process process(String key, String name) throws Exception {
		Process process = new Process();
		Operator operator = OperatorService.createOperator(key);
		operator.rename(name);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		// The operator is wired from process input index 1 to process result index 1, the second
		// port on each side.
		process.getRootOperator().getProcessInput(1).connectTo(operator.getInputPorts().getPortByIndex(0));
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		return process;
	}

	/**
	 * Builds a template with one parameter (alias count for operator Count's value parameter), one
	 * input and one output port description, and one tutorial; the LinkedHashSet keeps parameters
	 * in insertion order.
	 */
	private static CustomOperatorTemplate template(String name) {
		LinkedHashSet<CustomParameterInfo> parameters = new LinkedHashSet<>();
		parameters.add(new CustomParameterInfo("Count", "value", "count", "How many", false, true));
		// The description holds HTML tags and a bare ampersand, and the round trip below expects
		// it back unchanged.
		return new CustomOperatorTemplate(name, "gear.png", "Passes data on.", "<b>Counts</b> & passes.", CustomOperatorType.STANDARD,
				new java.util.LinkedHashMap<>(), new java.util.LinkedHashMap<>(), parameters,
				new Triple<>(List.of(new PortInfo("ExampleSet", "the data")), List.of(new PortInfo("ExampleSet", "the same data")),
						List.of(new TutorialInfo("First steps", "Try it.", "<process/>", null))),
				List.of("data"), List.of("passed"));
	}

	@Test
	void templateSavedInAFilesystemRepositoryReadsBackEqual(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("ops"));
		// Registers the repository cusop_templates on the temp folder, so the path
		// //cusop_templates/ops below resolves into folder/ops, which was created beforehand.
		FilesystemRepositoryFactory.createRepository("cusop_templates", folder, false, false, null);

		template("Pass Count").saveAsCustomOperator(process("process_defined_operators:integer_parameter_macro", "Count"),
				"//cusop_templates/ops/PassCount.cusop");

		CustomOperatorTemplate read;
		// The saved file is read straight from disk rather than through the repository, so the
		// check covers the stored bytes themselves.
		try (InputStream in = Files.newInputStream(folder.resolve("ops/PassCount.cusop"))) {
			read = new CustomOperatorTemplate(in);
		}
		// Numbers are compared as strings so that one list can hold every field; the two 1 values
		// are the input and output port counts.
		assertEquals(List.of("Pass Count", "gear.png", "Passes data on.", "<b>Counts</b> & passes.", "STANDARD", "1", "1"),
				List.of(read.getName(), read.getIcon(), read.getSynopsis(), read.getDescription(),
						read.getCustomOperatorType().name(), "" + read.getInputPorts(), "" + read.getOutputPorts()));
		CustomParameterInfo parameter = read.getParameters().iterator().next();
		assertEquals(List.of("Count", "value", "count", "How many", "true"), List.of(parameter.getOperator(),
				parameter.getParameter(), parameter.getAlias(), parameter.getDocumentation(), "" + parameter.isExpert()));
		assertEquals("the same data", read.getDocuInfos().getSecond().get(0).getDescription());
		assertEquals("First steps", read.getDocuInfos().getThird().get(0).getTitle());
		assertEquals(List.of(List.of("data"), List.of("passed")), List.of(read.getInputPortNames(), read.getOutputPortNames()));
		// The inner process survives too: its first operator keeps the name Count given by
		// process().
		assertEquals("Count", read.getProcess().getRootOperator().getSubprocess(0).getOperators().get(0).getName());
	}

	@Test
	void extensionDialogOpensFromItsMenuAction() throws Exception {
		// invokeLater returns at once, so the test thread is free to poll for the dialog while the
		// action runs on the event thread.
		SwingUtilities.invokeLater(() -> new CreateCustomExtension().actionPerformed(null));
		CreateCustomExtensionDialog dialog = shownDialog();
		assertTrue(WindowDriver.find(dialog, JTextField.class) != null);
		// Cancel is clicked on the event thread and waited for, so isShowing is read after the
		// dialog has closed.
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog, "Cancel").doClick());
		assertFalse(dialog.isShowing());
	}

	@Test
	void cusextEntryOpensTheExtensionDialogWithItsSettings(@TempDir Path folder) throws Exception {
		// store leaves previous_custom_extension.xml in the plugin folder; the file is copied into
		// the temp folder as a .cusext and then deleted, so no stored state is left for other
		// tests.
		new ExtensionInfo("Pass Ops", "Tester", "", "//cusext_test/ops", "", "255,200,0", "1.2.0", "", "", true, "", false,
				List.of("Alpha")).store();
		Path stored = FileSystemService.getPluginSolreVexDir("rmx_process_defined_operators").toPath().resolve("previous_custom_extension.xml");
		Files.copy(stored, folder.resolve("Pass Ops.cusext"));
		Files.delete(stored);
		// The repository is created after the file exists, and the entry is then looked up as a
		// BinaryEntry by its name including the suffix.
		BinaryEntry entry = FilesystemRepositoryFactory.createRepository("cusext_test", folder, false, false, null)
				.locateData("/Pass Ops.cusext", BinaryEntry.class, false);

		new OpenCustomExtensionCallback().openEntry(entry);

		CreateCustomExtensionDialog dialog = shownDialog();
		// The dialog's first text field is polled until it shows the stored name Pass Ops.
		WindowDriver.waitFor(() -> "Pass Ops".equals(WindowDriver.find(dialog, JTextField.class).getText()), "the stored name");
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog, "Cancel").doClick());
	}

	@Test
	void cusopEntryOpensItsProcessThenItsSaveDialogMeetsTheRefusedCreatorInit(@TempDir Path folder) throws Exception {
		FilesystemRepositoryFactory.createRepository("cusop_open_test", folder, false, false, null);
		// Saving through the repository path lets the entry be found via RepositoryManager without
		// creating the repository again.
		template("Pass Count").saveAsCustomOperator(process("process_defined_operators:integer_parameter_macro", "Count"),
				"//cusop_open_test/PassCount.cusop");
		BinaryEntry entry = RepositoryManager.getInstance(null).getRepository("cusop_open_test")
				.locateData("/PassCount.cusop", BinaryEntry.class, false);
		// Opening the entry loads its process into the main frame; the expected failure comes
		// later on the event thread and is captured by refusalOnTheEventThread.
		Throwable refusal = refusalOnTheEventThread(() -> new OpenCustomOperatorCallback().openEntry(entry));

		assertEquals("Count", frame.getProcess().getRootOperator().getSubprocess(0).getOperators().get(0).getName());
		// The failure is recognised by the init class name in its text.
		assertTrue(String.valueOf(refusal).contains("PluginInitCustomOperatorCreator"), String.valueOf(refusal));
	}

	@Test
	void creationResultHandlerMeetsTheRefusedCreatorInit() throws Exception {
		// Calling handleCreationResult with null is enough to reach the code that fails on the
		// event thread.
		Throwable refusal = refusalOnTheEventThread(() -> new ExtensionCreationHelper("pass ops", "1.2.0").handleCreationResult(null));
		assertTrue(String.valueOf(refusal).contains("PluginInitProcessDefinedOperators"), String.valueOf(refusal));
	}

	/** What the job, started here, throws later on the event thread. */
	private static Throwable refusalOnTheEventThread(Runnable job) throws InterruptedException {
		// The handler is swapped for the whole JVM, so an uncaught error on any thread, not only
		// the event thread, lands in refusal; if there are several, the last one wins.
		AtomicReference<Throwable> refusal = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> refusal.set(error));
		try {
			job.run();
			WindowDriver.waitFor(() -> refusal.get() != null, "a refusal");
		} finally {
			// The previous handler is restored even if waitFor gives up, so later tests keep their
			// usual handling.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return refusal.get();
	}

	@Test
	void treeActionMakesATemporaryOperatorOfACusopOnly(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("Tree Op.cusop"), new Process().getXML().replace("</process>",
				"<title>Tree Op</title><number-of-inputs>1</number-of-inputs><number-of-outputs>1</number-of-outputs></process>"));
		Files.writeString(folder.resolve("plain.rmp"), new Process().getXML());
		FilesystemRepositoryFactory.createRepository("cusop_tree_test", folder, false, false, null);
		// The action is registered with the cusop-only condition before the tree is asked for
		// context menus.
		RepositoryTree.addRepositoryAction(CreateTemporaryOperatorAction.class, new RepositoryActionConditionCusOpOnly(), true, false);
		RepositoryTree tree = frame.getRepositoryTree();

		// The plain process, addressed without a suffix, must not offer
		// CreateTemporaryOperatorAction, while the .cusop entry must offer it.
		assertTrue(WindowDriver.contextMenu(tree, "//cusop_tree_test/plain").stream().noneMatch(CreateTemporaryOperatorAction.class::isInstance));
		Action create = WindowDriver.contextMenu(tree, "//cusop_tree_test/Tree Op.cusop").stream()
				.filter(CreateTemporaryOperatorAction.class::isInstance).findFirst().orElseThrow();
		SwingUtilities.invokeLater(() -> create.actionPerformed(null));

		// The key the test waits for, tree_op, comes from the title Tree Op written into the file,
		// and the single input port matches its number-of-inputs.
		WindowDriver.waitFor(() -> OperatorService.getOperatorKeys().contains("process_defined_operators:tree_op"), "the temporary operator");
		assertEquals(1, OperatorService.createOperator("process_defined_operators:tree_op").getInputPorts().getNumberOfPorts());
	}

	private static CreateCustomExtensionDialog shownDialog() throws InterruptedException {
		// A one-element array lets the lambda hand the found dialog back; if several dialogs are
		// showing, the last one in the window list is kept.
		CreateCustomExtensionDialog[] dialog = new CreateCustomExtensionDialog[1];
		WindowDriver.waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof CreateCustomExtensionDialog shown && shown.isShowing()) {
					dialog[0] = shown;
				}
			}
			return dialog[0] != null;
		}, "the custom extension dialog");
		return dialog[0];
	}

	@Test
	void saveDialogFromItsMenuActionMeetsTheRefusedCreatorInit() {
		// Here the failure is thrown synchronously from actionPerformed, so assertThrows catches
		// it on the test thread.
		Throwable refusal = assertThrows(NoClassDefFoundError.class, () -> new SaveAsCustomOperator(frame).actionPerformed(null));
		assertTrue(refusal.getMessage().contains("PluginInitCustomOperatorCreator"), refusal.getMessage());
	}

	@Test
	void jarFromTwoCusopsMeetsTheRefusedRuntimeInit(@TempDir Path folder) throws Exception {
		Path cusops = Files.createDirectories(folder.resolve("cusops"));
		Files.writeString(cusops.resolve("Alpha.cusop"), withTitle(process("process_defined_operators:integer_parameter_macro", "A"), "Alpha"));
		// Beta wraps an operator from the holt_winters extension, which gives the dependency
		// calculation below a second extension to report.
		Files.writeString(cusops.resolve("Beta.cusop"), withTitle(process("holt_winters:holt_winters", "B"), "Beta"));
		Path extensions = Files.createDirectories(FileSystemService.getUserSolreVexDir().toPath().resolve("extensions"));
		List<Integer> progress = new ArrayList<>();

		// the process suggestions step loads each inner process, which reads the runtime init's statics
		Throwable refusal = assertThrows(NoClassDefFoundError.class, () -> new ExtensionCreator("Tester", "", cusops,
				java.awt.Color.ORANGE, "1.2.0", null, null, null, null).createExtension("pass ops", List.of("Beta", "Alpha"), true,
						false, listener(progress)));
		assertTrue(refusal.getMessage().contains("PluginInitProcessDefinedOperators"), refusal.getMessage());
		// The jar name would be the extension name with underscores, the version and -all.jar; no
		// such file may be left after the failure.
		assertFalse(Files.exists(extensions.resolve("pass_ops-1.2.0-all.jar")));
		// The last progress entry is -1, so complete() was called even though creation failed.
		assertEquals(-1, progress.get(progress.size() - 1));

		// behind it, the manifest's dependencies of the two and the init made by ASM, as the jar would hold them
		String dependencies = DependencyCalculator.calculate(cusops, "pass_ops");
		// Both the holt_winters extension and this extension's own runtime appear among the
		// dependencies by their rmx_ ids.
		assertTrue(dependencies.contains("rmx_holt_winters") && dependencies.contains("rmx_process_defined_operators"), dependencies);
		// The init class is registered under pass_ops, and its bytes from PluginInitDump are
		// written into a classes folder. A CONTENTS file lists Beta then Alpha, the order given to
		// createExtension, before the folder joins the plugin's loader.
		Plugin plugin = Plugin.registerClassPathExtension("pass_ops", "com.solrevex.extension.pass_ops.PluginInitPassOps");
		Path classes = folder.resolve("classes/com/solrevex/extension/pass_ops");
		Files.createDirectories(classes);
		Files.write(classes.resolve("PluginInitPassOps.class"), PluginInitDump.dump("PassOps", "pass_ops"));
		Files.createDirectories(folder.resolve("classes/com/solrevex/extension/resources/process_operators"));
		Files.writeString(folder.resolve("classes/com/solrevex/extension/resources/process_operators/CONTENTS"), "ENTRY Beta\nENTRY Alpha");
		plugin.getClassLoader().addURL(folder.resolve("classes").toUri().toURL());
		// Class.forName with initialize set to true runs the class's static setup right away, so
		// the reflective call that follows reaches initPlugin directly.
		Class<?> init = Class.forName("com.solrevex.extension.pass_ops.PluginInitPassOps", true, plugin.getClassLoader());
		// Reflection wraps whatever initPlugin throws in InvocationTargetException, so the cause
		// is unpacked before its text is checked.
		refusal = assertThrows(InvocationTargetException.class, () -> init.getMethod("initPlugin").invoke(null)).getCause();
		assertTrue(String.valueOf(refusal).contains("PluginInitProcessDefinedOperators"), String.valueOf(refusal));
	}

	@Test
	void objectsFolderThatIsAFileIsRefused(@TempDir Path folder) throws Exception {
		Path cusops = Files.createDirectories(folder.resolve("cusops"));
		Files.writeString(cusops.resolve("Alpha.cusop"), withTitle(process("process_defined_operators:integer_parameter_macro", "A"), "Alpha"));
		// A plain file stands where the objects folder is expected.
		Path objects = Files.writeString(folder.resolve("objects.txt"), "no folder");

		// createExtension returns a CreationError instead of throwing, and its message carries the
		// file's absolute path.
		ExtensionCreator.CreationError error = new ExtensionCreator("Tester", "", cusops, java.awt.Color.ORANGE, "1.2.0", objects, null,
				null, null).createExtension("file objects", List.of("Alpha"), true, false, listener(new ArrayList<>()));
		assertEquals("Folder " + objects.toAbsolutePath() + " does not exist", error.getMessage());
	}

	@Test
	void optionalJarWithSizesInItsLocalHeadersGoesIntoTheExtension(@TempDir Path folder) throws Exception {
		// a library jar as other tools write it: its entry deflated at another level, the sizes in its local header
		byte[] data = IntStream.range(0, 2000).mapToObj(Integer::toString).collect(Collectors.joining(",")).getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
		deflater.setInput(data);
		deflater.finish();
		// The output buffer is as long as the input, and the count that deflate returns is taken
		// as the compressed size.
		byte[] buffer = new byte[data.length];
		int compressed = deflater.deflate(buffer);
		deflater.end();
		CRC32 crc = new CRC32();
		crc.update(data);
		// With size, compressed size and CRC all set before putNextEntry, ZipOutputStream writes
		// them into the local header rather than into a data descriptor after the data.
		ZipEntry entry = new ZipEntry("lib/numbers.txt");
		entry.setSize(data.length);
		entry.setCompressedSize(compressed);
		entry.setCrc(crc.getValue());
		Path jars = Files.createDirectories(folder.resolve("jars"));
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jars.resolve("numbers.jar")))) {
			// The stream's level must match the raw deflater's, because closeEntry compares the
			// compressed size it produced with the one set on the entry and throws ZipException if
			// they differ.
			out.setLevel(Deflater.BEST_SPEED);
			out.putNextEntry(entry);
			out.write(data);
		}

		Path extensions = Files.createDirectories(FileSystemService.getUserSolreVexDir().toPath().resolve("extensions"));
		// Only the jars folder is given, with no cusops folder and an empty operator list.
		ExtensionCreator.CreationError error = new ExtensionCreator("Tester", "", null, java.awt.Color.ORANGE, "1.2.0", null, jars, null,
				null).createExtension("lib ops", List.of(), false, false, listener(new ArrayList<>()));
		// A null result means success; the message supplier runs only on failure, so error is
		// non-null whenever it is used.
		assertNull(error, () -> error.getMessage() + ": " + error.getException());
		Path extension = extensions.resolve("lib_ops-1.2.0-all.jar");
		try (JarFile jar = new JarFile(extension.toFile())) {
			// The entry must come back byte for byte, showing its data reached the extension jar
			// intact.
			assertArrayEquals(data, jar.getInputStream(jar.getEntry("lib/numbers.txt")).readAllBytes());
		}
		// The jar is deleted because the extensions folder lies in the user's directory, outside
		// the temp folder that JUnit cleans up.
		Files.delete(extension);
	}

	private static String withTitle(Process process, String title) {
		return process.getXML().replace("</process>", "<title>" + title + "</title></process>");
	}

	/** Records the completed steps, -1 once complete. */
	private static ProgressListener listener(List<Integer> steps) {
		// setTotal and setMessage are ignored; only completed counts and the final -1 are kept, in
		// call order.
		return new ProgressListener() {

			@Override
			public void setTotal(int total) {}

			@Override
			public void setCompleted(int completed) {
				steps.add(completed);
			}

			@Override
			public void complete() {
				steps.add(-1);
			}

			@Override
			public void setMessage(String message) {}
		};
	}
}
