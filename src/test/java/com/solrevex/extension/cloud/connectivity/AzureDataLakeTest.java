/*
 * Tests the Azure Data Lake connection against two loopback servers. An HttpsServer answers the
 * store's /webhdfs/v1 requests, and a socket proxy accepts the SDK's CONNECT to the token host,
 * ends TLS itself and answers the token request. Setup makes one TLS context from a loopback
 * certificate that also names the token host, installs it as the JVM and HttpsURLConnection
 * default, and routes https through the proxy; teardown restores both defaults and closes the
 * servers. Every request either server sees is appended to requests, which the assertions print on
 * failure. The store accepts only the bearer token "adl-token", which the proxy issues only for
 * client c1 with key "good".
 */
package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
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
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeConnection;
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeFileSystemView;
import com.solrevex.tools.config.actions.ActionResult;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The Azure Data Lake Storage connection (037) against a loopback store (its account_fqdn) over HTTPS. The token
 * address stays the directory's; the JVM's default TLS trusts the loopback certificate, and its https proxy setting takes the SDK's request there to a loopback proxy that
 * answers it with a token for the client key "good".
 */
class AzureDataLakeTest {

	@TempDir
	static Path dir;

	static HttpsServer store;
	static ServerSocket proxy;
	static SSLSocketFactory previousFactory;
	/**
	 * A copy-on-write list, because the store's handler and the proxy thread append to it while
	 * the test thread reads it.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Together with previousFactory, it is saved in start and restored in stop.
	 */
	static SSLContext previousContext;

