/*
 * Drives one versioned project through its life in a fixed order, each test building on the state
 * the one before left. The project is cloned from the loopback server and pushed, then pulled,
 * merged through a conflict, reverted and discarded. It is then reopened from its XML, used to run
 * and schedule a process, and used to fill a connection from the vault. The tests finish with
 * connectivity errors, an inactivity sign-out and a disconnect. Static fields carry the server,
 * the main window, the git address, the project and the token from test to test. Helpers find
 * showing dialogs, fields and buttons, wait for the progress threads, and commit to the bare
 * repository as another user.
 */
package com.solrevex.extension.remote;

import static com.solrevex.extension.window.WindowDriver.find;
import static com.solrevex.extension.window.WindowDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.valueprovider.ValueProviderImpl;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.gui.versioning.CallbackAdapterVersioning;
import com.solrevex.extension.remote.gui.versioning.VersioningHistoryDockable;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.repository.gui.RunRemoteDialog;
import com.solrevex.extension.remote.repository.gui.SelectQueueDialog;
import com.solrevex.extension.remote.repository.remote.RepositoryDisconnectionService;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.VaultValueProviderHandler;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryFactory;
import com.solrevex.extension.remote.repository.versioned.gui.GitCommitDialog;
import com.solrevex.extension.remote.repository.versioned.gui.GitConflictDialog;
import com.solrevex.extension.remote.repository.versioned.gui.GitDiscardDialog;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryGuiUtils;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitCommitAndPushAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.DisconnectFromRepositoryAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitDiscardLocalChangesAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitPullAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitRevertToCommitAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitShowHistoryAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.NewProjectAction;
import com.solrevex.git.MergeSolution;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.tools.I18N;
import com.solrevex.repository.CustomRepositoryRegistry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.container.Pair;

