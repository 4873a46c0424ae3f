/*
 * Operator that asks AI Hub to run a job by posting a schedule request and outputting the returned
 * job details as a one-table result. doWork reads the parameters declared in getParameterTypes,
 * nests macros into a context, the context into a job, and the job into a schedule request. It
 * posts that request to the schedules path for the server version, maps the JSON reply to
 * JobInformation and delivers its table. The table's shape comes from getColumnLabels and
 * getColumnTypes. Request or parsing failures either stop the process or are only logged,
 * depending on fail_on_error.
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
 * Operator to run a job in AI Hub
 *
 */
public class RunJobOperator extends AbstractAIHubAPIOperator {

    public static final String PARAMETER_LOCATION = "location";

    public static final String PARAMETER_QUEUE_NAME = "queue_name";

    public static final String PARAMETER_MACROS = "macros";

    public static final String PARAMETER_MACRO_NAME = "macro_name";

    public static final String PARAMETER_MACROS_VALUE = "macro_value";

    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

    public static final String PARAMETER_CRON_EXPRESSION = "cron_expression";

    public static final String PARAMETER_MAX_TTL = "max_ttl";
    public static final String PARAMETER_REPORT_ERROR = "report_error";

    /**
     * Create the operator using the description
     *
     * @param description
     */
    public RunJobOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {


        String cronExpression = null;
        // A cron expression is used only if it is set and non-blank; the empty default, or input
        // like "   ", leaves it null.
        if (isParameterSet(PARAMETER_CRON_EXPRESSION) && StringUtils.isNotBlank(getParameterAsString(PARAMETER_CRON_EXPRESSION))) {
            cronExpression = getParameterAsString(PARAMETER_CRON_EXPRESSION);
        }
        Long maxTTL = null;
        // max_ttl stays null unless set; the parameter type limits it to 1 through Long.MAX_VALUE.
        if (isParameterSet(PARAMETER_MAX_TTL)) {
            maxTTL = getParameterAsLong(PARAMETER_MAX_TTL);
        }

        Map<String, String> macros = new HashMap<>(0);
        // Each list row is a [name, value] pair; with a repeated name the later row wins through
        // HashMap.put, and an empty list gives an empty map.
        for (String[] attributeValuePair : this.getParameterList(PARAMETER_MACROS)) {
            String macroName = attributeValuePair[0];
            String macroValue = attributeValuePair[1];
            macros.put(macroName, macroValue);
        }

        ScheduleContextRequest contextRequest = new ScheduleContextRequest(Collections.emptyList(), Collections.emptyList(), macros);

        // The job takes location and queue name straight from the parameters, with the context and
        // the optional max TTL attached.
        ScheduleJobRequest jobRequest = new ScheduleJobRequest(getParameterAsString(PARAMETER_LOCATION), getParameterAsString(PARAMETER_QUEUE_NAME), null, contextRequest, maxTTL);

        var request = new CreateScheduleRequest(jobRequest, null, null, cronExpression, getParameterAsBoolean(PARAMETER_REPORT_ERROR));

        // try-with-resources closes the response body on both success and failure; the endpoint
        // path is chosen by server version.
        try (ResponseBody response = runPostRequest(RestUtility.getEndpointPath(RequestPath.SCHEDULES, getServerVersion()), request)) {
            String jsonString = response.string();
            ObjectMapper aihubObjectMapper = RestUtility.getMapper();
            RunJobResponse.JobInformation result = aihubObjectMapper.readValue(jsonString, RunJobResponse.JobInformation.class);
            // The parsed job information becomes a single table delivered on the operator's output
            // port.
            exaOutput.deliver(new IOTable(result.toTable()));
        } catch (AdminToolsException | IOException e1) {
            String message = "Cannot run job " + request.getJob().getLocation() + "\n Reason: " + e1.getMessage();
            // fail_on_error defaults to true; when false, the failure is only logged and no table
            // is delivered.
            if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                throw new OperatorException(message);
            } else {
                logNote(message);
            }
        }
    }


    @Override
    public List<String> getColumnLabels() {
        // Labels and getColumnTypes both come from RunJobResponse, so the two lists describe the
        // same output columns.
        return RunJobResponse.columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return RunJobResponse.columnTypes;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The superclass's parameters come first, and the operator appends its own after them.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_LOCATION, "the location", false));
        // Location is mandatory; queue name defaults to DEFAULT when left unchanged.
        types.add(new ParameterTypeString(PARAMETER_QUEUE_NAME, "queue name", "DEFAULT", false));
        ParameterType macroSettings = new ParameterTypeList(PARAMETER_MACROS, "Advanced parameters that can be set.",
                new ParameterTypeString(PARAMETER_MACRO_NAME, "macro name", true, false),
                new ParameterTypeString(PARAMETER_MACROS_VALUE, "macro value", true, false));
        // Marked primary so the macro list is the operator's main parameter.
        macroSettings.setPrimary(true);
        types.add(macroSettings);
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "fail if there is an error in getting the log", true));
        types.add(new ParameterTypeLong(PARAMETER_MAX_TTL, "max time to live", 1L, Long.MAX_VALUE, true));
        types.add(new ParameterTypeString(PARAMETER_CRON_EXPRESSION, "cron expression", "", true));
        // report_error defaults to false and is passed unchanged into the schedule request.
        types.add(new ParameterTypeBoolean(PARAMETER_REPORT_ERROR, "report error", false, true));
        return types;
    }
}
