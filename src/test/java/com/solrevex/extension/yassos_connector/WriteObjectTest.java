/*
 * Runs the write_object operator in a one-operator process and checks the result straight against
 * the object store. Setup signs in to the store's auth endpoint with plain HTTP to get a storage
 * URL and token, then creates a container named for this run. It also writes two connection
 * entries into a local repository, one with the configured key and one with a wrong key. The tests
 * write through the operator using the "store" entry and read back with send, so the object store
 * itself confirms what was stored. Teardown deletes the objects and then the container.
 */
package com.solrevex.extension.yassos_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.tools.IOObjectSerializer;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

/**
 * WriteObject against the Swift object store that .ci/run starts on loopback; the auth URL, user and key come from the
 * settings solrevex.test.swift.auth_url|user|key (defaults: what .ci/run sets up).
 */
class WriteObjectTest {

	private static final String REPO = "yassos_test";
	/**
	 * Eight characters of a random UUID give each run its own container, so objects from another
	 * run cannot collide with this one.
	 */
	private static final String CONTAINER = "solrevex_" + UUID.randomUUID().toString().substring(0, 8);
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	static Path dir;

	private static LocalRepository repository;
	private static String storageUrl;
	private static String token;

	/**
	 * An unset or empty setting falls back to the default, so the tests run against the local
	 * defaults without any configuration.
	 */
	private static String setting(String key, String defaultValue) {
		String value = ParameterService.getParameterValue("solrevex.test.swift." + key);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * Writes a connection file into the repository folder; the file name before the suffix becomes
	 * the entry name ("store" or "wrong"), and only the key differs between the two entries.
	 */
	private static void storeConnection(String name, String key) throws Exception {
		Files.writeString(dir.resolve(name + LocalRepository.CONNECTION_SUFFIX), "type=" + YassosAccountHandler.TYPE
				+ "\naccount.auth_url=" + setting("auth_url", "http://127.0.0.1:8089/auth/v1.0") + "\naccount.user="
				+ setting("user", "solrevex:test") + "\naccount.key=" + key + "\n");
	}

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		repository = new LocalRepository(REPO, dir.toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		storeConnection("store", setting("key", "solrevex_test"));
		storeConnection("wrong", "not-the-key");
		// Signs in with the same user and key the "store" entry holds, but over plain HTTP, so the
		// checks below do not depend on the operator's own client.
		HttpResponse<Void> auth = HTTP.send(HttpRequest.newBuilder(URI.create(setting("auth_url", "http://127.0.0.1:8089/auth/v1.0")))
				.header("X-Auth-User", setting("user", "solrevex:test")).header("X-Auth-Key", setting("key", "solrevex_test")).build(),
				HttpResponse.BodyHandlers.discarding());
		// orElseThrow fails the setup at once if the auth response lacks the storage URL or token,
		// which every later request needs.
		storageUrl = auth.headers().firstValue("X-Storage-Url").orElseThrow();
		token = auth.headers().firstValue("X-Auth-Token").orElseThrow();
		// 201 means the container was newly created; the random name makes that the expected
		// answer.
		assertEquals(201, send("PUT", CONTAINER).statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		// Only "set" and "brief" can exist, because the refusal tests assert that "never" was not
		// written; response codes are ignored, so an already expired "brief" does no harm.
		for (String name : List.of("set", "brief")) {
			send("DELETE", CONTAINER + "/" + name);
		}
		// The container goes last, after its objects, since the store refuses to delete a
		// container that still holds objects.
		send("DELETE", CONTAINER);
		RepositoryManager.getInstance(null).removeRepository(repository);
	}

	/**
	 * Every request goes to the storage URL with the token and no body, and the whole response
	 * body is kept as bytes.
	 */
	private static HttpResponse<byte[]> send(String method, String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(storageUrl + "/" + path)).header("X-Auth-Token", token)
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static ExampleSet exampleSet() {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute label = AttributeFactory.createAttribute("label", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(x, label);
		// mapString returns the nominal index of the label, which the row stores as a double like
		// the real value.
		builder.addRow(new double[] { 1.5, label.getMapping().mapString("yes") });
		builder.addRow(new double[] { -2, label.getMapping().mapString("no") });
		return builder.build();
	}

	/**
	 * Extra parameters come as name/value pairs, so "name", "set" sets name to set; an odd count
	 * would index past the array.
	 */
	private static IOContainer write(ExampleSet data, String... parameters) throws Exception {
		Process process = new Process();
		Operator writer = OperatorService.createOperator("yassos_connector:write_object");
		writer.setParameter("connection_entry", "//" + REPO + "/store");
		writer.setParameter("container_name", CONTAINER);
		for (int i = 0; i < parameters.length; i += 2) {
			writer.setParameter(parameters[i], parameters[i + 1]);
		}
		// Every write attaches the metadata Color=red, which the read-back test expects as a
		// header.
		writer.setListParameter("metadata", List.<String[]> of(new String[] { "Color", "red" }));
		process.getRootOperator().getSubprocess(0).addOperator(writer);
		// With these connections, the run returns the passed-through data first and the connection
		// object second, as the first test asserts.
		process.getRootOperator().getProcessInput(1).connectTo(writer.getInputPorts().getPortByName("input"));
		writer.getOutputPorts().getPortByName("through").connectTo(process.getRootOperator().getProcessResult(1));
		writer.getOutputPorts().getPortByName("connection").connectTo(process.getRootOperator().getProcessResult(2));
		return process.run(new IOContainer(data));
	}

	@Test
	void writtenExampleSetReadsBackWithItsMetadata() throws Exception {
		ExampleSet data = exampleSet();
		IOContainer results = write(data, "name", "set");
		// assertSame checks that the operator passes on the very object it got, not a copy.
		assertSame(data, results.getElementAt(0));
		assertInstanceOf(ConnectionInformationContainerIOObject.class, results.getElementAt(1));

		HttpResponse<byte[]> stored = send("GET", CONTAINER + "/set");
		assertEquals(200, stored.statusCode());
		// The store returns user metadata as X-Object-Meta- headers, so the Color entry comes back
		// here.
		assertEquals("red", stored.headers().firstValue("X-Object-Meta-Color").orElse(null));
		ExampleSet back = (ExampleSet) IOObjectSerializer.getInstance().deserialize(new ByteArrayInputStream(stored.body()));
		// Comparing text forms checks names, types and values after the stored bytes are
		// deserialized.
		assertEquals(Launcher.toText(data), Launcher.toText(back));
	}

	@Test
	void deleteAfterWinsAndTheObjectExpires() throws Exception {
		// Sets both expiries at once; the test expects the one-second delete_after to override the
		// far-off delete_at.
		write(exampleSet(), "name", "brief", "delete_after", "1", "delete_at", "2999-01-01T00:00:00Z");
		HttpResponse<byte[]> head = send("HEAD", CONTAINER + "/brief");
		long deleteAt = Long.parseLong(head.headers().firstValue("X-Delete-At").orElseThrow());
		// X-Delete-At is in Unix seconds; allowing now plus 10 tolerates a slow write, while the
		// year 2999 would be far above that bound.
		assertTrue(deleteAt < System.currentTimeMillis() / 1000 + 10, "expires in about a second, not in 2999: " + deleteAt);
		// Waits past the one-second expiry, after which the store answers 404 for the object.
		Thread.sleep(2000);
		assertEquals(404, send("GET", CONTAINER + "/brief").statusCode());
	}

	@Test
	void anUnparsableDeleteAtIsRefused() throws Exception {
		OperatorException error = assertThrows(OperatorException.class, () -> write(exampleSet(), "name", "never", "delete_at", "tomorrow"));
		assertTrue(error.getMessage().startsWith("Failed to parse delete at."), error.getMessage());
		// The refused write must leave nothing behind, so the object "never" must not exist.
		assertEquals(404, send("HEAD", CONTAINER + "/never").statusCode());
	}

	@Test
	void aDeleteAtWithoutOffsetOrZoneIsRefused() throws Exception {
		// A local date-time with no offset or zone is refused, so delete_at must name its offset
		// or zone, as in the value used for "brief".
		OperatorException error = assertThrows(OperatorException.class,
				() -> write(exampleSet(), "name", "never", "delete_at", "2999-01-01T00:00:00"));
		assertTrue(error.getMessage().startsWith("Failed to parse delete at."), error.getMessage());
	}

	@Test
	void handlerTestSignsIn() throws Exception {
		YassosAccountHandler handler = (YassosAccountHandler) ConnectionHandlerRegistry.getInstance().getHandler(YassosAccountHandler.TYPE);
		// The handler's connection test signs in with each stored entry: the right key must
		// succeed and the wrong one must fail.
		assertEquals(TestResult.Type.SUCCESS,
				handler.test(new TestExecutionContext<>(((ConnectionEntry) repository.locate("/store")).getConnectionInformation())).getType());
		assertEquals(TestResult.Type.FAILURE,
				handler.test(new TestExecutionContext<>(((ConnectionEntry) repository.locate("/wrong")).getConnectionInformation())).getType());
	}
}
