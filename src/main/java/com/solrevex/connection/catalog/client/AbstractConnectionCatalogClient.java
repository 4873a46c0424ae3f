/*
 * Shared base for HTTP clients of a connection catalog service. It builds request URLs from a host
 * supplied by the subclass plus path segments, and turns REST failures into the commons service
 * exception types. Subclasses provide getHost and additionalHeaders; getUrl calls getHost on every
 * use, so the host must be set before any request is built. Error handling first tries to read an
 * ErrorResponse JSON with the shared static MAPPER and falls back to status-based exceptions only
 * when that fails. configure registers Java time support on that mapper, which every instance
 * shares.
 */
package com.solrevex.connection.catalog.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.solrevex.backend.commons.exception.ConflictServiceException;
import com.solrevex.backend.commons.exception.ExternalServiceFailedServiceException;
import com.solrevex.backend.commons.exception.ForbiddenServiceException;
import com.solrevex.backend.commons.exception.IllegalArgumentServiceException;
import com.solrevex.backend.commons.exception.NotFoundServiceException;
import com.solrevex.backend.commons.exception.ServiceException;
import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.backend.commons.exception.TooEarlyServiceException;
import com.solrevex.backend.commons.exception.UnauthorizedServiceException;
import com.solrevex.backend.commons.rest.error.response.ErrorResponse;
import com.solrevex.backend.commons.util.Validation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public abstract class AbstractConnectionCatalogClient {

	/**
	 * Relative path prefixes, each ending in '/' so getUrl can append an id directly; update and
	 * delete share one path and differ only by HTTP method.
	 */
	String GET_LIST_CONNECTIONS_V1 = "/api/project/v1/";
	String GET_CONNECTION_DETAILS_V1 = "/api/details/v1/";
	String POST_UPLOAD_CONNECTION_V1 = "/api/upload/project/v1/";
	String POST_UPDATE_CONNECTION_V1 = "/api/connection/v1/";
	String DELETE_CONNECTION_V1 = "/api/connection/v1/";
	String DELETE_PROJECT_V1 = "/internal/api/project/v1/";
	String GET_DOWNLOAD_CONNECTION_V1 = "/internal/api/connection/v1/";
	String GET_DOWNLOAD_VPN_V1 = "/api/v1/vpn/connection/";
	/**
	 * Appended after an id, so GET_DOWNLOAD_VPN_V1 + id + this gives
	 * '/api/v1/vpn/connection/{id}/download'.
	 */
	final String DOWNLOAD_CONSTANT = "/download";
	/**
	 * Static, so one mapper and its registered modules serve every client instance and subclass.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	public abstract URL getHost();

	public abstract void additionalHeaders(Map<String, String> headers);

	protected URL getUrl(String... path) {
		String fullPath = path != null ? Arrays.stream(path).reduce("", String::concat) : "";
		try {
			URI uri = getHost().toURI();
			return uri.resolve("/".equals(uri.getPath()) ? fullPath : uri.getPath() + fullPath).toURL();
		} catch (URISyntaxException | MalformedURLException exception) {
			throw new RuntimeException("application configuration error during execution when trying to create a URI for host " + getHost() + " and path " + Arrays.toString(path), exception);
		}
	}

	/**
	 * A status error's response body (any other exception's message) is first read as ErrorResponse JSON; only if that fails is a
	 * status-based or generic "500" exception built.
	 */
	protected SimpleServiceException handleRestClientException(final RestClientException exception) throws IllegalArgumentServiceException {
		Validation.notNull(exception, "'exception' must not be null");

		if (exception instanceof HttpStatusCodeException) {
			HttpStatusCodeException statusCodeException = (HttpStatusCodeException) exception;
			final HttpStatus code = statusCodeException.getStatusCode();
			// The fallback is built lazily, so the status mapping runs only when the body is not
			// an ErrorResponse.
			return parseServiceException(statusCodeException.getResponseBodyAsString(), () -> getServiceException(code, exception));
		}
		return parseServiceException(exception.getMessage(), () -> new SimpleServiceException("500", exception.getMessage(), "rest_client_error", null, exception));
	}

	/**
	 * Only JsonProcessingException triggers the fallback, and null is returned only when parsing
	 * fails and no fallback is given.
	 */
	protected SimpleServiceException parseServiceException(final String bodyContent, final Supplier<SimpleServiceException> parsingFailedFallback) {
		try {
			ErrorResponse errorResponse = MAPPER.readValue(bodyContent, ErrorResponse.class);
			return new SimpleServiceException(errorResponse);
		} catch (JsonProcessingException e) {
			if (parsingFailedFallback != null) {
				return parsingFailedFallback.get();
			}
			return null;
		}
	}

	protected SimpleServiceException getServiceException(final HttpStatus statusCode, final Exception exception) {
		if (exception == null) {
			return null;
		}

		// Arguments are carried over only when the cause is itself a ServiceException, and only
		// CONFLICT and BAD_REQUEST pass them on.
		String[] i18nArgs = new String[0];
		if (exception instanceof ServiceException) {
			i18nArgs = ((ServiceException) exception).getArguments();
		}

		// Example: 404 gives NotFoundServiceException with the cause's message, while 418 or a
		// null status falls through to a generic ServiceException naming this class and the
		// status.
		if (statusCode != null) {
			switch (statusCode) {
				case UNAUTHORIZED:
					return new UnauthorizedServiceException(exception.getMessage());
				case FORBIDDEN:
					return new ForbiddenServiceException(exception.getMessage(), exception);
				case NOT_FOUND:
					return new NotFoundServiceException(exception.getMessage(), exception);
				case TOO_EARLY:
					return new TooEarlyServiceException(exception.getMessage(), exception);
				case CONFLICT:
					return new ConflictServiceException(exception.getMessage(), exception, i18nArgs);
				case BAD_REQUEST:
					return new IllegalArgumentServiceException(String.format("'%s' failed to issue REST call to external service. HTTP response code was: %s", getClass().getName(), statusCode), exception, i18nArgs);
				case INTERNAL_SERVER_ERROR:
					return new ExternalServiceFailedServiceException(exception.getMessage(), exception);
				default:
					break;
			}
		}
		return new ServiceException(String.format("'%s' failed to issue REST call to external service. HTTP response code was: %s", getClass().getName(), statusCode), exception);
	}

	/**
	 * Called from the subclass constructors; the field reached through ConnectionCatalogClientImpl
	 * is this class's shared static MAPPER.
	 */
	protected void configure() {
		ConnectionCatalogClientImpl.MAPPER.registerModule(new JavaTimeModule());
	}
}
