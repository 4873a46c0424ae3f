/*
 * OkHttp-based client for the connection catalog API. Each operation validates its argument,
 * builds a URL with the base class's getUrl, runs a blocking call and maps the result.
 * checkResponseStatus runs before any body is read and throws for non-2xx replies; only then is
 * the JSON body read into response types with the shared MAPPER. IOExceptions, including JSON
 * parse errors, become a generic ServiceException, while RestClientException goes through the base
 * class mapping. Headers and the bearer token are added per request by an interceptor, and only in
 * the constructor that takes a host and a token supplier.
 */
package com.solrevex.connection.catalog.client;

import com.solrevex.backend.commons.exception.ErrorKeys;
import com.solrevex.backend.commons.exception.ExternalServiceFailedServiceException;
import com.solrevex.backend.commons.exception.ServiceException;
import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.backend.commons.util.Validation;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryDetailedResponse;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.web.client.RestClientException;

public class ConnectionCatalogClientImpl extends AbstractConnectionCatalogClient implements ConnectionCatalogClientV1 {


	public static final String APPLICATION_JSON = "application/json";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/**
	 * Three minutes, i.e. 180000 ms, used for both reading and connecting.
	 */
	private static final int READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(3);
	private static final int TIMEOUT_URL_CONNECTION = (int) TimeUnit.MINUTES.toMillis(3);

	/**
	 * Either built here with the header interceptor or supplied by the caller as it is.
	 */
	private final OkHttpClient HTTP_CLIENT;
	private URL host;
	private Supplier<String> jwtSupplier;
	/**
	 * Replaced as a whole by additionalHeaders and read by the interceptor at request time.
	 */
	private Headers headers = Headers.of();

	/**
	 * The interceptor reads headers and jwtSupplier when each request runs, not when the client is
	 * built. Later setAuth or additionalHeaders calls therefore affect later requests, and the
	 * supplier is asked for a token on every call.
	 */
	public ConnectionCatalogClientImpl(URL host, Supplier<String> jwtSupplier) {
		HTTP_CLIENT = new OkHttpClient().newBuilder()
				.connectTimeout(TIMEOUT_URL_CONNECTION, TimeUnit.MILLISECONDS)
				.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
				.addInterceptor(chain -> chain.proceed(
						chain.request().newBuilder()
								.headers(chain.request().headers().newBuilder().addAll(headers).build())
								.addHeader("Authorization", "Bearer " + this.jwtSupplier.get())
								.build()))
				.build();
		setHost(host);
		setAuth(jwtSupplier);
		configure();
	}

	/**
	 * No interceptor is added here, so additionalHeaders and setAuth have no effect on requests;
	 * the given client has to supply any authorization itself.
	 */
	public ConnectionCatalogClientImpl(OkHttpClient client, URL host) {
		HTTP_CLIENT = Objects.requireNonNull(client);
		setHost(host);
		configure();
	}

	public void setHost(URL host) {
		this.host = Objects.requireNonNull(host);
	}

	public void setAuth(Supplier<String> authToken) {
		this.jwtSupplier = Objects.requireNonNull(authToken);
	}

	@Override
	public void additionalHeaders(Map<String, String> headers) {
		// Null clears the extra headers.
		this.headers = headers == null ? Headers.of() : Headers.of(headers);
	}

	@Override
	public URL getHost() {
		return this.host;
	}

