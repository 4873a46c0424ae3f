/*
 * Starts an OPC UA server on a free loopback port with a namespace of test nodes, then writes two
 * connection files into a local repository: one for that server and one for a port nothing listens
 * on. Each test builds a process XML that retrieves a connection and feeds it to the read_opcua or
 * read_opcua_history operator. The XML is run either through Launcher.run, whose printed lines and
 * exit code are checked, or through Process.run, whose result table is inspected. The server,
 * namespace and repository are static state set up once in start() and released in stop(). The
 * history node's values are fixed relative to HISTORY_START.
 */
package com.solrevex.extension.opcua_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * The OPC UA reads against Milo's own server on loopback (namespace 2: a counting Int32, a Double, a Boolean, a
 * String node under a string id and a Double node with stored history), the connection stored in a repository and
 * retrieved by the process.
 */
class OpcUaTest {

	/**
	 * Repository name, also used as the first segment of the "//opcua_test/..." entry path built
	 * in process().
	 */
	private static final String REPO = "opcua_test";
	/**
	 * Formats the history date parameters to the second, in local time, matching how the stored
	 * history timestamps are built.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The stored history: 6 values, one a minute from 2024-03-01 10:00 (local time). */
	private static final LocalDateTime HISTORY_START = LocalDateTime.of(2024, 3, 1, 10, 0);

	/**
	 * Shared by all tests; holds the server's pki folder, the repository folder and each generated
	 * process file.
	 */
	@TempDir
	static Path dir;

