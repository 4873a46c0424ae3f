/*
 * Runs the SMB operators, the connection handler and the remote file chooser against a live share,
 * with all connections stored as files in a temporary local repository. The static setup launches
 * the application in command-line mode, registers that repository, writes the "share" connection
 * and makes the run folder and its subfolders on the share. The helpers build small processes from
 * operators that read, write, delete and loop, run them and return their results. Tests share one
 * run folder, so each test works on its own file and folder names.
 */
package com.solrevex.extension.smb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hierynomus.smbj.share.DiskShare;
import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.SmbClient;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileBrowser;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.tools.dialogs.ExtendedErrorDialog;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

/**
 * The SMB operators against the Samba share that .ci/run starts; host, port, share, user and password come from the
 * settings solrevex.test.smb.* (defaults: what .ci/run sets up). Each run works in a folder of its own on the share.
 */
class SMBTest {

	/**
	 * Name the repository is registered under; operators refer to a stored connection as
	 * "//smb_test/<name>", which resolves to the file <name> plus the connection suffix in the
	 * temporary folder.
	 */
	private static final String REPO = "smb_test";
	/** A folder of its own for each run: files of an earlier run may still be open (delete pending) on the share. */
	private static final String FOLDER = "smb_test_run_" + System.currentTimeMillis();

	@TempDir
	static Path dir;

	/**
	 * Registered in start and removed again in stop, so the registry does not keep a repository
	 * whose folder JUnit deletes.
	 */
	private static LocalRepository repository;

	/**
	 * Falls back to the default when the setting is absent or empty, so the tests run unconfigured
	 * against the defaults.
	 */
	private static String setting(String key, String defaultValue) {
		String value = ParameterService.getParameterValue("solrevex.test.smb." + key);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	private static Map<String, String> values(String password) {
		return Map.of("basic.url", "smb://" + setting("host", "localhost") + ":" + setting("port", "4450") + "/"
				+ setting("share", "solrevex_test"), "basic.username", setting("user", "solrevex_test"), "basic.password", password);
	}

	/**
	 * Writes one "key=value" line per entry after a type line, doubling each backslash, so a value
	 * a\b is stored as a\\b; writing the same name again replaces the file.
	 */
	private static void storeConnection(String name, Map<String, String> values) throws Exception {
		StringBuilder b = new StringBuilder("type=" + SmbConstants.TYPE + "\n");
		values.forEach((k, v) -> b.append(k).append('=').append(v.replace("\\", "\\\\")).append('\n'));
		Files.writeString(dir.resolve(name + LocalRepository.CONNECTION_SUFFIX), b.toString());
	}

	/**
	 * Every other test needs this order: the launch before any operator or handler is looked up,
	 * the repository before the connection file is written into it, and the folders before any
	 * file is written into them.
	 */
	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		repository = new LocalRepository(REPO, dir.toFile());
		// Passing null to getInstance here and in stop fetches the same manager both times.
		RepositoryManager.getInstance(null).addRepository(repository);
		storeConnection("share", values(setting("password", "solrevex_test")));
		// Opens its own client only for the folders and closes it on leaving the block, apart from
		// the connection the operators open.
		try (SmbClient client = new SmbClient()) {
			DiskShare share = client.getShare(values(setting("password", "solrevex_test")));
			// Share paths here use backslashes, and each folder is made after its parent; loop and
			// loop\sub serve the loop test, lose serves the lost-connection test.
			share.mkdir(FOLDER);
			share.mkdir(FOLDER + "\\loop");
			share.mkdir(FOLDER + "\\loop\\sub");
			share.mkdir(FOLDER + "\\lose");
		}
	}

	@AfterAll
	static void stop() {
		RepositoryManager.getInstance(null).removeRepository(repository);
	}

