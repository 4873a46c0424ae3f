/*
 * Runs each optimization operator in two steps: a one-operator process built by operator() must
 * fail with error 150, and the operator's solve method is then called directly on the inputs that
 * run delivered. A loopback HTTP server, started once for the class, records every request in
 * posted and answers each with a fixed JSON reply. The solver URL property points the solver
 * operators at that server. Tests that check a request clear posted first, so the single entry
 * afterwards belongs to that solve call. The travelling salesman and transportation tests check
 * the operators' own text and table output instead of a request.
 */
package com.solrevex.extension.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.resource.ResourceRepository;
import com.sun.net.httpserver.HttpServer;

/**
 * The optimization operators, created from the extension list and run in processes. Without a licence each refuses;
 * its job is then run from behind the check on the inputs the refused run left, the solver operators against a solver
 * on loopback. The inputs are the extension's sample data.
 */
class OptimizationTest {

	/**
	 * Shared by every test; it is bound to port 0 in start(), so the system picks a free loopback
	 * port, and it is stopped in stop().
	 */
	private static HttpServer server;
	/**
	 * Each entry is "METHOD path body", added by the server handler; solve() takes it apart with
	 * split(" ", 3), and callers clear the list before the call they check.
	 */
	private static final List<String> posted = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Starts the platform once for the class, in command-line mode, before any operator is
		// created from its key or any sample is read.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One context on the root path catches every request, whatever path a solver posts to.
		server.createContext("/", exchange -> {
			// Method, path and the whole UTF-8 body are recorded before replying, so a test can
			// inspect what was sent even when it ignores the reply.
			posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The reply echoes the request path; for example, a post to /knapsack gets
			// {"status":"OPTIMAL","solved":"/knapsack"}, which solve() compares with the
			// operator's output.
			byte[] body = ("{\"status\":\"OPTIMAL\",\"solved\":\"" + exchange.getRequestURI().getPath() + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as a fixed content length, so the stream must carry
			// exactly that many bytes, which the single write does.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The URL carries the port actually bound, read back from the server because port 0 was
		// requested.
		System.setProperty(OptimizationSolver.PROPERTY_SOLVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		// The property is cleared before the server stops; stop(0) ends it without waiting for
		// open exchanges.
		System.clearProperty(OptimizationSolver.PROPERTY_SOLVER_URL);
		server.stop(0);
	}

	private static ExampleSet sample(String name) throws Exception {
		// The cast assumes the repository under this name is a ResourceRepository. Its entries are
		// read as files through their URIs, so each resource must resolve to a file URI, or new
		// File throws.
		ResourceRepository samples = (ResourceRepository) RepositoryManager.getInstance(null).getRepository("Optimization Sample data");
		return Launcher.readCsv(new File(samples.getResource(name).toURI()));
	}

	/** A process of the one operator, its input ports fed from the process inputs in order. */
	private static Operator operator(String key, String[] inputPorts, String... parameters) throws Exception {
		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		Operator operator = OperatorService.createOperator("optimization:" + key);
		// Parameters come as key, value pairs; an odd count makes parameters[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		main.addOperator(operator);
		for (int i = 0; i < inputPorts.length; i++) {
			// Process input i + 1 feeds the port named at index i; for transportation, input 1
			// goes to example set1 and input 3 to example set3.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByName(inputPorts[i]));
		}
		// Only output port 0 is wired, to result 1; output() reads this same port after solve.
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		return operator;
	}

	/** Runs the operator's process, which the licence check refuses, and leaves the inputs on the operator's ports. */
	private static void assertRefused(Operator operator, IOObject... inputs) {
		// The inputs go into one IOContainer in the same order as the port names given to
		// operator().
		UserError error = assertThrows(UserError.class, () -> operator.getProcess().run(new IOContainer(inputs)));
		// Any other code, or a run that succeeds, fails the test here, before solve is ever
		// called.
		assertEquals(150, error.getCode());
		assertEquals("License Check Required", error.getArguments()[0]);
	}

	private static IOObject output(Operator operator) {
		// Null when solve delivered nothing, which anUnreachableSolverFailsTheSolverOperators
		// requires after a failed post.
		return operator.getOutputPorts().getPortByIndex(0).getAnyDataOrNull();
	}

	/**
	 * Pairs up alternating arguments into rows and encodes them as a list-parameter string.
	 * list("x", "3", "y", "5") gives rows [x, 3] and [y, 5], which come back in order as the
	 * varcoef entries of the posted JSON.
	 */
	private static String list(String... keyValues) {
		List<String[]> list = new ArrayList<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			list.add(new String[] { keyValues[i], keyValues[i + 1] });
		}
		return ParameterTypeList.transformList2String(list);
	}

	/**
	 * Port name shared by the travelling salesman, max flow, linear and mixed integer operators.
	 */
	private static final String[] ONE_INPUT = { "example set" };

	@Test
	void travellingSalesmanGivesTheGreedyPath() throws Exception {
		// Four nodes, numbered 0 to 3 in the expected path.
		Operator tsp = operator("travelling_salesman", ONE_INPUT, "No. of Nodes", "4");
		assertRefused(tsp, sample("travelling_salesman_costs.csv"));

		((Travelling_Salesman) tsp).solve();
		// from 0 the nearest is 1 (10), from 1 then 3 (25), from 3 then 2 (30)
		assertEquals("\n0->1->3->2\n\nThe optimized cost:\t65.0\n\n", output(tsp).toString());
	}

	/** An example set of the CSV text. */
	private static ExampleSet table(String csv) throws Exception {
		// Each call makes a fresh temp file, removed when the JVM exits; writeString returns its
		// path, so the CSV is read back from the same file.
		File file = File.createTempFile("optimization", ".csv");
		file.deleteOnExit();
		return Launcher.readCsv(Files.writeString(file.toPath(), csv).toFile());
	}

	@Test
	void travellingSalesmanTakesEdgesOfCostOne() throws Exception {
		Operator tsp = operator("travelling_salesman", ONE_INPUT, "No. of Nodes", "3");
		// Row i holds the costs from node i. From 0 the cheapest is node 1 at cost 1, and from 1
		// the only node left is 2, also at cost 1.
		assertRefused(tsp, table("n0,n1,n2\n0,1,5\n1,0,1\n5,1,0\n"));

		((Travelling_Salesman) tsp).solve();
		// The cost is 1 + 1 = 2.0; the 5 between nodes 0 and 2 never enters, as the path ends at 2
		// without returning to 0.
		assertEquals("\n0->1->2\n\nThe optimized cost:\t2.0\n\n", output(tsp).toString());
	}

	@Test
	void transportationProblemGivesTheLeastCostAllocations() throws Exception {
		// The three ports take supply, demand and costs in that order; the key "Total Sources " is
		// used with its trailing space as it stands.
		Operator transport = operator("transportation_problem", new String[] { "example set1", "example set2", "example set3" },
				"Total Sources ", "3", "Total Destinations", "3");
		assertRefused(transport, sample("transportation_supply.csv"), sample("transportation_demand.csv"),
				sample("transportation_costs.csv"));

		((TransportationProblemMain) transport).solve();
		// The result has one row per allocation, then a final row holding "765 " with no route.
		ExampleSet result = (ExampleSet) output(transport);
		List<String> rows = new ArrayList<>();
		// Reads the "Least Cost Rule" text of every row in order; the row count is not fixed
		// beforehand, so a missing or extra allocation changes the list.
		for (int i = 0; i < result.size(); i++) {
			rows.add(result.getExample(i).getValueAsString(result.getAttributes().get("Least Cost Rule")));
		}
		// cheapest routes first: 6, 9 (first in row order), 9, 13, 16
		assertEquals(List.of("Source 1 to Destination 2: 20", "Source 2 to Destination 1: 10", "Source 3 to Destination 2: 15",
				"Source 2 to Destination 3: 20", "Source 3 to Destination 3: 10", "765 "), rows);
	}

	/** Runs the solver operator behind its check and returns the JSON it posted to the path. */
	private static JSONObject solve(Operator operator, String sampleName, String path) throws Exception {
		// The refused run first places the sample on the operator's single input port.
		assertRefused(operator, sample(sampleName));
		// Cleared after the refused run and before solve, so requests from earlier tests or from
		// the refused run are not counted.
		posted.clear();
		// solve is looked up on the concrete class, so it must be declared there;
		// getDeclaredMethod does not find inherited methods.
		operator.getClass().getDeclaredMethod("solve").invoke(operator);
		assertEquals(1, posted.size());
		// A limit of 3 keeps the body whole even when the JSON contains spaces.
		String[] request = posted.get(0).split(" ", 3);
		assertEquals("POST", request[0]);
		assertEquals("/" + path, request[1]);
		// The operator's output must print exactly as the reply body.
		assertEquals("{\"status\":\"OPTIMAL\",\"solved\":\"/" + path + "\"}", output(operator).toString());
		return new JSONObject(request[2]);
	}

	@Test
	void maxFlowPostsTheArcs() throws Exception {
		// The sample arcs become parallel arrays in row order: arc 0 runs 0→1 with capacity 20,
		// and arc 4 runs 2→3 with capacity 25. The two counts come from the parameters.
		JSONObject problem = solve(operator("max_flow", ONE_INPUT, "Number of Nodes", "4", "Number of Arcs", "5"),
				"max_flow_arcs.csv", "maxflow");
		// similar() compares by content regardless of key order; the message shows what was
		// actually posted.
		assertTrue(new JSONObject("{\"no_nodes\":4,\"no_arcs\":5,\"start_node\":[0,0,1,1,2],\"end_node\":[1,2,2,3,3],"
				+ "\"capacity\":[20,30,10,15,25]}").similar(problem), problem.toString());
	}

	@Test
	void linearSolverPostsObjectiveAndConstraints() throws Exception {
		// The objective pairs x=3, y=5, z=10 become varcoef in order. Each constraint row is sent
		// as numbers with an empty string in its next-to-last slot, and no_constant equals the
		// constraint count, 2.
		JSONObject problem = solve(operator("linear_solver", ONE_INPUT, "Objective Fucntion", list("x", "3", "y", "5", "z", "10"),
				"Number of Constraints", "2"), "linear_constraints.csv", "glop");
		assertTrue(new JSONObject("{\"datapoints\":[[2.0,2.0,3.0,\"\",30.0],[3.0,2.0,1.0,\"\",25.0]],\"varcoef\":[{\"key\":\"x\",\"value\":3},"
				+ "{\"key\":\"y\",\"value\":5},{\"key\":\"z\",\"value\":10}],\"no_constant\":2}").similar(problem), problem.toString());
	}

	@Test
	void mixedIntegerSolverPostsObjectiveAndConstraints() throws Exception {
		// Same request shape as the linear solver, posted to /mint with two variables and one
		// constraint row.
		JSONObject problem = solve(operator("mixed_integer_solver", ONE_INPUT, "Objective Fucntion", list("x", "1", "y", "2"),
				"Number of Constraints", "1"), "mixed_integer_constraints.csv", "mint");
		assertTrue(new JSONObject("{\"datapoints\":[[1.0,1.0,\"\",4.0]],\"varcoef\":[{\"key\":\"x\",\"value\":1},{\"key\":\"y\",\"value\":2}],"
				+ "\"no_constant\":1}").similar(problem), problem.toString());
	}

	@Test
	void knapsackPostsCapacityAndItems() throws Exception {
		// Capacity and item count are sent as numbers; the sample's weights and values become two
		// arrays in row order.
		JSONObject problem = solve(operator("knapsack", new String[] { "Data Input" }, "Capacity", "10", "Number of Items", "4"),
				"knapsack_items.csv", "knapsack");
		assertTrue(new JSONObject("{\"capacity\":10,\"no_of_items\":4,\"data\":{\"weights\":[5,4,6,3],\"values\":[10,40,30,50]}}")
				.similar(problem), problem.toString());
	}

	@Test
	void knapsackReadsWeightAndValueOfRowsWithMoreColumns() throws Exception {
		Operator knapsack = operator("knapsack", new String[] { "Data Input" }, "Capacity", "10", "Number of Items", "2");
		// Only the weight and value columns reach the request; the id column is dropped.
		assertRefused(knapsack, table("weight,value,id\n5,10,1\n4,40,2\n"));
		posted.clear();
		((KnapsackOP) knapsack).solve();
		// Parses the body of the first request, without the path and output checks that solve()
		// makes.
		JSONObject problem = new JSONObject(posted.get(0).split(" ", 3)[2]);
		assertTrue(new JSONObject("{\"capacity\":10,\"no_of_items\":2,\"data\":{\"weights\":[5,4],\"values\":[10,40]}}")
				.similar(problem), problem.toString());
	}

	@Test
	void anUnreachableSolverFailsTheSolverOperators() throws Exception {
		// Each row holds the operator key, input port name, sample file and parameter pairs.
		Object[][] operators = { { "max_flow", "example set", "max_flow_arcs.csv", new String[] { "Number of Nodes", "4", "Number of Arcs", "5" } },
				{ "linear_solver", "example set", "linear_constraints.csv", new String[] { "Objective Fucntion", list("x", "3", "y", "5", "z", "10"),
						"Number of Constraints", "2" } },
				{ "mixed_integer_solver", "example set", "mixed_integer_constraints.csv", new String[] { "Objective Fucntion", list("x", "1", "y", "2"),
						"Number of Constraints", "1" } },
				{ "knapsack", "Data Input", "knapsack_items.csv", new String[] { "Capacity", "10", "Number of Items", "4" } } };
		// Saved so the finally block can restore the loopback server's URL for the other tests.
		String solver = System.getProperty(OptimizationSolver.PROPERTY_SOLVER_URL);
		// Binding port 0 and closing the socket leaves a port with no listener, so each operator's
		// post is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(OptimizationSolver.PROPERTY_SOLVER_URL, "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			for (Object[] entry : operators) {
				Operator operator = operator((String) entry[0], new String[] { (String) entry[1] }, (String[]) entry[3]);
				assertRefused(operator, sample((String) entry[2]));
				// Reflection wraps whatever solve throws in InvocationTargetException. The cause
				// must be an OperatorException, and no result may reach the output port.
				java.lang.reflect.InvocationTargetException thrown = assertThrows(java.lang.reflect.InvocationTargetException.class,
						() -> operator.getClass().getDeclaredMethod("solve").invoke(operator), (String) entry[0]);
				assertTrue(thrown.getCause() instanceof OperatorException, entry[0] + ": " + thrown.getCause());
				assertNull(output(operator), (String) entry[0]);
			}
		} finally {
			// Restored even when an assertion fails partway through the loop.
			System.setProperty(OptimizationSolver.PROPERTY_SOLVER_URL, solver);
		}
	}

