package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.extension.LoopbackTls;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageClient;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageFileSystemView;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageService;
import com.solrevex.tools.config.actions.ActionResult;
import com.sun.net.httpserver.HttpServer;

/**
 * The Google Cloud Storage client (037) of a service account connection: the key's token_uri names a loopback token
 * server; the storage address stays Google's, and the JVM's https proxy setting takes those requests to a loopback
 * proxy that ends their TLS (with a certificate the JVM trusts here) and passes them to the same server.
 */
class GoogleStorageTest {

	private static final String[] SETTINGS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
			"javax.net.ssl.trustStoreType", "https.proxyHost", "https.proxyPort"};

	@TempDir
	static Path dir;

	static HttpServer google;
	static ServerSocket proxy;
	static SSLSocketFactory previousFactory;

	@BeforeAll
	static void start() throws Exception {
		File keyStore = dir.resolve("loopback.p12").toFile();
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(keyStore, "localhost", "dns:storage.googleapis.com,ip:127.0.0.1"));
		google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		google.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			String reply;
			int status = 200;
			if (path.equals("/token")) {
				boolean known = body.contains("assertion=") && !body.contains("assertion=&");
				reply = "{\"access_token\":\"g-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
				status = known ? 200 : 400;
			} else if (!auth.equals("Bearer g-token")) {
				status = 401;
				reply = "{\"error\":{\"code\":401,\"message\":\"no\"}}";
			} else if (path.equals("/storage/v1/b") && query.contains("project=p1")) {
				reply = "{\"kind\":\"storage#buckets\",\"items\":[{\"kind\":\"storage#bucket\",\"name\":\"data\","
						+ "\"timeCreated\":\"2024-01-01T00:00:00.000Z\"}]}";
			} else if (path.equals("/storage/v1/b/data")) {
				reply = "{\"kind\":\"storage#bucket\",\"name\":\"data\"}";
			} else if (path.equals("/storage/v1/b/data/o")) {
				reply = "{\"kind\":\"storage#objects\",\"prefixes\":[\"in/\"],\"items\":[{\"kind\":\"storage#object\",\"name\":\"top.csv\","
						+ "\"bucket\":\"data\",\"size\":\"8\",\"timeCreated\":\"2024-01-01T00:00:00.000Z\"}]}";
			} else {
				status = 404;
				reply = "{\"error\":{\"code\":404,\"message\":\"no " + path + "\"}}";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		google.start();

		proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket socket = proxy.accept();
					Thread tunnel = new Thread(() -> tunnel(socket, tls));
					tunnel.setDaemon(true);
					tunnel.start();
				} catch (Exception e) {
					// closed
				}
			}
		}, "google proxy");
		accept.setDaemon(true);
		accept.start();
		String[] values = {keyStore.getPath(), LoopbackTls.PASSWORD, "PKCS12", "127.0.0.1", String.valueOf(proxy.getLocalPort())};
		for (int i = 0; i < SETTINGS.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		GoogleServiceRegistry.registerService(GoogleStorageService.INSTANCE);
	}

	/** Accepts a CONNECT, ends its TLS and passes the bytes both ways to the loopback server. */
	private static void tunnel(Socket socket, SSLContext tls) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, "storage.googleapis.com", 443, false);
			tlsSocket.setUseClientMode(false);
			try (Socket server = new Socket("127.0.0.1", google.getAddress().getPort())) {
				Thread back = new Thread(() -> copy(server, tlsSocket));
				back.setDaemon(true);
				back.start();
				copy(tlsSocket, server);
				back.join(5000);
			}
		} catch (Exception e) {
			// the connection ends
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (Exception e) {
			// one side closed
		}
	}

	@AfterAll
	static void stop() throws Exception {
		Arrays.stream(SETTINGS).forEach(System::clearProperty);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		proxy.close();
		google.stop(0);
	}

	/** A service account connection whose key names the loopback token server, else one with an empty key. */
	static GoogleServiceConnection connection(boolean withKey) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())
				+ "\\n-----END PRIVATE KEY-----\\n";
		String json = "{\"type\":\"service_account\",\"project_id\":\"p1\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
				+ "\",\"client_email\":\"sa@p1.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:"
				+ google.getAddress().getPort() + "/token\"}";
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(Map.of("use_service_account", "true", "private_key_file_content", withKey ? json : "{}",
				"project_id", "p1"));
		return connection;
	}

	@Test
	void testActionPassesWithTheKeyAndFailsWithout() throws Exception {
		GoogleStorageClient client = GoogleStorageService.INSTANCE.createClient(connection(true), GoogleStorageClient.class);
		ActionResult result = client.getTestAction().doWork();
		assertEquals(ActionResult.Result.SUCCESS, result.getResult(), result.getMessage());
		assertEquals(ActionResult.Result.FAILURE, GoogleStorageService.INSTANCE.createClient(connection(false), GoogleStorageClient.class)
				.getTestAction().doWork().getResult());
	}

	@Test
	void bucketsFoldersAndObjectsAreListed() throws Exception {
		GoogleStorageClient client = GoogleStorageService.INSTANCE.createClient(connection(true), GoogleStorageClient.class);
		client.createConnection();
		assertEquals(List.of("/data/"), client.getBuckets().stream().map(f -> f.getPath() + "/").collect(Collectors.toList()));
		assertEquals(List.of("/data/top.csv 8", "/data/in/"), client.getFiles("/data").stream()
				.map(f -> f.getPath() + (f.isDirectory() ? "/" : " " + f.length())).collect(Collectors.toList()));
	}

	@Test
	void aNameTypedAtTheTopIsABucketAndItsFilesHaveItAsParent() throws Exception {
		GoogleStorageClient client = GoogleStorageService.INSTANCE.createClient(connection(true), GoogleStorageClient.class);
		client.createConnection();
		GoogleStorageFileSystemView view = new GoogleStorageFileSystemView(null);
		assertEquals(List.of("/data/top.csv", "/data/in"), client.getFiles(view.createFileObject(view.getRootDirectory(), "data").getPath())
				.stream().map(File::getPath).collect(Collectors.toList()));
		assertTrue(client.checkIfParentExists("/data/top.csv"));
		assertFalse(client.checkIfParentExists("/none/top.csv"));
	}
}