	/**
	 * Parameters come in name/value pairs, so ("file", p, "overwrite", "true") sets two of them;
	 * an odd count makes parameters[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private static Operator add(ExecutionUnit unit, String key, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator("smb:" + key);
		operator.setParameter("connection_entry", "//" + REPO + "/share");
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		unit.addOperator(operator);
		return operator;
	}

	/**
	 * The container passed to run feeds process input 1 and so the writer's file port; the written
	 * file and the connection come back as elements 0 and 1 of the result.
	 */
	private static IOContainer write(String path, byte[] content, boolean overwrite) throws Exception {
		Process process = new Process();
		Operator writer = add(process.getRootOperator().getSubprocess(0), "write_file", "file", path, "overwrite",
				String.valueOf(overwrite));
		process.getRootOperator().getProcessInput(1).connectTo(writer.getInputPorts().getPortByName("file"));
		writer.getOutputPorts().getPortByName("file").connectTo(process.getRootOperator().getProcessResult(1));
		writer.getOutputPorts().getPortByName("connection").connectTo(process.getRootOperator().getProcessResult(2));
		return process.run(new IOContainer(new BufferedFileObject(content)));
	}

	/**
	 * The reader is given no input, so process.run() needs no container; a failing read surfaces
	 * as the UserError thrown by run.
	 */
	private static byte[] read(String path) throws Exception {
		Process process = new Process();
		Operator reader = add(process.getRootOperator().getSubprocess(0), "read_file", "file", path);
		reader.getOutputPorts().getPortByName("file").connectTo(process.getRootOperator().getProcessResult(1));
		return ((FileObject) process.run().getElementAt(0)).openStream().readAllBytes();
	}

