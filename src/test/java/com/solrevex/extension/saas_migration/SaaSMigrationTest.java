/*
 * Runs the SaaS migration end to end against a loopback CatalogServer that answers for the
 * project, data and connection catalogs and the sign-in realm. The @BeforeAll setup starts the
 * launcher, registers the migration settings and points base_url at the server. It then fills a
 * temporary local repository with a process, a table, a document and two connections. Tests
 * migrate from that shared repository and assert on what the server recorded in its public maps
 * (projects, zips, dataNames, dataBytes, connections, taken, tagRequests). The server and
 * repository are static and shared, so tests read the last project added and reset connectionError
 * and token in finally blocks.
 */
package com.solrevex.extension.saas_migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

import com.solrevex.SolreVex;
import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryResponse;
import com.solrevex.connection.catalog.client.ConnectionCatalogClientImpl;
import com.solrevex.connection.catalog.client.ConnectionCatalogClientV1;
import com.solrevex.connection.catalog.client.ConnectionCatalogRestTemplateClientImpl;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.saas_migration.migration.CloudMigrationUtil;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migration.exception.FurtherActionRequiredException;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migrationgui.CloudUploadAction;
import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.text.Document;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

/**
 * SaaS migration behind its refused init, against the catalogs on loopback: the test registers the settings as the
 * refused initGui would, and points the base address at the loopback server.
 */
class SaaSMigrationTest {

	/**
	 * Shared across the tests. Its maps collect every request the migration made, so assertions
	 * read them instead of the client's answers.
	 */
	private static CatalogServer server;
	/**
	 * Local repository in a temporary directory. It is registered with the RepositoryManager in
	 * start and removed in stop.
	 */
	private static LocalRepository source;
	/**
	 * The retrieve operator carries breakpoints="after"; the migrated copy is expected to have
	 * lost that attribute (see repositoryMigratesIntoANewProject).
	 */
	private static final String PROCESS = "<process version=\"1.0\">\n  <operator class=\"process\" name=\"Process\">\n"
			+ "    <operator class=\"core:retrieve\" name=\"Retrieve\" breakpoints=\"after\">\n    </operator>\n  </operator>\n</process>\n";

	@BeforeAll
	static void start() throws Exception {
		// The server is created first so its url is known when base_url is set a few lines below.
		server = new CatalogServer();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		ConfigReader.registerSettingsParameters();
		// From here on the migration client builds its endpoints from the loopback url.
		ParameterService.setParameterValue(ConfigReader.PARAMETER_SAAS_PREFIX + "base_url", server.url());
		// documents are stored as JSON where a handler for them is registered (as an extension would register it)
		new JsonStorableIOObjectHandler() {

			@Override
			public String getSuffix() {
				// Document entries are stored under this suffix; the migrated note is expected as
				// docs/note.ioo in the project zip.
				return "rmdoc";
			}

			@Override
			public Class<?> getIOOClass() {
				return Document.class;
			}

			@Override
			public Class<?> getEntryType() {
				return null;
			}
		}.register();
		// The handler is registered before anything is stored, so the note at /docs/note is
		// written through it.
		source = new LocalRepository("saas_source", Files.createTempDirectory("saas_source").toFile());
		// Registration makes the repository appear in the repository tree that the wizard test
		// opens its context menu on.
		RepositoryManager.getInstance(null).addRepository(source);
		source.createFolders("/processes").createProcessEntry("p", PROCESS);
		// Two REAL columns and two rows; the migration is expected to upload it as the CSV a,b /
		// 1.0,2.0 / 3.0,4.0.
		ExampleSet iris = ExampleSets.from(AttributeFactory.createAttribute("a", Ontology.REAL), AttributeFactory.createAttribute("b", Ontology.REAL))
				.addRow(new double[] { 1, 2 }).addRow(new double[] { 3, 4 }).build();
		source.store(iris, "/data/iris");
		source.store(new Document("a note"), "/docs/note");
		// Two connections let one migrate while the other (crm) is marked as taken on the server
		// by a test.
		source.storeConnection(connection("db", "db.example"), "/connections/db");
		source.storeConnection(connection("crm", "crm.example"), "/connections/crm");
	}

