/*
 * Builds a repository folder on disk with seven subfolders and a single empty process under
 * simple, opens the main window once for all tests, and drives the project actions of its
 * repository tree through the window driver. Each menu-driven test picks an action from a folder's
 * context menu, answers or cancels its name dialog, waits for the action's completion flag, and
 * then compares the sorted set of entry paths below that folder with the expected layout. Listing
 * the entries also parses every process it meets, so a stored process whose XML does not load
 * fails the test. Two tests build project objects directly and check the text of the stored
 * project entry.
 */
package com.solrevex.extension.projects;

import static com.solrevex.extension.window.WindowDriver.answer;
import static com.solrevex.extension.window.WindowDriver.choose;
import static com.solrevex.extension.window.WindowDriver.contextMenu;
import static com.solrevex.extension.window.WindowDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.projects.custom_action.IncreaseVersionNumberAction;
import com.solrevex.extension.projects.mlops.MLOpsProject;
import com.solrevex.extension.projects.projects.SimpleProject;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.text.Document;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;

/** The project actions of the repository tree in the main window that the start opens, on a repository on disk. */
class ProjectsTest {

	/**
	 * Root of the on-disk repository; its file name is also used as the repository name in every
	 * location string.
	 */
	private static File folder;
	private static String repo;
	private static MainFrame frame;
	private static RepositoryTree tree;

	@BeforeAll
	static void open() throws Exception {
		folder = WindowDriver.newRepositoryFolder("Projects");
		repo = folder.getName();
		// Tests that create content each write into their own folder, so each expected set holds
		// only what that action made; simple is shared, and its process p is expected beside the
		// simple project.
		for (String sub : new String[] { "simple", "complex", "learners", "mlops", "cancelled", "versioned", "stored" }) {
			new File(folder, sub).mkdirs();
		}
		// A default process serialized to XML becomes the process entry simple/p, which the menu
		// test needs as a process to right-click.
		Files.writeString(new File(folder, "simple/p.rmp").toPath(), new Process().toXML());
		frame = Launcher.openMainWindow();
		tree = frame.getRepositoryTree();
		// Run on the event thread and waited for, so the tree shows the folders written above
		// before any test looks up a location in it.
		SwingUtilities.invokeAndWait(tree::refresh);
	}

	@AfterAll
	static void close() throws Exception {
		WindowDriver.close(frame, folder);
	}

	/**
	 * Builds an absolute repository location; with a repository named R, the path /simple gives
	 * //R/simple.
	 */
	private static String location(String path) {
		return "//" + repo + path;
	}

	/** Chooses the entry of the folder's menu, answers its name dialog (unless null) and waits until it is done. */
	private static void run(String path, String action, String name) throws Exception {
		// choose hands back a flag that the action sets when it has finished; the dialog is
		// answered only after choose returns, and waitFor then waits on the flag, using the action
		// name in its message.
		AtomicBoolean done = choose(tree, location(path), action);
		if (name != null) {
			answer(name);
		}
		waitFor(done::get, action + " done");
	}

	/** Every entry below the folder ("sub/name" + "/" for folders), each process loaded back as a process. */
	private static TreeSet<String> entries(String path) throws Exception {
		TreeSet<String> entries = new TreeSet<>();
		// The location must resolve to a folder, or the cast throws; paths are collected relative
		// to it, so the folder itself is not in the set.
		collect((Folder) new RepositoryLocation(location(path)).locateEntry(), "", entries);
		return entries;
	}

	/**
	 * Adds each subfolder with a trailing slash and recurses with the extended prefix, then adds
	 * data entries by plain name, e.g. Demo/processes/01 - Read In; the TreeSet makes the
	 * traversal order irrelevant. Each process entry's XML is parsed into a Process, so a process
	 * that cannot be read fails the test here.
	 */
	private static void collect(Folder folder, String prefix, TreeSet<String> entries) throws Exception {
		for (Folder sub : folder.getSubfolders()) {
			entries.add(prefix + sub.getName() + "/");
			collect(sub, prefix + sub.getName() + "/", entries);
		}
		for (DataEntry entry : folder.getDataEntries()) {
			if (entry instanceof ProcessEntry) {
				new Process(((ProcessEntry) entry).retrieveXML());
			}
			entries.add(prefix + entry.getName());
		}
	}

	/**
	 * Prefixes every name; an empty name yields the prefix alone, which is how a project folder
	 * such as Churn/ enters an expected list.
	 */
	private static List<String> names(String prefix, String... names) {
		List<String> all = new ArrayList<>();
		for (String name : names) {
			all.add(prefix + name);
		}
		return all;
	}

	@Test
	void aFolderMenuOffersTheFourActionsInTheirAnchorsOrderAProcessMenuNone() {
		// Maps every action to its class's simple name; the four project actions must directly
		// follow CreateFolderAction in this order. If CreateFolderAction is absent, indexOf gives
		// -1 and subList throws.
		List<String> folderMenu = contextMenu(tree, location("/simple")).stream().map(a -> a.getClass().getSimpleName())
				.collect(Collectors.toList());
		int at = folderMenu.indexOf("CreateFolderAction");
		assertEquals(List.of("CreateFolderAction", "CreateSimpleProjectStructureAction", "CreateProjectStructureAction",
				"CreateMLOpsProjectStructure", "AddLearnersStructureAction"), folderMenu.subList(at, at + 5));
		// A process entry's menu must hold no action whose package lies under the projects
		// package.
		assertEquals(List.of(), contextMenu(tree, location("/simple/p")).stream().map(a -> a.getClass().getPackageName())
				.filter(p -> p.startsWith("com.solrevex.extension.projects")).collect(Collectors.toList()));
		// An action displayed as Create project must exist; orElseThrow fails the test otherwise.
		assertEquals("Create project", contextMenu(tree, location("/simple")).stream().map(a -> a.getValue(Action.NAME))
				.filter("Create project"::equals).findFirst().orElseThrow());
	}

