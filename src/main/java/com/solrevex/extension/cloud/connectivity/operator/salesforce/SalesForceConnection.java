package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.cloud.connectivity.operator.ExampleJson;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * A SalesForce org reached through its REST API: the instance address and an OAuth access token.
 */
public class SalesForceConnection extends ConnectionAdapter {

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	@Override
	public String getTypeId() {
		return SalesForceConnectionConfigurator.TYPE_ID;
	}

	/** The REST API's base for the connection's version ("https://<instance>/services/data/v52.0"). */
	public String getApiUrl() {
		String instance = getParameter(SalesForceConnectionConfigurator.PARAMETER_INSTANCE_URL);
		return (instance.endsWith("/") ? instance.substring(0, instance.length() - 1) : instance) + "/services/data/"
				+ getParameter(SalesForceConnectionConfigurator.PARAMETER_API_VERSION);
	}

	/**
	 * Sends the JSON body (none for null) with the method to the path below {@link #getApiUrl()}; the reply's JSON, or
	 * an {@link IOException} with the reply's text for an error status.
	 */
	public JsonNode request(String method, String path, JsonNode body) throws IOException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(getApiUrl() + path)).timeout(Duration.ofSeconds(60))
				.header("Authorization", "Bearer " + getParameter(SalesForceConnectionConfigurator.PARAMETER_ACCESS_TOKEN))
				.header("Content-Type", "application/json").method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(ExampleJson.MAPPER.writeValueAsString(body))).build();
		try {
			HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				throw new IOException(response.statusCode() + " " + response.body());
			}
			return response.body().isEmpty() ? ExampleJson.MAPPER.nullNode() : ExampleJson.MAPPER.readTree(response.body());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/** Reads the API's resource list. */
	@Override
	public TestConfigurableAction getTestAction() {
		return new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				try {
					request("GET", "/", null);
					return new SimpleActionResult("Connected to " + getApiUrl(), ActionResult.Result.SUCCESS);
				} catch (IOException | RuntimeException e) {
					return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
				}
			}
		};
	}
}
