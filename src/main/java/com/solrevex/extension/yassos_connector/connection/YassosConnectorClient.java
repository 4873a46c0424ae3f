package com.solrevex.extension.yassos_connector.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.tools.IOObjectSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A signed-in session with the object store (the OpenStack Swift object API): its storage URL and token.
 */
public class YassosConnectorClient implements AutoCloseable {

	private final HttpClient httpClient;

	private final String storageUrl;

	private final String token;

	YassosConnectorClient(HttpClient httpClient, String storageUrl, String token) {
		this.httpClient = httpClient;
		this.storageUrl = storageUrl;
		this.token = token;
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Stores the object, serialized by the studio's serializer, as the object {@code name} in the container; it
	 * expires after {@code deleteAfter} seconds if that is given, else at the epoch second {@code deleteAt} if that
	 * is given; each metadata entry becomes an {@code X-Object-Meta-} header.
	 */
	public void storeIOO(ConnectionInformation connection, Operator operator, String name, String container,
			Long deleteAfter, Long deleteAt, Map<String, String> metadata, IOObject object) throws YassosConnectorException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			IOObjectSerializer.getInstance().serialize(body, object);
		} catch (IOException e) {
			throw new YassosConnectorException("Cannot serialize the object: " + e.getMessage(), e);
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create(storageUrl + "/" + encode(container) + "/" + encode(name)))
				.header("X-Auth-Token", token)
				.header("Content-Type", "application/octet-stream")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
		if (deleteAfter != null) {
			request.header("X-Delete-After", deleteAfter.toString());
		} else if (deleteAt != null) {
			request.header("X-Delete-At", deleteAt.toString());
		}
		metadata.forEach((key, value) -> request.header("X-Object-Meta-" + key, value));
		HttpResponse<String> response;
		try {
			response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new YassosConnectorException("Cannot reach the object store: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new YassosConnectorException("Interrupted while storing " + name, e);
		}
		if (response.statusCode() / 100 != 2) {
			throw new YassosConnectorException(String.format("Storing %s in %s failed with status %d: %s", name,
					container, response.statusCode(), response.body().trim()));
		}
	}

	@Override
	public void close() throws IOException {
		// the JDK's HTTP client holds no connection that needs closing here
	}
}
