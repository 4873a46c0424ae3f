/*
 * Drives the full main window against a repository folder written before the window opens. open()
 * writes three process files and an image. It then opens the window, stores two CSV-read series
 * under /data/series, and refreshes the tree. Processes are opened by double click or through the
 * context menu, and run through the Process menu or the run action. Results are checked through
 * the new result tab's view titles or the error dialog. The last test creates a connection in a
 * folder, tests it with a wrong and then a right password, saves it and reopens it. All tests
 * share the one frame, tree and repository, and close() deletes the folder afterwards.
 */
package com.solrevex.extension.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.solrevex.extension.window.WindowDriver.answer;
import static com.solrevex.extension.window.WindowDriver.button;
import static com.solrevex.extension.window.WindowDriver.shownConnection;
import static com.solrevex.extension.window.WindowDriver.waitFor;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.gui.ConnectionEditDialog;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.local.LocalRepository;

/**
 * The main window that the start opens, on a repository folder made by hand: stored processes open from the tree and
 * run, their results shown through the registered renderers; a JDBC connection to the loopback PostgreSQL that .ci/run
 * starts is created from a folder's menu, tested and saved in its type's dialog.
 */
class MainWindowTest {

	/**
	 * This one value serves as the database name, the user and the right password in the
	 * connection test.
	 */
	private static final String DB = "solrevex_test";

	/**
	 * This state is set once in open() and shared by every test. The folder name doubles as the
	 * repository name in every "//" + repo path.
	 */
	private static File folder;
	private static String repo;
	private static MainFrame frame;
	private static RepositoryTree tree;

	@BeforeAll
	static void open() throws Exception {
		// The folder does not exist yet; write() creates it and its subfolders through mkdirs.
		folder = WindowDriver.newRepositoryFolder("Window");
		repo = folder.getName();
		// The Retrieve entry ../data/series is relative to /processes and points at the collection
		// stored after the window opens. The search space takes 3 candidates, and only the
		// transformation's shapelet model goes to "result 1".
		write("processes/shapelets.rmp", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"../data/series\"/></operator>"
				+ "<operator class=\"shapelet:create_searchspace\" name=\"Search\"><parameter key=\"number_of_shapelet_candidates\" value=\"3\"/></operator>"
				+ "<operator class=\"shapelet:shapelet_transformation\" name=\"Transform\"/>"
				+ "<connect from_op=\"Retrieve\" from_port=\"output\" to_op=\"Search\" to_port=\"collection\"/>"
				+ "<connect from_op=\"Search\" from_port=\"original collection\" to_op=\"Transform\" to_port=\"collection\"/>"
				+ "<connect from_op=\"Search\" from_port=\"shapelet model\" to_op=\"Transform\" to_port=\"shapelet model\"/>"
				+ "<connect from_op=\"Transform\" from_port=\"original shapelet model\" to_port=\"result 1\"/>"
				+ "</process></operator></process>");
		// Nothing is ever stored at /data/none, so running this process fails.
		// aFailingRunShowsItsMessage checks that failure's message.
		write("processes/broken.rmp", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"../data/none\"/></operator>"
				+ "<connect from_op=\"Retrieve\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>");
		File png = new File(folder, "image.png");
		// A 4×3 RGB image, black except one white pixel at (1,1), which the threshold of 100 is
		// applied to.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xffffff);
		ImageIO.write(image, "png", png);
		write("processes/threshold.rmp", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"image_processing:read_image\" name=\"Read\"><parameter key=\"file\" value=\"" + png + "\"/></operator>"
				+ "<operator class=\"image_processing:apply_threshold\" name=\"Threshold\"><parameter key=\"threshold\" value=\"100\"/></operator>"
				+ "<connect from_op=\"Read\" from_port=\"img\" to_op=\"Threshold\" to_port=\"image input\"/>"
				+ "<connect from_op=\"Threshold\" from_port=\"image output\" to_port=\"result 1\"/>"
				+ "</process></operator></process>");
		// The series collection is stored only after the window is open. It goes through the local
		// repository that the manager holds under the folder's name.
		frame = Launcher.openMainWindow();
		((LocalRepository) RepositoryManager.getInstance(null).getRepository(repo))
				.store(new IOObjectCollection<>(List.of(series("1,5,2,8,3"), series("9,4,7,1,6"))), "/data/series");
		tree = frame.getRepositoryTree();
		// Refreshing on the event thread makes the tree list the files written before it opened.
		SwingUtilities.invokeAndWait(tree::refresh);
	}

