package com.solrevex.extension.iot.studio.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.solrevex.extension.iot.studio.operator.AuthParameterProvider;
import com.solrevex.extension.iot.studio.operator.ConnectionValues;
import com.solrevex.extension.iot.studio.operator.data.AltairIotResponse;
import com.solrevex.extension.iot.studio.operator.data.HistoryData;
import com.solrevex.extension.iot.studio.operator.data.Thing;
import com.solrevex.extension.iot.studio.operator.data.ThingList;
import com.solrevex.extension.iot.studio.operator.data.ThingProperties;
import com.solrevex.tools.LogService;
import com.solrevex.tools.nexus.NexusUtilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.h2.util.StringUtils;

/**
 * SolreVex API Client for Altair IoT Studio API
 *
 */
public class IotStudioClient {

	private static final String AUTH_HEADER_TEMPLATE = "Bearer %s";
	private static final String TOKEN_URI = "/oauth2/token";
	private static final String THING_URI = "/spaces/%s/things/%s";
	private static final String ALL_THINGS_URI = "/spaces/%s/things";
	/**
	 * Only this one response is read and no cursor is followed, so at most the first page of
	 * things in the category is returned.
	 */
	private static final String CATEGORY_THINGS_URI = "/spaces/%s/categories/%s/things?group=true&limit=1000";
	/**
	 * Begins the query string with '?', so the time range and cursor parameters appended after it
	 * must start with '&'.
	 */
	private static final String PROPERTIES_HISTORY_URI = "/properties-history?limit=1000";
	private static final String NEXT_CURSOR_PARAMETER = "&next_cursor=%s";
	private static final String ACCESS_TOKEN_FIELD = "access_token";

	/**
	 * Shared by all calls; JavaTimeModule is registered so java.time values in responses can be
	 * deserialized.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
	private static final DateTimeFormatter API_DATE_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	private static final TypeReference<Map<String, Object>> TYPE_REFERENCE_MAP_OF_OBJECTS =
			new TypeReference<>() {
			};


	/**
	 * Gets the properties history for the given thing Ids
	 *
	 * @param thingIds         the thing Ids to get the history
	 * @param connectionValues the connection values
	 * @param startTime        the history start time
	 * @param endTime          the history end time
	 * @return the {@link AltairIotResponse response}
	 * @throws IOException        if there is an exception parsing the response
	 * @throws InvalidParameterException if the parameters is not valid (e.g. startTime is set without endTime)
	 * @throws RestException     when unsuccessful response from the server
	 */
	public static AltairIotResponse getThingsData(@Nonnull final Set<String> thingIds,
												  @Nonnull final ConnectionValues connectionValues,
												  @Nullable final ZonedDateTime startTime,
												  @Nullable final ZonedDateTime endTime)
			throws IOException, RestException, InvalidParameterException {
		// One entry per thing id, in set iteration order; an empty set returns an empty result
		// without any request.
		final AltairIotResponse iotResponse = new AltairIotResponse();

		// Gather data from each thing, sequentially.
		for (String thingId : thingIds) {
			final ThingProperties thingProperties = new ThingProperties();

			// getThing and the history lookup each request their own token, so every thing costs
			// at least two token requests.
			thingProperties.setThing(getThing(connectionValues, thingId));
			thingProperties.setProperties(getThingPropertiesHistory(connectionValues, thingId, startTime, endTime));

			iotResponse.result().add(thingProperties);
		}

		return iotResponse;
	}