	@Test
	void anUnconnectedInputGivesThePortsError() throws Exception {
		// Minimal parameters for each operator. No process input is wired and the process is never
		// run, so solve finds its input ports empty.
		Object[][] operators = { { "travelling_salesman", new String[] { "No. of Nodes", "4" } },
				{ "transportation_problem", new String[] { "Total Sources ", "1", "Total Destinations", "1" } },
				{ "max_flow", new String[] { "Number of Nodes", "2", "Number of Arcs", "1" } },
				{ "linear_solver", new String[] { "Objective Fucntion", list("x", "1"), "Number of Constraints", "1" } },
				{ "mixed_integer_solver", new String[] { "Objective Fucntion", list("x", "1"), "Number of Constraints", "1" } },
				{ "knapsack", new String[] { "Capacity", "1", "Number of Items", "1" } } };
		for (Object[] entry : operators) {
			Operator operator = operator((String) entry[0], new String[0], (String[]) entry[1]);
			java.lang.reflect.InvocationTargetException thrown = assertThrows(java.lang.reflect.InvocationTargetException.class,
					() -> operator.getClass().getDeclaredMethod("solve").invoke(operator));
			assertTrue(thrown.getCause() instanceof UserError, entry[0] + ": " + thrown.getCause());
			// Error 149 for all six operators, as opposed to the 150 of the refused runs.
			assertEquals(149, ((UserError) thrown.getCause()).getCode(), (String) entry[0]);
		}
	}

	@Test
	void sampleRepositoryListsItsEntries() throws Exception {
		// Eight names in alphabetical order; adding or renaming a sample file changes this list,
		// as would getEntryNames returning a different order.
		ResourceRepository samples = (ResourceRepository) RepositoryManager.getInstance(null).getRepository("Optimization Sample data");
		assertEquals(List.of("knapsack_items.csv", "linear_constraints.csv", "max_flow_arcs.csv", "mixed_integer_constraints.csv",
				"transportation_costs.csv", "transportation_demand.csv", "transportation_supply.csv", "travelling_salesman_costs.csv"),
				samples.getEntryNames());
	}
}