	@AfterAll
	static void stop() {
		// Undoes the global registrations of start, so the repository and base_url do not outlive
		// this class in the same JVM.
		RepositoryManager.getInstance(null).removeRepository(source);
		ParameterService.setParameterValue(ConfigReader.PARAMETER_SAAS_PREFIX + "base_url", null);
		server.stop();
	}

	private static ConnectionInformation connection(String name, String host) {
		// A JDBC-type connection whose basic key group holds host; migrated content is checked for
		// the line basic.host=<host>.
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(name, "jdbc_connectors:jdbc")
				.withKeys("basic", List.of(new ConfigurationParameterImpl("host", host, false, null, true))).build()).build();
	}

	/**
	 * Maps the name of each file entry of an uploaded zip to its text. Directory entries are
	 * skipped, so size checks count files only.
	 */
	private static Map<String, String> zipEntries(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (!e.isDirectory()) {
					// ISO_8859_1 maps every byte to one char, so binary entries decode without an
					// error.
					entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
				}
			}
		}
		return entries;
	}

	@Test
	void startReportsTheRefusedSignatureCheck() throws Exception {
		// Calling start again returns the extension list; orElseThrow fails the test if
		// saas_migration is missing from it.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream().filter(e -> e.getId().equals("saas_migration"))
				.findFirst().orElseThrow().isRefused());
	}

	@Test
	void repositoryMigratesIntoANewProject() throws Exception {
		// Marking crm as taken makes the catalog report it as held by held-crm, so that one
		// connection fails while the rest migrate.
		server.taken.put("crm", "held-crm");
		MigrationResult result = new CloudMigrationUtil(() -> CatalogServer.TOKEN).runMigration(source, "Sales", "from the test");

		// The newest project is the last one in the list, since other tests add projects to the
		// same server.
		Map<String, Object> project = server.projects.get(server.projects.size() - 1);
		assertEquals("Sales", project.get("displayName"));
		assertEquals("from the test", project.get("description"));
		assertEquals(project.get("uid"), result.getProjectId());
		Map<String, String> zip = zipEntries(server.zips.get((String) project.get("gitRepositoryId")));
		assertTrue(zip.get("processes/p.rmp").contains("<operator class=\"core:retrieve\" name=\"Retrieve\">"), zip.toString());
		assertTrue(zip.containsKey("docs/note.ioo"), zip.toString());
		// Only the process and the document go into the zip, giving 2 entries; the table goes to
		// the data catalog and the connections to the connection catalog.
		assertEquals(2, zip.size(), zip.toString());

		// Finds the data-catalog id under which the table was uploaded by its file name. Its CSV
		// body is then compared with carriage returns dropped, so either line ending passes.
		String table = server.dataNames.entrySet().stream().filter(e -> e.getValue().equals("iris.rmhdf5table")).findFirst().orElseThrow()
				.getKey();
		assertEquals("a,b\n1.0,2.0\n3.0,4.0", new String(server.dataBytes.get(table), StandardCharsets.UTF_8).replace("\r", ""));
		// Exactly one tag request was sent, tagging that single uploaded table with "data".
		assertEquals(List.of(Map.of("tags", List.of("data"), "entryIds", List.of(table))), server.tagRequests);

		// Exactly one connection of the new project holds db's host, so db was uploaded once.
		assertEquals(1, server.connections.values().stream().filter(c -> c.projectId().equals(project.get("uid"))
				&& c.content().contains("basic.host=db.example")).count());
		// containsAll rather than equals, so further paths in the successful list do not fail the
		// check.
		assertTrue(result.getSuccessfulResults().containsAll(List.of("/processes/p", "/data/iris", "/docs/note", "/connections/db")),
				result.getSuccessfulResults().toString());
		// crm is the only failure, and its message names the held id from server.taken.
		assertEquals(Map.of("/connections/crm", "The connection catalog already holds connection held-crm; it needs an update"),
				result.getFailedResults());
	}

	@Test
	void singleEntryMigratesIntoAChosenProjectAndAHeldConnectionIsUpdated() throws Exception {
		// An existing project with WRITE access, which the single-entry migrations below target.
		Map<String, Object> chosen = server.addProject("Chosen", "WRITE");
		CloudMigrationUtil migration = new CloudMigrationUtil(() -> CatalogServer.TOKEN);
		// The project is fetched through the client, because runSingleFileMigration takes a
		// ProjectInfoResponse rather than the server's map.
		ProjectInfoResponse project = migration.getProjectCatalogClient().listProjects().getContent().stream()
				.filter(p -> p.getDisplayName().equals("Chosen")).findFirst().orElseThrow();

		MigrationResult result = migration.runSingleFileMigration((DataEntry) source.locate("/processes/p"), project);
		assertEquals(List.of("/processes/p"), result.getSuccessfulResults());
		// The chosen project's zip holds only the migrated process.
		assertEquals(List.of("processes/p.rmp"), List.copyOf(zipEntries(server.zips.get((String) chosen.get("gitRepositoryId"))).keySet()));

		assertEquals(List.of("/data/iris"), migration.runSingleFileMigration((DataEntry) source.locate("/data/iris"), project).getSuccessfulResults());
		// The table lands in the data catalog under the chosen project's uid.
		assertTrue(server.dataNames.entrySet().stream().anyMatch(e -> e.getValue().equals("iris.rmhdf5table")
				&& server.dataProjects.get(e.getKey()).equals(project.getUid().toString())));

		// Seeds held-crm with bare content, so the update is visible afterwards as crm's host
		// line.
		server.connections.put("held-crm", new CatalogServer.Connection("held-crm", project.getUid().toString(), "name=crm\n"));
		server.taken.put("crm", "held-crm");
		// The exception is raised by a second instance, and its action is then run on the first
		// instance.
		FurtherActionRequiredException edit = assertThrows(FurtherActionRequiredException.class,
				() -> new CloudMigrationUtil(() -> CatalogServer.TOKEN).runSingleFileMigration((DataEntry) source.locate("/connections/crm"), project));
		assertEquals("held-crm", edit.getConnectionId());
		// runAction writes crm's content into the held connection rather than creating a new one.
		edit.runAction(migration);
		assertTrue(server.connections.get("held-crm").content().contains("basic.host=crm.example"));
	}

	@Test
	void abortedMigrationStopsBeforeCreatingAProject() throws Exception {
		CloudMigrationUtil migration = new CloudMigrationUtil(() -> CatalogServer.TOKEN);
		// The count taken before the run is compared afterwards: equal counts show that no project
		// was created.
		int projects = server.projects.size();
		// abort is called before runMigration starts, and the run still ends with
		// InterruptedException.
		migration.abort();
		assertThrows(InterruptedException.class, () -> migration.runMigration(source, "Aborted", ""));
		assertEquals(projects, server.projects.size());
	}

	/**
	 * Runs the same sequence through both client implementations: one with a token supplier, and
	 * one on a RestTemplate with a bearer header. The sequence is upload, list, details, download,
	 * VPN download, delete, then a forced server error.
	 */
	@Test
	void connectionCatalogClientsListDownloadDeleteAndReportServerErrors() throws Throwable {
		String projectId = UUID.randomUUID().toString();
		File file = Files.createTempFile("vpn", ".conninfo").toFile();
		// The file is in escaped properties form; the catalog reports the type without the
		// backslash, while the download returns the bytes unchanged.
		Files.writeString(file.toPath(), "name=vpn\ntype=jdbc_connectors\\:jdbc\n");
		URL catalog = new URL(server.url() + "/ccbe");
		ConnectionCatalogRestTemplateClientImpl template = new ConnectionCatalogRestTemplateClientImpl(new RestTemplate(), catalog);
		template.additionalHeaders(Map.of("Authorization", "Bearer " + CatalogServer.TOKEN));
		for (ConnectionCatalogClientV1 client : List.of(new ConnectionCatalogClientImpl(catalog, () -> CatalogServer.TOKEN), template)) {
			ConnectionEntryResponse uploaded = client.uploadConnection(projectId, file);
			assertEquals(List.of(uploaded), client.listProjectConnectionsV1(projectId));
			assertEquals("jdbc_connectors:jdbc", client.getConnectionDetailsV1(uploaded.getId()).getType());
			assertEquals(Files.readString(file.toPath()), new String(CatalogServer.read(client.downloadConnectionV1(uploaded.getId())), StandardCharsets.UTF_8));
			assertTrue(new String(CatalogServer.read(client.downloadVPNConfiguration(uploaded.getId())), StandardCharsets.UTF_8)
					.contains("vpn of " + uploaded.getId()));
			assertEquals(uploaded, client.deleteConnectionV1(uploaded.getId()));
			assertEquals(List.of(), client.listProjectConnectionsV1(projectId));

			// Makes the server answer every connection request with 500. finally resets it so the
			// next client and later tests see a working catalog.
			server.connectionError = 500;
			try {
				SimpleServiceException error = assertThrows(SimpleServiceException.class, () -> client.listProjectConnectionsV1(projectId));
				assertEquals("The catalog is down", error.getMessage(), client.getClass().getSimpleName());
				// The status comes back as the string "500", carried on the exception with the
				// server's message.
				assertEquals("500", error.getHttpStatus());
			} finally {
				server.connectionError = 0;
			}
		}
	}

	/** A token of the realm signed with the key, expiring in that many seconds. */
	private static String token(KeyPair keys, long expiresIn) throws Exception {
		// Builds a header and a payload as base64url without padding, then signs "header.payload"
		// with SHA256withRSA, the RS256 form. iat is one minute back; a negative expiresIn gives
		// an expired token, e.g. -100 sets exp to now - 100.
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		long now = System.currentTimeMillis() / 1000;
		String signed = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString(("{\"iss\":\"" + server.url() + "/kc/realms/" + CatalogServer.REALM + "\",\"typ\":\"Bearer\",\"sub\":\"u\","
						+ "\"iat\":" + (now - 60) + ",\"exp\":" + (now + expiresIn) + "}").getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.US_ASCII));
		return signed + "." + base64.encodeToString(signature.sign());
	}

	/** The showing button, text area or label (with that text, where given) of the window, or null. */
	private static <T extends JComponent> T showing(Container container, Class<T> type, String text) {
		// Depth-first over the component tree, testing each component before its children. The
		// text is compared only when given; callers looking for the JTextArea pass null.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(c instanceof AbstractButton b ? b.getText() : ((JLabel) c).getText()))) {
				return type.cast(c);
			}
			T inner = c instanceof Container ? showing((Container) c, type, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static void click(Wizard wizard, String labelKey) throws Exception {
		// Labels are looked up through I18N, so the test follows the shown wording of each key.
		String text = I18N.getGUILabel(labelKey);
		WindowDriver.waitFor(() -> showing(wizard, AbstractButton.class, text) != null, text);
		// invokeLater returns at once, so the test thread does not wait for the click's handling;
		// the next step waits for its visible result.
		SwingUtilities.invokeLater(() -> showing(wizard, AbstractButton.class, text).doClick());
	}

	@Test
	void wizardOpensFromTheRepositoryBrowserTakesAPastedTokenAndMigrates() throws Exception {
		// A fresh RSA pair signs the tokens; its public half is written into the realm config
		// below.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		// the realm's key reaches the adapter through the keycloak.json of the event thread's class loader
		byte[] realm = ("{\"realm\":\"" + CatalogServer.REALM + "\",\"auth-server-url\":\"" + server.url() + "/kc\",\"resource\":\"test\","
				+ "\"public-client\":true,\"realm-public-key\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		// The event thread's class loader is swapped for one that serves the realm config. finally
		// puts the original back.
		ClassLoader original = SwingTools.invokeAndWaitWithResult(() -> Thread.currentThread().getContextClassLoader());
		SwingUtilities.invokeAndWait(() -> Thread.currentThread().setContextClassLoader(new ClassLoader(original) {

			@Override
			public InputStream getResourceAsStream(String name) {
				return "META-INF/keycloak.json".equals(name) ? new ByteArrayInputStream(realm) : super.getResourceAsStream(name);
			}
		}));
		// crm is held, so the migration ends with some entries not migrated, which is the result
		// label awaited below.
		server.taken.put("crm", "held-crm");
		MainFrame frame = Launcher.openMainWindow();
		try {
			// Registers the upload action for a single selection that is a repository or a
			// non-folder entry, so it shows in the repository's context menu.
			RepositoryTree.addRepositoryAction(CloudUploadAction.class, list -> list.size() == 1
					&& (list.get(0) instanceof Repository || !(list.get(0) instanceof Folder)), false, false);
			Action upload = WindowDriver.contextMenu(frame.getRepositoryTree(), source.getName()).stream()
					.filter(CloudUploadAction.class::isInstance).findFirst().orElseThrow();
			// Run on the event thread without waiting, because the action opens the wizard.
			SwingUtilities.invokeLater(() -> upload.actionPerformed(null));
			Wizard[] wizard = new Wizard[1];
			WindowDriver.waitFor(() -> {
				// Polls the open windows for a showing Wizard; the one-element array lets the
				// lambda hand the found one back.
				Arrays.stream(Window.getWindows()).filter(w -> w instanceof Wizard && w.isShowing()).forEach(w -> wizard[0] = (Wizard) w);
				return wizard[0] != null;
			}, "the wizard");

			// the sign-in service is not reached, so the wizard asks for a token
			click(wizard[0], "saas_migration.migration_dialog.sso_login_text.label");
			String paste = I18N.getGUILabel("saas_migration.migration_dialog.this_jwt_token.label");
			WindowDriver.waitFor(() -> showing(wizard[0], AbstractButton.class, paste) != null, "the token field");
			String expired = I18N.getGUILabel("saas_migration.migration_dialog.expired_token.label", "Token is not active");
			// Expired 100 seconds ago, so the wizard must refuse it with the expired-token label.
			String old = token(keys, -100);
			SwingUtilities.invokeAndWait(() -> showing(wizard[0], JTextArea.class, null).setText(old));
			click(wizard[0], "saas_migration.migration_dialog.this_jwt_token.label");
			WindowDriver.waitFor(() -> showing(wizard[0], JLabel.class, expired) != null, "the expired token refused");

			// The server now expects this token as the bearer; finally restores TOKEN for the
			// other tests.
			server.token = token(keys, 600);
			SwingUtilities.invokeAndWait(() -> showing(wizard[0], JTextArea.class, null).setText(server.token));
			click(wizard[0], "saas_migration.migration_dialog.this_jwt_token.label");
			// Each click first waits for its button, so starting and completing the migration run
			// in order.
			click(wizard[0], "saas_migration.migration_dialog.start_migration.label");
			click(wizard[0], "saas_migration.migration_dialog.complete.label");
			String done = I18N.getGUILabel("saas_migration.migration_dialog.migration_some_not.label");
			WindowDriver.waitFor(() -> showing(wizard[0], JLabel.class, done) != null, "the result");
			// The wizard names the new project after the source repository.
			assertEquals(source.getName(), server.projects.get(server.projects.size() - 1).get("displayName"));
			SwingUtilities.invokeAndWait(wizard[0]::dispose);
		} finally {
			server.token = CatalogServer.TOKEN;
			SwingUtilities.invokeAndWait(frame::dispose);
			SwingUtilities.invokeAndWait(() -> Thread.currentThread().setContextClassLoader(original));
		}
	}
}
