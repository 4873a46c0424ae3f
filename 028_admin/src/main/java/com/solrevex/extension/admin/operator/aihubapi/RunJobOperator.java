/*
 * Submits a job to the AI Hub server as a schedule and outputs the job information it returns.
 * doWork gathers the optional cron expression and time to live, and collects the macro list into a
 * map. It nests these into a context request, a job request and a schedule request, then posts the
 * result to the schedules endpoint for the server version. The JSON answer is read as
 * RunJobResponse.JobInformation, and its table goes to exaOutput. If resolving, posting or parsing
 * fails, fail_on_error chooses between stopping the process and only logging a note.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.requests.CreateScheduleRequest;
import com.solrevex.extension.admin.operator.aihubapi.requests.ScheduleContextRequest;
import com.solrevex.extension.admin.operator.aihubapi.requests.ScheduleJobRequest;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.RunJobResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a particular job either right away or according to the cron expression given.
 *
 */
public class RunJobOperator extends AbstractAIHubAPIOperator {

	/** parameter key for the location of the job */
	public static final String PARAMETER_LOCATION = "location";
	/** parameter key for the name of the queue */
	public static final String PARAMETER_QUEUE_NAME = "queue_name";
	/** parameter key for the macros */
	public static final String PARAMETER_MACROS = "macros";
	/** parameter key for the macro name part */
	public static final String PARAMETER_MACRO_NAME = "macro_name";
	/** parameter key for the macro value part */
	public static final String PARAMETER_MACROS_VALUE = "macro_value";
	/** parameter key for whether the process should fail on error */
	public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";
	/** parameter key for the cron expression */
	public static final String PARAMETER_CRON_EXPRESSION = "cron_expression";
	/** parameter key for the max ttl */
	public static final String PARAMETER_MAX_TTL = "max_ttl";
	/** parameter key for whether or not to report error */
	public static final String PARAMETER_REPORT_ERROR = "report_error";

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public RunJobOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		String cronExpression = null;
		// A cron expression that is empty or only whitespace counts as unset, so the request
		// carries null. Note that the parameter's own default is the empty string.
		if (isParameterSet(PARAMETER_CRON_EXPRESSION) && StringUtils.isNotBlank(getParameterAsString(PARAMETER_CRON_EXPRESSION))) {
			cronExpression = getParameterAsString(PARAMETER_CRON_EXPRESSION);
		}

		Long maxTTL = null;
		// Without a value maxTTL stays null and is sent as null. When set, the parameter limits it
		// to at least 1.
		if (isParameterSet(PARAMETER_MAX_TTL)) {
			maxTTL = getParameterAsLong(PARAMETER_MAX_TTL);
		}

		final Map<String, String> macros = new HashMap<>(0);
		// Each list entry is a name and value pair. A repeated name keeps its last value, so
		// entries (a,1) then (a,2) send a=2. An empty list gives an empty map.
		for (String[] attributeValuePair : getParameterList(PARAMETER_MACROS)) {
			final String macroName = attributeValuePair[0];
			final String macroValue = attributeValuePair[1];
			macros.put(macroName, macroValue);
		}

		// The context carries only the macros; its two list arguments are left empty.
		final ScheduleContextRequest contextRequest = new ScheduleContextRequest(Collections.emptyList(), Collections.emptyList(), macros);

		// The job request takes the location and the queue name, which defaults to DEFAULT. The
		// third argument is null.
		final ScheduleJobRequest jobRequest = new ScheduleJobRequest(getParameterAsString(PARAMETER_LOCATION),
				getParameterAsString(PARAMETER_QUEUE_NAME), null, contextRequest, maxTTL);

		// The cron expression and the report_error flag go into the schedule request; the two
		// other arguments are null.
		final CreateScheduleRequest request = new CreateScheduleRequest(jobRequest, null, null, cronExpression,
				getParameterAsBoolean(PARAMETER_REPORT_ERROR));

		// The endpoint is resolved inside the resource clause, so its AdminToolsException reaches
		// the same catch as a failed post.
		try (final ResponseBody body = runPostRequest(RestUtility.getEndpointPath(RequestPath.SCHEDULES, getServerVersion()), request, this)) {
			final String jsonString = body.string();
			final ObjectMapper objectMapper = RestUtility.getMapper();
			final RunJobResponse.JobInformation result = objectMapper.readValue(jsonString, RunJobResponse.JobInformation.class);
			exaOutput.deliver(new IOTable(result.toTable()));
		} catch (AdminToolsException | IOException e) {
			// The message names the location from the request, so the error or note shows which
			// job could not be submitted.
			String message = "Cannot run job " + request.getJob().getLocation() + "\n Reason: " + e.getMessage();
			if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
				throw new OperatorException(message);
			} else {
				// With fail_on_error off nothing is delivered on exaOutput here; only the note is
				// logged.
				logNote(message);
			}
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return RunJobResponse.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return RunJobResponse.columnTypes;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_LOCATION, "the location", false));
		types.add(new ParameterTypeString(PARAMETER_QUEUE_NAME, "queue name", "DEFAULT", false));
		final ParameterType macroSettings = new ParameterTypeList(PARAMETER_MACROS, "Advanced parameters that can be set.",
				new ParameterTypeString(PARAMETER_MACRO_NAME, "macro name", true, false),
				new ParameterTypeString(PARAMETER_MACROS_VALUE, "macro value", true, false));
		macroSettings.setPrimary(true);
		types.add(macroSettings);
		types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "fail if there is an error in getting the log", true));
		// max_ttl and cron_expression are optional, which is why doWork checks isParameterSet
		// before reading either of them.
		types.add(new ParameterTypeLong(PARAMETER_MAX_TTL, "max time to live", 1L, Long.MAX_VALUE, true));
		types.add(new ParameterTypeString(PARAMETER_CRON_EXPRESSION, "cron expression", "", true));
		types.add(new ParameterTypeBoolean(PARAMETER_REPORT_ERROR, "report error", false, true));

		return types;
	}


}
