/*
 * Turns each row of the incoming example set into a JSON object with ExampleJson.row, collects the
 * objects in one array and POSTs that array to the address in the zapier_url parameter. The
 * request waits at most 60 seconds. A reply outside 200 to 299, an I/O failure, a malformed
 * address or an interruption all raise the same zapier.trigger_failed user error, so the process
 * stops and nothing reaches the output.
 */
package com.solrevex.extension.cloud.connectivity.operator.zapier;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.cloud.connectivity.operator.ExampleJson;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

/**
 * Triggers a Zap: posts the rows, as a JSON array of objects, to its web hook; the rows pass through.
 */
public class TriggerZapier extends Operator {

	public static final String PARAMETER_URL = "zapier_url";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public TriggerZapier(OperatorDescription description) {
		super(description);
		// Ties the output port to the input port so the output carries what the input carries.
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		// The whole set is built in memory before any request is made; an empty set posts an empty
		// array.
		ArrayNode rows = ExampleJson.MAPPER.createArrayNode();
		for (Example example : exampleSet) {
			rows.add(ExampleJson.row(example, null));
		}
		String url = getParameterAsString(PARAMETER_URL);
		try {
			// URI.create throws IllegalArgumentException on a malformed address, which the first
			// catch below turns into a user error.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(ExampleJson.MAPPER.writeValueAsString(rows))).build();
			// A timeout set on the request surfaces as HttpTimeoutException, which is an
			// IOException and lands in the same catch.
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			// Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 / 100
			// = 3 and 404 / 100 = 4 fail with the code and body in the message.
			if (response.statusCode() / 100 != 2) {
				throw new UserError(this, "zapier.trigger_failed", response.statusCode() + " " + response.body());
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new UserError(this, e, "zapier.trigger_failed", e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which was cleared when send threw, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new UserError(this, e, "zapier.trigger_failed", e.getMessage());
		}
		// Reached only after a 2xx reply.
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeZapierURL(PARAMETER_URL, "The address of the Zap's web hook."));
		return types;
	}
}
