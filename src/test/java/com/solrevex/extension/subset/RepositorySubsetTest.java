/*
 * Tests repository subsets: a menu in the repository browser's actions menu that picks which
 * repositories the browser tree shows, a dialog that edits subsets as a list or as a regular
 * expression, and RepositorySubsetManager, which reads and writes them as JSON in the user folder.
 * clean() runs before and after each test, deleting the file and its backup and removing the three
 * test repositories, so no test sees another's state. All Swing work goes through onEdt, and
 * flush() lets events queued by earlier tasks run before a check reads the GUI. Subset contents
 * are checked both through the manager's filter and through the browser tree's top-level nodes.
 */
package com.solrevex.extension.subset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.subset.gui.RepositorySubsetConfigurationDialog;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ParameterService;

class RepositorySubsetTest {

	/**
	 * One shared registry; tests add and remove the three repositories in it on the event thread.
	 */
	private static final RepositoryManager REPOSITORIES = RepositoryManager.getInstance(null);
	/**
	 * Each repository is a lambda that returns only its name; filter results are compared as these
	 * same instances.
	 */
	private static final Repository SAMPLES = () -> "Samples";
	private static final Repository LOCAL = () -> "Local";
	private static final Repository COMMUNITY = () -> "Community Samples";

	/**
	 * The manager's storage file; a copy of an older-format file is kept beside it with "-backup"
	 * appended.
	 */
	private final File config = new File(FileSystemService.getUserSolreVexDir(), "repositorySubsetConfiguration.json");

	@BeforeAll
	static void start() throws Exception {
		// the extension's own manager reads the user folder before the tests write to it
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		Files.deleteIfExists(config.toPath());
		Files.deleteIfExists(new File(config.getPath() + "-backup").toPath());
		// Removal runs on the event thread because registry changes update the browser tree.
		onEdt(() -> Arrays.asList(SAMPLES, LOCAL, COMMUNITY).forEach(REPOSITORIES::removeRepository));
	}

