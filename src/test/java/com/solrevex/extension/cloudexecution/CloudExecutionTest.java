package com.solrevex.extension.cloudexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.cloudexecution.gui.CloudProcessMonitorView;
import com.solrevex.extension.cloudexecution.gui.CloudToolsMenu;
import com.solrevex.extension.cloudexecution.gui.ConnectionNotificationService;
import com.solrevex.extension.cloudexecution.gui.ExecuteInCloudMenu;
import com.solrevex.extension.cloudexecution.gui.actions.ExecuteInCloudAction;
import com.solrevex.extension.cloudexecution.gui.actions.LogoutAction;
import com.solrevex.extension.cloudexecution.gui.dialog.CloudExecutionConfirmDialog;
import com.solrevex.extension.cloudexecution.gui.dialog.CloudProcessCheckDialog;
import com.solrevex.extension.cloudexecution.gui.dialog.NoActiveSubscriptionDialog;
import com.solrevex.extension.cloudexecution.gui.monitoring.controller.MonitoringController;
import com.solrevex.extension.cloudexecution.gui.monitoring.model.MonitoringModel;
import com.solrevex.extension.cloudexecution.job.JobUpload;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.job.monitoring.JobMonitorService;
import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceService;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.repository.CloudRepositoryService;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.MenuItemFactory;
import com.solrevex.gui.RunActionRegistry;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.security.UserCredential;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.security.Wallet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.text.Document;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.Ontology;

/**
 * Cloud execution behind its refused init, against a loopback cloud server: the test adds the Cloud Repository as
 * the refused initPlugin would, and stores the account in the wallet.
 */
class CloudExecutionTest {

	private static CloudServer server;
	private static CloudRepository repository;

