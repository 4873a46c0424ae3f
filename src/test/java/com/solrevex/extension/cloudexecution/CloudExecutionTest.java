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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import com.solrevex.extension.cloudexecution.gui.actions.LogoutAction;
import com.solrevex.extension.cloudexecution.gui.monitoring.controller.MonitoringController;
import com.solrevex.extension.cloudexecution.gui.monitoring.model.MonitoringModel;
import com.solrevex.extension.cloudexecution.job.JobUpload;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.job.monitoring.JobMonitorService;
import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.maintenance.MaintenanceService;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.gui.security.UserCredential;
import com.solrevex.gui.security.Wallet;
import com.solrevex.operator.IOObject;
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
}
