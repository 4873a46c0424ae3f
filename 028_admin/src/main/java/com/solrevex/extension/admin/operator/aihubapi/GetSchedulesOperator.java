/*
 * Lists the active schedules on the AI Hub server as a table. doWork resolves the schedules
 * endpoint for the server version and issues a GET through the inherited runGetRequest. It parses
 * the JSON reply into SchedulesResponse, whose table is delivered on exaOutput.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.SchedulesResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Returns the list of currently active schedules.
 *
 */
public class GetSchedulesOperator extends AbstractAIHubAPIOperator {

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public GetSchedulesOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		final String requestURL;
		try {
			requestURL = RestUtility.getEndpointPath(RequestPath.SCHEDULES, getServerVersion());
		} catch (AdminToolsException e) {
			// Path resolution errors keep their raw message, unlike the formatted messages used
			// for request and parsing errors below.
			throw new OperatorException(e.getMessage());
		}

		// The response body is closed by the resource block whether parsing succeeds or throws.
		try (final ResponseBody body = runGetRequest(requestURL, this)) {
			final String jsonString = body.string();

			final ObjectMapper objectMapper = RestUtility.getMapper();

			final SchedulesResponse result = objectMapper.readValue(jsonString, SchedulesResponse.class);

			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException | IOException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return SchedulesResponse.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return SchedulesResponse.columnTypes;
	}
}
