/*
 * Fetches one page of jobs with a GET request, parses the JSON into JobsResponses and delivers its
 * table. The query string is built from the page and size parameters, and an archive flag is
 * appended when archived jobs are wanted. The column labels and types are the ones JobsResponses
 * declares, so the table layout is defined in one place.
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
 * Operator implementation to handle the get jobs requests
 *
 */
public class GetJobsOperator extends AbstractAIHubAPIOperator
{
	public static final String PARAMETER_PAGE = "page";
	public static final String PARAMETER_PAGE_SIZE = "size";
	public static final String PARAMETER_INCLUDE_ARCHIVED = "archived";

	public GetJobsOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException
	{
		// Declared final and assigned inside the try; because the catch always throws, the
		// compiler accepts it as assigned afterwards.
		final String endpoint;
		try
		{
			// For example, page 2 and size 50 give the jobs path followed by "?page=2&size=50".
			endpoint = String.format("%s?page=%s&size=%s",
					RestUtility.getEndpointPath(RequestPath.JOBS, getServerVersion()),
					getParameterAsInt(PARAMETER_PAGE),
					getParameterAsInt(PARAMETER_PAGE_SIZE));
		} catch (AdminToolsException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}

		String requestURL = endpoint;
		if(getParameterAsBoolean(PARAMETER_INCLUDE_ARCHIVED)){
			// Appended with "&" because the query already starts with "?", giving for example
			// "...&size=100&archive=true"; the query key differs from the parameter key
			// "archived".
			requestURL = requestURL + "&archive=true";
		}

		// try-with-resources closes the response body once it has been read or parsing has failed.
		try (ResponseBody responseBody = runGetRequest(requestURL)) {
			// parse the response body
			String jsonString = responseBody.string();
			ObjectMapper objectMapper = RestUtility.getMapper();
			JobsResponses result = objectMapper.readValue(jsonString, JobsResponses.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException |IOException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes()
	{
		List<ParameterType> types = super.getParameterTypes();
		// Pages start at 0, which is also the default.
		types.add(new ParameterTypeInt(PARAMETER_PAGE,
				"page",
				0, Integer.MAX_VALUE, 0));
		// Page size must be at least 1 and defaults to 100.
		types.add(new ParameterTypeInt(PARAMETER_PAGE_SIZE,
				"size",
				1, Integer.MAX_VALUE, 100));
		// Defaults to false, so archived jobs are only requested when the user asks for them.
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_ARCHIVED,
				"if set to true archived jobs will be shown",
				false, false));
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
