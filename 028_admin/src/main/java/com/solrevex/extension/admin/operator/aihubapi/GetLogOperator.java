/*
 * Fetches the log of one job from the AI Hub server, polling until the server returns a non-blank
 * log. doWork builds the logs endpoint from the job id and a line limit. It repeats the GET,
 * pausing between attempts, while the log is blank, then delivers LogResponse's table on
 * exaOutput. The fail_on_error parameter decides what any failure does, including running out of
 * retries. Either it stops the process, or it yields an empty table with the same columns.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestNoContentException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.LogResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns the log of the latest run from a job.
 *
 */
public class GetLogOperator extends AbstractAIHubAPIOperator {

	/** parameter key for setting the job id to get the log for */
	public static final String PARAMETER_JOB_ID = "job_id";
	/** parameter key for the number of lines to get */
	public static final String PARAMETER_NUMBER_OF_LINES = "maximum_lines";
	/** parameter key for the maximum retries */
	public static final String PARAMETER_RETRIES = "maximum_retries";
	/** parameter key for the sleep time between retries */
	public static final String PARAMETER_SLEEP_TIME = "sleep_time";
	/** parameter key whether the process should fail on error */
	public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public GetLogOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		final String jobId = getParameterAsString(PARAMETER_JOB_ID);
		try {
			// By default maximum_lines is Integer.MAX_VALUE, so the query reads
			// maxLines=2147483647.
			final String endpoint = String.format("%s/%s?maxLines=%s", RestUtility.getEndpointPath(RequestPath.LOGS_JOBS, getServerVersion()), jobId,
					getParameterAsInt(PARAMETER_NUMBER_OF_LINES));

			final ObjectMapper objectMapper = RestUtility.getMapper();

			boolean retry = true;
			int retryCounter = 0;
			final int maxRetries = getParameterAsInt(PARAMETER_RETRIES);
			LogResponse result = null;

			// The loop ends only after a non-blank log has been parsed, so result is never null
			// when it reaches the deliver call below.
			while (retry) {
				try {
					final ResponseBody getBody = runGetRequest(endpoint, this);
					final String bodyJson = getBody.string();
					result = objectMapper.readValue(bodyJson, LogResponse.class);

					// A blank or whitespace-only log is turned into an
					// AdminToolsRestNoContentException so that it lands in the retry handler
					// below.
					if (StringUtils.isBlank(result.getLog())) {
						final String retryMessage = String.format("Trying to Get Log for job '%s' again", jobId);
						logNote(retryMessage);
						throw new AdminToolsRestNoContentException(retryMessage);
					} else {
						// if no error happened then it will not loop anymore
						retry = false;
					}

				} catch (AdminToolsRestNoContentException e) {
					// The counter grows before the check, so up to maxRetries + 1 requests are
					// sent. With maximum_retries 2, the first two blank answers raise it to 1 and
					// 2, each followed by a sleep. The third blank answer makes it 3 and gives up.
					if (++retryCounter > maxRetries) {
						throw new OperatorException("Maximum retries reached.");
					}
					// The pause is in milliseconds, 1000 by default.
					Thread.sleep(getParameterAsInt(PARAMETER_SLEEP_TIME));
				}
			}

			exaOutput.deliver(new IOTable(result.toTable()));

		} catch (InterruptedException | IOException | OperatorException | AdminToolsException e) {
			// An interrupted sleep and the Maximum retries reached exception also end up here. So
			// with fail_on_error off, even exhausted retries are logged at level 5 and answered
			// with the empty table.
			if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
				throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
			} else {
				log("Failed to get the log for " + jobId + " Message: " + e.getMessage(), 5);
				exaOutput.deliver(new IOTable(LogResponse.getEmptyTable()));
			}
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return LogResponse.columnLabels;
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return LogResponse.columnTypes;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_JOB_ID, "job id", false, false));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_LINES, "number of lines to retrieve", 1, Integer.MAX_VALUE, Integer.MAX_VALUE));
		types.add(new ParameterTypeInt(PARAMETER_RETRIES, "maximum number of retries", 1, Integer.MAX_VALUE, 10));
		types.add(new ParameterTypeInt(PARAMETER_SLEEP_TIME, "sleep time in between retries in ms", 1, Integer.MAX_VALUE, 1000));
		types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "fail if there is an error in getting the log", true));

		return types;
	}


}