	@BeforeAll
	static void start() throws Exception {
		server = new CloudServer();
		System.setProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL, server.url());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Wallet.getInstance().registerCredentials(CloudClient.WALLET_ID, new UserCredential(server.url(), "user", "pw".toCharArray()));
		repository = new CloudRepository("Cloud Repository");
		RepositoryManager.getInstance(null).addRepository(repository);
	}

	@AfterAll
	static void stop() {
		CloudRepository.unloadCloudRepositories();
		CloudClient.INSTANCE.logout();
		System.clearProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL);
		server.stop();
	}

	@Test
	void startReportsTheRefusedSignatureCheck() throws Exception {
		Launcher.Extension cloud = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("cloud_execution")).findFirst().orElseThrow();
		assertTrue(cloud.isRefused());
	}

	private static Process storedProcess(String name) throws Exception {
		ProcessEntry entry = repository.createProcessEntry(name, new Process().getXML());
		Process process = new Process(entry.retrieveXML());
		process.setProcessLocation(new RepositoryProcessLocation(entry.getLocation()));
		return process;
	}

	@Test
	void processRunsInTheCloudAndTheMonitorListsShowsAndStopsIt() throws Exception {
		CloudClient.INSTANCE.login();
		Process process = storedProcess("run");
		Hardware small = CloudClient.INSTANCE.getSuggestedHardware().get(0);
		assertTrue(CloudClient.INSTANCE.isUserSubscribedToHardware(small));
		new JobUpload(process, small, 3).uploadAndExecute(null);
		Map<String, Object> job = server.jobs.get(server.jobs.size() - 1);
		assertEquals(3, job.get("executionTimeLimit"));
		assertEquals("small", job.get("hardware"));
		assertEquals("/run", job.get("processLocation"));
		assertEquals(process.getXML(), job.get("process"));
		assertEquals("RUNNING", job.get("state"));

		MonitoringModel model = new MonitoringModel();
		MonitoringController.INSTANCE.init(null, model);
		MonitoringController.INSTANCE.refresh();
		ExecuteEntry listed = model.getEntries().stream().filter(e -> e.getId().equals(job.get("id"))).findFirst().orElseThrow();
		assertEquals("/run", listed.getProcessLocation());
		assertEquals(3, listed.getExecutionTimeLimit());
		assertEquals("started " + job.get("id") + "\nfinished\n", JobMonitorService.INSTANCE.getLogContent(listed.getId()));
		JobMonitorService.INSTANCE.stopExecute(listed.getId());
		assertEquals("STOPPED", job.get("state"));
	}

	@Test
	void unknownHostKeepsItsCause() {
		String server = System.getProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL);
		System.setProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL, "http://cloud.invalid");
		try {
			CloudClient.INSTANCE.setAuthToken("t1");
			JobMonitoringException e = assertThrows(JobMonitoringException.class, () -> JobMonitorService.INSTANCE.getLogContent("e1"));
			assertInstanceOf(UnknownHostException.class, e.getCause());
			e = assertThrows(JobMonitoringException.class, () -> JobMonitorService.INSTANCE.stopExecute("e1"));
			assertInstanceOf(UnknownHostException.class, e.getCause());
		} finally {
			System.setProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL, server);
		}
	}

	@Test
	void maintenanceIntervalShows() throws Exception {
		CountDownLatch read = new CountDownLatch(1);
		MaintenanceService.INSTANCE.addMaintenanceObserver((o, intervals) -> read.countDown());
		MaintenanceService.INSTANCE.forceUpdate();
		MaintenanceService.INSTANCE.getActiveMaintenanceIntervals();
		assertTrue(read.await(10, TimeUnit.SECONDS));
		assertEquals("upgrade", MaintenanceService.INSTANCE.getNextMaintenanceInterval().getDescription());
		assertTrue(MaintenanceService.INSTANCE.isMaintenanceScheduledSoon());
		assertFalse(MaintenanceService.INSTANCE.isMaintenanceScheduledSoon(60_000));
	}

	@Test
	void cloudRepositoryStoresReadsMovesAndRemoves() throws Exception {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		ExampleSet data = ExampleSets.from(x).addRow(new double[] { 1 }).addRow(new double[] { 2 }).build();
		repository.getSubfolders();
		CloudClient.INSTANCE.updateUserInfo();
		assertEquals("0.0 of 1.0 GB used", repository.getOwner());
		Folder folder = repository.createFolder("f");
		IOObjectEntry stored = folder.createIOObjectEntry("d", data, null, null);
		BlobEntry blob = folder.createBlobEntry("b");
		try (OutputStream out = blob.openOutputStream("text/plain")) {
			out.write("bytes".getBytes(StandardCharsets.UTF_8));
		}
		storedProcess("p");

		repository.refresh();
		assertEquals(List.of("f"), repository.getSubfolders().stream().map(Folder::getName).toList());
		Folder read = repository.getSubfolders().get(0);
		assertEquals(List.of("b", "d"), read.getDataEntries().stream().map(DataEntry::getName).sorted().toList());
		IOObjectEntry readData = (IOObjectEntry) read.getDataEntries().stream().filter(e -> e.getName().equals("d")).findFirst().orElseThrow();
		IOObject back = readData.retrieveData(null);
		assertEquals(2, ((ExampleSet) back).size());
		assertEquals(data.getClass(), readData.getObjectClass());
		try (InputStream in = ((BlobEntry) new RepositoryLocation("//Cloud Repository/f/b").locateEntry()).openInputStream()) {
			assertEquals("bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertNotNull(stored);

		readData.move(repository, "moved");
		assertTrue(server.entries.containsKey("/moved"));
		assertFalse(server.entries.containsKey("/f/d"));
		((ProcessEntry) repository.locate("/p")).delete();
		assertFalse(server.entries.containsKey("/p"));
	}

	/** Signs in again where an earlier case signed out. */
	private static void signIn() throws Exception {
		Wallet.getInstance().registerCredentials(CloudClient.WALLET_ID, new UserCredential(server.url(), "user", "pw".toCharArray()));
		CloudClient.INSTANCE.login();
	}

	@Test
	void moveOntoATakenNameIsRefused() throws Exception {
		signIn();
		repository.getSubfolders();
		Folder from = repository.createFolder("from");
		try {
			from.getDataEntries();
			repository.createProcessEntry("taken", new Process().getXML());
			ProcessEntry same = from.createProcessEntry("taken", new Process().getXML());
			ProcessEntry other = from.createProcessEntry("other", new Process().getXML());
			assertThrows(CloudRepositoryException.class, () -> same.move(repository));
			assertThrows(CloudRepositoryException.class, () -> other.move(repository, "taken"));
			assertTrue(server.entries.containsKey("/from/taken"));
			assertTrue(server.entries.containsKey("/from/other"));
		} finally {
			from.delete();
		}
	}

	@Test
	void folderMadeInANewFolderIsStored() throws Exception {
		signIn();
		repository.getSubfolders();
		Folder outer = repository.createFolder("outer");
		try {
			outer.createFolder("inner");
			assertTrue(server.entries.containsKey("/outer/inner"));
		} finally {
			outer.delete();
		}
	}

	@Test
	void failedListingIsReadAgain() throws Exception {
		signIn();
		repository.getSubfolders();
		Folder listed = repository.createFolder("listed");
		try {
			listed.createProcessEntry("inside", new Process().getXML());
			String url = System.getProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL);
			System.setProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL, "http://cloud.invalid");
			try {
				assertThrows(CloudRepositoryException.class, listed::getDataEntries);
			} finally {
				System.setProperty(CloudUtilities.PROPERTY_CLOUD_ORCHESTRATION_URL, url);
			}
			assertEquals(List.of("inside"), listed.getDataEntries().stream().map(DataEntry::getName).toList());
		} finally {
			listed.delete();
		}
	}

	@Test
	void metaDataFollowsTheStoredObject() throws Exception {
		signIn();
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		IOObjectEntry entry = repository.createIOObjectEntry("restored", ExampleSets.from(x).addRow(new double[] { 1 }).build(), null, null);
		assertTrue(ExampleSet.class.isAssignableFrom(entry.retrieveMetaData().getObjectClass()));
		entry.storeData(new Document("a note"), null, null);
		assertEquals(Document.class, entry.retrieveMetaData().getObjectClass());
	}

	@Test
	void noonTimeStampReadsAsNoon() throws Exception {
		signIn();
		server.timestamp = "2026-12-17 12:30:00 +0000";
		try {
			ProcessEntry entry = repository.createProcessEntry("noon", new Process().getXML());
			assertEquals(Instant.parse("2026-12-17T12:30:00Z").toEpochMilli(), entry.getDate());
		} finally {
			server.timestamp = "2026-12-17 08:00:00 +0000";
		}
	}

	@Test
	void expiredSessionSignsInAgainAtTheNextRequest() throws Exception {
		signIn();
		CloudClient.INSTANCE.setAuthToken("expired");
		assertThrows(CloudRepositoryException.class, () -> CloudRepositoryService.getInstance().makeFolder("r1", "/renewed"));
		CloudRepositoryService.getInstance().makeFolder("r1", "/renewed");
		try {
			assertTrue(server.entries.containsKey("/renewed"));
		} finally {
			CloudRepositoryService.getInstance().removeResource("r1", "/renewed");
		}
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		CloudClient.INSTANCE.login();
		assertTrue(CloudClient.INSTANCE.isLoggedIn());
		CountDownLatch loggedOut = new CountDownLatch(1);
		CloudClient.INSTANCE.addConnectionObserver((o, in) -> {
			if (!in) {
				loggedOut.countDown();
			}
		});
		new LogoutAction("cloud_account.logout").actionPerformed(null);
		assertTrue(loggedOut.await(10, TimeUnit.SECONDS));
		assertFalse(CloudClient.INSTANCE.isLoggedIn());
		assertNull(CloudClient.INSTANCE.getUserInfo());
		Wallet.getInstance().registerCredentials(CloudClient.WALLET_ID, new UserCredential(server.url(), "user", "pw".toCharArray()));
	}

	/** Confirms the cloud run's dialogs as they show: launches despite the check's warnings, takes a 2-hour limit. */
	private static void confirmDialogs(Runnable until) {
		for (int i = 0; i < 400; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof CloudProcessCheckDialog check && check.isShowing()) {
					SwingUtilities.invokeLater(() -> buttons(check).stream().filter(b -> b.getAction() instanceof ResourceAction a
							&& a.getKey().equals("cloud_process_check.launch_anyway")).findFirst().orElseThrow().doClick());
				} else if (window instanceof CloudExecutionConfirmDialog confirm && confirm.isShowing()) {
					SwingUtilities.invokeLater(() -> {
						spinner(confirm).setValue(2);
						buttons(confirm).stream().filter(b -> "ok".equals(b.getName())).findFirst().orElseThrow().doClick();
					});
				}
			}
			try {
				until.run();
				return;
			} catch (AssertionError notYet) {
				// not yet
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		until.run();
	}

	private static JSpinner spinner(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JSpinner spinner) {
				return spinner;
			}
			if (c instanceof Container inner && spinner(inner) != null) {
				return spinner(inner);
			}
		}
		return null;
	}

	private static List<AbstractButton> buttons(Container container) {
		List<AbstractButton> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton b) {
				found.add(b);
			}
			if (c instanceof Container inner) {
				found.addAll(buttons(inner));
			}
		}
		return found;
	}

	@Test
	void menusAndMonitorAppearInTheWindowAndTheRunMenuRunsTheOpenedProcess() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			ExecuteInCloudMenu[] runMenu = new ExecuteInCloudMenu[1];
			SwingUtilities.invokeAndWait(() -> {
				// what the refused initGui registers
				frame.addMenu(-1, new CloudToolsMenu());
				runMenu[0] = new ExecuteInCloudMenu();
				RunActionRegistry.INSTANCE.register(() -> List.of(new MenuItemFactory.MenuEntry(runMenu[0])));
				frame.registerDockable(new CloudProcessMonitorView(frame, new MonitoringModel()));
				ConnectionNotificationService.INSTANCE.init();
			});
			assertTrue(List.of(frame.getJMenuBar().getComponents()).stream().anyMatch(CloudToolsMenu.class::isInstance));
			assertInstanceOf(CloudProcessMonitorView.class, frame.getDockable(CloudProcessMonitorView.DOCK_KEY));
			assertTrue(RunActionRegistry.INSTANCE.createEntries().stream().anyMatch(e -> e.getComponent() == runMenu[0]));

			ProcessEntry stored = repository.createProcessEntry("opened", "<process version=\"1.0\"><operator class=\"process\" "
					+ "name=\"Process\"><process><operator class=\"core:retrieve\" name=\"Retrieve\"/></process></operator></process>");
			CloudClient.INSTANCE.invalidateAuthToken(false);
			CloudClient.INSTANCE.login();
			OpenAction.open(stored.getLocation().toString(), false);
			SwingUtilities.invokeAndWait(() -> { });
			SwingUtilities.invokeAndWait(() -> { });
			JMenuItem run = (JMenuItem) List.of(runMenu[0].getMenuComponents()).stream()
					.filter(c -> c instanceof JMenuItem item && item.getAction() instanceof ExecuteInCloudAction).findFirst().orElseThrow();
			assertTrue(run.isEnabled());
			int jobs = server.jobs.size();
			run.getAction().actionPerformed(null);
			confirmDialogs(() -> assertEquals("RUNNING", server.jobs.size() > jobs ? server.jobs.get(jobs).get("state") : null));
			assertEquals("/opened", server.jobs.get(jobs).get("processLocation"));
			assertEquals(2, server.jobs.get(jobs).get("executionTimeLimit"));

			List<AbstractButton> subscription = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				NoActiveSubscriptionDialog dialog = new NoActiveSubscriptionDialog();
				subscription.addAll(buttons(dialog));
				dialog.dispose();
			});
			assertEquals(2, subscription.size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
