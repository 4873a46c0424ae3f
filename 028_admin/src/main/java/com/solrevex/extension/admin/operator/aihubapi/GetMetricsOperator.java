/*
 * Reads metrics from the AI Hub server and outputs them as a table. doWork resolves the metrics
 * endpoint for the server version and sends a GET through the inherited runGetRequest. It maps the
 * JSON body to MetricsResponse and delivers that table on exaOutput, using the columns
 * MetricsResponse declares.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.MetricsResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Returns the AI Hub metrics
 *
 */
public class GetMetricsOperator extends AbstractAIHubAPIOperator {

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public GetMetricsOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		final String requestURL;
		try {
			requestURL = RestUtility.getEndpointPath(RequestPath.METRICS, getServerVersion());
		} catch (AdminToolsException e) {
			// A failure to resolve the path passes its message through unchanged. Request and
			// parsing failures below go through formatResponseException instead.
			throw new OperatorException(e.getMessage());
		}

		// try-with-resources closes the body after reading, and also when parsing fails.
		try (final ResponseBody body = this.runGetRequest(requestURL, this)) {
			final String jsonString = body.string();

			final ObjectMapper mapper = RestUtility.getMapper();
			final MetricsResponse result = mapper.readValue(jsonString, MetricsResponse.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException | IOException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return MetricsResponse.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return MetricsResponse.columnTypes;
	}
}
