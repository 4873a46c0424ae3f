/*
 * Maps each repository operation onto one HTTP call through CloudClient. uri builds the address
 * with the repository id and path encoded. request sends the call and turns any non-2xx status or
 * transport failure into CloudRepositoryException. read and json turn the reply into bytes or an
 * entity. Objects are stored with Java serialization, so they can only be read back where their
 * classes are on the class path.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.FolderResponse;
import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.JacksonUtilities;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The Cloud Repository's requests: entries by repository id and path under
 * {@code /rmc/rest/repositories/<id>/}; stored objects travel serialized, processes as XML.
 */
public final class CloudRepositoryService {

	private static final CloudRepositoryService INSTANCE = new CloudRepositoryService();

	private CloudRepositoryService() {
	}

	public static CloudRepositoryService getInstance() {
		return INSTANCE;
	}

	/**
	 * URLEncoder uses form encoding: id "my repo" and path "/a b" give
	 * /rmc/rest/repositories/my+repo/folder?path=%2Fa+b.
	 */
	private static String uri(String repositoryId, String resource, String path) {
		return "/rmc/rest/repositories/" + URLEncoder.encode(repositoryId, StandardCharsets.UTF_8) + "/" + resource + "?path="
				+ URLEncoder.encode(path, StandardCharsets.UTF_8);
	}

	/**
	 * Sends the request (with the body, where there is one) and returns it answered with a 2xx status.
	 */
	private static HttpURLConnection request(String uri, String method, byte[] body, String contentType)
			throws CloudRepositoryException {
		try {
			// Output is enabled only when there is a body to write.
			HttpURLConnection connection = CloudClient.INSTANCE.openConnection(uri, method, body != null, true);
			if (body != null) {
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int code = connection.getResponseCode();
			// Only 200 to 299 succeeds: 204 passes, while 304 and 404 throw.
			if (code < 200 || code >= 300) {
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// On 401, CloudClient is told to invalidate its auth token before the error is
					// thrown.
					CloudClient.INSTANCE.invalidateAuthToken(true);
				}
				throw new CloudRepositoryException("The Cloud Repository refused " + method + " " + uri + ": " + code);
			}
			return connection;
		} catch (IOException | CloudClientException e) {
			// Covers failures to connect, to write the body and to read the status alike.
			throw new CloudRepositoryException("Cannot reach the Cloud Repository: " + e.getMessage(), e);
		}
	}

	private static byte[] read(HttpURLConnection connection) throws CloudRepositoryException {
		// The whole reply is held in memory, and the stream is closed even when reading fails.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new CloudRepositoryException("Cannot read the Cloud Repository's reply: " + e.getMessage(), e);
		}
	}

	private static <T> T json(HttpURLConnection connection, Class<T> type) throws CloudRepositoryException {
		try {
			return JacksonUtilities.parseJacksonString(new String(read(connection), StandardCharsets.UTF_8), type);
		} catch (IOException e) {
			throw new CloudRepositoryException("Invalid reply of the Cloud Repository: " + e.getMessage(), e);
		}
	}

	public FolderResponse getFolderContent(String repositoryId, String path) throws CloudRepositoryException {
		// GET calls send no body, so the content type is null and never set.
		return json(request(uri(repositoryId, "folder", path), "GET", null, null), FolderResponse.class);
	}

	public PropertyEntry getProperty(String repositoryId, String path) throws CloudRepositoryException {
		return json(request(uri(repositoryId, "property", path), "GET", null, null), PropertyEntry.class);
	}

	public void makeFolder(String repositoryId, String path) throws CloudRepositoryException {
		// An empty but non-null body makes the POST carry zero bytes with a text/plain content
		// type.
		request(uri(repositoryId, "folder", path), "POST", new byte[0], "text/plain");
	}

	public void moveResource(String repositoryId, String fromPath, String toPath) throws CloudRepositoryException {
		// The target path is appended as a second, separately encoded query parameter.
		request(uri(repositoryId, "move", fromPath) + "&to=" + URLEncoder.encode(toPath, StandardCharsets.UTF_8), "POST",
				new byte[0], "text/plain");
	}

	public void removeResource(String repositoryId, String path) throws CloudRepositoryException {
		request(uri(repositoryId, "resource", path), "DELETE", null, null);
	}

	public String getProcess(String repositoryId, String path) throws CloudRepositoryException {
		// Decoded as UTF-8, the same charset that storeProcess encodes with.
		return new String(read(request(uri(repositoryId, "process", path), "GET", null, null)), StandardCharsets.UTF_8);
	}

	public PropertyEntry storeProcess(String repositoryId, String path, String xml) throws CloudRepositoryException {
		return json(request(uri(repositoryId, "process", path), "PUT", xml.getBytes(StandardCharsets.UTF_8), "application/xml"),
				PropertyEntry.class);
	}

	public IOObject getIOObject(String repositoryId, String path, ProgressListener listener) throws CloudRepositoryException {
		byte[] bytes = read(request(uri(repositoryId, "data", path), "GET", null, null));
		try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
			// Reads the first serialized object in the reply; a class missing from the class path
			// gives ClassNotFoundException, which is wrapped below.
			return (IOObject) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new CloudRepositoryException("Cannot read the stored object " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The meta data of the stored object.
	 */
	public MetaData getMetaData(String repositoryId, String path) throws CloudRepositoryException {
		// Downloads and deserializes the whole object to derive its meta data, so it costs as much
		// as getIOObject.
		return MetaData.forIOObject(getIOObject(repositoryId, path, null));
	}

	public PropertyEntry storeIOObject(String repositoryId, String path, IOObject object, ProgressListener listener)
			throws CloudRepositoryException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes all of its data into the buffer before
		// toByteArray reads it.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new CloudRepositoryException("Cannot serialize " + path + ": " + e.getMessage(), e);
		}
		return json(request(uri(repositoryId, "data", path), "PUT", bytes.toByteArray(), "application/octet-stream"),
				PropertyEntry.class);
	}

	/**
	 * Stores the object's class with the entry and returns the entry's properties.
	 */
	public PropertyEntry storeMetaData(String repositoryId, String path, IOObject object) throws CloudRepositoryException {
		try {
			// Only the object's class name is sent, as a one-field JSON object.
			byte[] body = JacksonUtilities.toJson(Map.of("className", object.getClass().getName())).getBytes(StandardCharsets.UTF_8);
			return json(request(uri(repositoryId, "metadata", path), "PUT", body, "application/json"), PropertyEntry.class);
		} catch (IOException e) {
			throw new CloudRepositoryException(e.getMessage(), e);
		}
	}

	public InputStream openInputStream(String repositoryId, String path, ProgressListener listener) throws CloudRepositoryException {
		try {
			// The status is checked before the stream is handed out; the caller owns the stream
			// and must close it.
			return request(uri(repositoryId, "blob", path), "GET", null, null).getInputStream();
		} catch (IOException e) {
			throw new CloudRepositoryException("Cannot read " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A stream whose bytes are stored as the blob when it is closed.
	 */
	public OutputStream openOutputStream(String repositoryId, String path, ProgressListener listener, String mimeType) {
		// All bytes are buffered in memory and nothing is sent until close; each call to close
		// sends another PUT.
		return new ByteArrayOutputStream() {

			@Override
			public void close() throws IOException {
				try {
					// Without a MIME type, the blob is stored as application/octet-stream.
					request(uri(repositoryId, "blob", path), "PUT", toByteArray(), mimeType == null ? "application/octet-stream" : mimeType);
				} catch (CloudRepositoryException e) {
					// Wrapped because close may only throw IOException.
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
}