/**
 * A project of a loopback server ({@link ProjectServer}, its git repository a bare one in the test's folder) made,
 * changed and run from the main window. The init's signature check refuses here, so the test registers what its
 * initPlugin and initGui would, then works as the user does: dialogs are filled and confirmed, the history page's bridge
 * is called as the page would. Sign-in puts the server's token into the wallet; the test does the same.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectsTest {

	/**
	 * Static, so JUnit makes one folder for the whole class; it holds the bare remote, the other
	 * users' clones and the project's clone.
	 */
	@TempDir
	static Path dir;
	static ProjectServer server;
	static MainFrame frame;
	static String gitUrl;
	/**
	 * Set by the first test and read by every later one; a later test run alone finds it null.
	 */
	static VersionedRepositoryAdapter project;
	/**
	 * A token of three dot-separated parts whose middle is the URL-safe Base64 of claims naming
	 * the user ann and the group team.
	 */
	static String jwt;

	@BeforeAll
	static void start() throws Exception {
		// The bare repository must exist before the server is built over its folder; its initial
		// branch is master, so clones and pushes agree on it.
		Files.createDirectories(dir.resolve("bare"));
		// The empty try block only closes the Git handle; the repository stays on disk.
		try (Git bare = Git.init().setBare(true).setDirectory(dir.resolve("bare/demo.git").toFile()).setInitialBranch("master").call()) {
			// an empty remote
		}
		server = new ProjectServer(dir.resolve("bare").toFile());
		gitUrl = server.url("/git/demo.git");
		// Gives the remote its first commit, Start, before any client clones it; the history test
		// expects this commit to be the oldest one.
		change("README.md", "first", "Start");

		// Tink's AEAD types must be registered before a keyset is generated; the new AES128-GCM
		// keyset is written as cleartext JSON and embedded as the secret field of the project
		// answer.
		AeadConfig.register();
		ByteArrayOutputStream keyset = new ByteArrayOutputStream();
		CleartextKeysetHandle.write(KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM")), JsonKeysetWriter.withOutputStream(keyset));
		server.reply("GET /api/v1/repositories/demo", 200, "{\"name\":\"demo\",\"url\":\"" + gitUrl + "\",\"uid\":\"u-1\","
				+ "\"permissions\":[{\"name\":\"ann\",\"privilege\":\"OWNER\"}],\"secret\":" + keyset.toString(StandardCharsets.UTF_8) + "}");
		// Two queues; the run dialogs wait until their combo box holds both.
		server.reply("GET /api/v1/queues", 200, "[{\"name\":\"default\"},{\"name\":\"gpu\"}]");
		// Every run or schedule request gets the same job id, which the scheduling test reads
		// back.
		server.reply("POST /api/v1/schedules", 200, "{\"id\":\"job-7\"}");
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
				"{\"sub\":\"0f3a\",\"preferred_username\":\"ann\",\"groups\":[\"team\"]}".getBytes(StandardCharsets.UTF_8));
		// Assembled as header, payload and signature, with fixed outer parts.
		jwt = "eyJhbGciOiJub25lIn0." + payload + ".c2lnbmF0dXJl";
		// Registers a sign-in for the server's base address and the project demo; the lambda reads
		// the static jwt field each time it is called.
		KeyCloakWallet.registerProject(server.url(""), "demo", null, () -> jwt);

		// The registrations below must come before the first test: it calls the connect_to_project
		// URL action, and the history test looks the dockable up on this frame's desktop.
		frame = Launcher.openMainWindow();
		// what the refused init's initPlugin and initGui register
		CustomRepositoryRegistry.INSTANCE.register(new VersionedRepositoryFactory());
		ValueProviderHandlerRegistry.getInstance().registerHandler(VaultValueProviderHandler.getInstance());
		RMUrlHandler.register("connect_to_project", new NewProjectAction());
		frame.getDockingDesktop().registerDockable(new VersioningHistoryDockable());
		VersionedRepositoryGuiUtils.init();
	}

	@AfterAll
	static void stop() throws Exception {
		// Null if the first test failed before the project appeared. Otherwise the project is
		// removed, its background tasks are allowed to finish, and only then is its git handle
		// closed.
		if (project != null) {
			RepositoryManager.getInstance(null).removeRepository(project);
			idle();
			project.versioning().close();
		}
		// Swing components are disposed on the event thread.
		SwingUtilities.invokeAndWait(frame::dispose);
		server.stop();
	}

	/**
	 * Waits until the background tasks (fetches that the project starts when it is refreshed) are done, acknowledging the
	 * messages they show as the user does (a task may wait for its message to be closed).
	 */
	static void idle() throws InterruptedException {
		// Each poll posts a task to the event thread that sets OK on every showing option pane;
		// the poll succeeds only when no progress thread is running or queued.
		waitFor(() -> {
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog d && d.isShowing() && find(d, JOptionPane.class) != null) {
						find(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
					}
				}
			});
			return ProgressThread.getCurrentThreads().isEmpty() && ProgressThread.getQueuedThreads().isEmpty();
		}, "the background tasks");
	}

	/** Commits the file's new text to the bare repository, as another user of the project does. */
	static void change(String file, String text, String message) throws Exception {
		// A nanoTime suffix gives each call its own clone folder, so a repeated change never
		// reuses an existing directory.
		File clone = dir.resolve("other" + System.nanoTime()).toFile();
		// Clones through the file URI rather than the HTTP server, so these commits add nothing to
		// server.calls, whose last entry later tests read.
		try (Git git = Git.cloneRepository().setURI(dir.resolve("bare/demo.git").toUri().toString()).setDirectory(clone).call()) {
			// Creates parent folders for nested paths such as processes/churn.rmp.
			Files.createDirectories(clone.toPath().resolve(file).getParent());
			Files.writeString(clone.toPath().resolve(file), text);
			git.add().addFilepattern(".").call();
			git.commit().setMessage(message).setAuthor("bob", "bob@example.org").call();
			git.push().call();
		}
	}

	static String file(String path) throws Exception {
		return Files.readString(project.getRoot().resolve(path));
	}

	static RevCommit remoteHead() throws Exception {
		try (Git bare = Git.open(dir.resolve("bare/demo.git").toFile())) {
			// Returns the newest commit of the bare repository's HEAD: a log limited to one entry.
			return bare.log().setMaxCount(1).call().iterator().next();
		}
	}

	/** The showing dialog of the class. */
	static <T extends Window> T shown(Class<T> type) throws InterruptedException {
		// Collected into a list because the lambda cannot assign a local variable; when several
		// windows match, the first in Window.getWindows order is returned.
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.add(type.cast(w));
				}
			}
			return !found.isEmpty();
		}, "a " + type.getSimpleName());
		return found.get(0);
	}

	/**
	 * Searched depth first in component order, so an index such as get(2) depends on the dialog's
	 * layout.
	 */
	static List<JTextField> textFields(Container container) {
		List<JTextField> fields = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (c instanceof JTextField f) {
				fields.add(f);
			} else if (c instanceof Container inner) {
				fields.addAll(textFields(inner));
			}
		}
		return fields;
	}

	static AbstractButton ok(Container container) {
		return button(container, "ok");
	}

	/** The button of the action command. */
	static AbstractButton button(Container container, String command) {
		// Searched depth first: each child's subtree is searched before its later siblings, and
		// null comes back when no button has the command.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton b && command.equals(b.getActionCommand())) {
				return b;
			}
			AbstractButton inner = c instanceof Container ? button((Container) c, command) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	@Test
	@Order(1)
	void projectMadeInTheDialogClonesCommitsAndPushes() throws Exception {
		// Posted without waiting, so the test thread stays free to find and fill the dialog the
		// action shows; the event's command carries the git address.
		SwingUtilities.invokeLater(() -> RMUrlHandler.getRegisteredAction("connect_to_project")
				.actionPerformed(new ActionEvent(frame, 0, gitUrl)));
		NewProjectAction.NewProjectDialog dialog = shown(NewProjectAction.NewProjectDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// typing the address again names the project after it; the clone goes to a folder of the user's choice
			find(dialog, JTextField.class).setText(gitUrl);
			button(dialog, "new_project_dialog.use_standard_location").doClick();
			// The third text field in depth-first order, set after the standard-location button is
			// clicked.
			textFields(dialog).get(2).setText(dir.resolve("clone").toString());
			button(dialog, "check_connection_settings").doClick();
		});
		// Waits for OK to be enabled after the settings check before clicking it.
		waitFor(() -> ok(dialog).isEnabled(), "the checked settings");
		SwingUtilities.invokeAndWait(() -> ok(dialog).doClick());
		// The project is registered in the background, so the test polls for its name.
		waitFor(() -> RepositoryManager.getInstance(null).getRepositories().stream().anyMatch(r -> r.getName().equals("demo")), "the project");
		project = (VersionedRepositoryAdapter) RepositoryManager.getInstance(null).getRepository("demo");
		assertEquals(dir.resolve("clone"), project.getRoot());
		assertEquals("first", file("README.md"));
		assertFalse(project.isReadOnly());

		// The new process is the uncommitted change that the commit and push below must carry;
		// later tests read it as processes/churn.rmp.
		project.createFolder("processes").createProcessEntry("churn", "<process version=\"1.0\"/>");
		// Returns a future at once; the commit dialog it shows must be filled and confirmed before
		// the future can complete, so get comes after the clicks.
		var pushed = GitCommitAndPushAction.gitCommitAndPush(project);
		GitCommitDialog commit = shown(GitCommitDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			find(commit, JTextArea.class).setText("Add churn process");
			ok(commit).doClick();
		});
		assertTrue(pushed.get(30, TimeUnit.SECONDS));
		// The push reached the bare remote: its newest commit has the message typed into the
		// dialog and the author ann.
		assertEquals("Add churn process", remoteHead().getFullMessage());
		assertEquals("ann", remoteHead().getAuthorIdent().getName());
	}

	@Test
	@Order(2)
	void pullsAChangeMadeOnTheServer() throws Exception {
		// Another user's commit puts the project one commit behind; after the pull it is zero
		// behind and the file holds the new text.
		change("README.md", "second", "Edit readme");
		assertTrue(GitPullAction.gitPull(project).get(30, TimeUnit.SECONDS));
		assertEquals("second", file("README.md"));
		assertEquals(0, project.getStatus().getNumberOfCommitsBehind());
	}

	/** A local commit and a remote one change the same process: the user keeps the remote version. */
	@Test
	@Order(3)
	void resolvesAConflictByTheUsersChoice() throws Exception {
		// Edits the same file as the coming remote commit, so the pull meets a real conflict
		// instead of a fast-forward.
		Files.writeString(project.getRoot().resolve("processes/churn.rmp"), "<process version=\"1.0\"><!-- local --></process>");
		project.versioning().addAll();
		project.versioning().commit("Local edit");
		change("processes/churn.rmp", "<process version=\"1.0\"><!-- remote --></process>", "Remote edit");

		// The future stays open while the conflict dialog waits for the user's choice.
		var pulled = GitPullAction.gitPull(project);
		GitConflictDialog conflict = shown(GitConflictDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// THEIRS keeps the remote text; the pull then records a merge commit whose message is
			// checked below.
			find(conflict, JComboBox.class).setSelectedItem(MergeSolution.THEIRS);
			ok(conflict).doClick();
		});
		assertTrue(pulled.get(30, TimeUnit.SECONDS));
		assertEquals("<process version=\"1.0\"><!-- remote --></process>", file("processes/churn.rmp"));
		assertTrue(project.versioning().status().isClean());
		assertEquals("Merge remote changes", project.versioning().log().get(0).getCommitMessage());
	}

	/** The history view shows the project; the page lists its commits through the bridge and restores the first. */
	@Test
	@Order(4)
	void showsTheHistoryAndRevertsToACommit() throws Exception {
		// Runs on the event thread, since it changes the docked view.
		SwingUtilities.invokeAndWait(() -> GitShowHistoryAction.showHistoryForRepository(project));
		VersioningHistoryDockable history = (VersioningHistoryDockable) frame.getDockingDesktop().getContext().getDockableByKey(VersioningHistoryDockable.KEY);
		assertSame(project, find(history.getHistoryPanel(), JComboBox.class).getSelectedItem());

		// The page's script must call these bridge methods; checking the text ties the Java bridge
		// under test to what the page calls.
		String page = new String(ProjectsTest.class.getResourceAsStream("/com/solrevex/extension/resources/html5/history/index.html").readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(List.of("rm_api.getProjectName()", "rm_api.getHistory()", "rm_api.showCommit(", "rm_api.showPage(").stream()
				.allMatch(page::contains));
		List<String> hashes = new ArrayList<>();
		// The bridge gets the project through a supplier, collects the hashes of shown commits,
		// and is given a page callback that does nothing here.
		CallbackAdapterVersioning bridge = new CallbackAdapterVersioning(() -> project, hashes::add, pageId -> {});
		JsonNode commits = new ObjectMapper().readTree(bridge.getHistory());
		List<String> messages = new ArrayList<>();
		commits.forEach(c -> messages.add(c.get("message").asText()));
		assertTrue(messages.containsAll(List.of("Start", "Add churn process", "Edit readme", "Local edit", "Remote edit")), messages.toString());
		// The last element is the oldest commit, Start, which added only README.md.
		JsonNode first = commits.get(commits.size() - 1);
		assertEquals("README.md", first.get("files").get(0).get("newLocation").asText());

		bridge.showCommit(first.get("hash").asText());
		assertEquals(List.of(first.get("hash").asText()), hashes);
		// Restoring the first commit changes the working tree without committing: README.md is
		// back to first and the process file is gone, which makes two local changes.
		assertTrue(GitRevertToCommitAction.gitRevertToCommit(project, first.get("hash").asText()).get(30, TimeUnit.SECONDS));
		assertEquals("first", file("README.md"));
		assertFalse(Files.exists(project.getRoot().resolve("processes/churn.rmp")));
		assertEquals(2, project.getStatus().getNumberOfLocalChanges());
	}

	/** The restored state is dropped again after the user confirms the listed changes: the last commit's files are back. */
	@Test
	@Order(5)
	void discardsLocalChanges() throws Exception {
		// Hard reset drops the restored state; the future completes after the confirm click.
		var discarded = GitDiscardLocalChangesAction.gitResetHard(project);
		GitDiscardDialog dialog = shown(GitDiscardDialog.class);
		SwingUtilities.invokeAndWait(() -> ok(dialog).doClick());
		assertTrue(discarded.get(30, TimeUnit.SECONDS));
		// the success message waits for the user before the project is read again
		JDialog[] message = new JDialog[1];
		// The message is matched by its localized title, so no other option pane is taken for it;
		// it is then closed through its OK button.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && find(d, JOptionPane.class) != null
						&& d.getTitle().equals(I18N.getGUIMessage("gui.dialog.message.versioning.reset_hard_success.title"))) {
					message[0] = d;
				}
			}
			return message[0] != null;
		}, "the success message");
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(message[0], "OK").doClick());
		// Once the message closes, the project reads its files again; idle waits for those tasks
		// to end.
		idle();
		assertEquals("second", file("README.md"));
		assertTrue(project.versioning().status().isClean());
	}

	/** The project's entry in the repositories' configuration opens it again (its clone in place); a second one of the same name is refused. */
	@Test
	@Order(6)
	void projectConfigurationOpensTheProject() throws Exception {
		// The XML is made while the project is still registered, so loading it fails because a
		// repository of that name exists; after removal the same XML opens the clone in place.
		Element xml = project.createXML(XMLTools.createDocument());
		assertThrows(RepositoryException.class, () -> new VersionedRepositoryFactory().fromXML(xml));
		RepositoryManager.getInstance(null).removeRepository(project);
		VersionedRepositoryAdapter opened = (VersionedRepositoryAdapter) new VersionedRepositoryFactory().fromXML(xml);
		assertEquals(project.getRoot(), opened.getRoot());
		assertEquals(gitUrl, opened.getGitUrl().toString());
		assertEquals("demo", ((SolreVexProjectConfiguration) opened.getRMServerConfiguration()).getProject());
		assertEquals(project.versioning().log().size(), opened.versioning().log().size());
		opened.versioning().close();
		// Put back so later tests find the project; the opened copy's handle is closed first.
		RepositoryManager.getInstance(null).addRepository(project);
	}

	/** The stored process runs once now on the chosen queue, and is scheduled by a cron expression with its macros. */
	@Test
	@Order(7)
	void runsNowAndSchedulesOnAQueue() throws Exception {
		// Repository path of the process pushed in the first test, without the .rmp suffix; the
		// request sends it as a git location with the suffix.
		RepositoryLocation location = new RepositoryLocation("//demo/processes/churn");
		// Posted without waiting, because the action shows the queue dialog that the test must
		// fill.
		SwingUtilities.invokeLater(() -> RunRemoteNowAction.executeProcessOnRA(location));
		SelectQueueDialog select = shown(SelectQueueDialog.class);
		// The queues load in the background; OK is clicked only once it is enabled.
		waitFor(() -> ok(select).isEnabled(), "the queues");
		SwingUtilities.invokeAndWait(() -> {
			find(select, JComboBox.class).setSelectedItem("gpu");
			ok(select).doClick();
		});
		// Polls until a schedules call is recorded, then reads the body of the last recorded call
		// as the run request.
		waitFor(() -> server.calls.stream().anyMatch(c -> c.path().equals("/api/v1/schedules")), "the run");
		JsonNode now = new ObjectMapper().readTree(server.calls.get(server.calls.size() - 1).body());
		assertEquals("git://demo.git/processes/churn.rmp", now.get("location").asText());
		assertEquals("gpu", now.get("queueName").asText());
		// A null cron expression marks a run now rather than a schedule.
		assertTrue(now.get("cronExpression").isNull());

		Process process = new Process();
		// Macros set on the process context must reach the request as a JSON object.
		process.getContext().setMacros(List.of(new Pair<>("region", "north")));
		process.setProcessLocation(new RepositoryProcessLocation(location));
		RunRemoteDialog[] dialog = new RunRemoteDialog[1];
		// Created on the event thread and kept in an array so the lambda can hand it out.
		SwingUtilities.invokeAndWait(() -> dialog[0] = RunRemoteDialog.showDialog(process, true));
		// The queue list fills in the background; two items means both queues of the server answer
		// have arrived.
		waitFor(() -> find(dialog[0], JComboBox.class).getItemCount() == 2, "the queues");
		SwingUtilities.invokeAndWait(() -> {
			// The first text field takes the cron expression; the queue stays at the first item,
			// default.
			find(dialog[0], JTextField.class).setText("0 0 6 * * ?");
			ok(dialog[0]).doClick();
		});
		// getSubmitted completes with the server's answer, carrying the id from the POST reply.
		assertEquals("job-7", dialog[0].getSubmitted().get(30, TimeUnit.SECONDS).getId());
		JsonNode scheduled = new ObjectMapper().readTree(server.calls.get(server.calls.size() - 1).body());
		assertEquals("default", scheduled.get("queueName").asText());
		assertEquals("0 0 6 * * ?", scheduled.get("cronExpression").asText());
		assertEquals(Map.of("region", "north"), new ObjectMapper().convertValue(scheduled.get("macros"), Map.class));
	}

	/** A connection stored in the project takes its password from the project's vault on the server. */
	@Test
	@Order(8)
	void vaultValueFillsAConnection() throws Exception {
		// The query is the URL-encoded git location of the connection file, so the reply key must
		// match the client's encoding exactly.
		server.reply("GET /api/v1/connections/vault?location=git%3A%2F%2Fdemo.git%2FConnections%2Fdb.conninfo", 200,
				"[{\"parameter\":{\"name\":\"password\",\"key\":{\"group\":\"basic\"}},\"value\":\"s3cret\"}]");
		// The user is a plain value; the password has no value and is marked to come from the
		// provider named vault, of the handler type registered in start.
		ConnectionInformation connection = new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("db", "jdbc_connectors:jdbc")
				.withKeys("basic", List.of(new ConfigurationParameterImpl("user", "ann", false, null, true),
						new ConfigurationParameterImpl("password", null, true, "vault", true)))
				.withValueProviders(List.of(new ValueProviderImpl("vault", VaultValueProviderHandler.TYPE, List.of()))).build())
				.inRepository(project).build();
		// Keys are group.name; injection asks the server for the vault values and fills in the
		// password.
		assertEquals(Map.of("basic.user", "ann", "basic.password", "s3cret"),
				ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false));
	}

	/** The connection check refuses a server that answers its instance without access, and a project it does not hold. */
	@Test
	@Order(9)
	void connectionCheckRefusesUnauthorizedServerAndMissingProject() throws Exception {
		// A project named other that the server has no answer for, so its repository request falls
		// to the 404 default.
		SolreVexProjectConfiguration config = new SolreVexProjectConfiguration(new java.net.URL(server.url("")), "other", "other");
		KeyCloakWallet.registerProject(config, null, () -> jwt);
		List<String> shown = new ArrayList<>();
		String notExists = I18N.getErrorMessage("repository.error.git_repo_not_exists", "other");
		String unauthorized = I18N.getErrorMessage("repository.error.git_repo_server_unauthorized");
		// With the instance answering 200, the check gets as far as the project and fails there;
		// each error message is also passed to the listener.
		RepositoryException missing = assertThrows(RepositoryException.class,
				() -> VersionedRepositoryGuiUtils.INSTANCE.checkConnectivity(List.of(shown::add), config, true));
		assertEquals(notExists, missing.getMessage());
		// The instance now answers 401, so the check fails before reaching the project; finally
		// restores the 200 answer for later tests even if the assertion fails.
		server.reply("GET /api/v1/instance", 401, "");
		try {
			RepositoryException refused = assertThrows(RepositoryException.class,
					() -> VersionedRepositoryGuiUtils.INSTANCE.checkConnectivity(List.of(shown::add), config, false));
			assertEquals(unauthorized, refused.getMessage());
		} finally {
			server.reply("GET /api/v1/instance", 200, ProjectServer.INSTANCE);
		}
		// Both messages reached the listener, in the order the checks ran.
		assertEquals(List.of(notExists, unauthorized), shown);
	}

	/** With the administrator's inactivity time-out set (one second), a connected project is disconnected once no one works. */
	@Test
	@Order(10)
	void inactivityDisconnectsTheProject() throws Exception {
		// Starts from a quiet state, with no background task running or queued.
		idle();
		project.getStatus().setConnected(true);
		assertTrue(project.isConnected());
		// One second, set before initialize is called and cleared afterwards, so later tests don't
		// see it.
		System.setProperty("solrevex.remote.inactivity_timeout", "1");
		try {
			RepositoryDisconnectionService.INSTANCE.initialize();
			// The disconnect shows as the wallet no longer holding a token provider for the
			// project.
			waitFor(() -> KeyCloakWallet.getTokenProviderForProject(project.getRMServerConfiguration()) == null, "the signed-out project");
			assertFalse(project.getStatus().isConnected());
			assertTrue(RepositoryDisconnectionService.INSTANCE.isHardLogoutEnforced());
		} finally {
			System.clearProperty("solrevex.remote.inactivity_timeout");
		}
	}

	/** Disconnecting drops the project's sign-in; the project shows as not connected. */
	@Test
	@Order(11)
	void disconnectDropsTheSignIn() throws Exception {
		// Registers again the sign-in that the previous test removed, so this test starts
		// connected.
		KeyCloakWallet.registerProject(project.getRMServerConfiguration(), null, () -> jwt);
		project.getStatus().setConnected(true);
		DisconnectFromRepositoryAction.disconnectRepoInBackground(project);
		// Disconnecting runs in the background, so the test polls until the wallet has dropped the
		// sign-in.
		waitFor(() -> KeyCloakWallet.getTokenProviderForProject(project.getRMServerConfiguration()) == null, "the signed-out project");
		assertFalse(project.getStatus().isConnected());
	}
}
