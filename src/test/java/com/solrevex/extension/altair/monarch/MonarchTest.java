/*
 * Runs processes that open a workspace through a shell script in place of the workspace program,
 * and checks the command lines, messages and exit codes that result. start launches the
 * application once, writes the script and a workspace file into the temporary folder, and
 * registers a local repository that holds a password connection. option and process build the
 * process XML, and run writes it to disk and launches it with the workspace file as its one input,
 * capturing what it prints. For a first argument starting with /dpwxinfo: the script prints a line
 * and then the named workspace file, which is how workspace metadata gets read. For any other
 * first argument it writes each argument on its own line to a file named after itself plus .args,
 * and the tests read that file back. All tests share these static files, so each run overwrites
 * process.xml and the .args record.
 */
package com.solrevex.extension.altair.monarch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.altair.monarch.ioo.MonarchOptions;
import com.solrevex.extension.altair.monarch.operator.OpenMonarchWorkspace;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * The workspace jobs against a stand-in of the (Windows) automation program: a script that prints the workspace file
 * for /dpwxinfo:, and for /dpwx: records its switches, printing "Export failed" when given /fail.
 */
class MonarchTest {

	/**
	 * On a static field JUnit creates the folder once for the class and deletes it after the last
	 * test, so every test sees the same script, workspace and repository.
	 */
	@TempDir
	static Path dir;

	private static File program;
	private static File workspace;

