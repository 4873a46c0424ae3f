/*
 * Lists the logs available on the RTSA server: doWork forwards the connection object unchanged,
 * fetches the admin/logs listing through RTSAApiManager.getLogs and delivers it as a table on
 * exaOut, with its column metadata taken from LogsResponse.
 */
package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.rest.responses.rtsa.LogsResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.List;

public class GetLogsOperator extends AbstractRTSAOperator {

    public GetLogsOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        final ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        conOutput.deliver(conObject);

        // Any network or JSON mapping failure surfaces here as an OperatorException, after the
        // connection has already been delivered.
        LogsResponse logsResponse = RTSAApiManager.getLogs(conObject);

        exaOut.deliver(new IOTable(logsResponse.toTable()));
    }

    @Override
    public List<String> getColumnLabels() {
        return LogsResponse.columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return LogsResponse.columnTypes;
    }

}
