/*
 * Opens the main window on a hand-made repository and checks the operator list and the parameter
 * editors beside their labels. It also covers Tools > Settings and File > New process from
 * template. open() writes two processes, an SMB connection entry and a database connections file,
 * then opens the window. It loads the database connections after the window opens and refreshes
 * the tree. Tests open a process, select an operator by name, and find the editor that follows the
 * parameter's label. Dialogs and messages are found among showing windows by polling through
 * waitFor. Clicks that may open a modal dialog are posted with invokeLater, so the test thread is
 * not blocked.
 */
package com.solrevex.extension.window;

import static com.solrevex.extension.window.WindowDriver.button;
import static com.solrevex.extension.window.WindowDriver.find;
import static com.solrevex.extension.window.WindowDriver.findAll;
import static com.solrevex.extension.window.WindowDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.extension.reporting.gui.report.ReportOptionDialog;
import com.solrevex.extension.reporting.gui.report.ReportOptionsGUIComponents;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.SettingsDialog;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.FileSystemService;

/**
 * The main window's view of the opened process's operators and the selected one's parameters in their editors, Tools >
 * Settings and File > New process from template, on a repository folder made by hand (the SMB share of .ci/run, the
 * Keras environment at /opt/solrevex-keras).
 */
class ParametersWindowTest {

	/**
	 * This state is set once in open() and shared by all tests; tests reopen "tools" as they need
	 * it.
	 */
	private static File folder;
	private static String repo;
	private static MainFrame frame;
	private static RepositoryTree tree;

	@BeforeAll
	static void open() throws Exception {
		folder = WindowDriver.newRepositoryFolder("Parameters");
		repo = folder.getName();
		// The nest uses a predefined connection named after the repository, which the connections
		// file written below defines.
		write("nest.rmp", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"in_database_processing:nest\" name=\"Nest\"><parameter key=\"connection_source\" value=\"predefined (legacy)\"/>"
				+ "<parameter key=\"connection\" value=\"" + repo + "\"/><process><operator class=\"in_database_processing:generate_attributes\" name=\"Generate\"/>"
				+ "</process></operator></process></operator></process>");
		// The SMB operator's entry "share" is relative and refers to the share.conninfo file
		// written beside it.
		write("tools.rmp", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"compose_scripting:execute_compose\" name=\"Compose\"/><operator class=\"reporting:generate_report\" name=\"Report\"/>"
				+ "<operator class=\"smb:read_file\" name=\"SMB\"><parameter key=\"connection_entry\" value=\"share\"/></operator>"
				+ "</process></operator></process>");
		write("share.conninfo", "type=smb:ntlm\nbasic.url=smb://localhost:4450/solrevex_test\nbasic.username=solrevex_test\n"
				+ "basic.password=solrevex_test\n");
		// Replaces the user's connections file with one entry, named after the repository, giving
		// prefix, host and port.
		Files.writeString(new File(FileSystemService.getUserSolreVexDir(), DatabaseConnectionService.CONNECTIONS_FILE).toPath(),
				repo + ".url_prefix=jdbc:postgresql://\n" + repo + ".host=localhost\n" + repo + ".port=5432\n");
		frame = Launcher.openMainWindow();
		// Loaded after the window opens, so that it reads the connections file just written.
		DatabaseConnectionService.init();
		tree = frame.getRepositoryTree();
		SwingUtilities.invokeAndWait(tree::refresh);
	}

	@AfterAll
	static void close() throws Exception {
		WindowDriver.close(frame, folder);
	}

	private static void write(String name, String text) throws Exception {
		// The repository folder does not exist until the first write creates it.
		folder.mkdirs();
		Files.writeString(new File(folder, name).toPath(), text);
	}

	/** Opens the stored process from the tree's menu; gives the operator names of the window's view. */
	private static List<String> openProcess(String name) throws Exception {
		WindowDriver.choose(tree, "//" + repo + "/" + name, "Open");
		waitFor(() -> String.valueOf(frame.getProcess().getProcessLocation()).endsWith("/" + name), "the opened process");
		return SwingTools.invokeAndWaitWithResult(ParametersWindowTest::operatorNames);
	}

	private static JList<?> operatorView() {
		// Takes the first JList in the content pane as the operator view, so this depends on
		// component order.
		return findAll(frame.getContentPane(), JList.class, l -> true).get(0);
	}

