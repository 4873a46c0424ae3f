package com.solrevex.extension.remote.repository.remote.client;

import com.solrevex.io.process.XMLTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Utility class for the package.
 */
public final class ClientUtil {

	/**
	 * Private constructor.
	 */
	private ClientUtil() {
		throw new UnsupportedOperationException("Do not instantiate ClientUtil");
	}

	/**
	 * Creates a unique and reproducible ID for every AI Hub/RM Server server, based on its base URL. The same base URL
	 * will always return the same ID.
	 *
	 * @param baseUrl the base URL of the server
	 * @return the ID for this server
	 */
	public static String createServerUUID(String baseUrl) {
		// Name-based UUID from the UTF-8 bytes, so the ID is stable across runs, but URLs that
		// differ only in spelling, such as a trailing slash or letter case, get different IDs. A
		// null URL throws.
		return UUID.nameUUIDFromBytes(baseUrl.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Returns true when {@code serverEdition} signifies that the server is a paid edition e.g. "small", "medium", "unlimited".
	 *
	 * @param serverEdition server edition
	 * @return {@code true} if it's a paid edition, {@code false} otherwise
	 */
	public static boolean isPaidServer(String serverEdition) {
		// Only exact, case-sensitive matches count, including "unit", which the doc does not list.
		// Null or unknown editions give false.
		return "small".equals(serverEdition)
				|| "medium".equals(serverEdition)
				|| "unlimited".equals(serverEdition)
				|| "unit".equals(serverEdition);
	}

	/**
	 * Read the response body from the given {@link HttpURLConnection} into a string
	 *
	 * @param connection the connection with the open input stream
	 * @return the complete input stream read into a string
	 */
	static String readResponse(HttpURLConnection connection) throws IOException {
		if (connection == null) {
			// A null connection gives null, not an empty string.
			return null;
		}
		try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder response = new StringBuilder();
			String inputStr;
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// separators.
			while ((inputStr = streamReader.readLine()) != null) {
				response.append(inputStr);
			}
			return response.toString();
		}
	}

	/**
	 * Reads the response as an XML document from the given {@link URLConnection}
	 *
	 * @param connection connection to read the document from
	 * @return the document in the connection, if available
	 * @throws IOException  if the document could not be retrieved from the connection
	 * @throws SAXException if the document could not be parsed correctly
	 */
	static Document readDocument(URLConnection connection) throws IOException, SAXException {
		// The stream is closed once parsing finishes or fails.
		try (InputStream inputStream = connection.getInputStream()) {
			return XMLTools.parse(inputStream);
		}
	}

	/**
	 * Checks if the response code of the {@code connection} is in {@code allowedResponseCodes}.
	 *
	 * @param connection            the connection to check
	 * @param msg                   the message that will be added to an exception, if {@code connection} does not have a valid response code
	 * @param allowedResponseCodes  response codes that are allowed
	 * @throws IOException if {@code connection} does not have a valid response code
	 */
	static void requireResponseCode(HttpURLConnection connection, String msg, Integer... allowedResponseCodes) throws IOException {
		int code = connection.getResponseCode();
		// Codes are compared as boxed Integers. If no allowed codes are passed, every response
		// fails.
		if (!Arrays.asList(allowedResponseCodes).contains(code)) {
			throw new IOException("Request failed. AI Hub responded with code " + code + ": " + msg);
		}
	}
}