	@Test
	void simpleProjectHasItsFoldersAndThreeProcesses() throws Exception {
		run("/simple", "Create simple project", "Demo");
		List<String> expected = new ArrayList<>(List.of("Demo/", "Demo/data/", "Demo/processes/", "Demo/results/"));
		expected.addAll(names("Demo/processes/", "01 - Read In", "02 - Preprocess", "03 - Modelling"));
		// p was written during setup and stays beside the new project.
		expected.add("p");
		assertEquals(new TreeSet<>(expected), entries("/simple"));
	}

	@Test
	void projectHasItsFoldersProcessesLearnersReadmeAndUsedLearners() throws Exception {
		run("/complex", "Create project", "Churn");
		// The empty name adds Churn/ itself; README and static/Used Learners are data entries, not
		// folders.
		List<String> expected = names("Churn/", "", "data/", "processes/", "results/", "app/", "static/", "tmp/", "webservices/",
				"processes/subprocesses/", "processes/learner/", "README", "static/Used Learners");
		expected.addAll(names("Churn/processes/", "! Main", "01 - Read In", "02 - Preprocess Data", "03 - Preprocess Label",
				"04 - Learning", "05 - Postprocessing", "06 - Application", "subprocesses/Performance", "subprocesses/Get Best Learner"));
		expected.addAll(names("Churn/processes/learner/", "GBT", "GLM", "RF", "RSVM", "LSVM", "NB"));
		assertEquals(new TreeSet<>(expected), entries("/complex"));
		// The README entry must load as a text Document.
		assertInstanceOf(Document.class, ((IOObjectEntry) new RepositoryLocation(location("/complex/Churn/README")).locateEntry()).retrieveData());
		ExampleSet learners = (ExampleSet) ((IOObjectEntry) new RepositoryLocation(location("/complex/Churn/static/Used Learners"))
				.locateEntry()).retrieveData();
		// Six rows, the same count as the learner processes listed above.
		assertEquals(6, learners.size());
	}

	@Test
	void addLearnersFillsTheSelectedFolder() throws Exception {
		// This action has no name dialog, so null skips answering, and its structure is written
		// straight into the selected folder.
		run("/learners", "Add learner processes", null);
		List<String> expected = new ArrayList<>(List.of("learner/", "subprocesses/", "subprocesses/Performance"));
		expected.addAll(names("learner/", "GBT", "GLM", "RF", "RSVM", "LSVM", "NB"));
		assertEquals(new TreeSet<>(expected), entries("/learners"));
	}

	@Test
	void modelOperationsProjectFillsTheSelectedFolder() throws Exception {
		run("/mlops", "Create model operations project", null);
		List<String> expected = new ArrayList<>(List.of("checks/", "configs/", "scoring/", "checks/Score Distribution"));
		expected.addAll(names("configs/", "Get Macro Table", "Get Check List", "Get Database", "Notify"));
		// Empty prefix: these entries sit directly in the mlops folder or spell out their own
		// subfolder.
		expected.addAll(names("", "scoring/Retrain Model", "scoring/score_set", "batch_process", "check_for_anomalies", "webservice_process"));
		assertEquals(new TreeSet<>(expected), entries("/mlops"));
	}

	@Test
	void aCancelledNameDialogCreatesNothing() throws Exception {
		AtomicBoolean done = choose(tree, location("/cancelled"), "Create project");
		// null cancels the name dialog; the action still reports done, and the folder must stay
		// empty.
		answer(null);
		waitFor(done::get, "the cancelled action");
		assertEquals(new TreeSet<>(), entries("/cancelled"));
	}

	@Test
	void increasingTheVersionOfAStoredProjectStoresTheNextVersion() throws Exception {
		// Stored directly, without the menu; the project entry ends up under a Demo subfolder.
		new SimpleProject("Demo", new RepositoryLocation(location("/versioned")).locateEntry()).store();
		IOObjectEntry entry = (IOObjectEntry) new RepositoryLocation(location("/versioned/Demo/project")).locateEntry();
		// The action is invoked with the entry itself, not from a menu event.
		new IncreaseVersionNumberAction(tree).actionPerformed(entry);
		// The entry is located again after the action, so the text checked is what the action
		// stored.
		String stored = ((IOObjectEntry) new RepositoryLocation(location("/versioned/Demo/project")).locateEntry()).retrieveData().toString();
		assertTrue(stored.contains("Version: 2.0"), stored);
	}

	@Test
	void modelOperationsProjectIsStoredInItsFolder() throws Exception {
		// Unlike the simple project, this project entry is stored directly in the given folder,
		// with no subfolder named after the project.
		new MLOpsProject("deployment", new RepositoryLocation(location("/stored")).locateEntry()).store();
		String stored = ((IOObjectEntry) new RepositoryLocation(location("/stored/project")).locateEntry()).retrieveData().toString();
		assertTrue(stored.contains("SolreVex Project - deployment"), stored);
	}
}
