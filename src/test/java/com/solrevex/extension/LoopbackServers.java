package com.solrevex.extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.sun.net.httpserver.HttpExchange;

/**
 * What the connector tests share: answering a loopback server's requests, a loopback proxy tunnelling to such a
 * server, and reading what comes back (a table's column, an error's causes, a window's components).
 */
public final class LoopbackServers {

	private LoopbackServers() {}

	/** Answers the exchange with the status and the body. */
	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A proxy on loopback that answers each CONNECT and then copies bytes between the client and the loopback port
	 * both ways (for the JVM's https.proxyHost and https.proxyPort settings); closing the socket stops it.
	 */
	public static ServerSocket tunnelTo(int port) throws IOException {
		ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					Thread tunnel = new Thread(() -> tunnel(client, port));
					tunnel.setDaemon(true);
					tunnel.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		return proxy;
	}

	private static void tunnel(Socket client, int port) {
		try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> copy(upstream, client));
			back.start();
			copy(client, upstream);
			back.join(5000);
		} catch (Exception e) {
			// the tunnel ends
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	/** The values of a table's column: numbers for numeric columns, else the objects. */
	public static List<Object> column(Table table, String label) {
		Column column = table.column(label);
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < column.size(); i++) {
			values.add(column.type().category() == Column.Category.NUMERIC ? (Object) column.getNumeric(i) : column.getObject(i));
		}
		return values;
	}

	/** The error and its causes, one a line. */
	public static String causes(Throwable error) {
		StringBuilder causes = new StringBuilder();
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes.append(t).append('\n');
		}
		return causes.toString();
	}

	/** How many components of the type the container holds, at any depth. */
	public static int count(java.awt.Container container, Class<?> type) {
		int n = 0;
		for (java.awt.Component c : container.getComponents()) {
			n += (type.isInstance(c) ? 1 : 0) + (c instanceof java.awt.Container ? count((java.awt.Container) c, type) : 0);
		}
		return n;
	}
}
