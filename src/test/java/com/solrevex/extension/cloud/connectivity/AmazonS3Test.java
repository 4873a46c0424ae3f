/*
 * Tests the Amazon S3 connection against an s3proxy process started during setup. Setup builds a
 * loopback certificate, picks a free port, writes s3proxy's properties, starts the jar and polls
 * until it accepts connections. It then points the JVM's trust store and the SDK's region file at
 * that process. After that it starts the launcher, registers the connection configurator and a
 * local repository holding an "s3" connection entry, and seeds one bucket with the three objects
 * that the listing tests expect. Teardown removes the repository, stops the process, clears the
 * properties and reloads the regions.
 */
package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.solrevex.SolreVex;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackTls;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Connection;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3File;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3FileSystemView;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Amazon S3 connection (038) against s3proxy, run as its own process on loopback over HTTPS; the SDK keeps its
 * region us-east-1, whose S3 endpoint the SDK's region file setting points at s3proxy, and the JVM trusts its
 * certificate. The connection type is registered here as the refused init would register it.
 */
class AmazonS3Test {

	/**
	 * Index i here pairs with index i of the values array in start, and stop clears every name in
	 * this list.
	 */
	private static final String[] SETTINGS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
			"javax.net.ssl.trustStoreType", "com.amazonaws.regions.RegionUtils.fileOverride"};

	@TempDir
	static Path dir;

	/**
	 * Started in start and stopped in stop; its combined output goes to s3proxy.log in the temp
	 * folder.
	 */
	static Process s3proxy;
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		// The same keystore serves s3proxy's HTTPS and is set below as the JVM trust store, so the
		// client accepts the certificate for 127.0.0.1.
		File keyStore = dir.resolve("loopback.p12").toFile();
		LoopbackTls.keyStore(keyStore, "localhost", "dns:localhost,ip:127.0.0.1");
		int port;
		// Binding port 0 lets the system choose a free loopback port; it is read, then released
		// for s3proxy to bind.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// The identity and credential match the access key and secret that connection uses. The
		// transient jclouds provider keeps the blobs in memory, so every run starts empty.
		Path properties = Files.writeString(dir.resolve("s3proxy.properties"), "s3proxy.secure-endpoint=https://127.0.0.1:" + port
				+ "\ns3proxy.keystore-path=" + keyStore + "\ns3proxy.keystore-password=" + LoopbackTls.PASSWORD
				+ "\ns3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=AKIDLOOPBACK\ns3proxy.credential=loopback-secret\n"
				+ "jclouds.provider=transient\njclouds.identity=x\njclouds.credential=y\n");
		// Runs the jar with the same Java installation as the tests and merges stderr into the log
		// file, which is read back if startup fails.
		s3proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				Path.of("target/s3proxy/s3proxy.jar").toAbsolutePath().toString(), "--properties", properties.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
		boolean up = false;
		// Up to 120 attempts, each with a 500 ms connect timeout plus a 500 ms sleep after a
		// failure, so the wait is bounded at roughly two minutes.
		for (int i = 0; i < 120 && !up; i++) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				up = true;
			} catch (java.io.IOException e) {
				Thread.sleep(500);
			}
		}
		// The log is the failure message, so a process that never listens shows why.
		assertTrue(up, Files.readString(dir.resolve("s3proxy.log")));

		Path regions = Files.writeString(dir.resolve("regions.xml"), "<XmlResponse><Regions><Region><Name>us-east-1</Name>"
				+ "<Domain>amazonaws.com</Domain><Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https>"
				+ "<Hostname>127.0.0.1:" + port + "</Hostname></Endpoint></Region></Regions></XmlResponse>");
		String[] values = {keyStore.getPath(), LoopbackTls.PASSWORD, "PKCS12", regions.toString()};
		for (int i = 0; i < values.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		// The SDK's region data is reloaded so the override applies; stop reloads it again after
		// clearing the property.
		RegionUtils.initialize();

		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		ConnectionAdapterHandler.registerHandler(new AmazonS3ConnectionConfigurator());
		repository = new LocalRepository("cloud_test", dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		// The repository entry named "s3" carries the connection type and the same parameters as
		// connection, for the view test to resolve.
		Files.writeString(dir.resolve("repo/s3" + LocalRepository.CONNECTION_SUFFIX), "type=cloud_connectivity:cloud-amazon-s3\n"
				+ "parameters.access_key_id=AKIDLOOPBACK\nparameters.secret_key=loopback-secret\nparameters.region=us-east-1\n"
				+ "parameters.delimiter=/\n");

		// The seeded objects give the expected listings: "a,b\n1,2\n" is 8 bytes and "one" is 3,
		// while in/deeper/two.txt appears only as the folder in/deeper.
		AmazonS3 client = connection("loopback-secret").createConnection();
		client.createBucket("data");
		client.putObject("data", "top.csv", "a,b\n1,2\n");
		client.putObject("data", "in/one.txt", "one");
		client.putObject("data", "in/deeper/two.txt", "two");
	}

	@AfterAll
	static void stop() throws Exception {
		RepositoryManager.getInstance(null).removeRepository(repository);
		s3proxy.destroy();
		// Waiting for the exit makes sure the process is gone before the settings are cleared.
		s3proxy.waitFor();
		Arrays.stream(SETTINGS).forEach(System::clearProperty);
		RegionUtils.initialize();
	}

	/**
	 * Only the secret varies, so a test can sign with a wrong secret while the access key still
	 * matches s3proxy's identity.
	 */
	static AmazonS3Connection connection(String secret) {
		AmazonS3Connection connection = new AmazonS3Connection();
		connection.configure(Map.of("access_key_id", "AKIDLOOPBACK", "secret_key", secret, "region", "us-east-1", "delimiter", "/",
				"kms_key_id", ""));
		return connection;
	}

	/**
	 * Formats a folder as path + "/" and a file as path, a space and its length, for example
	 * "/Amazon S3/data/top.csv 8".
	 */
	static List<String> names(List<? extends java.io.File> files) {
		return files.stream().map(f -> f.getPath() + (f.isDirectory() ? "/" : " " + f.length())).collect(Collectors.toList());
	}

	@Test
	void testActionPassesWithTheKeysAndFailsWithAWrongSecret() {
		assertEquals(ActionResult.Result.SUCCESS, connection("loopback-secret").getTestAction().doWork().getResult());
		// s3proxy checks request signatures, so a wrong secret makes the test action report
		// FAILURE.
		ActionResult wrong = connection("wrong").getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, wrong.getResult());
	}

	@Test
	void bucketsFoldersAndObjectsAreListed() {
		AmazonS3Connection connection = connection("loopback-secret");
		connection.createConnection();
		assertEquals(List.of("/Amazon S3/data/"), names(connection.getBuckets()));
		// Only direct children are listed: the nested object shows up as the folder in/ at /data
		// and as deeper/ at /data/in.
		assertEquals(List.of("/Amazon S3/data/in/", "/Amazon S3/data/top.csv 8"), names(connection.getFiles("/data")));
		assertEquals(List.of("/Amazon S3/data/in/deeper/", "/Amazon S3/data/in/one.txt 3"), names(connection.getFiles("/data/in")));
		// The parent /data/in exists through its objects, while /data/none has no object under it.
		assertTrue(connection.checkIfParentExists("/data/in/new.txt"));
		assertFalse(connection.checkIfParentExists("/data/none/new.txt"));
	}

	@Test
	void theViewBrowsesTheConnectionThatTheOperatorSelects() throws Exception {
		Operator operator = OperatorService.createOperator("core:retrieve");
		// Source "1" with the entry "//cloud_test/s3" makes the view resolve the repository entry
		// written in start.
		operator.setParameter(ConnectionAdapterHandler.PARAMETER_CONNECTION_SOURCE, "1");
		operator.setParameter(ConnectionAdapterHandler.PARAMETER_CONNECTION_ENTRY, "//cloud_test/s3");
		AmazonS3FileSystemView view = new AmazonS3FileSystemView(operator);
		view.checkFileSystemAvailability();
		assertEquals(List.of("/Amazon S3/data/"), names(Arrays.asList(view.getRemoteFiles(null))));
		// The first root entry is the bucket data; appending "/in" to its path addresses the
		// folder beneath it.
		RemoteFile in = (RemoteFile) view.getFiles(view.getRootDirectory(), false)[0];
		assertEquals(List.of("/Amazon S3/data/in/deeper/", "/Amazon S3/data/in/one.txt 3"),
				names(Arrays.asList(view.getRemoteFiles(new AmazonS3File(in.getPath() + "/in", true)))));
		assertEquals("/Amazon S3/data", view.getParentDirectory(new AmazonS3File("/Amazon S3/data/in", true)).getPath());
		// Pointing the entry at a name with no stored connection makes the availability check
		// throw UserError.
		operator.setParameter(ConnectionAdapterHandler.PARAMETER_CONNECTION_ENTRY, "//cloud_test/none");
		assertThrows(UserError.class, new AmazonS3FileSystemView(operator)::checkFileSystemAvailability);
	}
}
