/*
 * Lists jobs from the AI Hub server one page at a time. doWork builds the jobs endpoint for the
 * server version with page and size query values, and adds the archive flag when asked. It sends a
 * GET through the inherited runGetRequest and maps the JSON body to JobsResponses. The resulting
 * table goes to exaOutput with the columns JobsResponses declares.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.JobsResponses;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Returns the list of all jobs that are scheduled, running or completed.
 *
 */
public class GetJobsOperator extends AbstractAIHubAPIOperator {

	/** parameter key for page */
	public static final String PARAMETER_PAGE = "page";
	/** parameter key for size of page */
	public static final String PARAMETER_PAGE_SIZE = "size";
	/** parameter key for whether archived jobs are included */
	public static final String PARAMETER_INCLUDE_ARCHIVED = "archived";

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public GetJobsOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		String endpoint;
		try {
			// With the defaults the query reads ?page=0&size=100 after the versioned jobs path.
			// Per the limits in getParameterTypes, page counts from 0 and size from 1.
			endpoint = String.format("%s?page=%s&size=%s",
					RestUtility.getEndpointPath(RequestPath.JOBS, getServerVersion()),
					getParameterAsInt(PARAMETER_PAGE),
					getParameterAsInt(PARAMETER_PAGE_SIZE));
		} catch (AdminToolsException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}

		// The archive flag is appended only when true, so leaving it off omits the parameter
		// rather than sending false.
		if (getParameterAsBoolean(PARAMETER_INCLUDE_ARCHIVED)) {
			endpoint += "&archive=true";
		}

		// try-with-resources closes the response body after it is read, and also when parsing
		// fails.
		try (ResponseBody body = runGetRequest(endpoint, this)) {
			String jsonString = body.string();
			ObjectMapper objectMapper = RestUtility.getMapper();
			JobsResponses result = objectMapper.readValue(jsonString, JobsResponses.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException | IOException e) {
			// Request errors and JSON parsing errors all surface as one OperatorException with a
			// formatted message.
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeInt(PARAMETER_PAGE, "page", 0, Integer.MAX_VALUE, 0));
		types.add(new ParameterTypeInt(PARAMETER_PAGE_SIZE, "size", 1, Integer.MAX_VALUE, 100));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_ARCHIVED, "if set to true archived jobs will be shown", false, false));

		return types;
	}

	@Override
	public List<String> getColumnLabels() {
		return JobsResponses.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return JobsResponses.columnTypes;
	}
}
