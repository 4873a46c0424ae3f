package com.solrevex.extension.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.remote.gui.versioning.backend.HistoryEntry;
import com.solrevex.extension.remote.keycloak.ProjectUrlInfo;
import com.solrevex.extension.remote.keycloak.jwt.KCJwtClaim;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.rest.DefaultRESTRepository;
import com.solrevex.git.FileChanges;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitUser;
import com.solrevex.repository.ConnectionListener;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.sun.net.httpserver.HttpServer;

/**
 * The remote repository part against a loopback server that serves a read-only REST repository under
 * api/rest/[public/]resources/: a folder answers with a JSON array of its entries, a process with its XML. Each
 * request's Authorization header is kept.
 */
class RemoteRepositoryTest {

	private static final String ROOT = "/api/rest/public/resources/edu/9.10/training/";
	private static final Map<String, String> RESOURCES = Map.of(
			ROOT, "[{\"name\":\"Basics\",\"type\":\"folder\"},{\"name\":\"Intro\",\"type\":\"process\"}]",
			ROOT + "Basics/", "[{\"name\":\"Golf\",\"type\":\"data\"}]",
			ROOT + "Intro/", "<process version=\"1.0\"/>",
			"/api/rest/resources/team/", "[]");

	private static final List<String> AUTHORIZATIONS = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static URL base;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			AUTHORIZATIONS.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			String body = RESOURCES.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		// a path on the base URL is dropped: only protocol, host and port count
		base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ignored");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/** An education repository as the init builds it (anonymous, with its prefix) connects and lists its entries. */
	@Test
	void educationRepositoryListsItsEntries() throws Exception {
		DefaultRESTRepository repository = new DefaultRESTRepository("Training", base, " edu/9.10/training ", true);
		List<ConnectionRepository> connected = new CopyOnWriteArrayList<>();
		repository.addConnectionListener(new ConnectionListener() {

			@Override
			public void connectionEstablished(ConnectionRepository connectedRepository) {
				connected.add(connectedRepository);
			}

			@Override
			public void connectionLost(ConnectionRepository lostRepository) {
				// not called here
			}
		});
		AUTHORIZATIONS.clear();
		assertTrue(repository.isReachable());
		assertTrue(repository.connect());
		assertEquals(List.of(repository), connected);
		assertEquals("connected", repository.getState());

		Folder basics = repository.getSubfolders().get(0);
		assertEquals("Basics", basics.getName());
		assertEquals(List.of("Golf"), basics.getDataEntries().stream().map(DataEntry::getName).toList());
		ProcessEntry intro = (ProcessEntry) repository.getDataEntries().get(0);
		assertEquals("/Intro", intro.getPath());
		assertEquals("<process version=\"1.0\"/>", intro.retrieveXML());
		assertTrue(AUTHORIZATIONS.stream().allMatch("null"::equals), AUTHORIZATIONS.toString());
	}

	/** A repository with an account sends basic authentication; a token in the system property takes precedence. */
	@Test
	void signedInRepositorySendsTokenBeforeCredentials() throws Exception {
		DefaultRESTRepository repository = new DefaultRESTRepository("Team", base, "team", false);
		repository.setCredentials("ann", "secret".toCharArray());
		AUTHORIZATIONS.clear();
		repository.refresh();
		assertEquals("Basic YW5uOnNlY3JldA==", AUTHORIZATIONS.get(0));

		String token = "a".repeat(61);
		System.setProperty("com.solrevex.auth.jwt.token", token);
		try {
			repository.refresh();
		} finally {
			System.clearProperty("com.solrevex.auth.jwt.token");
		}
		assertEquals("Bearer " + token, AUTHORIZATIONS.get(1));
	}

	/** A prefix that the server does not serve: not reachable, no connection, and reading fails. */
	@Test
	void unknownRepositoryDoesNotConnect() {
		DefaultRESTRepository repository = new DefaultRESTRepository("Community", base, "edu/9.10/community", true);
		assertFalse(repository.isReachable());
		assertFalse(repository.connect());
		assertEquals("disconnected", repository.getState());
		RepositoryException error = assertThrows(RepositoryException.class, repository::getSubfolders);
		assertTrue(error.getMessage().contains("404"), error.getMessage());
	}