	/**
	 * Get thing from the spaces/things APIF endpoint for testing the connection
	 *
	 * @param connectionValues the connection values
	 * @return the response
	 */
	public static boolean testGetThings(@Nonnull ConnectionValues connectionValues) {
		final String spaceName = connectionValues.getSpace();
		final String url = connectionValues.getBaseUrl() + String.format(ALL_THINGS_URI, spaceName);
		final HttpGet thingsCall = new HttpGet(url);

		// Token failures return false instead of propagating, so a bad login and an unreachable
		// server both just fail the test.
		try {
			setAuthHeader(thingsCall, getAuthorizationToken(connectionValues));
		} catch (IOException | RestException e) {
			return false;
		}

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
			 CloseableHttpResponse response = httpClient.execute(thingsCall)) {
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// fails the test.
			return response.getStatusLine().getStatusCode() == 200;
		} catch (IOException e) {
			LogService.getRoot()
					.log(Level.SEVERE, String.format("Failed testing the connection: %s", connectionValues), e);
			return false;
		}
	}

	/**
	 * Get list of things by category
	 *
	 * @param category         the category to gather things
	 * @param connectionValues the connection values
	 * @return the set of thingIds
	 * @throws IOException   if there is an exception parsing the response
	 * @throws RestException when unsuccessful response from the server
	 */
	public static Set<String> getThingsByCategory(@Nonnull final String category,
												  @Nonnull final ConnectionValues connectionValues)
			throws IOException, RestException {
		final String url = connectionValues.getBaseUrl() +
				String.format(CATEGORY_THINGS_URI, connectionValues.getSpace(),
						NexusUtilities.encodeString(category));
		final HttpGet categoryThingsCall = new HttpGet(url);

		setAuthHeader(categoryThingsCall, getAuthorizationToken(connectionValues));

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
			 CloseableHttpResponse response = httpClient.execute(categoryThingsCall)) {
			validate200Response(response, String.format("Failed querying things in category %s", category));
			final ThingList thingList = objectMapper.readValue(EntityUtils.toString(response.getEntity()), ThingList.class);

			final List<Thing> things = thingList.data();

			// A response without a data field gives an empty set; duplicate uids collapse into one
			// entry.
			if (things == null) {
				return Set.of();
			}

			return things.stream().map(Thing::uid).collect(Collectors.toSet());
		}
	}

	/**
	 * Gets the authorization token from the given connection values
	 *
	 * @param connectionValues the connection values
	 * @return the authorization token value as a string
	 * @throws IOException   if the response parsing fails
	 * @throws RestException when the REST API returns failure
	 */
	public static String getAuthorizationToken(@Nonnull ConnectionValues connectionValues) throws IOException, RestException {
		final HttpPost authRequest = new HttpPost(connectionValues.getBaseUrl() + TOKEN_URI);
		final List<NameValuePair> params = AuthParameterProvider.getAuthParameters(connectionValues);
		// Credentials are sent as a form-encoded POST body.
		authRequest.setEntity(new UrlEncodedFormEntity(params));

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
			 CloseableHttpResponse response = httpClient.execute(authRequest)) {
			validate200Response(response, String.format("API error while getting the response %s", response));

			// Yields null when the body has no access_token field; a non-string value fails the
			// cast.
			return (String) objectMapper.readValue(EntityUtils.toString(response.getEntity()),
					TYPE_REFERENCE_MAP_OF_OBJECTS).get(ACCESS_TOKEN_FIELD);
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Error getting auth token", e);
			throw e;
		}
	}

	/**
	 * Gets the thing properties history from the Altair IoT Studio APIs
	 *
	 * @param connectionValues the connection values
	 * @param thingId          the thing Id
	 * @param startTime        the history start time
	 * @param endTime          the history end time
	 * @return the list of historical data
	 * @throws IOException        if there is an exception parsing the response
	 * @throws InvalidParameterException if the parameters is not valid (e.g. startTime is set without endTime)
	 * @throws RestException     when unsuccessful response from the server
	 */
	private static List<HistoryData.Changes> getThingPropertiesHistory(@Nonnull ConnectionValues connectionValues,
																	   @Nonnull String thingId,
																	   @Nullable ZonedDateTime startTime,
																	   @Nullable ZonedDateTime endTime)
			throws IOException, RestException, InvalidParameterException {

		final String propertiesHistoryUrl = connectionValues.getBaseUrl() +
				String.format(THING_URI, connectionValues.getSpace(), thingId) + PROPERTIES_HISTORY_URI +
				getTimeRangeParameter(startTime, endTime);
		logCallUri(propertiesHistoryUrl);
		// One token is fetched here and reused for every page of this thing's history.
		final String authorizationToken = getAuthorizationToken(connectionValues);
		final HttpGet propertiesCall = new HttpGet(propertiesHistoryUrl);
		setAuthHeader(propertiesCall, authorizationToken);

		// The client stays open across all page requests so they can share its connections.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

			try (CloseableHttpResponse propResponse = httpClient.execute(propertiesCall)) {
				validate200Response(propResponse, String.format("Failed querying properties history for thing %s", thingId));
				HistoryData page = getHistoryData(propResponse);
				// Later pages are appended to this first page's list, which is returned as the
				// combined history.
				final List<HistoryData.Changes> changes = page.getData();

				// Follow the paging cursor until the last page
				while (!StringUtils.isNullOrEmpty(page.getPaging().nextCursor())) {
					// Built from the base history URL, not the previous page URL, so each request
					// carries exactly one next_cursor parameter.
					final String nextCallUri =
							propertiesHistoryUrl + String.format(NEXT_CURSOR_PARAMETER, page.getPaging().nextCursor());

					logCallUri(nextCallUri);

					final HttpGet nextCall = new HttpGet(nextCallUri);
					setAuthHeader(nextCall, authorizationToken);

					try (CloseableHttpResponse nextResponse = httpClient.execute(nextCall)) {
						validate200Response(nextResponse, String.format("Failed querying further properties history for thing %s", thingId));
						page = getHistoryData(nextResponse);
						changes.addAll(page.getData());
					}
				}

				return changes;
			}
		}
	}

	private static void validate200Response(final @Nonnull CloseableHttpResponse response,
											final @Nonnull String message) throws RestException {
		// Any status other than 200 is treated as failure, with the status line as the exception
		// message.
		if (response.getStatusLine().getStatusCode() != 200) {
			LogService.getRoot().log(Level.WARNING, String.format("%s. %s:", message, response.getStatusLine()));
			throw new RestException(response.getStatusLine().toString());
		}
	}

	private static void logCallUri(final String nextCallUri) {
		LogService.getRoot()
				.log(Level.INFO, String.format("[cloud-extension][IotStudioClient] Querying Altair IoT %s", nextCallUri));
	}

	private static @Nonnull String getTimeRangeParameter(@Nullable ZonedDateTime startTime, @Nullable ZonedDateTime endTime)
			throws InvalidParameterException {
		// An end time without a start time is ignored and no range parameter is added.
		if (startTime != null) {
			if (endTime == null) {
				throw new InvalidParameterException("Must set both start and end date");
			}

			final String startTimeString = startTime.format(API_DATE_FORMAT);
			final String endTimeString = endTime.format(API_DATE_FORMAT);
			// For example, a start of ...T10:00:00+02:00 and an end of ...T12:00:00+02:00 are
			// joined with '|' and encoded, so ':' becomes %3A, '+' becomes %2B and '|' becomes
			// %7C.
			final String paramValue = URLEncoder.encode(startTimeString + "|" + endTimeString, StandardCharsets.UTF_8);

			return "&at=" + paramValue;
		}

		return "";
	}

	private static HistoryData getHistoryData(final CloseableHttpResponse propResponse) throws IOException {
		return objectMapper.readValue(EntityUtils.toString(propResponse.getEntity()), HistoryData.class);
	}

	private static Thing getThing(ConnectionValues connectionValues, String thingId) throws IOException, RestException {
		final String url = connectionValues.getBaseUrl() +
				String.format(THING_URI, connectionValues.getSpace(), thingId);
		final HttpGet thingCall = new HttpGet(url);
		setAuthHeader(thingCall, getAuthorizationToken(connectionValues));

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
			 CloseableHttpResponse response = httpClient.execute(thingCall)) {
			validate200Response(response, String.format("Failed querying thing %s", thingId));
			final String entity = EntityUtils.toString(response.getEntity());
			return objectMapper.readValue(entity, Thing.class);
		}
	}

	private static void setAuthHeader(final HttpRequestBase request, final String authToken) {
		// Produces a header value of the form "Bearer <token>".
		request.setHeader("Authorization", String.format(AUTH_HEADER_TEMPLATE, authToken));
	}

	/**
	 * Exception for the Rest API when the returned response is not successful.
	 */
	public static class RestException extends Exception {

		public RestException(String message) {
			super(message);
		}
	}

	/**
	 * Exception for invalid parameters that are provided
	 */
	public static class InvalidParameterException extends Exception {

		public InvalidParameterException(String message) {
			super(message);
		}
	}

}
