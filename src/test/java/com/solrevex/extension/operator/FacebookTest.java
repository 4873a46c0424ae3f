/*
 * Runs a loopback HTTP server that answers a fixed set of Graph API v3.2 paths and records every
 * request. The FB configurable is pointed at that server through a system property, and a
 * configurables file gives "cafe_page" an access token. Each test builds a process with one
 * facebook operator, runs it, then checks the recorded queries and the rows of the resulting
 * example set. The query list is shared static state, cleared in run() just before each process
 * starts.
 */
package com.solrevex.extension.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.config.ConfigurationManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The Facebook operators, created from the extension list and run in processes with an FB connection, against a
 * Graph API on loopback.
 */
class FacebookTest {

	/**
	 * Each request as "path?query", in arrival order.
	 */
	private static HttpServer server;
	private static File configurables;
	private static final List<String> queries = new ArrayList<>();

	/**
	 * Format arguments are the total reaction count and the like count; love is fixed at 1, haha
	 * at 2 and all other reactions at 0.
	 */
	private static final String REACTIONS = "\"reactions\":{\"summary\":{\"total_count\":%d}},\"like\":{\"summary\":{\"total_count\":%d}},"
			+ "\"love\":{\"summary\":{\"total_count\":1}},\"wow\":{\"summary\":{\"total_count\":0}},\"haha\":{\"summary\":{\"total_count\":2}},"
			+ "\"sad\":{\"summary\":{\"total_count\":0}},\"angry\":{\"summary\":{\"total_count\":0}},\"thankful\":{\"summary\":{\"total_count\":0}}";

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The request is recorded before the answer, so failed requests are listed too.
			queries.add(path + "?" + exchange.getRequestURI().getQuery());
			int status = 200;
			String body;
			// The search returns two pages unless the query starts with "q=broken", which falls
			// through to the 500 answer.
			if (path.equals("/v3.2/pages/search/") && !exchange.getRequestURI().getQuery().startsWith("q=broken")) {
				body = "{\"data\":[{\"id\":\"11\",\"name\":\"Red Cafe\"},{\"id\":\"12\",\"name\":\"Red Cafe Two\"}]}";
			} else if (path.equals("/v3.2/5_6")) {
				body = "{\"type\":\"status\",\"id\":\"5_6\",\"message\":\"Open today\",\"created_time\":\"2019-03-01T10:00:00+0000\","
						+ "\"shares\":{\"count\":3},\"link\":\"https://example.org/5/posts/6\"," + String.format(REACTIONS, 9, 6) + "}";
			} else if (path.equals("/v3.2/5_7")) {
				body = "{\"type\":\"video\",\"id\":\"5_7\",\"message\":\"Our kitchen\",\"created_time\":\"2019-03-02T10:00:00+0000\","
						+ "\"link\":\"https://example.org/5/videos/77/\"," + String.format(REACTIONS, 0, 0) + "}";
			} else if (path.equals("/v3.2/77")) {
				body = "{\"id\":\"77\"," + String.format(REACTIONS, 40, 30) + "}";
			} else {
				// Every other path, including the broken search, gets a 500 with a Graph-style
				// error body.
				status = 500;
				body = "{\"error\":{\"message\":\"An unknown error has occurred.\"}}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent, so the response is not chunked.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The base URL includes the version segment, so the recorded paths all begin with "/v3.2".
		System.setProperty(FBConfigurable.PROPERTY_GRAPH_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/v3.2");
		configurables = new File(FileSystemService.getUserSolreVexDir(), ConfigurationManager.CONFIGURABLES_FILE);
		configurables.getParentFile().mkdirs();
		// Stores the token under type FB and name "cafe_page", the only connection the tests can
		// resolve.
		Files.writeString(configurables.toPath(), "FB.cafe_page.access_token = token123\n");
	}

	@AfterAll
	static void stop() {
		System.clearProperty(FBConfigurable.PROPERTY_GRAPH_URL);
		configurables.delete();
		server.stop(0);
	}

	private static ExampleSet run(String key, String connection, String parameter, String value) throws Exception {
		Process process = new Process();
		// Creates the operator from its extension key, for example "facebook:find_pages".
		Operator operator = OperatorService.createOperator("facebook:" + key);
		operator.setParameter("facebook connection", connection);
		operator.setParameter(parameter, value);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		// The example set is wired to process result 1, so it is element 0 of the returned
		// container.
		operator.getOutputPorts().getPortByName("example set").connectTo(process.getRootOperator().getProcessResult(1));
		queries.clear();
		return (ExampleSet) process.run(new IOContainer()).getElementAt(0);
	}

	private static List<String> row(ExampleSet set, int index) {
		List<String> values = new ArrayList<>();
		// Values are collected in attribute order and rendered as strings; a missing value renders
		// as "".
		set.getAttributes().forEach(a -> values.add(set.getExample(index).getValueAsString(a)));
		return values;
	}

	@Test
	void initPluginRegistersTheConnectionType() throws Exception {
		FBConfigurable connection = (FBConfigurable) ConfigurationManager.getInstance().lookup("FB", "cafe_page", null);
		assertEquals("token123", connection.getParameter("access_token"));
	}

	@Test
	void findPagesListsThePagesFound() throws Exception {
		ExampleSet pages = run("find_pages", "cafe_page", "query string", " red cafe ");
		// The query string is trimmed, its inner space is encoded as "+", and the token is
		// appended.
		assertEquals(List.of("/v3.2/pages/search/?q=red+cafe&access_token=token123"), queries);
		assertEquals(2, pages.size());
		assertEquals(List.of("11", "Red Cafe"), row(pages, 0));
		assertEquals(List.of("12", "Red Cafe Two"), row(pages, 1));
	}

	@Test
	void findReactionsGivesTheRowOfAPost() throws Exception {
		ExampleSet post = run("find_reactions", "cafe_page", "post id", "5_6");
		assertEquals(1, queries.size());
		assertTrue(queries.get(0).startsWith("/v3.2/5_6?fields=type,id,created_time,message,shares,link,reactions.summary(total_count),"
				+ "reactions.type(LIKE).summary(total_count).limit(0).as(like),"), queries.get(0));
		assertTrue(queries.get(0).endsWith(".as(thankful)&access_token=token123"), queries.get(0));
		// Columns in order: id, message, created time, shares, total reactions, then like, love,
		// wow, haha, sad, angry and thankful, then the link.
		assertEquals(List.of("5_6", "Open today", "2019-03-01T10:00:00+0000", "3", "9", "6", "1", "0", "2", "0", "0", "0",
				"https://example.org/5/posts/6"), row(post, 0));
	}

	@Test
	void findReactionsFollowsAVideoPostToItsVideo() throws Exception {
		ExampleSet post = run("find_reactions", "cafe_page", "post id", "5_7");
		// Compares only the paths: the post request comes first, then the request for its video.
		assertEquals(List.of("/v3.2/5_7", "/v3.2/77"), queries.stream().map(q -> q.substring(0, q.indexOf('?'))).toList());
		// no shares: an empty value; the reactions are the video's
		assertEquals(List.of("5_7", "Our kitchen", "2019-03-02T10:00:00+0000", "", "40", "30", "1", "0", "2", "0", "0", "0",
				"https://example.org/5/videos/77/"), row(post, 0));
	}

	@Test
	void serverErrorsAndUnknownConnectionsAreOperatorErrors() {
		// The "broken" search gets a 500 from the server, which the operator reports as a failed
		// page search.
		OperatorException pages = assertThrows(OperatorException.class, () -> run("find_pages", "cafe_page", "query string", "broken"));
		assertTrue(pages.getMessage().startsWith("The pages cannot be found"), pages.getMessage());
		// "other_page" has no entry in the configurables file.
		assertThrows(OperatorException.class, () -> run("find_pages", "other_page", "query string", "red"));
		OperatorException post = assertThrows(OperatorException.class, () -> run("find_reactions", "cafe_page", "post id", "5_8"));
		assertTrue(post.getMessage().contains("The Graph API answered 500"), post.getMessage());
		OperatorException connection = assertThrows(OperatorException.class, () -> run("find_reactions", "other_page", "post id", "5_6"));
		assertTrue(connection.getMessage().contains("No FB configurable named 'other_page'"), connection.getMessage());
	}
}