	@AfterAll
	static void close() throws Exception {
		WindowDriver.close(frame, folder);
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/** A series read as the start reads a CSV file. */
	private static ExampleSet series(String values) throws Exception {
		// Both series reuse this one file. Each call overwrites it and reads it back before the
		// next call. For example, "1,5,2,8,3" is written as a column "x" followed by the five
		// values on separate lines.
		File csv = new File(folder, "series.csv");
		Files.writeString(csv.toPath(), "x\n" + values.replace(',', '\n'));
		return Launcher.readCsv(csv);
	}

	private static Rectangle select(String path) {
		return WindowDriver.select(tree, "//" + repo + path);
	}

	private static List<String> contextMenu(String path) {
		List<String> names = new ArrayList<>();
		WindowDriver.contextMenu(tree, "//" + repo + path).forEach(a -> names.add((String) a.getValue(Action.NAME)));
		return names;
	}

	private static void choose(String path, String name) {
		WindowDriver.choose(tree, "//" + repo + path, name);
	}

	/** Presses Process > Run and returns the renderer views of the new result tab. */
	private static List<String> runAndShownViews() throws Exception {
		// The tab count before the run is also the index the new result tab will take.
		int tabs = SwingTools.invokeAndWaitWithResult(frame.getResultDisplay()::getTabCount);
		// Finds the Process menu in the menu bar, then its Run item, and clicks it on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> button(((javax.swing.JMenu) button(frame.getJMenuBar(), "Process")).getPopupMenu(), "Run").doClick());
		waitFor(() -> frame.getResultDisplay().getTabCount() > tabs, "a result tab");
		return SwingTools.invokeAndWaitWithResult(() -> {
			// The new tab holds a tabbed pane whose tab titles name the renderer views of the
			// result.
			JTabbedPane views = (JTabbedPane) frame.getResultDisplay().getComponentAt(tabs);
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < views.getTabCount(); i++) {
				titles.add(views.getTitleAt(i));
			}
			return titles;
		});
	}

