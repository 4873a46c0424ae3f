/*
 * Tests the launcher end to end. Each test writes a process XML, and sometimes a CSV, into a fresh
 * temporary folder, then calls Launcher.start in command-line mode. It then hands the files to
 * Launcher.run with a print stream and checks the exit code and what was printed or written. Two
 * further tests check that the extension's operator keys are registered and that the main window
 * renders a shapelet model. The repository test registers a repository in the global
 * RepositoryManager and always removes it again.
 */
package com.solrevex.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

class LauncherTest {

	/**
	 * JUnit creates a new folder for each test; write() puts process and data files here, and the
	 * runtime-exception test also uses it as a local repository's root.
	 */
	@TempDir
	Path dir;

	@Test
	void operatorsOfTheExtensionListAreRegistered() throws Exception {
		// Each test calls start itself before querying operators or running, so no test depends on
		// the order in which the others run.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(OperatorService.getOperatorKeys().containsAll(List.of("holt_winters:holt_winters",
				"shapelet:create_searchspace", "shapelet:shapelet_transformation", "shapelet:select_shapelets",
				"shapelet:shapelet_model_to_example_set", "statistical_process_control:control_chart",
				"statistical_process_control:process_capability")));
	}

	@Test
	void runForecastsHoltWintersFromCsv() throws Exception {
		// Six values alternating 10 and 20 are exactly three cycles when the season count is 2.
		File csv = write("series.csv", "value\n10\n20\n10\n20\n10\n20\n");
		File process = write("hw.xml", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"holt_winters:holt_winters\" name=\"HW\">"
				+ "<parameter key=\"Time_Series_attribute\" value=\"value\"/>"
				+ "<parameter key=\"No. of Seasons\" value=\"2\"/><parameter key=\"Future Lapse\" value=\"4\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"HW\" to_port=\"Data\"/>"
				+ "<connect from_op=\"HW\" from_port=\"example set\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Each input file is bound to an "input N" port in list order, so the CSV feeds "input 1";
		// 0 is the success code.
		assertEquals(0, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)));
		// alpha = beta = gamma = 0: level 10, no trend, seasonal components -5 and +5
		assertEquals(List.of("Forecasted Result", "5", "15", "5", "15"), lines(out));
	}

	@Test
	void runReportsSeasonsThatDoNotFitTheSeries() throws Exception {
		File csv = write("series.csv", "value\n10\n20\n10\n20\n10\n20\n");
		// Same six values but 4 seasons: 6 is not a multiple of 4, so run must fail.
		File process = write("hw.xml", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"holt_winters:holt_winters\" name=\"HW\">"
				+ "<parameter key=\"Time_Series_attribute\" value=\"value\"/>"
				+ "<parameter key=\"No. of Seasons\" value=\"4\"/><parameter key=\"Future Lapse\" value=\"4\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"HW\" to_port=\"Data\"/>"
				+ "<connect from_op=\"HW\" from_port=\"example set\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertEquals(1, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)));
		// The whole output is passed as the assertion message so a failure shows what was printed.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("multiple of number of seasons"), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void runReportsUserErrorAndExitCodeOne() throws Exception {
		File csv = write("series.csv", "value\n1\n2\n");
		// The attribute "missing" is not a column of the CSV, and the message is expected to name
		// it.
		File process = write("hw.xml", "<process><operator class=\"process\"><process>"
				+ "<operator class=\"holt_winters:holt_winters\" name=\"HW\">"
				+ "<parameter key=\"Time_Series_attribute\" value=\"missing\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"HW\" to_port=\"Data\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertEquals(1, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)));
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("missing"), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void runWritesTheCreatedThreshold() throws Exception {
		// The target file's path is spliced into the XML as the threshold_file parameter.
		File file = dir.resolve("out.thr").toFile();
		File process = write("thr.xml", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:create_threshold\" name=\"Threshold\"><parameter key=\"threshold\" value=\"0.3\"/>"
				+ "<parameter key=\"first_class\" value=\"no\"/><parameter key=\"second_class\" value=\"yes\"/></operator>"
				+ "<operator class=\"legacy:write_threshold\" name=\"Write\"><parameter key=\"threshold_file\" value=\"" + file + "\"/></operator>"
				+ "<connect from_op=\"Threshold\" from_port=\"output\" to_op=\"Write\" to_port=\"input\"/></process></operator></process>");
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// No input files are bound, and the printed output is discarded because only the written
		// file is checked.
		assertEquals(0, Launcher.run(process, List.of(), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)));
		// The writer stores first_class as zero_class and second_class as one_class, one "key =
		// value" line each.
		assertEquals("threshold = 0.3\nzero_class = no\none_class = yes\n", Files.readString(file.toPath()));
	}

	@Test
	void runReportsARuntimeExceptionAndExitCodeOne() throws Exception {
		// a Navops connection without its key: the operator fails with an IllegalArgumentException
		Files.writeString(dir.resolve("conn" + LocalRepository.CONNECTION_SUFFIX), "type = navops_conn:navops-conn\nbasic.url = http://localhost\n");
		// The repository name must match the "//launcher_runtime/conn" entry path, which resolves
		// to the conn file written above.
		LocalRepository repository = new LocalRepository("launcher_runtime", dir.toFile());
		File process = write("nav.xml", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Conn\"><parameter key=\"repository_entry\" value=\"//launcher_runtime/conn\"/></operator>"
				+ "<operator class=\"navops:get_instance_types\" name=\"Types\"><parameter key=\"node class uid\" value=\"nc1\"/></operator>"
				+ "<connect from_op=\"Conn\" from_port=\"output\" to_op=\"Types\" to_port=\"connection\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The manager is shared global state, so the finally block removes the repository even
		// when the assertion fails and keeps it out of later tests.
		RepositoryManager.getInstance(null).addRepository(repository);
		try {
			assertEquals(1, Launcher.run(process, List.of(), new PrintStream(out, true, StandardCharsets.UTF_8)));
		} finally {
			RepositoryManager.getInstance(null).removeRepository(repository);
		}
		// The exception's message is printed alone, as exactly one line.
		assertEquals(List.of("Configuration parameters (URL or API Key) are missing."), lines(out));
	}

	@Test
	void mainWindowShowsShapeletModelThroughItsRenderer() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		ShapeletModel model = new ShapeletModel();
		model.addShapelet("a", "0", 0, 3, List.of(1.0, 2.0, 3.0));
		// invokeAndWait runs showResult on the Swing event thread and blocks, so the tab is in
		// place before it is read.
		SwingUtilities.invokeAndWait(() -> frame.getResultDisplay().showResult(model, new IOContainer(model)));
		// The result display's selected component is a tabbed pane whose first tab title comes
		// from the model's renderer.
		JTabbedPane views = (JTabbedPane) frame.getResultDisplay().getSelectedComponent();
		assertEquals("Shapelet Model", views.getTitleAt(0));
		// Disposing on the event thread stops the window from outliving the test.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private File write(String name, String content) throws Exception {
		// Files.writeString replaces any existing file of that name and returns its path.
		return Files.writeString(dir.resolve(name), content).toFile();
	}

	private static List<String> lines(ByteArrayOutputStream out) {
		// String.lines splits on any line terminator and yields no empty last element after a
		// trailing newline.
		return out.toString(StandardCharsets.UTF_8).lines().toList();
	}
}