	private static String text(IOObject file) throws Exception {
		return new String(((FileObject) file).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void writerCreatesTheFileAndOverwritesOnlyWhenAsked() throws Exception {
		IOContainer results = write(FOLDER + "/w.txt", "one".getBytes(StandardCharsets.UTF_8), false);
		assertEquals(FOLDER + "/w.txt", ((LazyLoadedBufferedStreamObject) results.getElementAt(0)).getCloudResourceName());
		assertEquals(SmbConstants.TYPE, ((ConnectionInformationContainerIOObject) results.getElementAt(1))
				.getConnectionInformation().getConfiguration().getType());
		assertEquals("one", new String(read(FOLDER + "/w.txt"), StandardCharsets.UTF_8));

		// The file already exists and overwrite is false, so the second upload must fail with this
		// identifier.
		UserError refused = assertThrows(UserError.class, () -> write(FOLDER + "/w.txt", new byte[] { 2 }, false));
		assertEquals("smb.upload_failed", refused.getErrorIdentifier());
		// The same path is accepted once overwrite is true, and the read below shows the new bytes
		// replaced the old.
		write(FOLDER + "/w.txt", "two".getBytes(StandardCharsets.UTF_8), true);
		assertEquals("two", new String(read(FOLDER + "/w.txt"), StandardCharsets.UTF_8));
	}

	@Test
	void theWrittenFileCanBeReadFromTheWritersOutput() throws Exception {
		// Reads the content from the file object the writer returned, with no read_file operator
		// involved.
		assertEquals("again", text(write(FOLDER + "/again.txt", "again".getBytes(StandardCharsets.UTF_8), false).getElementAt(0)));
	}

	@Test
	void readerReadsBackByteForByteAndReportsAMissingFile() throws Exception {
		// Holds 70,000 bytes, more than 64 KiB; the cast keeps the low 8 bits, so i = 9 gives 279,
		// which becomes 23, and because 31 is odd every run of 256 indexes holds each byte value
		// once.
		byte[] content = new byte[70_000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		write(FOLDER + "/r.bin", content, false);
		assertArrayEquals(content, read(FOLDER + "/r.bin"));

		UserError missing = assertThrows(UserError.class, () -> read(FOLDER + "/none.bin"));
		// The error carries the path as written and the share name from the URL as its first two
		// arguments.
		assertEquals("smb.request_reject.not_found", missing.getErrorIdentifier());
		assertEquals(FOLDER + "/none.bin", missing.getArguments()[0]);
		assertEquals(setting("share", "solrevex_test"), missing.getArguments()[1]);
	}

	/** A loop over the folder whose subprocess hands each file to the loop's output. */
	private static Process loop(String folder, String... parameters) throws Exception {
		Process process = new Process();
		// Extra parameters go through add's pairs; the folder is set on its own line after them.
		OperatorChain loop = (OperatorChain) add(process.getRootOperator().getSubprocess(0), "loop_files", parameters);
		loop.setParameter("folder", folder);
		// Wiring the inner source straight to the inner sink makes the loop collect each file
		// object it produces into its output.
		loop.getSubprocess(0).getInnerSources().getPortByName("file object")
				.connectTo(loop.getSubprocess(0).getInnerSinks().getPortByName("output"));
		loop.getOutputPorts().getPortByName("output").connectTo(process.getRootOperator().getProcessResult(1));
		return process;
	}

	@Test
	void loopRunsItsSubprocessPerMatchingFile() throws Exception {
		write(FOLDER + "/loop/a.csv", "a".getBytes(StandardCharsets.UTF_8), false);
		write(FOLDER + "/loop/b.txt", "b".getBytes(StandardCharsets.UTF_8), false);
		write(FOLDER + "/loop/sub/c.csv", "c".getBytes(StandardCharsets.UTF_8), false);

		List<String> found = new ArrayList<>();
		// With recursive on and the filter ".*\.csv", b.txt is left out and sub/c.csv is included.
		for (IOObject file : ((IOObjectCollection<?>) loop(FOLDER + "/loop", "recursive", "true", "filter", ".*\\.csv").run().getElementAt(0)).getObjects()) {
			found.add(((LazyLoadedBufferedStreamObject) file).getCloudResourceName() + "=" + text(file));
		}
		// depth first: the subfolder's files before the folder's own
		assertEquals(List.of(FOLDER + "/loop/sub/c.csv=c", FOLDER + "/loop/a.csv=a"), found);
		// Without the two parameters the loop yields two objects for the folder, which fits a.csv
		// and b.txt with nothing from sub.
		assertEquals(2, ((IOObjectCollection<?>) loop(FOLDER + "/loop").run().getElementAt(0)).size());
	}

	/** Stands for a connection lost during the loop that cannot be opened again: closes the loop's share and points the loop at a missing connection. */
	public static class LoseConnection extends Operator {

		/**
		 * Gives the inner "file object" source a port to connect to in place of the loop's output.
		 */
		private final InputPort in = getInputPorts().createPort("file");

		public LoseConnection(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws com.solrevex.operator.OperatorException {
			// The enclosing operator of this operator's unit is the loop it was placed in.
			Operator loop = getExecutionUnit().getEnclosingOperator();
			try {
				// Reads the loop's private browser field by reflection to close the open share; a
				// missing field or a failed close fails the test through IllegalStateException and
				// not as a UserError.
				Field browser = loop.getClass().getDeclaredField("smbFileBrowser");
				browser.setAccessible(true);
				((SMBFileBrowser) browser.get(loop)).close();
			} catch (ReflectiveOperationException | java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// No connection named "gone" is stored, so reopening the share for the next file
			// fails.
			loop.setParameter("connection_entry", "//" + REPO + "/gone");
		}
	}

	@Test
	void loopReportsAFileItCannotOpen() throws Exception {
		// Two files, so after the first pass has closed the share the loop still has a file left
		// to open.
		write(FOLDER + "/lose/1.csv", new byte[] { 1 }, false);
		write(FOLDER + "/lose/2.csv", new byte[] { 2 }, false);
		Process process = loop(FOLDER + "/lose");
		// The loop is the only operator in the main subprocess, so it is element 0.
		OperatorChain loop = (OperatorChain) process.getRootOperator().getSubprocess(0).getOperators().get(0);
		Operator lose = new LoseConnection(new OperatorDescription("lose_connection", LoseConnection.class));
		loop.getSubprocess(0).addOperator(lose);
		// The inner source is wired to the loop's output by the helper, so it is disconnected
		// first and then tied to the new operator.
		loop.getSubprocess(0).getInnerSources().getPortByName("file object").disconnect();
		loop.getSubprocess(0).getInnerSources().getPortByName("file object").connectTo(lose.getInputPorts().getPortByName("file"));

		UserError error = assertThrows(UserError.class, process::run);
		// The expected error identifier is "317".
		assertEquals("317", error.getErrorIdentifier());
	}

	@Test
	void deleteTakesTheFileFromItsPortOrItsParameter() throws Exception {
		write(FOLDER + "/d1.txt", new byte[] { 1 }, false);
		write(FOLDER + "/d2.txt", new byte[] { 2 }, false);
		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		Operator reader = add(main, "read_file", "file", FOLDER + "/d1.txt");
		Operator fromPort = add(main, "delete_file");
		// One delete gets its file through the port from the reader, the other by the file
		// parameter with no port connected.
		Operator fromParameter = add(main, "delete_file", "file", FOLDER + "/d2.txt");
		reader.getOutputPorts().getPortByName("file").connectTo(fromPort.getInputPorts().getPortByName("file"));
		fromParameter.getOutputPorts().getPortByName("connection").connectTo(process.getRootOperator().getProcessResult(1));
		// The run returns the delete's connection output as its only result.
		assertInstanceOf(ConnectionInformationContainerIOObject.class, process.run().getElementAt(0));

		UserError missing = assertThrows(UserError.class, () -> read(FOLDER + "/d1.txt"));
		assertEquals("smb.request_reject.not_found", missing.getErrorIdentifier());
		assertThrows(UserError.class, () -> read(FOLDER + "/d2.txt"));
		// Rerunning the same process fails with not_found, now that d1 is gone; the message is
		// passed in so a failure shows it.
		UserError again = assertThrows(UserError.class, process::run);
		assertEquals("smb.request_reject.not_found", again.getErrorIdentifier(), again.getMessage());
	}

	@Test
	void handlerValidatesTheUrlAndTestsTheSignIn() throws Exception {
		var handler = ConnectionHandlerRegistry.getInstance().getHandler(SmbConstants.TYPE);
		// The pattern match leaves null when the located entry is not a connection entry, and
		// assertNotNull then fails.
		ConnectionInformation good = repository.locate("/share") instanceof com.solrevex.repository.ConnectionEntry entry
				? entry.getConnectionInformation() : null;
		assertNotNull(good);
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(good).getType());
		TestResult opened = handler.test(new TestExecutionContext<>(good));
		assertEquals(TestResult.Type.SUCCESS, opened.getType());
		assertEquals("The SMB share was opened.", I18N.getGUIMessage("gui.label.connection." + opened.getMessageKey()));

		// Same URL and user as "share", so only the password makes this sign-in fail.
		storeConnection("wrong", values("not the password"));
		ConnectionInformation wrong = ((com.solrevex.repository.ConnectionEntry) repository.locate("/wrong")).getConnectionInformation();
		assertEquals(TestResult.Type.FAILURE, handler.test(new TestExecutionContext<>(wrong)).getType());

		// A URL with a host but no share path fails validation, and the error is keyed to the URL
		// field.
		storeConnection("nourl", Map.of("basic.url", "smb://host-only", "basic.username", "u", "basic.password", "p"));
		ValidationResult noShare = handler.validate(((com.solrevex.repository.ConnectionEntry) repository.locate("/nourl")).getConnectionInformation());
		assertEquals(ValidationResult.Type.FAILURE, noShare.getType());
		assertTrue(noShare.getParameterErrorMap().containsKey("basic.url"));
	}

	/**
	 * Searches depth first in component order and returns the first match, even one nested in an
	 * earlier child; it returns null if none is found.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void chooserListsTheSharesFolders() throws Exception {
		Operator loop = OperatorService.createOperator("smb:loop_files");
		loop.setParameter("connection_entry", "//" + REPO + "/share");
		ParameterTypeRemoteFile type = (ParameterTypeRemoteFile) loop.getParameterType("folder");
		AtomicReference<JFrame> frame = new AtomicReference<>();
		AtomicReference<JList<?>> list = new AtomicReference<>();
		// Swing components are created and shown on the event thread; a UserError from
		// createFileChooser cannot leave the lambda as is, so it is wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try {
				JFileChooser chooser = type.createFileChooser();
				frame.set(new JFrame("SMB"));
				frame.get().add(chooser);
				frame.get().pack();
				frame.get().setVisible(true);
				list.set(find(chooser, JList.class));
			} catch (UserError e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			List<String> names = new ArrayList<>();
			// Polls up to 100 times with a 50 ms pause, about 5 seconds, since the list may fill
			// after the chooser is shown; the model is read on the event thread and names is
			// cleared each pass.
			for (int i = 0; i < 100 && !names.contains(FOLDER); i++) {
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(() -> {
					names.clear();
					for (int r = 0; r < list.get().getModel().getSize(); r++) {
						names.add(((File) list.get().getModel().getElementAt(r)).getName());
					}
				});
			}
			assertTrue(names.contains(FOLDER), names.toString());
			// Listing the share's root must not offer a ".." parent entry.
			assertFalse(names.contains(".."), names.toString());
		} finally {
			// Disposes the frame even when an assertion fails, so no window is left open for later
			// tests.
			SwingUtilities.invokeAndWait(() -> frame.get().dispose());
		}
	}

	@Test
	void chooserRefusesAShareItCannotReach() throws Exception {
		storeConnection("wrong", values("not the password"));
		int closedPort;
		// Port 0 gets a free port from the system; closing the socket at once leaves a port where
		// nothing is likely to listen.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		storeConnection("closed", Map.of("basic.url", "smb://localhost:" + closedPort + "/solrevex_test", "basic.username", "u", "basic.password", "p"));
		// Each pair is a connection name and the text its refusal message must contain: a rejected
		// sign-in, then a refused connection.
		for (String[] refusal : new String[][] { { "wrong", "STATUS_LOGON_FAILURE" }, { "closed", "Connection refused" } }) {
			Operator loop = OperatorService.createOperator("smb:loop_files");
			loop.setParameter("connection_entry", "//" + REPO + "/" + refusal[0]);
			UserError refused = assertThrows(UserError.class, ((ParameterTypeRemoteFile) loop.getParameterType("folder"))::createFileChooser);
			assertTrue(refused.getMessage().contains(refusal[1]), refused.getMessage());
		}
	}

	@Test
	void aFolderThatCannotBeListedIsNamedInTheMessage() throws Exception {
		Operator loop = OperatorService.createOperator("smb:loop_files");
		loop.setParameter("connection_entry", "//" + REPO + "/share");
		// The file system view behind the folder parameter is checked against the share before it
		// lists anything.
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) loop.getParameterType("folder")).getFileSystemView();
		view.checkFileSystemAvailability();
		// Listing a missing folder returns an empty array instead of throwing; the error is shown
		// in a dialog instead.
		assertEquals(0, view.getFiles(new File("/" + FOLDER + "/none"), false).length);
		AtomicReference<ExtendedErrorDialog> shown = new AtomicReference<>();
		WindowDriver.waitFor(() -> {
			// Scans all windows and keeps the last showing error dialog; the wait ends once one is
			// found.
			for (Window w : Window.getWindows()) {
				if (w instanceof ExtendedErrorDialog d && d.isShowing()) {
					shown.set(d);
				}
			}
			return shown.get() != null;
		}, "the error message");
		// Disposed on the event thread before the message is checked, so a failing assertion
		// leaves no dialog open.
		SwingUtilities.invokeAndWait(shown.get()::dispose);
		assertTrue(shown.get().getMessage().startsWith("The remote folder cannot be opened: The file or folder /" + FOLDER + "/none does not exist"),
				shown.get().getMessage());
	}
}
