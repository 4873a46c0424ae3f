/*
 * Fetches one project's details by name and delivers them as a table. doWork builds the endpoint
 * from the server version and the name parameter, runs a GET request, maps the JSON reply onto
 * ProjectInformation and sends its table to the output. Any failure in building the path, the
 * request or the parsing becomes an OperatorException with a formatted message.
 */
package com.solrevex.extension.admin.operator.projects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.AbstractAIHubAPIOperator;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.ProjectInformation;
import com.solrevex.extension.admin.rest.responses.aihub.ProjectsResponses;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Returns information about the project.
 *
 */
public class GetProjectOperator extends AbstractAIHubAPIOperator {

	// SOLREVEX PARAMETERS
	public static final String PARAMETER_NAME = "name";

	/**
	 * Instantiates a new get project operator.
	 *
	 * @param description the description object
	 */
	public GetProjectOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// Data Repositories. Create the endpoint
		String endpoint;
		try {
			// The repository path depends on the server version, and the project name is appended
			// as the last segment: for a path P and name "sales", the endpoint is "P/sales".
			endpoint = String.format("%s/%s", RestUtility.getEndpointPath(RequestPath.REPOSITORIES, getServerVersion()),
					getParameterAsString(PARAMETER_NAME));
		} catch (AdminToolsException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}

		// Try-with-resources closes the response body on both success and exception.
		try (ResponseBody body = runGetRequest(endpoint, this)) {
			// An OkHttp body can be read only once, so the whole JSON is read into a string first.
			String jsonString = body.string();
			ObjectMapper objectMapper = RestUtility.getMapper();
			ProjectInformation result = objectMapper.readValue(jsonString, ProjectInformation.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException | IOException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from the superclass list so the inherited parameters stay and the name is added
		// after them.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_NAME, "name of the project", false));
		return types;
	}

	@Override
	public List<String> getColumnLabels() {
		// Column labels and types come from the static lists in ProjectsResponses.
		return ProjectsResponses.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return ProjectsResponses.columnTypes;
	}
}