	@BeforeAll
	static void start() throws Exception {
		// The extensions must be loaded before process XML naming monarch: operator classes can be
		// parsed; executeMcmdLoads reads the list that start returns.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		program = dir.resolve("automation.sh").toFile();
		// ${1#/dpwxinfo:} drops the prefix and ${ws%%:ro=rtp*} drops everything from :ro=rtp on,
		// so cat gets only the file path. The script always exits 0, so a failure can only be told
		// from its output.
		Files.writeString(program.toPath(), "#!/bin/sh\ncase \"$1\" in\n/dpwxinfo:*) ws=\"${1#/dpwxinfo:}\"; ws=\"${ws%%:ro=rtp*}\";"
				+ " echo 'INFO: checked'; cat \"$ws\";;\n*) printf '%s\\n' \"$@\" > \"$0.args\";"
				+ " for a in \"$@\"; do [ \"$a\" = /fail ] && echo 'Export failed: locked'; done;;\nesac\nexit 0\n");
		// Without the execute bit the launch fails, which
		// aProgramThatCannotStartIsNamedWithoutThePassword relies on for its other file.
		assertTrue(program.setExecutable(true));
		workspace = dir.resolve("current.dpwx").toFile();
		// Two tables, one runtime parameter and one named export;
		// mainWindowSuggestsTheWorkspacesNames expects exactly these names as suggestions.
		Files.writeString(workspace.toPath(), "<Workspace><Table>Sales</Table><Table>Costs</Table>"
				+ "<RuntimeParameter>Region</RuntimeParameter><Export>Monthly</Export></Workspace>\n");
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("monarch_test", dir.resolve("repo").toFile()));
		// The connection is written straight into the repository folder as a file with the
		// connection suffix, so retrieving //monarch_test/pw yields a password connection whose
		// password appears as :p=secret on the /dpwx: switch.
		Files.writeString(dir.resolve("repo/pw" + LocalRepository.CONNECTION_SUFFIX), "type=core:password\npassword.password=secret\n");
	}

	/**
	 * Parameters are read as key, value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException at parameters[i + 1]. Values go in without XML escaping, so
	 * they must hold no quotes or angle brackets; option("O5", "Export All") sets only the type.
	 */
	private static String option(String name, String type, String... parameters) {
		StringBuilder xml = new StringBuilder("<operator class=\"monarch:set_monarch_options\" name=\"" + name + "\">"
				+ "<parameter key=\"type\" value=\"" + type + "\"/>");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key=\"").append(parameters[i]).append("\" value=\"").append(parameters[i + 1]).append("\"/>");
		}
		return xml.append("</operator>").toString();
	}

	/** The workspace chain (with a password from the repository where asked), the option operators and the execution inside. */
	private static String process(boolean password, String... options) {
		StringBuilder inner = new StringBuilder();
		StringBuilder connects = new StringBuilder();
		// Each option must be named O1, O2 and so on in the given order, since the connect for
		// entry i comes from O(i+1) into Execute's port "options i+1"; three options fill options
		// 1 to 3.
		for (int i = 0; i < options.length; i++) {
			inner.append(options[i]);
			connects.append("<connect from_op=\"O").append(i + 1).append("\" from_port=\"options\" to_op=\"Execute\" to_port=\"options ")
					.append(i + 1).append("\"/>");
		}
		// With password set, a retrieve operator feeds WS's connection port; process input 1,
		// which run fills with the workspace file, always goes to WS's workspace port.
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ (password ? "<operator class=\"core:retrieve\" name=\"PW\"><parameter key=\"repository_entry\" value=\"//monarch_test/pw\"/></operator>"
						+ "<connect from_op=\"PW\" from_port=\"output\" to_op=\"WS\" to_port=\"connection\"/>" : "")
				+ "<operator class=\"monarch:open_monarch_workspace\" name=\"WS\">"
				+ "<parameter key=\"monarch_installation\" value=\"" + program + "\"/><process>" + inner
				+ "<operator class=\"monarch:execute_monarch\" name=\"Execute\"/>" + connects + "</process></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"WS\" to_port=\"workspace\"/>"
				+ "</process></operator></process>";
	}

	/**
	 * Returns the launcher's exit code: the tests expect 0 on success and 1 on failure. The stream
	 * flushes automatically, so out holds everything printed once run returns.
	 */
	private static int run(String processXml, ByteArrayOutputStream out) throws IOException {
		File file = dir.resolve("process.xml").toFile();
		Files.writeString(file.toPath(), processXml);
		return Launcher.run(file, List.of(workspace), new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@Test
	void executePassesWorkspaceAndEachOptionTypesSwitch() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// out.toString() is the assertion message, so a failing run shows what the process
		// printed.
		assertEquals(0, run(process(true, option("O1", "Export File", "file_path", "/out.xlsx", "table", "Sales", "export_table", "Sum"),
				option("O2", "Input Path", "file_path", "/in.csv", "table", "Costs"), option("O3", "Command Line Argument", "argument", "/x"),
				option("O4", "Export Named", "name", "Monthly"), option("O5", "Export All"),
				option("O6", "Runtime Parameter", "parameter name", "Region", "parameter value", "West", "scope", "workspace")), out), out.toString());
		// The switch for the workspace and its password comes first, then one switch per option in
		// port order; Export File with table and export_table gives
		// /exp:path:t=table:fo=overwrite:to=overwrite:tn=name, and Runtime Parameter joins
		// name=value with :scope=.
		assertEquals(List.of("/dpwx:" + workspace.getAbsolutePath() + ":p=secret", "/exp:/out.xlsx:t=Sales:fo=overwrite:to=overwrite:tn=Sum",
				"/src:/in.csv:t=Costs", "/x", "/expnamed:Monthly", "/expall", "/setrtp:Region=West:scope=workspace"),
				Files.readAllLines(new File(program + ".args").toPath()));
	}

	@Test
	void exportFailedLineGivesExeFailed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The script still exits 0 here, so the 1 can only come from the Export failed line in its
		// output.
		assertEquals(1, run(process(false, option("O1", "Command Line Argument", "argument", "/fail")), out));
		assertEquals("The workspace program failed: Export failed: locked", out.toString(StandardCharsets.UTF_8).trim());
	}

	@Test
	void aProgramThatCannotStartIsNamedWithoutThePassword() throws Exception {
		File notExecutable = dir.resolve("not-executable.sh").toFile();
		// Written without the execute bit, so starting it fails.
		Files.writeString(notExecutable.toPath(), "#!/bin/sh\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// replace swaps the script's path in the XML for the non-executable file; with the
		// password switched on, the error naming the command line must show the password only as
		// asterisks.
		assertEquals(1, run(process(true, option("O1", "Export All")).replace(program.toString(), notExecutable.toString()), out));
		String message = out.toString(StandardCharsets.UTF_8);
		assertTrue(message.contains(":p=*****") && !message.contains("secret"), message);
	}

	@Test
	void optionsOutsideAWorkspaceGiveMissingWorkspace() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The options operator sits at the top level with no enclosing workspace operator.
		assertEquals(1, run("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ option("Options", "Export All") + "</process></operator></process>", out));
		assertEquals("The operator Options must be placed inside the operator Open monarch workspace.",
				out.toString(StandardCharsets.UTF_8).trim());
	}

	@Test
	void mainWindowSuggestsTheWorkspacesNames() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			Process process = new Process(process(false, option("O1", "Export File"), option("O2", "Export Named"),
					option("O3", "Runtime Parameter")));
			OpenMonarchWorkspace ws = (OpenMonarchWorkspace) process.getOperator("WS");
			// The process is never run, so the workspace file's metadata is put on the port by
			// hand.
			ws.getInputPorts().getPortByName("workspace").receiveMD(MetaData.forIOObject(new SimpleFileObject(workspace)));
			SwingUtilities.invokeAndWait(() -> frame.setOpenedProcess(process));
			// The workspace metadata arrives later, so the loop polls up to 100 times at 100 ms,
			// about ten seconds; if it stays null the assertions below fail.
			ws.transformMetaData();
			for (int i = 0; i < 100 && ws.monarchWorkSpaceMD() == null; i++) {
				Thread.sleep(100);
			}
			// The tables come sorted, Costs before Sales, although the file lists Sales first.
			assertEquals(List.of("Costs", "Sales"), suggestions(process, "O1", "table"));
			assertEquals(List.of("Monthly"), suggestions(process, "O2", "name"));
			assertEquals(List.of("Region"), suggestions(process, "O3", "parameter name"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static List<?> suggestions(Process process, String operator, String key) {
		// Throws ClassCastException if the parameter with that key does not offer suggestions.
		return ((ParameterTypeSuggestion) process.getOperator(operator).getParameterType(key))
				.getSuggestions(process.getOperator(operator), null);
	}

	@Test
	void initPluginCopiesTheSamples() throws Exception {
		// The samples must already sit under java.io.tmpdir/rmx_monarch from the start, with the
		// exact content of each file.
		Path samples = Path.of(System.getProperty("java.io.tmpdir"), "rmx_monarch");
		assertEquals("sample January\n", Files.readString(samples.resolve("data/ClassJan.pdf")));
		assertEquals("sample February\n", Files.readString(samples.resolve("data/ClassFeb.pdf")));
		assertTrue(Files.isRegularFile(samples.resolve("workspaces/CurrentMonth.dpwx")));
		// they ship with the extension's classes, from which the start copies them too
		String sample = PluginInitMonarch.class.getClassLoader().getResource("com/solrevex/extension/resources/samples/data/ClassJan.pdf").toString();
		// The resource URL must begin with the code source location of PluginInitMonarch, so the
		// samples come from the same jar or folder as the extension's classes and not from another
		// class path entry.
		assertTrue(sample.startsWith(PluginInitMonarch.class.getProtectionDomain().getCodeSource().getLocation().toString()), sample);
	}

	@Test
	void optionsAreNeverStored() {
		// Serialising options must throw an IOException caused by a RepositoryException, so
		// options cannot be written into a repository with Java serialisation.
		IOException e = assertThrows(IOException.class,
				() -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new MonarchOptions("/expall")));
		assertInstanceOf(RepositoryException.class, e.getCause());
	}

	@Test
	void executeMcmdLoads() throws Exception {
		// orElseThrow fails with NoSuchElementException when no extension has the id execute_mcmd;
		// otherwise that extension must not be refused.
		assertFalse(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("execute_mcmd")).findFirst().orElseThrow().isRefused());
	}
}
