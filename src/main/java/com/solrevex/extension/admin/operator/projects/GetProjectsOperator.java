/*
 * Fetches one page of project metadata from the AI Hub and delivers it as a table. doWork builds a
 * query URL from the page size, the optional page number and the archived flag, then sends a GET
 * request. It deserialises the JSON body into ProjectsResponses and converts that object into the
 * output table. The output labels and types come from the same ProjectsResponses class, so the
 * port metadata and the delivered data share one definition.
 */
package com.solrevex.extension.admin.operator.projects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.extension.admin.operator.aihubapi.AbstractAIHubAPIOperator;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.ProjectsResponses;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Operator that retrieves metadata about multiple Projects inside the SolreVex AI Hub.
 */
public class GetProjectsOperator extends AbstractAIHubAPIOperator {

    public static final String PARAMETER_PAGE = "page";
    public static final String PARAMETER_PAGE_SIZE = "size";
    public static final String PARAMETER_INCLUDE_ARCHIVED = "archived";

    public GetProjectsOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        String endpoint;
        try {
            // Size is always sent, so with the default of 1024 the endpoint becomes the
            // version-specific repositories path followed by "?size=1024".
            endpoint = String.format("%s?size=%s",
                    RestUtility.getEndpointPath(RequestPath.REPOSITORIES, getServerVersion()),
                    getParameterAsInt(PARAMETER_PAGE_SIZE));
        } catch (AdminToolsException e) {
            throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
        }

        // The page parameter is optional and has no default, so it is appended only when the user
        // set it; for example, page 3 adds "&page=3".
        if (isParameterSet(PARAMETER_PAGE)) {
            endpoint += String.format("&page=%s", getParameterAsInt(PARAMETER_PAGE));
        }

        // When the flag is false, the archived key is left out entirely rather than sent as false.
        if (getParameterAsBoolean(PARAMETER_INCLUDE_ARCHIVED)) {
            endpoint += "&archived=true";
        }

        try (ResponseBody ResponsesRB = runGetRequest(endpoint)) {

            String ResponsesRS = ResponsesRB.string();
            // Deserialise it into the Responses class
            ObjectMapper objectMapper = RestUtility.getMapper();
            ProjectsResponses Responses = objectMapper.readValue(ResponsesRS, ProjectsResponses.class);

            exaOutput.deliver(new IOTable(Responses.toTable()));

        } catch (AdminToolsException | IOException e) {
            // Transport, parse and API errors all become one OperatorException that carries the
            // formatted message.
            throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Optional page number, 0 or greater.
        types.add(new ParameterTypeInt(PARAMETER_PAGE, "page", 0, Integer.MAX_VALUE, true));
        // Page size must be at least 1.
        types.add(new ParameterTypeInt(PARAMETER_PAGE_SIZE, "size", 1, Integer.MAX_VALUE, 1024));
        types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_ARCHIVED, "if set to true archived Projects will be shown", false, true));
        return types;
    }

    @Override
    public List<String> getColumnLabels() {
        return ProjectsResponses.columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return ProjectsResponses.columnTypes;
    }
}
