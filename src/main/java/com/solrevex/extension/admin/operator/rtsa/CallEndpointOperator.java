/*
 * Sends the input table to a process endpoint of a deployment on the RTSA server and delivers the
 * returned table on the exa port. The connection comes in through the base class's connection port
 * and is passed on before the call is made. The deployment name, process name and optional query
 * parameters come from this operator's parameters. For metadata, the base rule declares the
 * response columns, and a second rule may also deliver the input table's metadata on exa. A failed
 * call either stops the process or is ignored, depending on the fail-on-error flag.
 */
package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.rest.responses.rtsa.GenericWebserviceResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallEndpointOperator extends AbstractRTSAOperator {

    /**
     * Holds the table that is sent to the endpoint; its metadata is what the optional second rule
     * delivers.
     */
    InputPort exaInput = getInputPorts().createPort("exa", IOTable.class);

    /**
     * Parameter key of the deployment name
     */
    public static final String PARAMETER_DEPLOYMENT_NAME = "deployment_name";

    /**
     * Parameter key of the process name
     */
    public static final String PARAMETER_PROCESS_NAME = "process_name";

    /**
     * Parameter key of the fail on error flag
     */
    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

    /**
     * If set to true the input metadata is propagated
     */
    public static final String PARAMETER_PROPAGATE_INPUT_METADATA = "use_input_meta_data";

    /**
     * Parameter key of the query parameter list
     */
    public static final String PARAMETER_QUERY_PARAMS = "query_parameters";

    /**
     * Parameter key of the key of the query parameters
     */
    public static final String PARAMETER_QUERY_PARAM_KEY = "query_parameter_key";

    /**
     * Parameter key of the value of the query parameters
     */
    public static final String PARAMETER_QUERY_PARAM_VALUE = "query_parameter_value";


    /**
     * Constructor
     *
     * @param description info on how to connect this operator to the core SolreVex Studio
     */
    public CallEndpointOperator(OperatorDescription description) {
        super(description);
        // These are the shared response lists themselves, not copies, the same that the getters
        // give to the base metadata rule.
        columnLabels = GenericWebserviceResponse.columnLabels;
        columnTypes = GenericWebserviceResponse.columnTypes;
        // rule sets the transformation rule of the operator that will update the meta-data output


        if(getParameterAsBoolean(PARAMETER_PROPAGATE_INPUT_METADATA)){
            // This rule is added after the base column rule in the constructor, so both rules
            // deliver metadata on exa.
            getTransformer().addRule(() -> {
                try {
                    // The flag is read again each time metadata is transformed, so turning it off
                    // later stops this rule from delivering.
                    if (getParameterAsBoolean(PARAMETER_PROPAGATE_INPUT_METADATA)) {
                        exaOut.deliverMD(exaInput.getMetaData(TableMetaData.class));
                    }
                } catch (IncompatibleMDClassException e) {
                    e.printStackTrace();
                }
            });
        }
    }


    @Override
    public void doWork() throws OperatorException {


        final ConnectionInformationContainerIOObject conObject =
                conInput.getData(ConnectionInformationContainerIOObject.class);
        // The connection is passed through before the call, so it reaches the next step even when
        // the call fails and fail-on-error is off.
        conOutput.deliver(conObject);
        IOTable table = exaInput.getData(IOTable.class);

        // Each list entry is a key/value pair; if a key appears twice, the later entry overwrites
        // the earlier one.
        Map<String, String> queryParams = new HashMap<>(0);
        for (String[] attributeValuePair : getParameterList(PARAMETER_QUERY_PARAMS)) {
            String queryParamKey = attributeValuePair[0];
            String queryParamValue = attributeValuePair[1];
            queryParams.put(queryParamKey, queryParamValue);
        }
        try {
            com.solrevex.belt.table.Table result =  RTSAApiManager.callWSEndpoint(conObject, table.getTable(),
                    getParameterAsString(PARAMETER_DEPLOYMENT_NAME),
                    getParameterAsString(PARAMETER_PROCESS_NAME),
                    queryParams.size() > 0 ? queryParams : null);
            exaOut.deliver(new IOTable(result));

        } catch (OperatorException e) {
            // Only OperatorException is handled here. When the flag is off, the error is dropped
            // and nothing is delivered on exa.
            if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                throw e;
            }
        }
    }

    @Override
    public List<String> getColumnLabels() {
        return GenericWebserviceResponse.columnLabels;
    }

    @Override
    public List<Column.TypeId> getColumnTypes() {
        return GenericWebserviceResponse.columnTypes;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Builds on the parent's list. The fail-on-error and propagate flags both default to true.
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.add(new ParameterTypeString(PARAMETER_DEPLOYMENT_NAME,  "The deployment to call",
                false));
        parameterTypes.add(new ParameterTypeString(PARAMETER_PROCESS_NAME,  "The endpoint to call. This is the process name",
                false));
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR,  "Fail if the call was not successful",
                true));
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_PROPAGATE_INPUT_METADATA,  "If set to true the input metadata is propagated",
                true));

        // Each list row has two string fields, a query parameter name and its value, which doWork
        // reads as positions 0 and 1.
        ParameterType queryParams = new ParameterTypeList(PARAMETER_QUERY_PARAMS, "Query parameters that can be set.",
                new ParameterTypeString(PARAMETER_QUERY_PARAM_KEY, "query parameter name", true, false),
                new ParameterTypeString(PARAMETER_QUERY_PARAM_VALUE, "query parameter value", true, false));
        queryParams.setPrimary(true);
        queryParams.setExpert(true);
        queryParams.setOptional(true);
        parameterTypes.add(queryParams);
        return parameterTypes;
    }
}
