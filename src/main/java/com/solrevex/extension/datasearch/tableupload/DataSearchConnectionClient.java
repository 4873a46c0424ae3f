/*
 * Talks to a data search server over HTTP: every request resolves a resource path from the GUI
 * message bundle against protocol + "://" + the stored base URL. connect stores the protocol and
 * URL, then GETs the repository list and refills listOfRepositories from the JSON answer. Upload,
 * search and create-repository POST a body and return the server text, or a fixed error string on
 * a non-200 code; fetchTable GETs a table and returns null on a non-200 code. Both timeouts are
 * parsed from strings on each request, so they must be set before any call. The connection test
 * and the upload-status call share one connection field, which closeConnection disconnects and
 * clears.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.WebServiceTools;
import com.solrevex.tools.nexus.NexusUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSearchConnectionClient {

	/**
	 * Host with optional port and path, without a scheme. connect, uploadData, createRepository,
	 * searchTables and fetchTable throw a RuntimeException while it is null or empty.
	 */
	private String baseUrlString;

	private String protocol = "http";

	/**
	 * Filled only by the connection test or by addRepoNamesFromList. getListOfRepositories hands
	 * out this same list object, so callers see it cleared and refilled by later calls.
	 */
	private List<String> listOfRepositories = new ArrayList<String>();

	/**
	 * Shared by the connection test and getUploadStatus and released by closeConnection. The other
	 * requests use local connections and leave this field untouched.
	 */
	private HttpURLConnection httpURLConnection;

	/**
	 * Milliseconds kept as strings and parsed with Integer.parseInt on every request. A null or
	 * non-numeric value throws NumberFormatException, which none of the IOException handlers
	 * catch.
	 */
	private String serverConnectTimeout;
	private String serverReadTimeout;

	private static final String GET_REPOSITORY_NAMES_RESOURCE = I18N
			.getGUIMessage("data_table_upload.url.resource.fetch_repos");
	private static final String CREATE_REPOSITORY_RESOURCE = I18N
			.getGUIMessage("create_repository.url.resource.create_repository");
	public static final String UPLOAD_TABLE_RESOURCE = I18N.getGUIMessage("data_table_upload.url.resource.upload_table");
	protected static final String UPLOAD_TABLES_RESOURCE = I18N
			.getGUIMessage("data_table_upload.url.resource.upload_tables");
	public static final String SEARCH_TABLE_RESOURCE = I18N.getGUIMessage("data_search.url.resource.search_tables");
	private static final Logger LOGGER = LogService.getRoot();

	/**
	 * Reuses the stored protocol and base URL, so a base URL must already be set or a
	 * RuntimeException follows.
	 */
	public boolean connect() throws UserError {
		return connect(protocol, baseUrlString);
	}

	/**
	 * Validates and connects to the given protocol and base URL, which the client keeps. Throws
	 * RuntimeException, not UserError, when no base URL is set, and returns true only if the
	 * repository request answered 200.
	 */
	public boolean connect(final String protocol, final String serverURL) throws UserError {
		// Both values are stored before validation, so a rejected empty URL still replaces the
		// previous one.
		this.protocol = protocol;
		this.baseUrlString = serverURL;
		if (null == baseUrlString || baseUrlString.isEmpty()) {
			LOGGER.log(Level.WARNING, "Invalid or No URL in the connection");
			throw new RuntimeException(I18N.getErrorMessage("data_search.5000"));
		}
		return testConnectionByGettingRepos();
	}

	/**
	 * A non-200 code empties the list and returns false. On 200 the list is replaced with the
	 * names parsed from the body.
	 */
	private boolean testConnectionByGettingRepos() {
		boolean result = false;
		String responseJsonOrDefaultRepository = "";
		try {
			final URL url = new URL(new URL(protocol + "://" + baseUrlString), GET_REPOSITORY_NAMES_RESOURCE);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
			httpURLConnection.setReadTimeout(Integer.parseInt(serverReadTimeout));
			WebServiceTools.setURLConnectionDefaults(httpURLConnection);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");

			final int code = httpURLConnection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				result = false;
				LOGGER.log(Level.WARNING,
						"No Repository exists or Repositories could not be successfully retrieved. Response code: "
								+ code);
				emptyList();
			} else {
				// result is set before the body is read. An IOException while reading or parsing
				// it, which includes Jackson parse errors, reaches the outer catch; that catch
				// empties the list yet returns true.
				result = true;

				responseJsonOrDefaultRepository = Tools.readTextFile(httpURLConnection.getInputStream());
				ObjectMapper objectMapper = new ObjectMapper();
				// Jackson will not force access to non-public members, so only members of
				// RepositoryName it can reach without setAccessible take part in binding.
				objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
				try {
					RepositoryName repositoryNames = objectMapper.readValue(responseJsonOrDefaultRepository,
							RepositoryName.class);
					addToList(repositoryNames);
				} catch (JsonMappingException jsonME) {
					LOGGER.log(Level.WARNING, "JSON Mapping Exception : " + jsonME.getMessage());
				}

			}
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to connect with server", e.getMessage());
			emptyList();
			return result;
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * Does nothing when no shared connection is open. A second call finds the field already
	 * cleared.
	 */
	protected void closeConnection() {
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
			httpURLConnection = null;
		}
	}

	/**
	 * Retrieves the list of existing repositories
	 */
	public List<String> getListOfRepositories() throws UserError {
		// Every call makes a fresh network request and replaces the list, which ends up empty if
		// the server answers with a non-200 code.
		connect();
		return listOfRepositories;
	}

	/**
	 * Replaces the whole list with the parsed names, in their response order.
	 */
	public void addToList(RepositoryName repositoryNames) {
		listOfRepositories.removeAll(listOfRepositories);
		for (String value : repositoryNames.getRepositoryNames()) {
			listOfRepositories.add(value);
		}
	}

	/**
	 * Removes all double quotes, then splits on commas: "a","b" gives a and b. StringTokenizer
	 * skips empty tokens, so a,,b gives two entries, and spaces are kept, so a, b gives a and "
	 * b".
	 */
	public void addRepoNamesFromList(String repositoryNames) {
		listOfRepositories.removeAll(listOfRepositories);
		repositoryNames = repositoryNames.replaceAll("\"", "");
		StringTokenizer st = new StringTokenizer(repositoryNames, ",");
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			listOfRepositories.add(value);
		}
	}

	/**
	 * Posts the JSON upload request (containing the table data), and all other
	 * necessary config and metadata
	 */
	public String uploadData(final String jsonRequest, final String parameterRepositoryName,
			final String endPointReference) throws Exception {
		String response = "";
		HttpURLConnection connection = null;

		// RuntimeExceptions thrown inside this block are not IOExceptions, so they pass the catch
		// below unchanged, while finally still disconnects.
		try {

			if (null != baseUrlString && !baseUrlString.isEmpty()) {
				// The repository name is URL-encoded and appended to the endpoint path.
				final URL url = new URL(new URL(protocol + "://" + baseUrlString),
						endPointReference + NexusUtilities.encodeString(parameterRepositoryName));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
				connection.setReadTimeout(Integer.parseInt(serverReadTimeout));
				WebServiceTools.setURLConnectionDefaults(connection);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream outputStream = null;
				// A failure to open the request stream gets the upload error message here rather
				// than in the outer handler.
				try {
					outputStream = connection.getOutputStream();
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, "Error: " + ioe.getMessage());
					throw new RuntimeException(I18N.getErrorMessage("data_table_upload.102"));
				}

				// The JSON bytes go straight to outputStream. Closing the writer afterwards closes
				// that stream, which ends the request body before the response code is read.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);

				final byte[] buffer = new byte[4096];

				final InputStream jsonIn = new ByteArrayInputStream(jsonRequest.getBytes(StandardCharsets.UTF_8));

				// Copies the UTF-8 bytes in 4096-byte chunks; a 10000-byte body is written as
				// 4096, 4096 and 1808 bytes.
				int length;
				while ((length = jsonIn.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
				writer.close();
				final int code = connection.getResponseCode();
				// A non-200 answer is not an exception: the caller gets the fixed text Error
				// Uploading Table instead of the server body.
				if (code != HttpURLConnection.HTTP_OK) {
					response = "Error Uploading Table";
				} else {
					response = Tools.readTextFile(connection.getInputStream());
				}
			} else {
				LOGGER.log(Level.WARNING, "Invalid or No URL in the connection");
				throw new RuntimeException(I18N.getErrorMessage("data_search.5000"));
			}
		} catch (final IOException e) {
			LOGGER.log(Level.WARNING, "Wrong URL or table not uploadable", e.getMessage());
			throw new RuntimeException(I18N.getErrorMessage("data_table_upload.102"));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Clears the list in place, so references obtained from getListOfRepositories also see it
	 * empty.
	 */
	public void emptyList() {
		listOfRepositories.removeAll(listOfRepositories);
	}

	public String getBaseUrlString() {
		return this.baseUrlString;
	}

	public void setBaseUrlString(final String baseUrlString) {
		this.baseUrlString = baseUrlString;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(final String protocol) {
		this.protocol = protocol;
	}

	/**
	 * POSTs to the create-repository resource with the URL-encoded name appended. It returns the
	 * server text on 200, or Error Creating Repository otherwise; a missing base URL or an I/O
	 * failure throws a RuntimeException.
	 */
	public String createRepository(final String repositoryName) {
		String response = "";
		HttpURLConnection connection = null;

		try {

			if (null != baseUrlString && !baseUrlString.isEmpty()) {
				final URL url = new URL(new URL(protocol + "://" + baseUrlString),
						CREATE_REPOSITORY_RESOURCE
								+ NexusUtilities.encodeString(repositoryName));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
				connection.setReadTimeout(Integer.parseInt(serverReadTimeout));
				WebServiceTools.setURLConnectionDefaults(connection);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				// The body is plain text, unlike the JSON bodies of the upload and search
				// requests.
				connection.setRequestProperty("Content-Type", "text/plain");
				connection.setAllowUserInteraction(true);
				OutputStream outputStream = null;

				// Placeholder body for the POST request
				String jsonRequest = " Empty Request Payload";

				try {
					outputStream = connection.getOutputStream();
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, "Error: " + ioe.getMessage());
					throw new RuntimeException(I18N.getErrorMessage("create_repository.201"));
				}

				PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);

				// The constant body fits in one 512-byte chunk, so the loop writes once.
				final byte[] buffer = new byte[512];

				final InputStream jsonIn = new ByteArrayInputStream(jsonRequest.getBytes(StandardCharsets.UTF_8));

				int length;
				while ((length = jsonIn.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
				writer.close();
				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					response = "Error Creating Repository";
				} else {
					response = Tools.readTextFile(connection.getInputStream());
				}
			} else {
				LOGGER.log(Level.WARNING, "Invalid or No URL in the connection");
				throw new RuntimeException(I18N.getErrorMessage("data_search.5000"));
			}
		} catch (final IOException e) {
			LOGGER.log(Level.WARNING, "Wrong URL or repository could not be created", e.getMessage());
			throw new RuntimeException(I18N.getErrorMessage("create_repository.201"));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Formats the status resource from the message pattern, with the encoded repository name and
	 * the upload id as arguments. It POSTs with no written body over the shared connection and
	 * returns the server text on 200, or an empty string on any other code or an IOException.
	 */
	public String getUploadStatus(String repositoryName, String uploadID) {
		String responsePlainTextStatus = "";
		try {
			String GET_UPLOAD_STATUS_RESOURCE = I18N.getGUIMessage("data_table_upload.url.resource.upload_tables_status",
					NexusUtilities.encodeString(repositoryName), uploadID);
			final URL url = new URL(new URL(protocol + "://" + baseUrlString), GET_UPLOAD_STATUS_RESOURCE);
			// The logged URL includes the encoded repository name and the upload id.
			LOGGER.log(Level.INFO, "About to Invoke /getStatusUpload - url = " + url.toString());
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
			httpURLConnection.setReadTimeout(Integer.parseInt(serverReadTimeout));
			WebServiceTools.setURLConnectionDefaults(httpURLConnection);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type", "text/plain");

			final int code = httpURLConnection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				LOGGER.log(Level.WARNING, "Response code: " + code);
			} else {
				LOGGER.log(Level.INFO, "Response code: " + code);

				responsePlainTextStatus = Tools.readTextFile(httpURLConnection.getInputStream());
				LOGGER.log(Level.INFO, "Response Message: " + responsePlainTextStatus);
			}
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to connect with server", e.getMessage());
			return responsePlainTextStatus;
		} finally {
			closeConnection();
		}
		return responsePlainTextStatus;
	}

	/**
	 * Posts the JSON Search request (containing the search text), and all other
	 * necessary config and metadata
	 */
	public String searchTables(final String jsonRequest, final String parameterRepositoryName) throws Exception {
		String response = "";
		HttpURLConnection connection = null;

		try {

			// Same flow as uploadData against the search resource. A non-200 answer yields Error
			// searching for tables; failures to open the stream and other I/O failures map to
			// separate error messages.
			if (null != baseUrlString && !baseUrlString.isEmpty()) {
				final URL url = new URL(new URL(protocol + "://" + baseUrlString),
						SEARCH_TABLE_RESOURCE + NexusUtilities.encodeString(parameterRepositoryName));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
				connection.setReadTimeout(Integer.parseInt(serverReadTimeout));
				WebServiceTools.setURLConnectionDefaults(connection);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");

				OutputStream outputStream = null;
				try {
					outputStream = connection.getOutputStream();
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, "Error: " + ioe.getMessage());
					throw new RuntimeException(I18N.getErrorMessage("data_search.5003"));
				}

				PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);

				final byte[] buffer = new byte[4096];

				final InputStream jsonIn = new ByteArrayInputStream(jsonRequest.getBytes(StandardCharsets.UTF_8));

				int length;
				while ((length = jsonIn.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
				writer.close();

				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					response = "Error searching for tables";
				} else {
					response = Tools.readTextFile(connection.getInputStream());
				}
			} else {
				LOGGER.log(Level.WARNING, "Invalid or No URL in the connection");
				throw new RuntimeException(I18N.getErrorMessage("data_search.5000"));
			}
		} catch (final IOException e) {
			LOGGER.log(Level.WARNING, "Wrong URL or no search results", e.getMessage());
			throw new RuntimeException(I18N.getErrorMessage("data_search.5001"));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * GETs the resource formatted from the message pattern with the encoded repository and table
	 * names. It returns the body on 200 and null otherwise, so callers must handle null rather
	 * than an error string.
	 */
	public String fetchTable(String jsonRequest, final String parameterRepositoryName, final String tableName)
			throws Exception {
		String response = null;
		final String FETCH_TABLE_RESOURCE = I18N.getGUIMessage("data_search.url.resource.fetch_table",
				NexusUtilities.encodeString(parameterRepositoryName),
				NexusUtilities.encodeString(tableName));
		HttpURLConnection connection = null;
		try {
			if (null != baseUrlString && !baseUrlString.isEmpty()) {
				final URL url = new URL(new URL(protocol + "://" + baseUrlString),
						FETCH_TABLE_RESOURCE);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(Integer.parseInt(serverConnectTimeout));
				connection.setReadTimeout(Integer.parseInt(serverReadTimeout));
				WebServiceTools.setURLConnectionDefaults(connection);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/json");

				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					LOGGER.log(Level.WARNING,
							" Table: " + tableName + "could not be successfully retrieved. Response code: " + code);
				} else {
					response = Tools.readTextFile(connection.getInputStream());
				}
			} else {
				LOGGER.log(Level.WARNING, "Invalid or No URL in the connection");
				throw new RuntimeException(I18N.getErrorMessage("data_search.5000"));
			}
		} catch (final IOException e) {
			// Unlike the other handlers, this one logs the whole exception with its stack trace
			// rather than only its message.
			LOGGER.log(Level.WARNING, "Failed to read table (" + tableName + ") from server.", e);
			throw new RuntimeException(I18N.getErrorMessage("data_search.5002"));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	public String getServerConnectTimeout() {
		return serverConnectTimeout;
	}

	public void setServerConnectTimeout(String serverConnectTimeout) {
		this.serverConnectTimeout = serverConnectTimeout;
	}

	public String getServerReadTimeout() {
		return serverReadTimeout;
	}

	public void setServerReadTimeout(String serverReadTimeout) {
		this.serverReadTimeout = serverReadTimeout;
	}

}
