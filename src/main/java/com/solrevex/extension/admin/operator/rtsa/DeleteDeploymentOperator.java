/*
 * Deletes one named deployment on the RTSA server and delivers the server's result as a
 * three-column table (deployment name, code, message). The column metadata comes from the base
 * class's rule through the getters here. A failure from the API call is rethrown as an
 * OperatorException, keeping its message and cause.
 */
package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Arrays;
import java.util.List;

public class DeleteDeploymentOperator extends AbstractRTSAOperator {




    /**
     * Parameter key whose value names the deployment to delete.
     */
    public final static String PARAMETER_DEPLOYMENT_NAME = "deployment_name";
    /**
     * These static fields hide the inherited instance lists of the same names. The getters below,
     * which the base metadata rule reads, return these.
     */
    protected static List<String> columnLabels = Arrays.asList("deployment name", "code", "Message");

    protected static List<Column.TypeId> columnTypes = Arrays.asList(
            Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL);

    /**
     * Constructor
     *
     * @param description info on how to connect this operator to the core SolreVex Studio
     */
    public DeleteDeploymentOperator(OperatorDescription description) {
        super(description);

    }

    @Override
    public void doWork() throws OperatorException {

        final ConnectionInformationContainerIOObject conObject =
                conInput.getData(ConnectionInformationContainerIOObject.class);

        com.solrevex.belt.table.Table result;
        try {
            // AdminToolsException is wrapped so that the framework receives an OperatorException.
            result = RTSAApiManager.deleteDeployment(conObject, getParameterAsString(PARAMETER_DEPLOYMENT_NAME));
        } catch (AdminToolsException e) {
            throw new OperatorException(e.getMessage(), e);
        }

        exaOut.deliver(new IOTable(result));
        // The connection is passed on only after a successful delete, since any error is thrown
        // before this line.
        conOutput.deliver(conInput.getData(ConnectionInformationContainerIOObject.class));
    }

    @Override
    public List<String> getColumnLabels() {
        // Returns this class's static list, not the inherited instance list, which stays empty
        // here.
        return columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return columnTypes;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.add(new ParameterTypeString(PARAMETER_DEPLOYMENT_NAME,
                 "name of your deployment"));
        return parameterTypes;
    }
}