	@Test
	void subsetMenuOfTheMainWindowChangesWhatTheBrowserShows() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		// The first subset menu is the one the main window installed for its own manager.
		JMenu menu = subsetMenus(frame).get(0);
		try {
			// The defaults are "all" and "Learning material", followed by the manage item.
			assertEquals(List.of("all", "Learning material", "Manage subsets..."), itemTexts(menu));
			click(menu, "all");
			// While "all" is shown, a newly added repository appears in the tree.
			onEdt(() -> REPOSITORIES.addRepository(LOCAL));
			assertTrue(shown(frame).contains("Local"));

			click(menu, "Learning material");
			// finalInit's listener: a repository added while a subset is shown joins it
			onEdt(() -> REPOSITORIES.addRepository(SAMPLES));
			assertEquals(List.of("Samples"), shown(frame));

			click(menu, "all");
			// Back on "all", the tree again shows every registered repository.
			assertTrue(shown(frame).containsAll(List.of("Local", "Samples")), shown(frame).toString());
		} finally {
			click(menu, "all");
			onEdt(frame::dispose);
		}
	}

	@Test
	void manageSubsetsOpensTheDialogThatEditsListSubsets() throws Exception {
		RepositorySubsetManager manager = new RepositorySubsetManager();
		MainFrame frame = Launcher.openMainWindow();
		// The new menu is built on a fresh manager; the last subset menu is taken so the dialog
		// edits this manager and not the main window's.
		onEdt(() -> new RepositorySubsetMenu(frame, manager));
		List<JMenu> menus = subsetMenus(frame);
		JMenu menu = menus.get(menus.size() - 1);
		onEdt(() -> Arrays.asList(SAMPLES, LOCAL, COMMUNITY).forEach(REPOSITORIES::addRepository));
		// Menu items are looked up only after the popup has been shown.
		populate(menu);
		JMenuItem manage = item(menu, "Manage subsets...");
		// invokeLater keeps the test thread free while the click opens the dialog; waitForDialog
		// then polls for it.
		SwingUtilities.invokeLater(manage::doClick);
		RepositorySubsetConfigurationDialog dialog = waitForDialog();
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			JList<String> all = components(dialog, JList.class).get(0);
			JList<?> subset = components(dialog, JList.class).get(1);
			// drag "Local" from all repositories into the subset
			all.setSelectedValue("Local", false);
			Clipboard drag = new Clipboard("drag");
			// The transfer handlers are called directly with a private clipboard in place of a
			// mouse drag.
			all.getTransferHandler().exportToClipboard(all, drag, TransferHandler.COPY);
			subset.getTransferHandler().importData(new TransferHandler.TransferSupport(subset, drag.getContents(null)));
			// remove "Samples" with the remove button
			subset.setSelectedIndices(indexOf(subset, "Samples"));
			button(dialog, "repository_subset.dialog.rem_repo_from_subset").doClick();
			button(dialog, "ok").doClick();
		});
		waitUntil(() -> !dialog.isShowing());
		// Learning material's defaults are these names with Samples in place of Local: Local was
		// dragged in and Samples removed.
		assertEquals(Set.of("Training Resources", "Community Samples", "Local"),
				Set.of(manager.getRepositories("Learning material")));
		// Pressing ok wrote the changed subset to the file.
		assertTrue(Files.readString(config.toPath()).contains("\"Local\""));
		onEdt(frame::dispose);
	}

	@Test
	void dialogKeepsRegexpSubsetsAndRefusesABadExpression() throws Exception {
		RepositorySubsetManager manager = new RepositorySubsetManager();
		RepositorySubsetConfigurationDialog[] dialog = new RepositorySubsetConfigurationDialog[1];
		onEdt(() -> dialog[0] = new RepositorySubsetConfigurationDialog(null, manager, List.of(SAMPLES, LOCAL, COMMUNITY)));
		flush();
		// The button with this tooltip switches the subset from a list to a typed expression.
		onEdt(() -> components(dialog[0], JButton.class).stream()
				.filter(b -> "Toggle between list or input matching style".equals(b.getToolTipText())).findFirst().get().doClick());
		flush();
		// The filter is the only text field outside a combo box; the combo's own editor holds the
		// subset name.
		JTextField filter = components(dialog[0], JTextField.class).stream()
				.filter(f -> SwingUtilities.getAncestorOfClass(JComboBox.class, f) == null).findFirst().get();
		JList<?> subset = components(dialog[0], JList.class).get(1);
		// Matching finds the text anywhere in a name, so "Sampl" selects both Samples and
		// Community Samples.
		onEdt(() -> filter.setText("Sampl"));
		assertEquals(List.of("Samples", "Community Samples"), elements(subset));

		// An unclosed bracket does not compile: the field turns red and its tooltip carries the
		// pattern error.
		onEdt(() -> filter.setText("Sampl["));
		assertEquals(Color.RED, filter.getForeground());
		assertTrue(filter.getToolTipText().contains("Unclosed character class"), filter.getToolTipText());

		onEdt(() -> button(dialog[0], "ok").doClick());
		// After the bad input, ok stores the last valid expression, "Sampl".
		ContainsMatchingSet stored = assertInstanceOf(ContainsMatchingSet.class, manager.getSubsets().get("Learning material"));
		assertEquals("Sampl", stored.getPart());
		String json = Files.readString(config.toPath());
		assertTrue(json.contains("\"regexp\"") && json.contains("\"Sampl\""), json);
	}

	@Test
	void theShownSubsetRenamedTwiceStaysShown() throws Exception {
		RepositorySubsetManager manager = new RepositorySubsetManager();
		manager.showSubset("Learning material");
		RepositorySubsetConfigurationDialog[] dialog = new RepositorySubsetConfigurationDialog[1];
		onEdt(() -> dialog[0] = new RepositorySubsetConfigurationDialog(null, manager, List.of(SAMPLES, LOCAL)));
		flush();
		JComboBox<?> names = components(dialog[0], JComboBox.class).get(0);
		// Renaming twice in a row must carry the shown subset through both names.
		onEdt(() -> names.setSelectedItem("Mine"));
		onEdt(() -> names.setSelectedItem("Ours"));
		onEdt(() -> button(dialog[0], "ok").doClick());
		assertEquals("Ours", manager.getCurrentSubsetName());
	}

	@Test
	void withoutSubsetsADoubleClickOnARepositoryStoresNothing() throws Exception {
		// "{}" holds no subsets, not even the defaults.
		Files.writeString(config.toPath(), "{}");
		RepositorySubsetManager manager = new RepositorySubsetManager();
		RepositorySubsetConfigurationDialog[] dialog = new RepositorySubsetConfigurationDialog[1];
		onEdt(() -> dialog[0] = new RepositorySubsetConfigurationDialog(null, manager, List.of(SAMPLES, LOCAL)));
		flush();
		JList<?> all = components(dialog[0], JList.class).get(0);
		onEdt(() -> {
			all.setSelectedIndex(0);
			// A two-click event on the first repository; with no subset to add it to, nothing gets
			// stored.
			all.dispatchEvent(new MouseEvent(all, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			button(dialog[0], "ok").doClick();
		});
		assertEquals(List.of("all"), Arrays.asList(manager.getAllSubsetNames()));
	}

	@Test
	void readsAVersionOneFileKeepsABackupAndRewritesItAsVersionTwo() throws Exception {
		// The first format maps each subset name to a list of repository names.
		String v1 = "{\"Mine\":[\"Samples\",\"Local\"]}";
		Files.writeString(config.toPath(), v1);
		// The stored last selection makes the new manager show Mine; it is cleared again at the
		// end.
		ParameterService.setParameterValue(RepositorySubsetManager.PARAM_LAST_SELECTED_SUBSET, "Mine");
		RepositorySubsetManager manager = new RepositorySubsetManager();
		assertEquals("Mine", manager.getCurrentSubsetName());
		// Filtering goes by name: Samples is in Mine, Community Samples is not.
		assertEquals(List.of(SAMPLES), manager.filter(List.of(SAMPLES, COMMUNITY)));
		assertEquals(v1, Files.readString(new File(config.getPath() + "-backup").toPath()));
		String v2 = Files.readString(config.toPath());
		// The file is rewritten in the second format: a values array of typed records.
		assertTrue(v2.contains("\"values\"") && v2.contains("\"type\" : \"list\"") && v2.contains("\"Mine\""), v2);
		// A second manager reads the rewritten file and still shows Mine.
		assertEquals("Mine", new RepositorySubsetManager().getCurrentSubsetName());
		ParameterService.setParameterValue(RepositorySubsetManager.PARAM_LAST_SELECTED_SUBSET, null);
	}

	@Test
	void readsVersionTwoSubsetsAndSkipsBadOrUnknownOnes() throws Exception {
		// Four records: a list, a valid expression, one that does not compile ("(") and an unknown
		// type; only the first two survive.
		Files.writeString(config.toPath(), "{\"values\":[{\"type\":\"list\",\"name\":\"Mine\",\"reponames\":[\"Local\"]},"
				+ "{\"type\":\"regexp\",\"name\":\"Samples found\",\"expression\":\"Sampl\"},"
				+ "{\"type\":\"regexp\",\"name\":\"Broken\",\"expression\":\"(\"},"
				+ "{\"type\":\"other\",\"name\":\"Odd\"}]}");
		RepositorySubsetManager manager = new RepositorySubsetManager();
		assertEquals(List.of("all", "Mine", "Samples found"), Arrays.asList(manager.getAllSubsetNames()));
		manager.showSubset("Samples found");
		// The filter keeps the order of the list it is given.
		assertEquals(List.of(SAMPLES, COMMUNITY), manager.filter(List.of(SAMPLES, LOCAL, COMMUNITY)));
		manager.showSubset("Mine");
		assertEquals(List.of(LOCAL), manager.filter(List.of(SAMPLES, LOCAL, COMMUNITY)));
	}

	@Test
	void aStoredEmptyConfigurationHoldsOnlyAll() throws Exception {
		Files.writeString(config.toPath(), "{}");
		assertEquals(List.of("all"), Arrays.asList(new RepositorySubsetManager().getAllSubsetNames()));
	}

	@Test
	void aVanishedSubsetFallsBackToAllWithoutACallback() {
		RepositorySubsetManager manager = new RepositorySubsetManager();
		manager.showSubset("Learning material");
		// An empty configuration removes the shown subset, so the manager falls back to "all" and
		// passes every repository through.
		manager.updateConfiguration(Map.of());
		assertEquals(List.of(SAMPLES, LOCAL), manager.filter(List.of(SAMPLES, LOCAL)));
		assertEquals("all", manager.getCurrentSubsetName());
	}

	private static List<JMenu> subsetMenus(MainFrame frame) {
		List<JMenu> menus = new ArrayList<>();
		for (Component c : frame.getRepositoryBrowser().getActionsMenu().getMenuComponents()) {
			// The action command marks a menu as a subset menu.
			if (c instanceof JMenu && "repository_subset_actions".equals(((JMenu) c).getActionCommand())) {
				menus.add((JMenu) c);
			}
		}
		assertFalse(menus.isEmpty());
		return menus;
	}

	private static void populate(JMenu menu) throws Exception {
		onEdt(() -> menu.setPopupMenuVisible(true));
	}

	private static List<String> itemTexts(JMenu menu) throws Exception {
		populate(menu);
		List<String> texts = new ArrayList<>();
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem) {
				texts.add(((JMenuItem) c).getText());
			}
		}
		return texts;
	}

	private static JMenuItem item(JMenu menu, String text) {
		return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem)
				.map(c -> (JMenuItem) c).filter(i -> text.equals(i.getText())).findFirst().get();
	}

	private static void click(JMenu menu, String subset) throws Exception {
		populate(menu);
		onEdt(() -> item(menu, subset).doClick());
	}

	private static List<String> shown(MainFrame frame) throws Exception {
		flush();
		// The tree root's children are the repositories currently shown.
		TreeNode root = (TreeNode) frame.getRepositoryBrowser().getTree().getModel().getRoot();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++) {
			names.add(root.getChildAt(i).toString());
		}
		return names;
	}

	private static List<Object> elements(JList<?> list) throws Exception {
		flush();
		List<Object> elements = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			elements.add(list.getModel().getElementAt(i));
		}
		return elements;
	}

	private static int[] indexOf(JList<?> list, Object element) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (element.equals(list.getModel().getElementAt(i))) {
				return new int[] { i };
			}
		}
		return new int[0];
	}

	private static AbstractButton button(Container dialog, String actionCommand) {
		return components(dialog, AbstractButton.class).stream().filter(b -> actionCommand.equals(b.getActionCommand()))
				.findFirst().get();
	}

	/**
	 * Depth-first and in layout order, so index 0 and 1 of the lists found are the
	 * all-repositories list and the subset list.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(components((Container) c, type));
			}
		}
		return found;
	}

	private static RepositorySubsetConfigurationDialog waitForDialog() throws Exception {
		RepositorySubsetConfigurationDialog[] dialog = new RepositorySubsetConfigurationDialog[1];
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof RepositorySubsetConfigurationDialog && window.isShowing()) {
					dialog[0] = (RepositorySubsetConfigurationDialog) window;
				}
			}
			return dialog[0] != null;
		});
		flush();
		return dialog[0];
	}

	private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		// At most 200 waits of 50 ms, about ten seconds, before the final assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void flush() throws Exception {
		// Events posted during the first empty task run before the second one finishes.
		onEdt(() -> {});
		onEdt(() -> {});
	}

	private static void onEdt(Runnable runnable) throws Exception {
		// invokeAndWait rethrows a failure inside the task wrapped in InvocationTargetException,
		// so failed assertions on the event thread still fail the test; it throws an Error if
		// called from the event thread itself.
		SwingUtilities.invokeAndWait(runnable);
	}
}
