/*
 * Drives the main window through in-database work and exercises the parameter cell editors through
 * Swing. The window is opened once, and each test loads a process with a Nest on a predefined
 * connection so that the window's checks run and apply their fixes. designed rewrites the
 * connections file and reinitialises the connection service before building that process, so each
 * test starts from that file. Dialogs are opened with invokeLater, found by polling in showing,
 * and their controls are picked by type and label through find and button. Most tests need a
 * PostgreSQL database on localhost that accepts the test login.
 */
package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.solrevex.Process;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.indatabase.gui.DbExpressionValueCellEditor;
import com.solrevex.extension.indatabase.operator.GenerateAttributes;
import com.solrevex.extension.indatabase.operator.RetrieveOperator;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.operator.preprocessing.filter.ExampleFilter;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.extension.indatabase.gui.DbConnectionValueCellEditor;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.jdbc.gui.tools.dialogs.ManageDatabaseConnectionsDialog;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.gui.ConfigurableDialog;

/** The in-database jobs of the main window: the cell editors the init registers, the Nest's checks and their fixes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InDatabaseWindowTest {

	/**
	 * Shared by every test: set once in open and disposed in close, which the per-class lifecycle
	 * allows as instance methods.
	 */
	MainFrame frame;

	@BeforeAll
	void open() throws Exception {
		// Opened first, so that the init on the next line runs with a window present.
		frame = Launcher.openMainWindow();
		// the init as the start calls it under a window (an earlier start in this JVM may have been headless)
		PluginInitInDatabaseProcessing.initPlugin();
	}

	@AfterAll
	void close() throws Exception {
		// Disposed on the event thread, and waited for, so the window is gone when the method
		// returns.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** A process: a Nest on a predefined PostgreSQL connection holding an in-database and a standard operator, and an in-database filter outside it. */
	Process designed() throws Exception {
		// Default contents: an in-database and a core generate inside the Nest, and an in-database
		// filter after it, which the check test expects to be swapped.
		return designed("<operator class=\"in_database_processing:generate_attributes\" name=\"Generate\"/>"
				+ "<operator class=\"core:generate_attributes\" name=\"Standard\"/>",
				"<operator class=\"in_database_processing:filter\" name=\"Outside\"/>");
	}

	/** The same with the given operators in the Nest and after it. */
	Process designed(String inNest, String afterNest) throws Exception {
		// Replaces the connections file with a single entry, window_pg, whose keys are prefixed
		// with the entry name.
		Files.writeString(FileSystemService.getUserSolreVexDir().toPath().resolve(DatabaseConnectionService.CONNECTIONS_FILE),
				String.join("\n", "window_pg.url_prefix=jdbc:postgresql://", "window_pg.host=localhost", "window_pg.port=5432",
						"window_pg.database=solrevex_test", "window_pg.user=solrevex_test", "window_pg.password=solrevex_test",
						"window_pg.driver=org.postgresql.Driver"));
		// Rereads the file just written, so the entry exists before the process names it.
		DatabaseConnectionService.init();
		// A root process holding the Nest (predefined connection window_pg, with inNest as its
		// subprocess), followed by afterNest at root level.
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"in_database_processing:nest\" name=\"Nest\">"
				+ InDatabaseProcessingTest.param("connection_source", "predefined (legacy)") + InDatabaseProcessingTest.param("connection", "window_pg")
				+ "<process>" + inNest + "</process></operator>" + afterNest + "</process></operator></process>");
		// Loading and validating happen in one event-thread task, because Swing state is changed
		// only on that thread.
		SwingUtilities.invokeAndWait(() -> {
			frame.setProcess(process, true);
			frame.validateProcess(true);
		});
		// the fixes apply on the event thread after the check
		SwingUtilities.invokeAndWait(() -> {});
		return process;
	}

	@Test
	void theChecksSwapOperatorsForTheirInDatabaseOrStandardForms() throws Exception {
		Process process = designed();
		Nest nest = (Nest) process.getOperator("Nest");
		// Both inner operators end as GenerateAttributes: the in-database one stays, and the core
		// one is replaced because it sits in the Nest.
		assertEquals(List.of(GenerateAttributes.class, GenerateAttributes.class),
				nest.getSubprocess(0).getOperators().stream().map(Object::getClass).toList());
		// After the Nest, the in-database filter has been replaced by the standard ExampleFilter.
		assertEquals(List.of(Nest.class, ExampleFilter.class),
				process.getRootOperator().getSubprocess(0).getOperators().stream().map(Object::getClass).toList());
	}

	@Test
	void theInDatabaseReplacementKeepsTheConnectionToTheNestsOutput() throws Exception {
		// Only the core generate is in the Nest, with its output wired to the inner sink example
		// set 1; a null target names the Nest's own inner sink, as the assertion below shows.
		Process process = designed("<operator class=\"core:generate_attributes\" name=\"Standard\"/>"
				+ InDatabaseProcessingTest.connect("Standard", "example set output", null, "example set 1"), "");
		Nest nest = (Nest) process.getOperator("Nest");
		// The replacement takes the first position in the Nest's subprocess.
		Operator replacement = nest.getSubprocess(0).getOperators().get(0);
		assertInstanceOf(GenerateAttributes.class, replacement);
		// the Nest's inner output, not an input port of the Nest itself
		assertEquals(replacement.getOutputPorts().getPortByName("example set output"),
				nest.getSubprocess(0).getInnerSinks().getPortByName("example set 1").getSource());
	}

	@Test
	void theRefreshButtonReloadsTheTableSuggestions() throws Exception {
		Process process = designed();
		Nest nest = (Nest) process.getOperator("Nest");
		// A new retrieve operator on schema public, added to the Nest, whose table suggestions
		// should reflect the same database.
		Operator retrieve = OperatorService.createOperator(RetrieveOperator.class);
		retrieve.setParameter("schema_name", "public");
		nest.getSubprocess(0).addOperator(retrieve);
		ParameterTypeSuggestion tables = (ParameterTypeSuggestion) retrieve.getParameterTypes().stream()
				.filter(t -> t.getKey().equals("table_name")).findFirst().get();
		// This first call loads the suggestions before the table exists, which is what the check
		// at 145 relies on.
		tables.getSuggestions(retrieve, null);
		// A direct JDBC connection to the same database, used only to create and drop the table.
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/solrevex_test", "solrevex_test", "solrevex_test");
				Statement st = db.createStatement()) {
			// a name of its own: other builds may run this test on the same database
			String table = "window_refresh_" + Long.toHexString(System.nanoTime());
			st.execute("CREATE TABLE " + table + " (id integer)");
			try {
				// Still absent: the suggestions come from the earlier lookup, not from a new
				// query.
				assertFalse(tables.getSuggestions(retrieve, null).contains(table));
				// The suggestion provider's refresh action, the one its button runs.
				ResourceAction refresh = tables.getSuggestionProvider().getAction();
				SwingUtilities.invokeAndWait(() -> refresh.actionPerformed(null));
				// Waits at most 100 × 50 ms = 5 s until no progress thread runs or is queued, by
				// which time the reload has finished.
				for (int i = 0; i < 100 && (!ProgressThread.getCurrentThreads().isEmpty() || !ProgressThread.getQueuedThreads().isEmpty()); i++) {
					Thread.sleep(50);
				}
				assertTrue(tables.getSuggestions(retrieve, null).contains(table));
			} finally {
				// Dropped in finally, so a failing assertion leaves no table behind.
				st.execute("DROP TABLE " + table);
			}
		}
	}

	@Test
	void theExpressionEditorOffersTheDialectsFunctionsAndChecksTheExpression() throws Exception {
		Process process = designed();
		Operator generate = process.getOperator("Generate");
		// function_descriptions is a list parameter; its value type is the expression column whose
		// editor is tested.
		ParameterType expression = ((ParameterTypeList) generate.getParameterTypes().stream()
				.filter(t -> t.getKey().equals("function_descriptions")).findFirst().get()).getValueType();
		// One-element arrays carry results out of the lambdas, which can capture only effectively
		// final locals.
		PropertyValueCellEditor[] editor = new PropertyValueCellEditor[1];
		JPanel[] panel = new JPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			editor[0] = PropertyPanel.instantiateValueCellEditor(expression, generate);
			// Asks for the component as a table would for row 0, column 1, with an empty value.
			panel[0] = (JPanel) editor[0].getTableCellEditorComponent(null, "", false, 0, 1);
		});
		assertInstanceOf(DbExpressionValueCellEditor.class, editor[0]);
		// invokeLater rather than invokeAndWait: the click opens a modal dialog that holds the
		// event thread until it closes, so the test thread must stay free to find it.
		SwingUtilities.invokeLater(find(panel[0], JButton.class).get(0)::doClick);
		JDialog dialog = showing(JDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first JList in the dialog lists the functions and constants offered; it is
			// printed when the assertion fails.
			JList<?> entries = find(dialog.getContentPane(), JList.class).get(0);
			List<Object> offered = new ArrayList<>();
			for (int i = 0; i < entries.getModel().getSize(); i++) {
				offered.add(entries.getModel().getElementAt(i));
			}
			assertTrue(offered.containsAll(List.of("ABS()", "LENGTH()", "COALESCE()", "TRUE", "NULL")), offered.toString());
			find(dialog.getContentPane(), JTextArea.class).get(0).setText("UPPER(name)");
			// OK is found by the look and feel's own label text rather than a fixed string.
			button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		// The value can arrive after the dialog closes, so it is polled for at most five seconds.
		for (int i = 0; i < 100 && !"UPPER(name)".equals(editor[0].getCellEditorValue()); i++) {
			Thread.sleep(50);
		}
		assertEquals("UPPER(name)", editor[0].getCellEditorValue());
	}

	@Test
	void theEditorListsAndMakesDatabaseAndBigQueryConnections() throws Exception {
		// This file holds only editor_db, without a driver line.
		Files.writeString(FileSystemService.getUserSolreVexDir().toPath().resolve(DatabaseConnectionService.CONNECTIONS_FILE),
				String.join("\n", "editor_db.url_prefix=jdbc:postgresql://", "editor_db.host=localhost", "editor_db.port=5432",
						"editor_db.database=solrevex_test", "editor_db.user=solrevex_test", "editor_db.password=solrevex_test"));
		DatabaseConnectionService.init();
		// A BigQuery connection stored through the configuration manager, so the editor can list
		// it next to the file's entry.
		GoogleBigQueryConnection stored = new GoogleBigQueryConnection();
		stored.setName("editor_bq");
		stored.setParameter("project_id", "p1");
		ConfigurationManager.getInstance().store(stored);

		Nest nest = OperatorService.createOperator(Nest.class);
		ParameterType type = nest.getParameterTypes().stream().filter(t -> t.getKey().equals("connection")).findFirst().get();
		PropertyValueCellEditor[] editor = new PropertyValueCellEditor[1];
		JPanel[] panel = new JPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// Built from the parameter type alone, without an operator.
			editor[0] = PropertyPanel.createPropertyValueCellEditor(type);
			// Opened on editor_bq, a BigQuery connection.
			panel[0] = (JPanel) editor[0].getTableCellEditorComponent(null, "editor_bq", false, 0, 1);
		});
		assertInstanceOf(DbConnectionValueCellEditor.class, editor[0]);
		// The first combo box lists the connection names from both sources.
		JComboBox<?> box = find(panel[0], JComboBox.class).get(0);
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < box.getModel().getSize(); i++) {
			names.add(box.getModel().getElementAt(i));
		}
		assertTrue(names.containsAll(List.of("editor_db", "editor_bq")), names.toString());
		// the panel's own buttons (not the combo box's arrow)
		List<Component> parts = Arrays.asList(panel[0].getComponents());
		// Taken by position among the panel's direct children, so a change in the panel's order
		// breaks these casts.
		JButton dbButton = (JButton) parts.get(1);
		JButton googleButton = (JButton) parts.get(2);
		// a BigQuery connection shows only the Google button, a database one only the database button
		assertEquals(List.of(false, true), List.of(dbButton.isVisible(), googleButton.isVisible()));
		// Reopening the editor on editor_db switches which button is visible.
		SwingUtilities.invokeAndWait(() -> editor[0].getTableCellEditorComponent(null, "editor_db", false, 0, 1));
		assertEquals(List.of(true, false), List.of(dbButton.isVisible(), googleButton.isVisible()));

		// the database dialog opens on the selected entry; saved under a new name, OK makes it the value
		SwingUtilities.invokeLater(dbButton::doClick);
		// Waits for the modal dialog opened by the click.
		JDialog dbDialog = showing(ManageDatabaseConnectionsDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first text field holds the selected entry's name.
			JTextField name = find(dbDialog.getContentPane(), JTextField.class).get(0);
			assertEquals("editor_db", name.getText());
			name.setText("editor_db2");
			// Save stores the entry under the new name, then OK closes the dialog, making that
			// entry the value.
			button(dbDialog, "Save").doClick();
			button(dbDialog, "OK").doClick();
		});
		assertEquals("editor_db2", editor[0].getCellEditorValue());
		assertEquals("jdbc:postgresql://localhost:5432/solrevex_test",
				DatabaseConnectionService.getConnectionEntry("editor_db2").getURL());

		// the configurable dialog makes a new BigQuery connection; saving it makes it the value
		SwingUtilities.invokeLater(googleButton::doClick);
		JDialog googleDialog = showing(ConfigurableDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first text field is the new connection's name.
			find(googleDialog.getContentPane(), JTextField.class).get(0).setText("editor_bq2");
			button(googleDialog, "Save all and close").doClick();
		});
		// Saving sets the value after the dialog closes, so it is polled for at most five seconds.
		for (int i = 0; i < 100 && !"editor_bq2".equals(editor[0].getCellEditorValue()); i++) {
			Thread.sleep(50);
		}
		assertEquals("editor_bq2", editor[0].getCellEditorValue());
		assertNotNull(GoogleBigQueryConnection.find("editor_bq2"));
	}

	/** The dialog of the class once it shows (waiting at most five seconds). */
	static JDialog showing(Class<? extends JDialog> type) throws InterruptedException {
		// 100 rounds of 50 ms, each checking every open window; isInstance lets a subclass of the
		// type match as well.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		// Fails the test instead of returning null.
		throw new AssertionError("No " + type.getSimpleName() + " showed.");
	}

	private static AbstractButton button(JDialog dialog, String label) {
		// The first button in the content pane whose text equals label; get throws when none
		// matches.
		return find(dialog.getContentPane(), JButton.class).stream().filter(b -> label.equals(b.getText())).findFirst().get();
	}

	/**
	 * Depth-first search in component order; a matching component is added but not searched
	 * inside, and the result is empty when nothing matches.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