	@Override
	public List<ConnectionEntryResponse> listProjectConnectionsV1(final String projectId) throws SimpleServiceException {
		// Unlike the other operations, the project id must be a UUID, not just text.
		Validation.confirmUUID(projectId, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, "'projectId' has to be a UUID");

		try {
			URL url = getUrl(GET_LIST_CONNECTIONS_V1, projectId);
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();

			// Throws for non-2xx before the body is touched, so only success bodies reach the
			// mapper.
			checkResponseStatus(response);
			try (ResponseBody body = response.body()) {
				checkBody(body, url, response);
				// The parsed array is wrapped in an unmodifiable List.
				return List.of(MAPPER.readValue(body.string(), ConnectionEntryResponse[].class));
			}
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	@Override
	public ConnectionEntryDetailedResponse getConnectionDetailsV1(final String entryId) throws SimpleServiceException {
		Validation.hasText(entryId);

		try {
			URL url = getUrl(GET_CONNECTION_DETAILS_V1, entryId);
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			try (ResponseBody body = response.body()) {
				checkBody(body, url, response);
				// Reads through response.body(), the same body object that the try block closes.
				return MAPPER.readValue(response.body().string(), ConnectionEntryDetailedResponse.class);
			}
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	@Override
	public InputStream downloadConnectionV1(final String entryId) throws SimpleServiceException {
		Validation.hasText(entryId);

		try {
			URL url = getUrl(GET_DOWNLOAD_CONNECTION_V1, entryId);
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			ResponseBody responseBody = response.body();
			checkBody(responseBody, url, response);
			// The body is not closed here; the caller owns the returned stream and should close it
			// to release the HTTP response.
			return responseBody.byteStream();
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	@Override
	public ConnectionEntryResponse deleteConnectionV1(final String entryId) throws SimpleServiceException {
		Validation.hasText(entryId);

		try {
			URL url = getUrl(DELETE_CONNECTION_V1, entryId);
			Request request = new Request.Builder()
					.url(url)
					.delete()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			// string() reads the whole body and closes it, so no try block is used here.
			return MAPPER.readValue(response.body().string(), ConnectionEntryResponse.class);
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	@Override
	public List<ConnectionEntryResponse> deleteProjectConnectionsV1(final String projectId) throws SimpleServiceException {
		Validation.hasText(projectId);

		try {
			URL url = getUrl(DELETE_PROJECT_V1, projectId);
			Request request = new Request.Builder()
					.url(url)
					.delete()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			try (ResponseBody body = response.body()) {
				checkBody(body, url, response);
				return List.of(MAPPER.readValue(body.string(), ConnectionEntryResponse[].class));
			}
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	@Override
	public ConnectionEntryResponse uploadConnection(final String projectId, final File file) throws SimpleServiceException {
		// Posts to '/api/upload/project/v1/{projectId}'.
		return uploadOrUpdateConnection(projectId, file, POST_UPLOAD_CONNECTION_V1);
	}

	@Override
	public ConnectionEntryResponse updateConnection(final String entryId, final File file) throws SimpleServiceException {
		// Posts to '/api/connection/v1/{entryId}', the same path deleteConnectionV1 uses with
		// DELETE.
		return uploadOrUpdateConnection(entryId, file, POST_UPDATE_CONNECTION_V1);
	}

	@Override
	public InputStream downloadVPNConfiguration(final String connectionId) throws SimpleServiceException {
		Validation.hasText(connectionId);
		try {
			// Three segments give '/api/v1/vpn/connection/{connectionId}/download'.
			URL url = getUrl(GET_DOWNLOAD_VPN_V1, connectionId, DOWNLOAD_CONSTANT);
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			ResponseBody responseBody = response.body();
			checkBody(responseBody, url, response);
			// As with downloadConnectionV1, the caller must close the returned stream.
			return responseBody.byteStream();
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}


	/**
	 * Throws a service exception instead of letting a null body fail later, and includes the URL
	 * and response headers in the message.
	 */
	protected void checkBody(final ResponseBody body, final URL url, final Response response) throws ExternalServiceFailedServiceException {
		if (body == null) {
			throw new ExternalServiceFailedServiceException("Calling '" + url + "' failed, no content returned!\n" + response.headers());
		}
	}

	protected ConnectionEntryResponse uploadOrUpdateConnection(final String objectId, final File file, final String path) throws SimpleServiceException {
		Validation.hasText(objectId);
		Validation.notNull(file);

		try {
			// A single form part named 'file', carrying the file's name and raw bytes as
			// application/octet-stream.
			RequestBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
					.build();

			URL url = getUrl(path, objectId);
			// Accept asks for JSON, which is parsed into ConnectionEntryResponse.
			Request request = new Request.Builder()
					.url(url)
					.addHeader("Content-Type", MULTIPART_FORM_DATA)
					.addHeader("Accept", APPLICATION_JSON)
					.post(requestBody)
					.build();

			Response response = HTTP_CLIENT.newCall(request).execute();
			checkResponseStatus(response);

			try (ResponseBody body = response.body()) {
				checkBody(body, url, response);
				return MAPPER.readValue(body.string(), ConnectionEntryResponse.class);
			}
		} catch (RestClientException e) {
			throw handleRestClientException(e);
		} catch (IOException e) {
			throw handleIOException(e);
		}
	}

	/**
	 * For a non-2xx reply the body is read, or a placeholder is used when it is null, then closed
	 * and parsed as ErrorResponse JSON. If parsing fails, a '500' SimpleServiceException holding
	 * the body text and headers is thrown. Example: a 403 with body 'denied' yields 'Call failed:
	 * denied' followed by the headers.
	 */
	protected void checkResponseStatus(final Response response) throws SimpleServiceException {
		Validation.notNull(response);

		if (!response.isSuccessful()) {
			String bodyContent = "<no content in body>";
			try (ResponseBody body = response.body()) {
				if (body != null) {
					try {
						bodyContent = body.string();
					} catch (IOException e) {
						// A failure while reading the error body is turned into the generic
						// ServiceException and thrown instead.
						throw handleIOException(e);
					}
				}
			}

			final String finalBodyContent = bodyContent;
			throw parseServiceException(bodyContent, () ->
					new SimpleServiceException("500", "Call failed: " + finalBodyContent + "\n" + response.headers(), ErrorKeys.GENERIC_INTERNAL_ERROR.getKey(), null, null));
		}
	}

	/**
	 * Serves transport errors, timeouts and JSON mapping errors alike, since Jackson's processing
	 * exceptions are IOExceptions.
	 */
	protected ServiceException handleIOException(final IOException e) {
		return new ServiceException("Technical failure during execution", e);
	}

}
