/*
 * Creates a schedule on AI Hub from operator parameters and delivers the server's description of
 * the new job as a table. A job request is built from location, queue, an optional max time to
 * live and an empty context, and is then wrapped with an optional cron expression and the
 * report-error flag. The request is POSTed as JSON to the schedules endpoint chosen for the
 * server's version, and the reply is parsed into job information that becomes the output table.
 * Column labels and types come from SchedulesResponse and feed the parent's metadata rule.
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
import com.solrevex.extension.admin.rest.responses.aihub.SchedulesResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Operator to create a schedule job
 */
public class CreateScheduleOperator extends AbstractAIHubAPIOperator {
    public static final String PARAMETER_LOCATION = "location";
    public static final String PARAMETER_QUEUE_NAME = "queue_name";
    public static final String PARAMETER_CRON_EXPRESSION = "cron_expression";
    public static final String PARAMETER_REPORT_ERROR = "report_error";
    public static final String PARAMETER_MAX_TTL = "max_ttl";

    /**
     * Constructor for operator instance
     *
     * @param description
     *            to describe the operator
     */
    public CreateScheduleOperator(final OperatorDescription description) {
        super(description);
    }

    /**
     * Outline of the main working method of this operator
     *
     * @throws OperatorException
     *             if the output port could not be delivered or schedule object could not be created
     */
    @Override
    public void doWork() throws OperatorException {

        // Optional parameters stay null when the user leaves them unset.
        String cronExpression = null;
        if(isParameterSet(PARAMETER_CRON_EXPRESSION)) {
            cronExpression = getParameterAsString(PARAMETER_CRON_EXPRESSION);
        }
        Long maxTTL = null;
        if(isParameterSet(PARAMETER_MAX_TTL)) {
            maxTTL = getParameterAsLong(PARAMETER_MAX_TTL);
        }
        // The context is built with two empty lists and an empty map rather than nulls.
        ScheduleContextRequest contextRequest = new ScheduleContextRequest(
                Collections.emptyList(),
                Collections.emptyList(),
                new HashMap<>(0));
        // Location and queue name are read directly, since location is required and queue name
        // falls back to "DEFAULT".
        ScheduleJobRequest jobRequest = new ScheduleJobRequest(getParameterAsString(PARAMETER_LOCATION), getParameterAsString(PARAMETER_QUEUE_NAME), null, contextRequest, maxTTL);
        CreateScheduleRequest request = new CreateScheduleRequest(jobRequest, null, null, cronExpression, getParameterAsBoolean(PARAMETER_REPORT_ERROR));
        // getServerVersion runs before the POST, so a connection that fails validation throws
        // before any request is sent; its OperatorException is not caught below and propagates
        // unchanged. The try-with-resources closes the response body that runPostRequest hands
        // over.
        try (ResponseBody body = runPostRequest(RestUtility.getEndpointPath(RequestPath.SCHEDULES, getServerVersion()), request)) {
            final String jsonString = body.string();
            ObjectMapper objectMapper = RestUtility.getMapper();

            // Parsing uses the mapper from RestUtility, not the plain ObjectMapper used to
            // serialize the request.
            final SchedulesResponse.JobInformation result = objectMapper.readValue(jsonString, SchedulesResponse.JobInformation.class);
            exaOutput.deliver(new IOTable(result.toTable()));
        } catch (IOException | AdminToolsException e) {
            // Parsing failures and REST errors, including the server's error body, are rewrapped
            // with a formatted message.
            throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
        }
    }

    /**
     * Returns the labels of the resulting table
     */
    @Override
    public List<String> getColumnLabels() {
        // These labels drive the metadata rule registered in the parent constructor, so they
        // should match the table built from the response.
        return SchedulesResponse.columnLabels;
    }

    /**
     * Returns the types of the resulting table
     */
    @Override
    public List<Column.TypeId> getColumnTypes() {
        // Must pair index by index with getColumnLabels for the parent's metadata rule.
        return SchedulesResponse.columnTypes;
    }


    /**
     * Used by SolreVex to create the parameters this operator uses
     *
     * @return a list of all parameters the operator can use
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // Location is required; the cron expression and max TTL are optional, which is why doWork
        // checks isParameterSet for both, and max TTL accepts 1 up to Long.MAX_VALUE.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_LOCATION, "location", false));
        types.add(new ParameterTypeString(PARAMETER_QUEUE_NAME, "queue name", "DEFAULT", false));
        types.add(new ParameterTypeString(PARAMETER_CRON_EXPRESSION, "cron expression", true, false));
        types.add(new ParameterTypeLong(PARAMETER_MAX_TTL, "max time to live", 1, Long.MAX_VALUE, true));
        types.add(new ParameterTypeBoolean(PARAMETER_REPORT_ERROR, "report error", false, true));
        return types;
    }
}