	private static List<String> operatorNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < operatorView().getModel().getSize(); i++) {
			names.add(((Operator) operatorView().getModel().getElementAt(i)).getName());
		}
		return names;
	}

	/** Selects the operator in the view; gives the editor shown for its parameter. */
	private static Component row(String operator, String key) throws Exception {
		// An operator name missing from the view gives index -1.
		SwingUtilities.invokeAndWait(() -> operatorView().setSelectedIndex(operatorNames().indexOf(operator)));
		return SwingTools.invokeAndWaitWithResult(() -> editor(key));
	}

	/** The editor beside the label of the parameter in the parameters' panel (on the event thread). */
	private static Component editor(String key) {
		// Matches the label text exactly and takes the first match; the editor is the next sibling
		// in the same parent. A label that is its parent's last component would make the index out
		// of range.
		JLabel label = findAll(frame.getPropertyPanel(), JLabel.class, l -> key.equals(l.getText())).get(0);
		List<Component> parts = Arrays.asList(label.getParent().getComponents());
		return parts.get(parts.indexOf(label) + 1);
	}

	private static <T extends Window> T shown(Class<T> type, Predicate<T> test) throws InterruptedException {
		List<T> shown = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Collects every showing window of the type that passes the test and returns the
				// first. waitFor fails the test after its time limit if none appears.
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
					shown.add(type.cast(w));
				}
			}
			return !shown.isEmpty();
		}, "a shown " + type.getSimpleName());
		return shown.get(0);
	}

	/** The text of the message shown next (its dialog closed). */
	private static String message() throws Exception {
		JDialog dialog = shown(JDialog.class, d -> find(d, JOptionPane.class) != null);
		// The option pane's message object is turned into text with String.valueOf before its
		// dialog is disposed.
		String text = String.valueOf(find(dialog, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(dialog::dispose);
		return text;
	}

	private static void menu(String menu, String item) {
		// Posted with invokeLater because the item may open a modal dialog, which would block an
		// invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> button(((JMenu) button(frame.getJMenuBar(), menu)).getPopupMenu(), item).doClick());
	}

	@Test
	void theNestsConnectionShowsTheInDatabaseEditor() throws Exception {
		assertEquals(List.of("Nest", "Generate"), openProcess("nest"));
		Container editor = (Container) row("Nest", "connection");
		// The in-database editor's combo box must show the connection named after the repository.
		assertEquals(repo, SwingTools.invokeAndWaitWithResult(() -> String.valueOf(find(editor, JComboBox.class).getSelectedItem())));
	}

	@Test
	void theComposePathRowTestsItsPath() throws Exception {
		openProcess("tools");
		Container editor = (Container) row("Compose", "Altair_Compose_installation_path");
		// The click may show a modal message, so it is posted; message() then finds and closes
		// that message.
		SwingUtilities.invokeLater(() -> button(editor, "Test").doClick());
		assertEquals("The path names no Compose installation.", message());
	}

	@Test
	void aChangedParameterIsSavedAndReopensChanged() throws Exception {
		openProcess("tools");
		JTextField name = (JTextField) row("Report", "report_name");
		SwingUtilities.invokeAndWait(() -> {
			// postActionEvent commits the typed text to the parameter, as pressing Enter would.
			name.setText("Quarterly");
			name.postActionEvent();
		});
		menu("File", "Save");
		// Saving runs later, so the test polls the saved file for the new value. IOException is
		// rethrown unchecked because the condition cannot throw it.
		waitFor(() -> {
			try {
				return Files.readString(new File(folder, "tools.rmp").toPath()).contains("Quarterly");
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}, "the saved process");
		openProcess("tools");
		// Reopening reads the file again, so the value must have been stored, not just kept in
		// memory.
		assertEquals("Quarterly", frame.getProcess().getOperator("Report").getParameterAsString("report_name"));
	}

	@Test
	void theReportOptionsButtonOpensTheDialogWhoseChoiceLandsInTheParameter() throws Exception {
		openProcess("tools");
		AbstractButton options = (AbstractButton) row("Report", "report_options");
		SwingUtilities.invokeLater(options::doClick);
		ReportOptionDialog dialog = shown(ReportOptionDialog.class, d -> true);
		SwingUtilities.invokeAndWait(() -> {
			ReportOptionsGUIComponents.PageSizePanel page = findAll(dialog.getContentPane(), ReportOptionsGUIComponents.PageSizePanel.class,
					p -> true).get(0);
			// The page size panel's second combo box holds the orientation, set here to
			// "landscape" before OK.
			findAll(page, JComboBox.class, b -> true).get(1).setSelectedItem("landscape");
			button(dialog.getContentPane(), "OK").doClick();
		});
		// After OK the operator's page_format parameter holds 1, and its row's combo box must show
		// "landscape".
		assertEquals(1, frame.getProcess().getOperator("Report").getParameterAsInt("page_format"));
		waitFor(() -> "landscape".equals(((JComboBox<?>) editor("page_format")).getSelectedItem()), "the choice in the parameter's row");
	}

	/** Runs the SMB operator (write_file, writing a small file, or delete_file) on the file of that name in the share's root. */
	private static void smb(String key, String name) throws Exception {
		// write_file gets "input 1" wired to its file port. The run's input is tools.rmp, so that
		// file's content is written to the share. delete_file has no input wiring. The connection
		// entry is given as an absolute repository path.
		new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process><operator class=\"smb:" + key
				+ "\" name=\"Op\"><parameter key=\"connection_entry\" value=\"//" + repo + "/share\"/><parameter key=\"file\" value=\"/" + name
				+ "\"/></operator>" + (key.equals("write_file") ? "<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"file\"/>" : "")
				+ "</process></operator></process>")
				.run(new IOContainer(new SimpleFileObject(new File(folder, "tools.rmp"))));
	}

	@Test
	void theRemoteFileButtonOpensTheChooserOnTheOperatorsShare() throws Exception {
		// Naming the file after the repository folder keeps it distinct from files of other runs.
		String name = repo + ".txt";
		smb("write_file", name);
		try {
			openProcess("tools");
			Container editor = (Container) row("SMB", "file");
			SwingUtilities.invokeLater(() -> button(editor, "...").doClick());
			JFileChooser chooser = find(shown(JDialog.class, d -> find(d, JFileChooser.class) != null), JFileChooser.class);
			// the share's root, listed in the background
			JList<?> files = find(chooser, JList.class);
			// Waits until the listing, filled in the background, contains the file written above.
			waitFor(() -> IntStream.range(0, files.getModel().getSize()).anyMatch(i -> ((File) files.getModel().getElementAt(i)).getName().equals(name)),
					"the file in the listed share");
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
				chooser.approveSelection();
			});
			// Approving the selection must put the file's path in the share, "/" plus its name,
			// into the editor's text field.
			assertEquals("/" + name, SwingTools.invokeAndWaitWithResult(() -> find(editor, JTextField.class).getText()));
		} finally {
			// The file is deleted from the share even when an assertion above fails.
			smb("delete_file", name);
		}
	}

	@Test
	void settingsShowTheComposePathAndThePythonBinaryWithTheKerasTest() throws Exception {
		menu("Tools", "Settings");
		SettingsDialog settings = shown(SettingsDialog.class, d -> true);
		Container python = SwingTools.invokeAndWaitWithResult(() -> {
			JTabbedPane tabs = find(settings.getContentPane(), JTabbedPane.class);
			// Both the compose_scripting and python tabs must exist, and the compose path panel,
			// found by component name, must have a Test button.
			assertTrue(tabs.indexOfTab("compose_scripting") >= 0 && tabs.indexOfTab("python") >= 0);
			assertTrue(button(findAll(tabs, Container.class, c -> "solrevex.compose_scripting.path".equals(c.getName())).get(0), "Test") != null);
			return findAll(tabs, Container.class, c -> "solrevex.python.binary".equals(c.getName())).get(0);
		});
		SwingUtilities.invokeAndWait(() -> find(python, JTextField.class).setText("/opt/solrevex-keras/bin/python"));
		// the test runs on the event thread; its answer is a message shown from there
		SwingUtilities.invokeLater(() -> button(python, "Test").doClick());
		String answer = message();
		// The answer must start with the fixed text and then give a version of at least two
		// numeric parts, such as "2.15".
		assertTrue(answer.matches("Keras works with this Python: Keras \\d+\\.\\d+.*"), answer);
		SwingUtilities.invokeAndWait(settings::dispose);
	}

	@Test
	void aNewProcessFromTheNavopsTemplate() throws Exception {
		menu("File", "New process from template");
		JDialog dialog = shown(JDialog.class, d -> find(d, JOptionPane.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			// Picks the "navops" template in the dialog's combo box. The new process must then
			// list exactly these two operators.
			find(dialog, JComboBox.class).setSelectedItem("navops");
			button(dialog, "OK").doClick();
		});
		waitFor(() -> operatorNames().equals(List.of("Navops connection", "Nodes")), "the template's operators");
	}
}
