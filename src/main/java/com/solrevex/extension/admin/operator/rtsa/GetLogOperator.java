/*
 * Fetches one named log from the RTSA server and outputs it as a table: doWork passes the incoming
 * connection through, asks RTSAApiManager.getLog for the log named by the log_name parameter, and
 * delivers LogResponse.toTable() on exaOut, whose column labels and types are reported from the
 * same LogResponse lists.
 */
package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.rest.responses.rtsa.LogResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public class GetLogOperator extends AbstractRTSAOperator {

    public static final String PARAMETER_LOG_NAME = "log_name";
    private static final String PARAMETER_LOG_NAME_DEFAULT_VALUE = "scoring.log";

    public GetLogOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        final ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        conOutput.deliver(conObject);

        // The parameter value is appended to the request path after admin/logs/, so with the
        // default the server is asked for admin/logs/scoring.log.
        LogResponse logResponse = RTSAApiManager.getLog(conObject, getParameterAsString(PARAMETER_LOG_NAME));

        exaOut.deliver(new IOTable(logResponse.toTable()));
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
        ParameterTypeString logFileParameter = new ParameterTypeString(PARAMETER_LOG_NAME, "name of the log file");
        // Marked required, yet the preset scoring.log means it has a value unless the user clears
        // it.
        logFileParameter.setOptional(false);
        logFileParameter.setDefaultValue(PARAMETER_LOG_NAME_DEFAULT_VALUE);
        types.add(logFileParameter);
        return types;
    }
}
