/*
 * Serves the downloads of read_model_from_zoo from a loopback proxy so the operator's own
 * addresses can stay unchanged. Setup installs a TLS socket factory made by LoopbackTls as
 * HttpsURLConnection's default and starts a daemon thread that handles one proxied connection at a
 * time. It also sets the https proxy properties and moves the user folder into the temporary
 * directory. For each connection the thread reads the CONNECT head, replies with a success line,
 * runs a server-side TLS handshake on the same socket, records host plus path in requests, and
 * sends the config text or the weights. stop undoes the JVM-wide settings.
 */
package com.solrevex.extension.image_processing;

import static com.solrevex.extension.image_processing.ImageProcessingTest.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackTls;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.text.Document;

/**
 * Reading models from the zoo. The operator's web addresses stay; the JVM's proxy setting (https.proxyHost) points
 * at a loopback proxy started here, which answers the tunnelled TLS requests itself with a tiny darknet model.
 */
class ModelZooTest {

	/**
	 * The field is static, so JUnit makes one directory for the whole class; it holds the key
	 * store and the user folder.
	 */
	@TempDir
	static Path dir;

	/**
	 * Host plus path of each request, in the order served; it is a copy-on-write list because the
	 * server thread adds while the test thread reads.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Starts true; the first yolov3-tiny weights request flips it to false with getAndSet, so only
	 * that one download stalls.
	 */
	static final AtomicBoolean cut = new AtomicBoolean(true);
	static ServerSocket proxy;
	/**
	 * Kept so stop can put back the JVM-wide default factory for other test classes.
	 */
	static SSLSocketFactory previousFactory;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The key store is made for the listed names, which include both hosts the requests go to.
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(dir.resolve("loopback.p12").toFile(), "models.example",
				"dns:models.example,dns:raw.githubusercontent.com"));
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// This replaces the default for every HttpsURLConnection in the JVM, and only until stop.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// Port 0 lets the system choose a free port, which is later read back for https.proxyPort;
		// the socket binds to the loopback address only.
		proxy = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			// Closing proxy in stop makes accept throw; the exception is caught and the loop then
			// sees the closed socket and ends.
			while (!proxy.isClosed()) {
				try (Socket socket = proxy.accept()) {
					// Reads the CONNECT request up to its blank line without taking any handshake
					// bytes that follow it.
					readHead(socket.getInputStream());
					// After this reply the client starts TLS over the same raw socket.
					socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					socket.getOutputStream().flush();
					// autoClose false leaves closing the raw socket to the outer try, and server
					// mode makes this side answer the client's handshake.
					try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "localhost", socket.getPort(), false)) {
						ssl.setUseClientMode(false);
						String head = readHead(ssl.getInputStream());
						// The path is the second word of the request line.
						String path = head.split(" ")[1];
						// The Host header value up to its line end is joined to the path, giving
						// entries such as "models.example/media/files/yolov3.weights".
						requests.add(head.substring(head.indexOf("Host: ") + 6).split("\r\n")[0] + path);
						// Paths ending in .cfg get the config text, and every other path gets the
						// weights bytes.
						byte[] body = path.endsWith(".cfg") ? ImageModelTest.CFG.getBytes(StandardCharsets.UTF_8) : ImageModelTest.weights();
						// the first download of yolov3-tiny's weights stalls halfway
						boolean stall = path.endsWith("yolov3-tiny.weights") && cut.getAndSet(false);
						OutputStream out = ssl.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.US_ASCII));
						// A stalled reply sends half of the declared Content-Length and then waits
						// 1.5 s, longer than the 500 ms read timeout set by the second test,
						// before the connection closes short.
						out.write(body, 0, stall ? body.length / 2 : body.length);
						if (stall) {
							out.flush();
							Thread.sleep(1500);
						}
						out.flush();
					}
				} catch (Exception e) {
					// the next connection is served
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive if stop is never reached.
		server.setDaemon(true);
		server.start();
		// These are JVM-wide system properties, so every HTTPS connection in the run goes through
		// the proxy until stop clears them.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		// Puts the zoo folder under the temporary directory, where the tests look for the stored
		// files.
		System.setProperty("solrevex.user.dir", dir.resolve("user").toString());
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing the socket ends the server loop.
		proxy.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		System.clearProperty("solrevex.user.dir");
	}

	static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time until the blank line that ends an HTTP head, or until end of
		// stream, so no byte past the head is consumed.
		while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			head.write(b);
		}
		return head.toString(StandardCharsets.US_ASCII);
	}

	@Test
	void downloadsTheModelOnceIntoTheZooFolderAndNamesCocoClasses() throws Exception {
		// The operator takes no inputs; two outputs are wired, the model and the config document.
		IOContainer out = runAll("read_model_from_zoo", Map.of("model_name", "yolov3"), 2);
		OpenCVImageIOModel model = (OpenCVImageIOModel) out.getElementAt(0);
		// The served weights describe a 4x4 input, and for yolov3 class 0 is named person and
		// class 79, the 80th, toothbrush.
		assertEquals(List.of(4, 4, "person", "toothbrush"), List.of(model.getWidth(), model.getHeight(), model.getClassName(0),
				model.getClassName(79)));
		assertTrue(((Document) out.getElementAt(1)).getTokenText().contains("[yolo]"));
		// Exactly two requests are made: the config from one host and the weights from the other.
		assertEquals(List.of("raw.githubusercontent.com/sampleuser/darknet/master/cfg/yolov3.cfg", "models.example/media/files/yolov3.weights"),
				requests);
		assertTrue(dir.resolve("user/extensions/workspace/rmx_image_processing/ZooFiles/yolov3/yolov3.weights").toFile().isFile());
		// A second read of the same model must make no new request, so it is served from the
		// stored files.
		runAll("read_model_from_zoo", Map.of("model_name", "yolov3"), 1);
		assertEquals(2, requests.size());
		// yolov2 gets no class names, so getClassName returns null.
		assertEquals(null, ((OpenCVImageIOModel) runAll("read_model_from_zoo", Map.of("model_name", "yolov2"), 1).getElementAt(0))
				.getClassName(0));
	}

	@Test
	void aDownloadThatTimesOutIsFetchedAgain() throws Exception {
		// With a 500 ms read timeout, the stalled first download fails with an OperatorException.
		assertThrows(OperatorException.class, () -> runAll("read_model_from_zoo", Map.of("model_name", "yolov3-tiny", "read_time_out", "500"), 1));
		// cut is now false, so this read with the default timeout receives the full weights.
		runAll("read_model_from_zoo", Map.of("model_name", "yolov3-tiny"), 1);
		// Removes this test's entries so the exact request list checked by the other test holds
		// whichever test runs first.
		requests.removeIf(r -> r.contains("yolov3-tiny"));
		// the whole weights, not the half of the stalled download
		assertEquals(ImageModelTest.weights().length,
				dir.resolve("user/extensions/workspace/rmx_image_processing/ZooFiles/yolov3-tiny/yolov3-tiny.weights").toFile().length());
	}
}