	private static OpcUaServer server;
	private static TestNamespace namespace;
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		// The application is started in command-line mode before any repository or process is
		// used.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		int port;
		// A free port is found by binding port 0 and reading the port the system assigned; the
		// socket is closed so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The trust list lives in the temporary folder, so nothing outside the test run is
		// touched.
		DefaultTrustListManager trust = new DefaultTrustListManager(Files.createDirectories(dir.resolve("pki")).toFile());
		// A single loopback endpoint with no security and anonymous tokens, so the connection file
		// needs nothing but the endpoint URL.
		OpcUaServerConfig config = OpcUaServerConfig.builder().setApplicationUri("urn:solrevex:test")
				.setApplicationName(LocalizedText.english("test")).setProductUri("urn:solrevex:test")
				.setEndpoints(Set.of(EndpointConfiguration.newBuilder().setBindAddress("127.0.0.1").setHostname("127.0.0.1")
						.setBindPort(port).setPath("/test").setSecurityPolicy(SecurityPolicy.None)
						.setSecurityMode(MessageSecurityMode.None).addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
						.build()))
				.setTrustListManager(trust).setCertificateValidator(new DefaultServerCertificateValidator(trust)).build();
		// Namespace 2 is created on the server and started, which runs its startup task and adds
		// the nodes.
		server = new OpcUaServer(config);
		namespace = new TestNamespace(server);
		namespace.startup();
		// Waits at most 30 s for the server; get throws if startup fails or times out.
		server.startup().get(30, TimeUnit.SECONDS);
		repository = new LocalRepository(REPO, dir.resolve("repo").toFile());
		// Registering the repository lets the Retrieve operator resolve "//opcua_test/opc" and
		// "//opcua_test/wrong".
		RepositoryManager.getInstance(null).addRepository(repository);
		// Connection "opc" points at the running server; its URL path "/test" must match the
		// endpoint path set above.
		Files.writeString(dir.resolve("repo/opc" + LocalRepository.CONNECTION_SUFFIX),
				"type=opc-ua\nopc-ua_config.endpoint_url=opc.tcp://127.0.0.1:" + port + "/test\n");
		// Connection "wrong" points at a port nobody listens on, which readGivesTheOperatorsErrors
		// expects to be rejected.
		Files.writeString(dir.resolve("repo/wrong" + LocalRepository.CONNECTION_SUFFIX),
				"type=opc-ua\nopc-ua_config.endpoint_url=opc.tcp://127.0.0.1:" + closedPort() + "/test\n");
	}

	@AfterAll
	static void stop() throws Exception {
		// Teardown runs in reverse: the repository is unregistered, then the server is stopped
		// within 30 s, then the namespace.
		RepositoryManager.getInstance(null).removeRepository(repository);
		server.shutdown().get(30, TimeUnit.SECONDS);
		namespace.shutdown();
	}

	/**
	 * The socket is closed on return, so nothing is left listening on the returned port.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A process retrieving the stored connection into the operator, its table and connection as results. */
	private static String process(String connection, String operator, Map<String, String> parameters) {
		// Retrieve's output feeds the reader's "con" port; the reader's table goes to result 1 and
		// its passed-through connection to result 2, so the printed output lists the table first
		// and then the connection.
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"//" + REPO + "/"
				+ connection + "\"/></operator>"
				+ "<operator class=\"opcua_connector:" + operator + "\" name=\"Read\">"
				+ parameters.entrySet().stream().map(e -> "<parameter key=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\"/>")
						.collect(Collectors.joining())
				+ "</operator><connect from_op=\"Retrieve\" from_port=\"output\" to_op=\"Read\" to_port=\"con\"/>"
				+ "<connect from_op=\"Read\" from_port=\"exa\" to_port=\"result 1\"/>"
				+ "<connect from_op=\"Read\" from_port=\"con\" to_port=\"result 2\"/></process></operator></process>";
	}

	/** Runs the process through the start; the exit code and the printed lines. */
	private static List<String> run(String xml, int exitCode) throws Exception {
		// Each run writes its XML to a fresh temporary file, so runs never overwrite one another.
		Path file = Files.writeString(Files.createTempFile(dir, "process", ".xml"), xml);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The printed output is the assertion message, so an unexpected exit code shows what the
		// process reported.
		assertEquals(exitCode, Launcher.run(file.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8)),
				out.toString(StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList());
	}

	private static Map<String, String> poll(String namespaceIndex, String node, boolean asString) {
		// An interval of 50 ms over a duration of 150 ms is what the tests expect to yield three
		// rows (150 / 50 = 3).
		return Map.of("namespace_index", namespaceIndex, "node_id", node, "node_id_as_string", String.valueOf(asString),
				"request_interval", "50", "request_duration", "150");
	}

	private static List<String> values(List<String> lines, int rows) {
		// Takes the text after the last comma of each data row; for a row ending in ",2.5" this
		// gives "2.5".
		return lines.subList(1, 1 + rows).stream().map(l -> l.substring(l.lastIndexOf(',') + 1)).collect(Collectors.toList());
	}

	@Test
	void readPollsTheNodeAndConvertsToItsType() throws Exception {
		// Every read of node 1001 increments the counter, so three polls give n, n+1 and n+2. The
		// starting n depends on how many earlier reads there were, so only the steps are checked.
		List<String> counter = run(process("opc", "read_opcua", poll("2", "1001", false)), 0);
		assertEquals("Time Stamp,Data Value", counter.get(0));
		// three polls of the counting node; the connection passes through
		List<Integer> polled = values(counter, 3).stream().map(Integer::valueOf).collect(Collectors.toList());
		assertEquals(List.of(polled.get(0), polled.get(0) + 1, polled.get(0) + 2), polled);
		assertEquals("Connection opc (opc-ua)", counter.get(4));

		// The Int32 node yields a 53-bit integer column.
		assertEquals(ColumnType.INTEGER_53_BIT, valueColumn(process("opc", "read_opcua", poll("2", "1001", false))).type());

		Column real = valueColumn(process("opc", "read_opcua", poll("2", "1002", false)));
		assertEquals(ColumnType.REAL, real.type());
		// Index 2 is the third poll; a constant node gives 2.5 in every row.
		assertEquals(2.5, real.getNumeric(2));
		Column bool = valueColumn(process("opc", "read_opcua", poll("2", "1003", false)));
		// The Boolean node becomes a boolean dictionary column whose positive value is printed as
		// "true".
		assertTrue(bool.getDictionary().isBoolean() && bool.getDictionary().hasPositive());
		assertEquals("true", bool.getObject(2));
		// With namespace index 0 and the string flag set, the whole string "ns=2;s=Machine/Name"
		// carries the namespace and the string identifier.
		Column text = valueColumn(process("opc", "read_opcua", poll("0", "ns=2;s=Machine/Name", true)));
		assertEquals(ColumnType.NOMINAL, text.type());
		assertEquals("press-7", text.getObject(2));
	}

	/** The value column of the process's first result, a table of three polls. */
	private static Column valueColumn(String xml) throws Exception {
		// Runs the process in-process; the first IOTable in the result container is result 1, the
		// read table.
		Table table = new Process(xml).run(new IOContainer()).get(IOTable.class).getTable();
		assertEquals(3, table.height());
		return table.column("Data Value");
	}

	@Test
	void readGivesTheOperatorsErrors() throws Exception {
		// The message wraps Milo's status for the refused connection to the port held by the
		// "wrong" connection.
		assertEquals("The OPC UA client cannot be created for the endpoint: "
				+ "StatusCode{name=Bad_ConnectionRejected, value=0x80AC0000, quality=bad}",
				run(process("wrong", "read_opcua", poll("2", "1001", false)), 1).get(0));
		// Node 999 does not exist in namespace 2, so the read fails and the run exits with 1.
		List<String> unknownNode = run(process("opc", "read_opcua", poll("2", "999", false)), 1);
		assertTrue(unknownNode.get(0).startsWith("Reading from the OPC UA server failed: "), unknownNode.toString());
		// a string node id that is no node id
		List<String> badId = run(process("opc", "read_opcua", poll("0", "Machine/Name", true)), 1);
		assertTrue(badId.get(0).startsWith("Reading from the OPC UA server failed: "), badId.toString());
	}

	@Test
	void readInterruptedDuringTheWaitEndsAsStop() throws Exception {
		// A 20 s interval makes the operator wait long after its first read, giving time to stop
		// it mid-wait.
		Process process = new Process(process("opc", "read_opcua",
				Map.of("namespace_index", "2", "node_id", "1002", "request_interval", "20000", "request_duration", "40000")));
		// Holds either the process result or the thrown exception, so the test thread can check
		// which one ended the run.
		CompletableFuture<Object> result = new CompletableFuture<>();
		Thread runner = new Thread(() -> {
			try {
				result.complete(process.run(new IOContainer()));
			} catch (OperatorException | RuntimeException e) {
				result.complete(e);
			}
		});
		runner.start();
		// the first read is done within the bound; the operator then waits 20 s
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		// Polls every 20 ms until the runner sleeps in a timed wait, or until 20 s pass.
		while (runner.getState() != Thread.State.TIMED_WAITING && System.nanoTime() < end) {
			Thread.sleep(20);
		}
		// The stop is requested before the interrupt; the test expects the interrupted wait to end
		// as ProcessStoppedException.
		process.stop();
		runner.interrupt();
		assertInstanceOf(ProcessStoppedException.class, result.get(20, TimeUnit.SECONDS));
	}

	private static Map<String, String> history(LocalDateTime from, LocalDateTime to, int count, int everyNth) {
		// A non-positive everyNth turns the every-n-th option off and sets the interval to 1
		// through Math.max. For example, everyNth 2 gives "true" and "2".
		return Map.of("namespace_id", "2", "node_identifier", "1004", "start_date_for_reading_values", DATE.format(from),
				"end_date_for_reading_values", DATE.format(to), "number_of_values_to_read", String.valueOf(count),
				"read_only_every_n-th_value", String.valueOf(everyNth > 0), "size_of_interval_to_read_values",
				String.valueOf(Math.max(1, everyNth)));
	}

	@Test
	void historyReadsTheStoredValuesInRangeAndEveryNth() throws Exception {
		// the start date lies after the end date: the server returns the newest value first
		List<String> lines = run(process("opc", "read_opcua_history",
				history(HISTORY_START.plusMinutes(4), HISTORY_START.plusMinutes(1), 10, 0)), 0);
		assertEquals("Data Time,Data Value", lines.get(0));
		// From 10:04 back to 10:01, both ends inclusive, the server keeps the values 1.5, 2.5, 3.5
		// and 4.5 and returns them newest first. The count of 10 cuts nothing.
		assertEquals(List.of("4.5", "3.5", "2.5", "1.5"), values(lines, 4));
		assertEquals("Connection opc (opc-ua)", lines.get(5));
		// every 2nd of up to 2 * 2 values from the newest
		lines = run(process("opc", "read_opcua_history", history(HISTORY_START.plusMinutes(5), HISTORY_START, 2, 2)), 0);
		// Of the newest four values, 5.5, 4.5, 3.5 and 2.5, the expected rows are the second and
		// the fourth.
		assertEquals(List.of("4.5", "2.5"), values(lines, 2));
		assertEquals("Connection opc (opc-ua)", lines.get(3));
		// the end date lies after the start date: the oldest value first
		lines = run(process("opc", "read_opcua_history", history(HISTORY_START.plusMinutes(1), HISTORY_START.plusMinutes(4), 10, 0)), 0);
		// The same four values as the first call, now in ascending time order because the start
		// precedes the end.
		assertEquals(List.of("1.5", "2.5", "3.5", "4.5"), values(lines, 4));
	}

	@Test
	void historyOfANodeWithoutHistoryGivesTheExecutionError() throws Exception {
		// Node 1002 has no history, so the namespace answers Bad_HistoryOperationUnsupported and
		// the run exits with 1.
		List<String> lines = run(process("opc", "read_opcua_history",
				Map.of("namespace_id", "2", "node_identifier", "1002", "start_date_for_reading_values", DATE.format(HISTORY_START),
						"end_date_for_reading_values", DATE.format(HISTORY_START))), 1);
		assertTrue(lines.get(0).startsWith("Reading from the OPC UA server failed: "), lines.toString());
	}

	/** Namespace 2 with the test's nodes; only node 1004 has history. */
	static final class TestNamespace extends ManagedNamespaceWithLifecycle {

		/**
		 * Shared by every read of node 1001; each read takes the next value.
		 */
		private final AtomicInteger counter = new AtomicInteger();
		/**
		 * Filled once by the startup task and only read afterwards, by historyRead.
		 */
		private final List<DataValue> history = new ArrayList<>();

		TestNamespace(OpcUaServer server) {
			super(server, "urn:solrevex:test:opcua");
			// The nodes are added when namespace.startup() runs this task, before the server
			// starts.
			getLifecycleManager().addStartupTask(() -> {
				// The filter replaces the stored 0 on every value read with the next counter
				// value, stamped with the current time.
				variable(newNodeId(1001), Identifiers.Int32, 0).getFilterChain().addLast(AttributeFilters.getValue(
						ctx -> new DataValue(new Variant(counter.incrementAndGet()), StatusCode.GOOD, DateTime.now())));
				variable(newNodeId(1002), Identifiers.Double, 2.5);
				variable(newNodeId(1003), Identifiers.Boolean, true);
				variable(newNodeId("Machine/Name"), Identifiers.String, "press-7");
				variable(newNodeId(1004), Identifiers.Double, 5.5);
				for (int i = 0; i < 6; i++) {
					// Values 0.5 to 5.5 at 10:00 to 10:05, with local times turned into instants
					// through the system zone, as the test's date parameters are.
					history.add(new DataValue(new Variant(i + 0.5), StatusCode.GOOD,
							new DateTime(HISTORY_START.plusMinutes(i).atZone(ZoneId.systemDefault()).toInstant())));
				}
			});
		}

		private UaVariableNode variable(NodeId id, NodeId dataType, Object value) {
			// The browse and display names are the identifier's text, for example "1001" or
			// "Machine/Name".
			UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext()).setNodeId(id)
					.setBrowseName(newQualifiedName(id.getIdentifier().toString()))
					.setDisplayName(LocalizedText.english(id.getIdentifier().toString())).setDataType(dataType)
					.setTypeDefinition(Identifiers.BaseDataVariableType).build();
			// Each node starts with a GOOD value stamped with the time it was created.
			node.setValue(new DataValue(new Variant(value), StatusCode.GOOD, DateTime.now()));
			getNodeManager().addNode(node);
			return node;
		}

		/** Raw history read: values from the start to the end time (backwards where the start is later), at most the count. */
		@Override
		public void historyRead(HistoryReadContext context, HistoryReadDetails details, TimestampsToReturn timestamps,
				List<HistoryReadValueId> readValueIds) {
			// Results are added in the order of readValueIds, one for each requested node.
			List<HistoryReadResult> results = new ArrayList<>();
			for (HistoryReadValueId id : readValueIds) {
				// Any node other than 1004, or any request other than a raw read, gets an
				// unsupported status with no data.
				if (!id.getNodeId().equals(newNodeId(1004)) || !(details instanceof ReadRawModifiedDetails)) {
					results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null));
					continue;
				}
				ReadRawModifiedDetails raw = (ReadRawModifiedDetails) details;
				long start = raw.getStartTime().getUtcTime();
				long end = raw.getEndTime().getUtcTime();
				Comparator<DataValue> byTime = Comparator.comparingLong(v -> v.getSourceTime().getUtcTime());
				// Keeps the values between the two times inclusive, whichever time is later. The
				// order follows the direction from start to end. A requested count of 0 means no
				// limit.
				DataValue[] values = history.stream()
						.filter(v -> v.getSourceTime().getUtcTime() >= Math.min(start, end)
								&& v.getSourceTime().getUtcTime() <= Math.max(start, end))
						.sorted(start <= end ? byTime : byTime.reversed())
						.limit(raw.getNumValuesPerNode().longValue() == 0 ? Long.MAX_VALUE : raw.getNumValuesPerNode().longValue())
						.toArray(DataValue[]::new);
				// A null continuation point tells the client all values were returned in this one
				// response.
				results.add(new HistoryReadResult(StatusCode.GOOD, ByteString.NULL_VALUE,
						ExtensionObject.encode(getServer().getSerializationContext(), new HistoryData(values))));
			}
			context.success(results);
		}

		/**
		 * The tests only read values, so nothing is done when monitored items change.
		 */
		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		}
	}
}
