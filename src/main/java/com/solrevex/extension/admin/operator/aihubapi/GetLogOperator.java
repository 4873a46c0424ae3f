/*
 * Polls the log endpoint for one job until a non-blank log comes back or the retry budget runs
 * out, then delivers the parsed LogResponse as a table. A blank log is turned into a no-content
 * exception inside the loop, so it takes the same retry path as a no-content reply from the
 * request. When the fail_on_error parameter is on, any failure is rethrown. When it is off, the
 * failure is logged and LogResponse's empty table is delivered instead, so later operators still
 * get the expected columns.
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
 * Get a log for the provided Job ID
 *
 */
public class GetLogOperator extends AbstractAIHubAPIOperator {

    public static final String PARAMETER_JOB_ID = "job_id";
    public static final String PARAMETER_NUMBER_OF_LINES = "maximum_lines";
    public static final String PARAMETER_RETRIES = "maximum_retries";
    public static final String PARAMETER_SLEEP_TIME = "sleep_time";
    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

    public GetLogOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        String jobId = getParameterAsString(PARAMETER_JOB_ID);
        try {
            // Built once and reused for every attempt; e.g. job "42" with maximum_lines 500 gives
            // the logs path followed by "/42?maxLines=500".
            final String endpoint = String.format("%s/%s?maxLines=%s",
                    RestUtility.getEndpointPath(RequestPath.LOGS_JOBS, getServerVersion()),
                    jobId, getParameterAsInt(PARAMETER_NUMBER_OF_LINES));
            final ObjectMapper objectMapper = RestUtility.getMapper();
            boolean retry = true;
            int retryCounter = 0;
            int maxRetries = getParameterAsInt(PARAMETER_RETRIES);
            // Remains null only if the loop ends by exception, in which case the deliver call
            // below is never reached.
            LogResponse result = null;

            while (retry) {
                try (ResponseBody getBody = runGetRequest(endpoint)) {
                    // parse the response body
                    String bodyJson = getBody.string();
                    result = objectMapper.readValue(bodyJson, LogResponse.class);
                    // isBlank treats null, empty and whitespace-only logs alike, so each of them
                    // triggers a retry.
                    if (StringUtils.isBlank(result.getLog())) {
                        String retryMessage = String.format("Trying to Get Log for job '%s' again", jobId);
                        logNote(retryMessage);
                        // Thrown inside the try so that the catch below handles it the same way as
                        // a no-content reply from the request.
                        throw new AdminToolsRestNoContentException(retryMessage);
                    } else {
                        // A non-blank log ends the loop, leaving result set for delivery.
                        retry = false;
                    }
                } catch (AdminToolsRestNoContentException e) {
                    // Pre-increment counts this failure first: with maximum_retries 10, failures 1
                    // to 10 each sleep and retry, and the 11th failure gives up, so at most 11
                    // requests are sent.
                    if (++retryCounter <= maxRetries) {
                        // The sleep time is read in milliseconds on each retry; an interrupt lands
                        // in the outer catch.
                        Thread.sleep(getParameterAsInt(PARAMETER_SLEEP_TIME));
                    } else {
                        // Thrown outside the inner catch, so the outer catch and fail_on_error
                        // decide whether it stops the process.
                        throw new OperatorException("Maximum retries reached.");
                    }
                }
            }
            exaOutput.deliver(new IOTable(result.toTable()));
        } catch (InterruptedException | IOException | OperatorException | AdminToolsException e) {
            // The same switch covers URL building, parsing, interruption and retry exhaustion.
            if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
            } else {
                log("Failed to get the log for " + jobId + " Message: " + e.getMessage(), 5);
                // The process continues with an empty table that has the same columns as a
                // successful result.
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
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_JOB_ID,
                "job id",
                false, false));
        // Range starts at 1; the default is the top of the range.
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_LINES,
                "number of lines to retrieve",
                1, Integer.MAX_VALUE, Integer.MAX_VALUE));
        // At least one retry is allowed; the default is 10.
        types.add(new ParameterTypeInt(PARAMETER_RETRIES,
                "maximum number of retries",
                1, Integer.MAX_VALUE, 10));
        // Milliseconds between attempts, one second by default.
        types.add(new ParameterTypeInt(PARAMETER_SLEEP_TIME,
                "sleep time in between retries in ms",
                1, Integer.MAX_VALUE, 1000));
        // Defaults to true, so errors stop the process unless the user turns this off.
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR,
                "fail if there is an error in getting the log",
                true));
        return types;
    }
}
