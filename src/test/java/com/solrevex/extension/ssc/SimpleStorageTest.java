package com.solrevex.extension.ssc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.ssc.connection.SimpleStorageHandler;
import com.solrevex.extension.ssc.io.TempFile;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

/**
 * The simple storage connector against an S3Proxy that the test starts on loopback (an ephemeral port, objects held in
 * memory), in a JVM of its own from the jar that the build copies (setting solrevex.test.s3proxy.jar).
 */
class SimpleStorageTest {

	private static final String REPO = "ssc_test";
	private static final String KEY = "solrevex";
	private static final String SECRET = "solrevex-secret";

	@TempDir
	static Path dir;

	private static java.lang.Process s3proxy;
	private static String endpoint;
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		Path conf = dir.resolve("s3proxy.conf");
		Files.writeString(conf, "s3proxy.endpoint=http://127.0.0.1:0\ns3proxy.authorization=aws-v2-or-v4\n"
				+ "s3proxy.identity=" + KEY + "\ns3proxy.credential=" + SECRET + "\njclouds.provider=transient\n"
				+ "jclouds.identity=unused\njclouds.credential=unused\n");
		Path log = dir.resolve("s3proxy.log");
		s3proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				System.getProperty("solrevex.test.s3proxy.jar"), "--properties", conf.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Pattern started = Pattern.compile("Started ServerConnector.*\\{127\\.0\\.0\\.1:(\\d+)}");
		for (int i = 0; i < 600 && endpoint == null && s3proxy.isAlive(); i++) {
			Thread.sleep(100);
			Matcher m = started.matcher(Files.readString(log));
			if (m.find()) {
				endpoint = "http://127.0.0.1:" + m.group(1);
			}
		}
		assertTrue(endpoint != null, "S3Proxy did not start: " + Files.readString(log));

		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		repository = new LocalRepository(REPO, dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		Files.createDirectories(dir.resolve("repo"));
		storeConnection("s3", SECRET);
		storeConnection("wrong", "not-the-secret");
		MinioClient client = MinioClient.builder().endpoint(endpoint).region("us-east-1").credentials(KEY, SECRET).build();
		for (String bucket : List.of("data", "copies")) {
			client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
		}
		for (String name : List.of("docs/a.txt", "docs/sub/b.txt", "top.txt")) {
			byte[] content = name.getBytes(StandardCharsets.UTF_8);
			client.putObject(PutObjectArgs.builder().bucket("data").object(name)
					.stream(new ByteArrayInputStream(content), content.length, -1).build());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		RepositoryManager.getInstance(null).removeRepository(repository);
		s3proxy.destroy();
		s3proxy.waitFor(10, TimeUnit.SECONDS);
	}

	private static void storeConnection(String name, String secret) throws Exception {
		Files.writeString(dir.resolve("repo").resolve(name + LocalRepository.CONNECTION_SUFFIX), "type=ssc:s3api\n"
				+ "basic.endpoint=" + endpoint + "\nbasic.region=us-east-1\nbasic.access_key=" + KEY + "\nbasic.secret_key=" + secret + "\n");
	}

	private static ConnectionInformation connection(String name) throws Exception {
		return ((ConnectionEntry) repository.locate("/" + name)).getConnectionInformation();
	}

	/** Runs one operator of the extension on the inputs; its outputs, by name, are the process's results. */
	private static IOContainer run(String key, List<String> outputs, IOObject input, String... parameters) throws Exception {
		return process(key, outputs, input, parameters).run(input == null ? new IOContainer() : new IOContainer(input));
	}

	private static Process process(String key, List<String> outputs, IOObject input, String... parameters) throws Exception {
		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		Operator operator = OperatorService.createOperator("ssc:" + key);
		operator.setParameter("connection_entry", "//" + REPO + "/s3");
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		main.addOperator(operator);
		if (input != null) {
			process.getRootOperator().getProcessInput(1).connectTo(operator.getInputPorts().getPortByName("file"));
		}
		for (int i = 0; i < outputs.size(); i++) {
			operator.getOutputPorts().getPortByName(outputs.get(i)).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		return process;
	}

	private static String table(IOContainer results) {
		return Launcher.toText(results.getElementAt(0));
	}

	@Test
	void listBucketsNamesTheBucketsAndPassesTheConnection() throws Exception {
		IOContainer results = run("list_buckets", List.of("out", "connection"), null);
		String text = table(results);
		assertTrue(text.startsWith("Name,Creation Time"), text);
		assertTrue(text.contains("\ncopies,") && text.contains("\ndata,"), text);
		assertInstanceOf(ConnectionInformationContainerIOObject.class, results.getElementAt(1));
	}

	@Test
	void listObjectsByPrefixDelimiterAndSplitNames() throws Exception {
		String top = table(run("list_objects", List.of("out"), null, "bucket", "data"));
		assertEquals(List.of("docs/", "top.txt"), names(top, 2).stream().sorted().toList());
		String recursive = table(run("list_objects", List.of("out"), null, "bucket", "data", "prefix", "docs/",
				"recursive", "true", "split_names", "true"));
		assertTrue(recursive.startsWith("Size,Last Modified,Name,Prefix,Key"), recursive);
		assertEquals(List.of("docs/a.txt", "docs/sub/b.txt"), names(recursive, 2));
		assertEquals(List.of("a.txt", "b.txt"), names(recursive, 4));
		assertEquals(List.of("docs/", "docs/sub/"), names(recursive, 3));
	}

	private static List<String> names(String table, int column) {
		return table.lines().skip(1).map(line -> line.split(",", -1)[column]).toList();
	}

	@Test
	void putGetCopyAndRemoveAnObject() throws Exception {
		byte[] content = new byte[100_000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i % 251);
		}
		IOContainer put = run("put_object", List.of("file", "connection"), new BufferedFileObject(content), "bucket", "data",
				"object", "hand/made.bin");
		assertArrayEquals(content, ((FileObject) put.getElementAt(0)).openStream().readAllBytes());

		FileObject inMemory = (FileObject) run("get_object", List.of("file"), null, "bucket", "data", "object", "hand/made.bin").getElementAt(0);
		assertInstanceOf(BufferedFileObject.class, inMemory);
		assertArrayEquals(content, inMemory.openStream().readAllBytes());
		ParameterService.setParameterValue(PluginInitSimpleStorageConnector.PROPERTY_SSC_MAX_IN_MEMORY, "0");
		try {
			FileObject temp = (FileObject) run("get_object", List.of("file"), null, "bucket", "data", "object", "hand/made.bin").getElementAt(0);
			assertInstanceOf(TempFile.class, temp);
			assertArrayEquals(content, Files.readAllBytes(temp.getFile().toPath()));
		} finally {
			ParameterService.setParameterValue(PluginInitSimpleStorageConnector.PROPERTY_SSC_MAX_IN_MEMORY, "8");
		}

		run("copy_object", List.of(), null, "source", "data", "object", "hand/made.bin", "destination", "copies", "copy", "made-copy.bin");
		FileObject copy = (FileObject) run("get_object", List.of("file"), null, "bucket", "copies", "object", "made-copy.bin").getElementAt(0);
		assertArrayEquals(content, copy.openStream().readAllBytes());

		run("remove_object", List.of(), null, "bucket", "data", "object", "hand/made.bin");
		UserError gone = assertThrows(UserError.class,
				() -> run("get_object", List.of("file"), null, "bucket", "data", "object", "hand/made.bin"));
		assertEquals("ssc.io_error", gone.getErrorIdentifier());
	}

	@Test
	void aMissingBucketIsAnIoError() {
		UserError error = assertThrows(UserError.class, () -> run("list_objects", List.of("out"), null, "bucket", "nosuchbucket"));
		assertEquals("ssc.io_error", error.getErrorIdentifier());
		assertEquals("The specified bucket does not exist", error.getArguments()[0]);
	}

	@Test
	void stoppingTheProcessCancelsTheCall() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.writeString(dir.resolve("repo").resolve("silent" + LocalRepository.CONNECTION_SUFFIX), "type=ssc:s3api\n"
					+ "basic.endpoint=http://127.0.0.1:" + silent.getLocalPort() + "\nbasic.region=us-east-1\nbasic.access_key=k\nbasic.secret_key=s\n");
			Process process = process("list_buckets", List.of("out"), null, "connection_entry", "//" + REPO + "/silent");
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				Future<IOContainer> run = executor.submit(() -> process.run());
				Thread.sleep(500);
				process.stop();
				ExecutionException stopped = assertThrows(ExecutionException.class, () -> run.get(10, TimeUnit.SECONDS));
				assertInstanceOf(ProcessStoppedException.class, stopped.getCause());
			} finally {
				executor.shutdownNow();
			}
		}
	}

	@Test
	void handlerTestListsBucketsWithTheKey() throws Exception {
		SimpleStorageHandler handler = (SimpleStorageHandler) ConnectionHandlerRegistry.getInstance().getHandler(SimpleStorageHandler.TYPE);
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(connection("s3"))).getType());
		TestResult wrong = handler.test(new TestExecutionContext<>(connection("wrong")));
		assertEquals(TestResult.Type.FAILURE, wrong.getType());
		assertEquals("ssc.s3api.connection.test.inconclusive", wrong.getMessageKey());
		assertTrue(I18N.getGUIMessage("gui.label.connection." + wrong.getMessageKey(), wrong.getArguments().toArray())
				.startsWith("The storage did not list its buckets: "), wrong.getArguments().toString());
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(connection("wrong")).getType());
	}
}