	@BeforeAll
	static void start() throws Exception {
		File keyStore = dir.resolve("loopback.p12").toFile();
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(keyStore, "localhost",
				"dns:login.microsoftonline.com,dns:localhost,ip:127.0.0.1"));
		previousContext = SSLContext.getDefault();
		SSLContext.setDefault(tls);
		// Port 0 lets the system choose; connection reads the port back from the server's address.
		store = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		store.setHttpsConfigurator(new HttpsConfigurator(tls));
		store.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + " " + query);
			String reply;
			int status = 200;
			// Without the expected bearer token, the store answers 401 with a RemoteException
			// body.
			if (!"Bearer adl-token".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				reply = "{\"RemoteException\":{\"exception\":\"Unauthorized\",\"message\":\"no\"}}";
			} else if (query.contains("op=LISTSTATUS") && path.equals("/webhdfs/v1/data")) {
				reply = "{\"FileStatuses\":{\"FileStatus\":[" + status("in", "DIRECTORY", 0) + "," + status("top.csv", "FILE", 8) + "]}}";
			} else if (query.contains("op=GETFILESTATUS") && path.matches("/webhdfs/v1/(data(/top.csv)?)?")) {
				reply = "{\"FileStatus\":" + (path.endsWith("csv") ? status("", "FILE", 8) : status("", "DIRECTORY", 0)) + "}";
			} else {
				status = 404;
				reply = "{\"RemoteException\":{\"exception\":\"FileNotFoundException\",\"message\":\"none\"}}";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The exact length is sent, so the response has a fixed length.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		store.start();

		// The proxy listens on loopback with a backlog of 10.
		proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread proxyThread = new Thread(() -> {
			// Handles one connection at a time on one thread and swallows every error; closing the
			// socket in stop ends the loop.
			while (!proxy.isClosed()) {
				try (Socket socket = proxy.accept()) {
					answerTokenRequest(socket, tls);
				} catch (Exception e) {
					// the next connection
				}
			}
		}, "directory proxy");
		// As a daemon, the thread does not keep the JVM alive.
		proxyThread.setDaemon(true);
		proxyThread.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/**
	 * Builds one FileStatus JSON object; for example status("top.csv", "FILE", 8) gives length 8,
	 * pathSuffix "top.csv" and type FILE. The status calls answering GETFILESTATUS pass an empty
	 * suffix.
	 */
	static String status(String suffix, String type, long length) {
		return "{\"length\":" + length + ",\"pathSuffix\":\"" + suffix + "\",\"type\":\"" + type + "\",\"blockSize\":0,"
				+ "\"accessTime\":1704067200000,\"modificationTime\":1704067200000,\"replication\":1,\"permission\":\"770\","
				+ "\"owner\":\"o\",\"group\":\"g\"}";
	}

	/** Accepts the tunnel, then answers the token request inside it (a token only for the client key "good"). */
	private static void answerTokenRequest(Socket socket, SSLContext tls) throws Exception {
		// ISO-8859-1 maps each byte of the plaintext CONNECT request to one char.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String connect = in.readLine();
		// Skips the CONNECT headers up to the blank line.
		while (!in.readLine().isEmpty()) {
			// the CONNECT request's headers
		}
		OutputStream out = socket.getOutputStream();
		// Only after this 200 does the client begin its TLS handshake through the tunnel.
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		// Wraps the accepted socket as the TLS server side; autoClose false leaves the plain
		// socket for the caller's try-with-resources to close.
		SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, "login.microsoftonline.com", 443, false);
		tlsSocket.setUseClientMode(false);
		BufferedReader request = new BufferedReader(new InputStreamReader(tlsSocket.getInputStream(), StandardCharsets.UTF_8));
		String line = request.readLine();
		int length = 0;
		// Reads the headers until the blank line; substring(15) drops "content-length:", which is
		// 15 characters long.
		for (String header = request.readLine(); !header.isEmpty(); header = request.readLine()) {
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		char[] body = new char[length];
		// Loops until the whole form body has been read, since one read may return only part of
		// it.
		for (int read = 0; read < length;) {
			read += request.read(body, read, length - read);
		}
		String form = new String(body);
		// Records the CONNECT line, the request line and the form body, which the test action test
		// checks.
		requests.add(connect + " " + line + " " + form);
		// A token is issued only when both the secret and the client id match.
		boolean good = form.contains("client_secret=good") && form.contains("client_id=c1");
		// expires_on is the current time in seconds plus 3599, matching expires_in.
		String reply = good ? "{\"token_type\":\"Bearer\",\"expires_in\":\"3599\",\"expires_on\":\"" + (System.currentTimeMillis() / 1000 + 3599)
				+ "\",\"access_token\":\"adl-token\"}" : "{\"error\":\"invalid_client\"}";
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream tlsOut = tlsSocket.getOutputStream();
		// Content-Length and Connection: close let the client read exactly this body and then
		// stop.
		tlsOut.write(((good ? "HTTP/1.1 200 OK" : "HTTP/1.1 401 Unauthorized") + "\r\nContent-Type: application/json\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		tlsOut.write(bytes);
		tlsOut.flush();
		tlsSocket.close();
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		SSLContext.setDefault(previousContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		proxy.close();
		store.stop(0);
	}

	static AzureDataLakeConnection connection(String key) {
		AzureDataLakeConnection connection = new AzureDataLakeConnection();
		// account_fqdn is the store's loopback host and port; tenant t1 appears in the token path
		// /t1/oauth2/token.
		connection.configure(Map.of("tenant_id", "t1", "account_fqdn", "127.0.0.1:" + store.getAddress().getPort(), "client_id", "c1",
				"client_key", key));
		return connection;
	}

	@Test
	void testActionPassesWithTheKeyAndFailsWithAnother() {
		ActionResult good = connection("good").getTestAction().doWork();
		assertEquals(ActionResult.Result.SUCCESS, good.getResult(), good.getMessage() + " " + requests);
		// Checks that the token request went through a CONNECT to the token host on port 443 and
		// was posted to the tenant's token path.
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("CONNECT login.microsoftonline.com:443") && r.contains("POST /t1/oauth2/token")),
				requests.toString());
		// Key "bad" gets invalid_client with status 401, so the action fails.
		assertEquals(ActionResult.Result.FAILURE, connection("bad").getTestAction().doWork().getResult());
	}

	@Test
	void foldersAndFilesAreListed() throws Exception {
		AzureDataLakeConnection connection = connection("good");
		connection.createConnection();
		// Listed paths omit the /webhdfs/v1 prefix; the length 8 comes from the store's FileStatus
		// for top.csv.
		assertEquals(List.of("/data/in/", "/data/top.csv 8"), connection.getFiles("/data").stream()
				.map(f -> f.getPath() + (f.isDirectory() ? "/" : " " + f.length())).collect(Collectors.toList()));
		assertTrue(connection.checkIfParentExists("/data/top.csv"));
		assertFalse(connection.checkIfParentExists("/data/none.csv"));
	}

	@Test
	void aTopLevelFolderHasTheRootAsParent() throws Exception {
		AzureDataLakeConnection connection = connection("good");
		connection.createConnection();
		// The root's file status is answered as a directory, so the top-level folder's parent
		// check succeeds.
		assertTrue(connection.checkIfParentExists("/data"), requests.toString());
	}

	@Test
	void aNameTypedAtTheRootIsListed() throws Exception {
		AzureDataLakeConnection connection = connection("good");
		connection.createConnection();
		// The view is built with a null operator and is used only to build a path; "data" under
		// the root resolves to /data.
		AzureDataLakeFileSystemView view = new AzureDataLakeFileSystemView(null);
		assertEquals(List.of("/data/in", "/data/top.csv"), connection.getFiles(view.createFileObject(view.getRootDirectory(), "data")
				.getPath()).stream().map(File::getPath).collect(Collectors.toList()));
	}
}