	@Test
	void aStoredShapeletProcessOpensByDoubleClickAndRunsToItsModelView() throws Exception {
		Rectangle row = select("/processes/shapelets");
		// Sends a synthetic double click (click count 2) at 5 pixels into the selected row,
		// halfway down its height.
		SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, row.x + 5, row.y + row.height / 2, 2, false, MouseEvent.BUTTON1)));
		// The double click must have opened the process by the time the event has been dispatched;
		// no wait comes before this check.
		assertEquals("//" + repo + "/processes/shapelets", String.valueOf(frame.getProcess().getProcessLocation()));
		assertEquals(List.of("Shapelet Model"), runAndShownViews());
	}

	@Test
	void aStoredImageProcessOpensFromTheMenuAndShowsBothImageViews() throws Exception {
		// "Open" must be the first entry of a process's context menu.
		assertEquals("Open", contextMenu("/processes/threshold").get(0));
		// choose() posts the action with invokeLater, so the test waits for the process location
		// to change.
		choose("/processes/threshold", "Open");
		waitFor(() -> String.valueOf(frame.getProcess().getProcessLocation()).endsWith("/processes/threshold"), "the opened process");
		assertEquals(List.of("Image", "Regions"), runAndShownViews());
	}

	@Test
	void aFailingRunShowsItsMessage() throws Exception {
		choose("/processes/broken", "Open");
		waitFor(() -> String.valueOf(frame.getProcess().getProcessLocation()).endsWith("/processes/broken"), "the opened process");
		// Calls the run action directly rather than going through the menu.
		SwingUtilities.invokeAndWait(() -> frame.getRunAction().actionPerformed(null));
		// A one-element array lets the lambda hand back the dialog it finds; the last showing
		// ErrorDialog wins.
		ErrorDialog[] shown = new ErrorDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ErrorDialog d && w.isShowing()) {
					shown[0] = d;
				}
			}
			return shown[0] != null;
		}, "an error message");
		// The message must name the missing entry with the repository's full path. The actual
		// message is shown if the check fails.
		assertTrue(shown[0].getMessage().contains("The repository entry //" + repo + "/data/none does not exist."), shown[0].getMessage());
		// Disposing the dialog keeps it from being found by later searches for shown windows.
		SwingUtilities.invokeAndWait(shown[0]::dispose);
	}

	@Test
	void aJdbcConnectionIsCreatedInAFolderTestedSavedAndReopened() throws Exception {
		assertTrue(contextMenu("/processes").contains("New jdbc_connectors:jdbc connection"), contextMenu("/processes").toString());
		// The new-connection entry asks for a name in an input dialog, which answer() fills with
		// "pg".
		choose("/processes", "New jdbc_connectors:jdbc connection");
		answer("pg");
		// Passing null excludes no dialog, so any shown dialog titled "pg" is accepted.
		ConnectionEditDialog edit = shownConnection("pg", null);
		assertEquals("JDBCConnectionGUI", edit.getConnectionGUI().getClass().getSimpleName());
		SwingUtilities.invokeAndWait(() -> {
			// The content pane's first component is the tabbed pane with the three tabs checked
			// below.
			JTabbedPane tabs = (JTabbedPane) edit.getDialog().getContentPane().getComponent(0);
			assertEquals(List.of("Database", "Advanced", "Driver"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
			ConnectionModel model = edit.getConnectionGUI().getConnectionModel();
			// All values are set through the connection model on the event thread before the test
			// button is clicked. The first test deliberately uses a wrong password.
			model.getParameter("jdbc_driver", "driver_class").setValue("org.postgresql.Driver");
			model.getParameter("jdbc_driver", "urlprefix").setValue("jdbc:postgresql://");
			model.getParameter("db_config", "port").setValue("5432");
			model.getParameter("db_config", "database").setValue(DB);
			model.getParameter("credentials", "user").setValue(DB);
			model.getParameter("credentials", "password").setValue("wrong");
			edit.getTestButton().doClick();
		});
		// The test button is enabled again once a test has finished, so both conditions together
		// mark the end of the first test.
		waitFor(() -> edit.getTestButton().isEnabled() && edit.getStatus().getText().contains("password authentication failed"),
				"the handler's message on a wrong password: " + edit.getStatus().getText());
		SwingUtilities.invokeAndWait(() -> {
			// The right password equals DB, as for the user and database.
			edit.getConnectionGUI().getConnectionModel().getParameter("credentials", "password").setValue(DB);
			edit.getTestButton().doClick();
		});
		waitFor(() -> edit.getTestButton().isEnabled() && edit.getStatus().getText().equals("The connection test was successful."),
				"a successful test: " + edit.getStatus().getText());
		SwingUtilities.invokeAndWait(() -> {
			// Saves and then disposes, so reopening must read the stored connection rather than
			// reuse this dialog.
			edit.getSaveButton().doClick();
			edit.getDialog().dispose();
		});

		choose("/processes/pg", "Open");
		// Passing the first dialog skips it, in case it is still registered as a window. The
		// search waits for a newly opened one.
		ConnectionEditDialog again = shownConnection("pg", edit);
		ConnectionConfiguration reopened = again.getConnectionGUI().getConnection().getConfiguration();
		// The reopened configuration must hold the five values set before saving, the password
		// included.
		assertEquals(List.of("5432", DB, DB, DB, "org.postgresql.Driver"), List.of(reopened.getValue("db_config.port"),
				reopened.getValue("db_config.database"), reopened.getValue("credentials.user"), reopened.getValue("credentials.password"),
				reopened.getValue("jdbc_driver.driver_class")));
		SwingUtilities.invokeAndWait(again.getDialog()::dispose);
	}
}
