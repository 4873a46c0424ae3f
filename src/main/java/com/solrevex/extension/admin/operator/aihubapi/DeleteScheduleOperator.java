/*
 * Sends a DELETE request for one schedule and delivers the result on the example output. The URL
 * is the schedules endpoint for the server version, followed by a slash and the configured
 * schedule id. If the server returns a body, its text is delivered as a Document. If the request
 * signals no content, a one-row table holding the schedule id is delivered instead. Request, read
 * and parameter failures are rethrown as OperatorException with a formatted message.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestNoContentException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Deletes a schedule object by a defined ID.
 *
 */
public class DeleteScheduleOperator extends AbstractAIHubAPIOperator {

	/**
	 * Key of the string parameter holding the schedule id; its value ends the request URL, e.g. id
	 * "abc" gives the endpoint path followed by "/abc".
	 */
	public static final String PARAMETER_SCHEDULE_ID = "schedule_id";

	public DeleteScheduleOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// get the data
		try (ResponseBody responseBody = runDeleteRequest(RestUtility.getEndpointPath(RequestPath.SCHEDULES, getServerVersion()) +
				"/" + getParameterAsString(PARAMETER_SCHEDULE_ID))) {
			// read the response body
			String jsonString = responseBody.string();
			// The JSON text is passed on unparsed, so the output keeps whatever the server sent.
			exaOutput.deliver(new Document(jsonString));
		} catch (AdminToolsRestNoContentException e) {
			// no content returned: deliver the id of the deleted schedule instead
			MixedRowWriter mrw = Writers.mixedRowWriter(getColumnLabels(),
					getColumnTypes(),
					1, false);

			// The writer starts before its first row, so move() must come before set(); one row of
			// capacity was reserved above.
			mrw.move();
			// Index 0 is the single "id" column declared in getColumnLabels.
			mrw.set(0, getParameterAsString(PARAMETER_SCHEDULE_ID));
			exaOutput.deliver(new IOTable(mrw.create()));
		} catch (IOException | OperatorException | AdminToolsException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		// Label and type lists describe the no-content table only and must stay the same length.
		return Collections.singletonList("id");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Collections.singletonList(Column.TypeId.NOMINAL);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from the inherited parameters so the base operator's settings stay available.
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_SCHEDULE_ID,
				"Schedule ID which will be deleted",
				false));
		return types;
	}
}
