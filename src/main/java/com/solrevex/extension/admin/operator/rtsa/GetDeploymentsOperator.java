package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.rest.responses.rtsa.GetDeploymentsResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.List;

public class GetDeploymentsOperator extends AbstractRTSAOperator {


    /**
     * Constructor
     *
     * @param description info on how to connect this operator to the core SolreVex Studio
     */
    public GetDeploymentsOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {

        final ConnectionInformationContainerIOObject conObject =
                conInput.getData(ConnectionInformationContainerIOObject.class);

        // If this call throws, the connection is never forwarded, because delivery happens only
        // after it returns.
        com.solrevex.belt.table.Table deployments = RTSAApiManager.getDeployments(conObject);
        conOutput.deliver(conObject);
        exaOut.deliver(new IOTable(deployments));

    }

    /**
     * The base metadata rule reads this getter, which gives the response column names.
     */
    @Override
    public List<String> getColumnLabels() {
        return GetDeploymentsResponse.columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return GetDeploymentsResponse.columnTypes;
    }

}
