/*
 * Sends a GET request to the metrics endpoint for the server version, parses the JSON body into
 * MetricsResponse and delivers its table. If the endpoint lookup fails, that error is rethrown
 * with its raw message. Request and parse failures pass through formatResponseException first.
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
 * Operator to get the metrics
 *
 */
public class GetMetricsOperator extends AbstractAIHubAPIOperator {

	public GetMetricsOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// Declared before the try so the request can use it; the catch always throws, so it is
		// assigned when reached.
		String requestURL;
		try {
			requestURL = RestUtility.getEndpointPath(RequestPath.METRICS, getServerVersion());
		} catch (AdminToolsException e) {
			throw new OperatorException(e.getMessage());
		}
		// try-with-resources closes the body after it is read, even if parsing fails.
		try (ResponseBody responseBody = runGetRequest(requestURL)) {
			String jsonString = responseBody.string();
			ObjectMapper objectMapper = RestUtility.getMapper();
			MetricsResponse result = objectMapper.readValue(jsonString, MetricsResponse.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException |IOException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		// Labels and types come from MetricsResponse, the same class that builds the delivered
		// table.
		return MetricsResponse.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return MetricsResponse.columnTypes;
	}


}
