/*
 * Tests the Azure Blob connection against an azurite-blob process. Setup starts it on a
 * system-chosen port, reads its output until the listening line reveals that port, and routes the
 * JVM's http traffic through that port as a proxy. It then starts the launcher and seeds a "data"
 * container with two blobs. The tests check the test action, the listing of containers, folders
 * and blobs, and a file system view that resolves its connection from a repository entry through
 * an operator's parameters. Teardown clears the proxy settings and stops the process.
 */
package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobConnection;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobFileSystemView;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Azure Blob Storage connection (037) against Azurite on loopback over http. The SDK keeps the account's address
 * (devstoreaccount1.blob.core.windows.net); the JVM's proxy setting for http takes its requests to Azurite, which reads
 * the account from the host name.
 */
class AzureBlobTest {

	/** Azurite's published development account key. */
	static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	/**
	 * stop clears each of these names.
	 */
	private static final String[] SETTINGS = {"http.proxyHost", "http.proxyPort"};

	@TempDir
	static Path dir;

	static Process azurite;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Azurite choose its port, and its storage lives in the temp folder; stderr is
		// merged so the listening line can be read from one stream.
		azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "0", "--location", dir.toString(),
				"--silent", "--skipApiVersionCheck", "--disableTelemetry").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(azurite.getInputStream(), StandardCharsets.UTF_8));
		Pattern listening = Pattern.compile("listens on http://127\\.0\\.0\\.1:(\\d+)");
		String port = null;
		// Reads at most 20 lines and stops at end of output; port stays null when no line matches,
		// which fails the assertion below.
		for (int i = 0; i < 20 && port == null; i++) {
			String line = out.readLine();
			if (line == null) {
				break;
			}
			Matcher m = listening.matcher(line);
			port = m.find() ? m.group(1) : null;
		}
		assertTrue(port != null, "Azurite did not start");
		// Set before any connection exists, so every http request made during the tests is sent to
		// Azurite.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);

		com.solrevex.extension.Launcher.start(com.solrevex.SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The container "data" holds top.csv and in/one.txt, which the listings below expect.
		CloudBlobContainer container = connection(KEY).createConnection().getContainerReference("data");
		container.create();
		container.getBlockBlobReference("top.csv").uploadText("a,b\n1,2\n");
		container.getBlockBlobReference("in/one.txt").uploadText("one");
	}

	@AfterAll
	static void stop() throws Exception {
		// The proxy settings are cleared before Azurite stops.
		Arrays.stream(SETTINGS).forEach(System::clearProperty);
		azurite.destroy();
		azurite.waitFor();
	}

	static AzureBlobConnection connection(String key) {
		AzureBlobConnection connection = new AzureBlobConnection();
		// The "http" endpoint matches Azurite's plain-http listener.
		connection.configure(Map.of("account_name", "devstoreaccount1", "account_key", key, "endpoint", "http"));
		return connection;
	}

	static List<String> names(List<? extends java.io.File> files) {
		// Directories end with "/"; unlike the S3 test, files carry no length.
		return files.stream().map(f -> f.getPath() + (f.isDirectory() ? "/" : "")).collect(Collectors.toList());
	}

	@Test
	void testActionPassesWithTheKeyAndFailsWithAnother() {
		assertEquals(ActionResult.Result.SUCCESS, connection(KEY).getTestAction().doWork().getResult());
		// Replacing each 'E' with 'F' gives a key of the same length that differs wherever an 'E'
		// occurs, so Azurite must reject it.
		assertEquals(ActionResult.Result.FAILURE, connection(KEY.replace('E', 'F')).getTestAction().doWork().getResult());
	}

	@Test
	void containersFoldersAndBlobsAreListed() throws Exception {
		AzureBlobConnection connection = connection(KEY);
		connection.createConnection();
		assertEquals(List.of("/Azure Blob Storage/data/"), names(connection.getContainers()));
		// in/one.txt shows only as the folder in/ at /data; a new file's parent in exists through
		// that blob.
		assertEquals(List.of("/Azure Blob Storage/data/in/", "/Azure Blob Storage/data/top.csv"), names(connection.getFiles("/data")));
		assertTrue(connection.checkIfParentExists("/data/in/new.txt"));
	}

	@Test
	void theViewBrowsesTheConnectionThatTheOperatorSelects() throws Exception {
		// The configurator is registered so that the repository entry's cloud-azure-blobstorage
		// type can be read.
		com.solrevex.connection.ConnectionHandlerRegistry.getInstance().registerHandler(
				new com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobstorageConnectionConfigurator());
		LocalRepository repository = new LocalRepository("azure_test", dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		// The finally block removes the repository even when an assertion fails, so the shared
		// RepositoryManager does not keep it.
		try {
			java.nio.file.Files.writeString(dir.resolve("repo/blob" + LocalRepository.CONNECTION_SUFFIX),
					"type=cloud_connectivity:cloud-azure-blobstorage\nparameters.account_name=devstoreaccount1\nparameters.account_key="
							+ KEY + "\nparameters.endpoint=http\n");
			com.solrevex.operator.Operator operator = com.solrevex.operator.OperatorService.createOperator("core:retrieve");
			// Source "1" with entry "//azure_test/blob" points the view at the entry file written
			// just above.
			operator.setParameter("connection_source", "1");
			operator.setParameter("connection_entry", "//azure_test/blob");
			AzureBlobFileSystemView view = new AzureBlobFileSystemView(operator);
			view.checkFileSystemAvailability();
			assertEquals(List.of("/Azure Blob Storage/data/"), names(Arrays.asList(view.getRemoteFiles(null))));
			assertEquals(List.of("/Azure Blob Storage/data/in/", "/Azure Blob Storage/data/top.csv"),
					names(Arrays.asList(view.getFiles(new java.io.File("/Azure Blob Storage/data"), false))));
		} finally {
			RepositoryManager.getInstance(null).removeRepository(repository);
		}
	}
}
