/*
 * Runs the extension's operators, templates and connection handlers against a single plain-HTTP
 * loopback server that fakes token and node REST endpoints, a GraphQL query endpoint and a PBS
 * GraphQL endpoint. start starts the server, writes five connection files into a temporary
 * repository folder, sets the repositories property, and only then starts the launcher so the
 * repository finds them. Tests build an operator with create, run it alone in a process with run,
 * and flatten its example set with rows. answer logs every request in requests and counts status
 * polls per action path in statusCalls; both live for the whole class, so poll counts depend on
 * each test using its own action ids.
 */
package com.solrevex.extension.navops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.util.Belt;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.extension.navops.connection.PBSGraphQLConnHandler;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.template.TemplateManager;
import com.solrevex.tools.Ontology;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Navops operators from the extension list against a loopback Navops server (REST and GraphQL) and PBS GraphQL
 * endpoint; the connections are stored in a repository folder.
 */
class NavopsTest {

	/**
	 * JUnit fills this before start; it holds the repository tree with the connection files.
	 */
	@TempDir
	static Path dir;

	static HttpServer server;
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Never reset: an action path answers running on its first poll and completed from its second
	 * on, across all tests.
	 */
	static final Map<String, AtomicInteger> statusCalls = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port; the URL written into the connection files is built from the
		// port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", NavopsTest::answer);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The folder names match the repository location that connection reads from.
		Path connections = Files.createDirectories(dir.resolve("repositories/Local Repository/Connections"));
		// Each file holds a type, a URL and an API key; bad carries a key the token endpoint
		// refuses.
		Files.writeString(connections.resolve("navops.conninfo"), "type=navops_conn:navops-conn\nbasic.url=" + url + "\nbasic.apikey=key-1\n");
		Files.writeString(connections.resolve("bad.conninfo"), "type=navops_conn:navops-conn\nbasic.url=" + url + "\nbasic.apikey=wrong\n");
		// The PBS files point at /pbs; badpbs has a key that endpoint refuses, and downpbs points
		// at a path that always answers 500.
		Files.writeString(connections.resolve("pbs.conninfo"), "type=navops_conn:pbs-graphql-conn\nbasic.url=" + url + "/pbs\nbasic.apikey=pbs-key\n");
		Files.writeString(connections.resolve("badpbs.conninfo"), "type=navops_conn:pbs-graphql-conn\nbasic.url=" + url + "/pbs\nbasic.apikey=x\n");
		Files.writeString(connections.resolve("downpbs.conninfo"), "type=navops_conn:pbs-graphql-conn\nbasic.url=" + url + "/pbs-down\nbasic.apikey=pbs-key\n");
		// Set before Launcher.start so the repository manager opens this folder.
		System.setProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER, dir.resolve("repositories").toString());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		// The property is JVM-wide, so it is cleared for later test classes.
		System.clearProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		// The body is read in full so it can be logged before answering.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Log entries look like "POST /api/v1/node-request {...}", which is the form the tests
		// match with startsWith.
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 200;
		String answer;
		// Only key-1 in X-Api-Key gets the token tok; any other key gets 401 and an empty object.
		if (path.equals("/api/v1/token")) {
			boolean good = "key-1".equals(exchange.getRequestHeaders().getFirst("X-Api-Key"));
			status = good ? 200 : 401;
			answer = good ? "{\"object\":\"tok\"}" : "{}";
		} else if (path.equals("/pbs")) {
			// PBS takes its API key directly as the bearer token, with no token exchange.
			status = "Bearer pbs-key".equals(auth) ? 200 : 401;
			answer = "{\"data\":{\"jobs\":{\"edges\":[{\"node\":{\"jobId\":\"7\",\"name\":\"sim\",\"queue\":{\"name\":\"q1\"}}}]}}}";
		} else if (path.equals("/pbs-down")) {
			status = 500;
			answer = "{}";
		} else if (!"Bearer tok".equals(auth)) {
			status = 401;
			answer = "{}";
		} else if (path.equals("/api/v1/node-classes/nc1")) {
			// Node class nc1 has two pages: a query containing page=1& gets small with nested
			// memory, any other query gets large without memory, so both rows appear only if the
			// operator follows total_pages.
			answer = query.contains("page=1&") ? "{\"total_pages\":2,\"object\":{\"_status\":{\"instance_types\":["
					+ "{\"_meta\":{\"name\":\"small\"},\"vcpus\":2,\"memory\":{\"gb\":4}}]}}}"
					: "{\"total_pages\":2,\"object\":{\"_status\":{\"instance_types\":[{\"_meta\":{\"name\":\"large\"},\"vcpus\":8}]}}}";
		} else if (path.equals("/api/v1/node-classes/nc2")) {
			// Single page; gpu's vcpus is null so that its cell comes out missing.
			answer = "{\"object\":{\"_status\":{\"instance_types\":[{\"_meta\":{\"name\":\"small\"},\"vcpus\":2},"
					+ "{\"_meta\":{\"name\":\"gpu\"},\"vcpus\":null}]}}}";
		} else if (path.equals("/api/v1/node-request")) {
			answer = "{\"request_id\":\"r1\",\"trace_id\":\"t1\",\"action\":\"a1\"}";
		} else if (path.equals("/api/v1/node-release")) {
			answer = "{\"request_id\":\"r2\",\"trace_id\":\"t2\",\"action\":\"a2\"}";
		} else if (path.equals("/api/v1/node-request/actions/slow")) {
			// answers only after the client's timeout
			try {
				// Three seconds, longer than the one-second timeout set by
				// actionStatusRequestEndsAtTheTimeout.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the catch would otherwise swallow.
				Thread.currentThread().interrupt();
			}
			answer = "{\"status\":\"running\"}";
		} else if (path.startsWith("/api/v1/node-request/actions/")) {
			// each action runs until its second status request
			int calls = statusCalls.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			answer = calls < 2 ? "{\"status\":\"running\"}" : "{\"status\":\"completed\",\"result\":{\"x\":{\"nodes\":["
					+ "{\"_meta\":{\"uid\":\"n1\",\"name\":\"node-1\"},\"_status\":{\"state\":\"UP\"}},"
					+ "{\"_meta\":{\"uid\":\"n2\",\"name\":\"node-2\"},\"_status\":{\"state\":\"UP\"}}]}}}";
		} else if (path.equals("/graphql-api/query")) {
			// A request whose variables have after equal to c1, the first page's endCursor, gets
			// the second page; hasNextPage is true only on the first page, so paging stops after
			// two requests.
			boolean second = new JSONObject(body).optJSONObject("variables") != null
					&& "c1".equals(new JSONObject(body).getJSONObject("variables").optString("after"));
			answer = "{\"data\":{\"inventoryNodes\":{\"edges\":[{\"node\":{\"_meta\":{\"uid\":\"" + (second ? "n2" : "n1")
					+ "\",\"related\":{\"cluster_uid\":\"cl1\"}},\"hostname\":\"h" + (second ? 2 : 1) + "\",\"_status\":{\"state\":\"UP\"}}}],"
					+ "\"pageInfo\":{\"endCursor\":\"c1\",\"hasNextPage\":" + !second + "}}}}";
		} else {
			// Any other path gets 404.
			status = 404;
			answer = "{}";
		}
		LoopbackServers.send(exchange, status, answer);
	}

	static ConnectionInformation connection(String name) throws Exception {
		// Looks the connection up by file name in the repository's Connections folder.
		return ((ConnectionEntry) new RepositoryLocation("//Local Repository/Connections/" + name).locateEntry()).getConnectionInformation();
	}

	/**
	 * Parameters come as name and value pairs, so their count must be even.
	 */
	static Operator create(String key, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator("navops:" + key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/** Runs the operator in a process, its input ports fed (port name, object) in turn, and returns its example set. */
	static ExampleSet run(Operator operator, Object... inputs) throws Exception {
		// A fresh process holding only this operator, so the result is its output alone.
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		List<IOObject> objects = new ArrayList<>();
		for (int i = 0; i < inputs.length; i += 2) {
			// Pair 1 is wired to process input 1, pair 2 to input 2, in the same order as the
			// IOContainer objects.
			process.getRootOperator().getProcessInput(i / 2 + 1).connectTo(operator.getInputPorts().getPortByName((String) inputs[i]));
			objects.add((IOObject) inputs[i + 1]);
		}
		operator.getOutputPorts().getPortByName("example set").connectTo(process.getRootOperator().getProcessResult(1));
		// The example set port goes to process result 1, which arrives as element 0 of the result
		// container.
		return (ExampleSet) process.run(new IOContainer(objects.toArray(new IOObject[0]))).getElementAt(0);
	}

	static ConnectionInformationContainerIOObject navops() throws Exception {
		return new ConnectionInformationContainerIOObject(connection("navops"));
	}

	/**
	 * One string per example, with name=value cells joined by commas in attribute order; missing
	 * values print as a question mark.
	 */
	static List<String> rows(ExampleSet set) {
		List<String> rows = new ArrayList<>();
		for (Example example : set) {
			List<String> values = new ArrayList<>();
			for (Attribute attribute : set.getAttributes()) {
				values.add(attribute.getName() + "=" + example.getValueAsString(attribute));
			}
			rows.add(String.join(",", values));
		}
		return rows;
	}

	/**
	 * Every column is nominal, so numbers such as 2.0 are stored as their text mapping; each row
	 * must be as long as names.
	 */
	static ExampleSet table(String[] names, String[]... rows) {
		List<Attribute> attributes = new ArrayList<>();
		for (String name : names) {
			attributes.add(AttributeFactory.createAttribute(name, Ontology.NOMINAL));
		}
		var builder = ExampleSets.from(attributes);
		for (String[] row : rows) {
			double[] values = new double[row.length];
			for (int i = 0; i < row.length; i++) {
				values[i] = attributes.get(i).getMapping().mapString(row[i]);
			}
			builder.addRow(values);
		}
		return builder.build();
	}

	@Test
	void startRegistersHandlersAndTemplates() {
		// Identity rather than equality: the registry must hold the handlers' singleton instances.
		assertTrue(ConnectionHandlerRegistry.getInstance().getHandler("navops_conn:navops-conn") == NavopsConnHandler.INSTANCE);
		assertTrue(ConnectionHandlerRegistry.getInstance().getHandler("navops_conn:pbs-graphql-conn") == PBSGraphQLConnHandler.INSTANCE);
		// Sorted so the order in which templates were registered does not matter.
		assertEquals(List.of("navops", "req_rel_resource"), TemplateManager.INSTANCE.getTemplates().keySet().stream().sorted().toList());
	}

	@Test
	void instanceTypesOfAllPages() throws Exception {
		// Both nc1 pages are fetched; the second has no memory, so its memory_gb cell is missing.
		ExampleSet set = run(create("get_instance_types", "node class uid", "nc1"), "connection", navops());
		// nested values (memory.gb) in columns of their own, in any order
		assertEquals(List.of("instance_type=small,memory_gb=4,vcpus=2", "instance_type=large,memory_gb=?,vcpus=8"),
				rows(set).stream().map(r -> String.join(",", new java.util.TreeSet<>(List.of(r.split(","))))).toList());
	}

	@Test
	void instanceTypeWithANullNumber() throws Exception {
		// No nc2 row has memory, so there is no memory column at all.
		assertEquals(List.of("instance_type=small,vcpus=2", "instance_type=gpu,vcpus=?"),
				rows(run(create("get_instance_types", "node class uid", "nc2"), "connection", navops())));
	}

	@Test
	void requestWithoutTheOptionalColumns() throws Exception {
		// Without count and instance_type the request body holds only the three uids.
		ExampleSet request = table(new String[] { "node_class_uid", "cluster_uid", "node_config_uid" }, new String[] { "nc1", "cl2", "cfg1" });
		assertEquals(List.of("request_id=r1,trace_id=t1,action_id=a1"),
				rows(run(create("resource_request"), "connection", navops(), "parameter input", request)));
		// similar compares the JSON objects regardless of key order.
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /api/v1/node-request {") && new JSONObject(r.substring(r.indexOf('{')))
				.similar(new JSONObject("{\"object\":{\"node_class_uid\":\"nc1\",\"cluster_uid\":\"cl2\",\"node_config_uid\":\"cfg1\"}}"))),
				requests.toString());
	}

	@Test
	void requestTemplateRequestsWaitsAndReleasesTheNodes() throws Exception {
		// The template's Status operators poll every second, which keeps the run short.
		Process process = TemplateManager.INSTANCE.createProcess("req_rel_resource");
		process.getRootOperator().getSubprocess(0).getOperators().stream().filter(o -> o.getName().equals("Status"))
				.forEach(o -> o.setParameter("poll_interval_seconds", "1"));
		// The nominal text 2.0 has to arrive as the integer 2, and instance_type as an object with
		// a uid.
		ExampleSet request = table(new String[] { "node_class_uid", "cluster_uid", "node_config_uid", "count", "instance_type" },
				new String[] { "nc1", "cl1", "cfg1", "2.0", "small" });
		ExampleSet released = (ExampleSet) process.run(new IOContainer(request)).getElementAt(0);

		assertEquals(List.of("request_id=r2,trace_id=t2,action_id=a2"), rows(released));
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /api/v1/node-request {") && new JSONObject(r.substring(r.indexOf('{')))
				.similar(new JSONObject("{\"object\":{\"node_class_uid\":\"nc1\",\"cluster_uid\":\"cl1\",\"node_config_uid\":\"cfg1\","
						+ "\"count\":2,\"instance_type\":{\"uid\":\"small\"}}}"))), requests.toString());
		// the status loop stops at the completed answer; the nodes are asked for once more
		assertEquals(3, statusCalls.get("/api/v1/node-request/actions/a1").get());
		// The release body lists the uids n1 and n2 from the completed answer, in that order.
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /api/v1/node-release {\"object\":{\"node_uids\":[\"n1\",\"n2\"]}}")), requests.toString());
	}

	@Test
	void actionStatusWithoutLoopAndNodesOfAnAction() throws Exception {
		ExampleSet ids = table(new String[] { "action_id" }, new String[] { "b1" });
		// With looping off there is one poll, the first for b1, so the status is running and the
		// error is empty.
		assertEquals(List.of("action_id=b1,status=running,error="),
				rows(run(create("get_action_status", "loop_until_completed", "false"), "connection", navops(), "action ids", ids)));
		// This is the second poll for b1, so it gets the completed answer and one row per node, n1
		// and n2.
		assertEquals(List.of("action_id=b1,node_uid=n1,node_name=node-1,node_state=UP", "action_id=b1,node_uid=n2,node_name=node-2,node_state=UP"),
				rows(run(create("get_nodes_from_action_id"), "connection", navops(), "action ids", ids)));
	}

	@Test
	void actionStatusRequestEndsAtTheTimeout() throws Exception {
		ExampleSet ids = table(new String[] { "action_id" }, new String[] { "slow" });
		// A one-second timeout against a three-second reply means the row records ERROR instead of
		// a status.
		List<String> rows = rows(run(create("get_action_status", "timeout_seconds", "1"), "connection", navops(), "action ids", ids));
		assertTrue(rows.get(0).startsWith("action_id=slow,status=ERROR,"), rows.toString());
	}

	@Test
	void inventoryAndGraphqlQueries() throws Exception {
		// The region filter goes out as a region_in variable; both cursor pages are fetched,
		// giving nodes n1 and n2.
		ExampleSet nodes = run(create("inventory_node_query", "region", "eu"), "connection", navops());
		assertEquals(List.of("_status.state=UP,cluster_uid=cl1,hostname=h1,node_uid=n1", "_status.state=UP,cluster_uid=cl1,hostname=h2,node_uid=n2"), rows(nodes));
		assertTrue(requests.stream().anyMatch(r -> r.contains("\"region_in\":\"eu\"")));
		ExampleSet free = run(create("query_graphql", "graphql_query", "{ inventoryNodes { edges { node { hostname } } } }"), "connection", navops());
		assertEquals("h1", free.getExample(0).getValueAsString(free.getAttributes().get("hostname")));
		// The nested queue name becomes a dotted column name, queue.name.
		ExampleSet jobs = run(create("query_pbs_graphql", "graphql_query", "{ jobs { edges { node { jobId name } } } }"), "connection",
				new ConnectionInformationContainerIOObject(connection("pbs")));
		assertEquals(List.of("jobId=7,name=sim,queue.name=q1"), rows(jobs));
	}

	@Test
	void nodesNeededPerInstanceType() throws Exception {
		// The job totals come to 6 plus 4, which is 10 slots, and 16 plus 16, which is 32 memory;
		// they are set against each type's nb_cpu and ram_size.
		IOTable jobs = new IOTable(Builders.newTableBuilder(2).addReal("slots", i -> i == 0 ? 6 : 4).addReal("memory", i -> 16)
				.build(Belt.defaultContext()));
		IOTable types = new IOTable(Builders.newTableBuilder(2).addNominal("instance_type", i -> i == 0 ? "small" : "large")
				.addReal("nb_cpu", i -> i == 0 ? 2 : 16).addReal("ram_size", i -> i == 0 ? 8 : 64).build(Belt.defaultContext()));
		// 10 slots and 32 memory: small needs max(5, 4), large max(1, 1)
		assertEquals(List.of("instance_type=small,max_node_count=5", "instance_type=large,max_node_count=1"),
				rows(run(create("get_min_required_instance_type"), "job set", jobs, "it set", types)));
	}

	@Test
	void connectionTestsPassAndFailWithoutPrinting() throws Exception {
		// System.out is swapped for a buffer and restored in finally, even when an assertion
		// fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(TestResult.Type.SUCCESS, NavopsConnHandler.INSTANCE.test(new TestExecutionContext<>(connection("navops"))).getType());
			assertEquals(TestResult.Type.FAILURE, NavopsConnHandler.INSTANCE.test(new TestExecutionContext<>(connection("bad"))).getType());
		} finally {
			System.setOut(out);
		}
		// A connection test must print nothing, whether it passes or fails.
		assertEquals("", printed.toString());
		assertEquals(TestResult.Type.SUCCESS, PBSGraphQLConnHandler.INSTANCE.test(new TestExecutionContext<>(connection("pbs"))).getType());
		// A refused key (401) and a server error (500) must both come out as failure.
		assertEquals(TestResult.Type.FAILURE, PBSGraphQLConnHandler.INSTANCE.test(new TestExecutionContext<>(connection("badpbs"))).getType());
		assertEquals(TestResult.Type.FAILURE, PBSGraphQLConnHandler.INSTANCE.test(new TestExecutionContext<>(connection("downpbs"))).getType());
	}

	@Test
	void connectionDialogsOpen() throws Exception {
		// Registers the GUI providers that connectionDialogsOpen then looks up by type.
		PluginInitNavops.initGui(null);
		for (String type : List.of(NavopsConnHandler.NAVOPS_FULL_TYPE, PBSGraphQLConnHandler.PBS_FULL_TYPE)) {
			// A fresh connection of each type, named new, with nothing filled in.
			ConnectionInformation fresh = ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation("new");
			JDialog[] dialog = new JDialog[1];
			// Built on the event thread and disposed there after the check that it has content.
			SwingUtilities.invokeAndWait(() -> dialog[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(null, fresh, null, true).createDialog());
			assertTrue(dialog[0].getContentPane().getComponentCount() > 0);
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}
}
