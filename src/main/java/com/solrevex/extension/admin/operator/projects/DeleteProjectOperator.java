/*
 * Deletes one AI Hub project by sending a DELETE request to the repositories endpoint, with the
 * configured project name appended as the last path segment. Any response body is passed on
 * unchanged as a text document. A no-content outcome instead yields a one-row table that holds the
 * project name and matches the single nominal "name" column declared for the output. Any other
 * failure either stops the process or is only logged, depending on the fail-on-error flag.
 */
package com.solrevex.extension.admin.operator.projects;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.operator.aihubapi.AbstractAIHubAPIOperator;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestNoContentException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Operator that deletes projects
 */
public class DeleteProjectOperator extends AbstractAIHubAPIOperator {

	public static final String PARAMETER_PROJECT_NAME = "project_name";
	public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

	public DeleteProjectOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// The endpoint path depends on the server version, so for project "demo" the request goes
		// to that path followed by "/demo". The try-with-resources block closes the body once it
		// has been read.
		try (ResponseBody deleteProjectRB =
					 runDeleteRequest(RestUtility.getEndpointPath(RequestPath.REPOSITORIES, getServerVersion()) + "/" + getParameterAsString(PARAMETER_PROJECT_NAME))){
			String projectResponses = deleteProjectRB.string();
			exaOutput.deliver(new Document(projectResponses));
		} catch (AdminToolsRestNoContentException e) {
			// Only this branch builds a table, so its layout must agree with getColumnLabels and
			// getColumnTypes.
			MixedRowWriter mrw = Writers.mixedRowWriter(getColumnLabels(), getColumnTypes(), 1, false);
			mrw.move();
			mrw.set(0, getParameterAsString(PARAMETER_PROJECT_NAME));
			exaOutput.deliver(new IOTable(mrw.create()));
		} catch (IOException | OperatorException | AdminToolsException e) {
			// The message names only the project and does not carry over the caught exception's
			// own text.
			String message = String.format("Cannot delete project '%s'", getParameterAsString(PARAMETER_PROJECT_NAME));
			if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
				throw new OperatorException(message);
			} else {
				// With the flag off, nothing is delivered on the output port.
				logNote(message);
			}
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return Collections.singletonList("name");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Collections.singletonList(Column.TypeId.NOMINAL);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_PROJECT_NAME,
				"Project name which will be deleted", false));
		types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR,
				"fail if there is an error in deleting the Project", true));
		return types;
	}
}