	/**
	 * Sign-ins are kept per server and project: a project's configuration made from its key gives the same key back,
	 * a server's likewise; the front end is on its own port where the server names one.
	 */
	@Test
	void configurationsKeepTheirSignInKey() throws Exception {
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		ProjectUrlInfo project = new ProjectUrlInfo(address, "churn");
		SolreVexServerConfiguration config = SolreVexServerConfiguration.configFromProjectUrlInfo(project);
		assertEquals("churn", assertInstanceOf(SolreVexProjectConfiguration.class, config).getProject());
		assertEquals(project, SolreVexServerConfiguration.projectUrlInfoFromConfig(config.copy()));
		ProjectUrlInfo serverOnly = new ProjectUrlInfo(address, null);
		assertEquals(serverOnly, SolreVexServerConfiguration.projectUrlInfoFromConfig(
				SolreVexServerConfiguration.configFromProjectUrlInfo(serverOnly)));
		assertEquals(SolreVexServerConfiguration.DEFAULT_FRONTEND_PORT, config.getFrontEndUrl().getPort());
	}

	/** The server's sign-in token as the client reads it: the user by its preferred name, admin by realm role. */
	@Test
	void signInTokenClaims() throws Exception {
		KCJwtClaim claim = new ObjectMapper().readValue("{\"sub\":\"f3a1\",\"preferred_username\":\"ann\","
				+ "\"realm_access\":{\"roles\":[\"aihub:admin\"]},\"groups\":[\"team\",null],\"extra\":1}", KCJwtClaim.class);
		assertEquals("ann", claim.getSub());
		assertTrue(claim.isAdmin());
		assertEquals(List.of("team"), claim.getGrp());
		assertFalse(new ObjectMapper().readValue("{\"preferred_username\":\"bob\"}", KCJwtClaim.class).isAdmin());
	}

	/** A commit as the history page gets it: author, hash, message, time and each changed file by kind. */
	@Test
	void historyEntryForThePage() throws Exception {
		GitCommit commit = new GitCommit("9f2c", "Churn model", new GitUser("ann", "ann@example.org", new Date(5000)));
		FileChanges changes = new FileChanges(List.of(Path.of("processes", "new.rmp")),
				List.of(new FileChanges.PathPair(Path.of("a.rmp"), Path.of("copy.rmp"))),
				List.of(new FileChanges.PathPair(Path.of("old.rmp"), Path.of("data", "moved.rmp"))),
				List.of(Path.of("m.rmp")), List.of(Path.of("gone.rmp")));
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(mapper.readTree("{\"user\":\"ann\",\"hash\":\"9f2c\",\"message\":\"Churn model\",\"date\":5000,\"files\":["
				+ "{\"name\":\"new.rmp\",\"newLocation\":\"processes/new.rmp\",\"type\":\"ADD\"},"
				+ "{\"name\":\"copy.rmp\",\"newLocation\":\"copy.rmp\",\"type\":\"ADD\"},"
				+ "{\"name\":\"moved.rmp\",\"oldLocation\":\"old.rmp\",\"newLocation\":\"data/moved.rmp\",\"type\":\"RENAME\"},"
				+ "{\"name\":\"m.rmp\",\"newLocation\":\"m.rmp\",\"type\":\"MODIFY\"},"
				+ "{\"name\":\"gone.rmp\",\"oldLocation\":\"gone.rmp\",\"type\":\"DELETE\"}]}"),
				mapper.readTree(mapper.writeValueAsString(new HistoryEntry(commit, changes))));
	}

	/** A commit without an author is shown as by "unknown", without a time. */
	@Test
	void historyEntryOfACommitWithoutAuthor() throws Exception {
		GitCommit commit = new GitCommit("7b1e", "Import", null);
		FileChanges none = new FileChanges(List.of(), List.of(), List.of(), List.of(), List.of());
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(mapper.readTree("{\"user\":\"unknown\",\"hash\":\"7b1e\",\"message\":\"Import\",\"date\":null,\"files\":[]}"),
				mapper.readTree(mapper.writeValueAsString(new HistoryEntry(commit, none))));
	}
}
