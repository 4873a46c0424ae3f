package com.solrevex.extension.opcua_connector.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Belt;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.extension.opcua_connector.Utility.OPCUAHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;

/**
 * Operator that polls one OPC UA node at a fixed interval for a fixed duration. It outputs one row
 * per poll, holding the source timestamp and the value. Values are collected as text and then
 * converted to the data type the server reported.
 */
public class ReadOPCUA extends Operator {

    /** The logger */
    private static final Logger LOGGER = LogService.getRoot();

    //ports of the operator, for the connection object and the and the data output
    private InputPort connectionInputPort = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    private OutputPort outputPort = getOutputPorts().createPort("exa");
    private OutputPort conOutput = getOutputPorts().createPassThroughPort("con");

    // parameters for the extension
    public static final String PARAMETER_NODE_ID = "node_id";

    public static final String PARAMETER_NAMESPACE_ID = "namespace_index";

    public static final String PARAMETER_NODE_ID_AS_STRING = "node_id_as_string";

    public static final String PARAMETER_REQUEST_INTERVAL = "request_interval";

    public static final String PARAMETER_REQUEST_DURATION = "request_duration";

    // column names for the result table
    public static final String TIME_STAMP = "Time Stamp";
    public static final String DATA_VALUE = "Data Value";

    public ReadOPCUA(OperatorDescription description) {
        super(description);
        // The connection object leaves the operator unchanged, so its metadata is passed through
        // as equal.
        getTransformer().addRule(new TablePassThroughRule(connectionInputPort, conOutput, SetRelation.EQUAL));
        getTransformer().addRule(new GenerateNewMDRule(outputPort, createMD()));
    }

    //holding meta data information
    private TableMetaData createMD() {
        // The output metadata has the two result columns with an unknown row count, since the
        // count depends on the parameters and the server.
        TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
        builder.addDateTime(TIME_STAMP, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        builder.addNominal(DATA_VALUE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        return builder.build();
    }

    /**
     * This method defines the actual operation of the operator. It basically disseminates the data from the connection
     * object. Furthermore, the repetitively reading operation is called via Thread.sleep and maximum number of requests
     *
     * @throws OperatorException
     * In case of failed connection, a OperatorException is created to force a interrupt of the flow execution on the
     * process canvass
     */
    @Override
    public void doWork() throws OperatorException {
        final ConnectionInformationContainerIOObject containerIOObject = connectionInputPort.getData(ConnectionInformationContainerIOObject.class);
        final ConnectionConfiguration config = containerIOObject.getConnectionInformation().getConfiguration();
        final String endPointURL = config.getParameter("opc-ua_config.endpoint_url").getValue();


        int nameSpaceID = getParameterAsInt(PARAMETER_NAMESPACE_ID);
        boolean nodeIDasString = getParameterAsBoolean(PARAMETER_NODE_ID_AS_STRING);
        int nodeID = 0;
        String nodeIDString = "";
        // The node id parameter is a string parameter so that it can hold either form. When the id
        // is not flagged as a string, it is read as an integer.
        if (!nodeIDasString) {
            nodeID = getParameterAsInt(PARAMETER_NODE_ID);
        } else {
            nodeIDString = getParameterAsString(PARAMETER_NODE_ID);
        }

        NodeId nodeIdentifier;
        if (!nodeIDasString){
            // The namespace index becomes an unsigned 16-bit value and the numeric identifier an
            // unsigned 32-bit value. The namespace parameter is only used in this branch.
            nodeIdentifier = new NodeId(Unsigned.ushort(nameSpaceID), Unsigned.uint(nodeID));
        } else {
            // The string form carries its own namespace, which is why the namespace parameter is
            // hidden and ignored when this flag is set.
            try {
                nodeIdentifier = NodeId.parse(nodeIDString);
            } catch (UaRuntimeException e) {
                throw new UserError(this,"opcua_connector.opcua_execution_error", e.getStatusCode());
            }
        }

        final int requestInterval = getParameterAsInt(PARAMETER_REQUEST_INTERVAL);
        final int requestDuration = getParameterAsInt(PARAMETER_REQUEST_DURATION);
        // Integer division, so the remainder is dropped: the defaults give 10000 / 500 = 20 reads,
        // and 1200 / 500 gives 2. A duration shorter than the interval gives 0 reads and an empty
        // table. Both parameters have a minimum of 1, so the divisor is never zero.
        final int maxRequests = requestDuration / requestInterval;

        OpcUaClient client;
        try {
            client = OpcUaClient.create(endPointURL);
        } catch (UaException e) {
            LOGGER.fine(e.getMessage()); // log the missing configuration
            // we promote UAExceptions to user error to break flow execution therefore
            throw new UserError(this,"opcua_connector.opcua_client_creation_error", e.getStatusCode());
        }

        try {
            // connect the client to the configured endpoint (needed for reading data from the server)
            client.connect().get();
            CompletableFuture<OpcUaClient> future = new CompletableFuture<>();

            // One slot per planned read. Slots for reads that returned no value are never set and
            // stay missing in both columns.
            DateTimeBuffer bufferDate = Buffers.dateTimeBuffer(maxRequests,true);
            NominalBuffer bufferValue = Buffers.nominalBuffer(maxRequests);
            // Keeps the data type of the last read that carried a value. It stays 0 if no read
            // did.
            double typeIdentifier =0;

            // initialize progress bar loading with the number of looped requests
            getProgress().setTotal(maxRequests);
            // With this flag set, progress steps also check whether the user stopped the process.
            getProgress().setCheckForStop(true);
            // At least 1, so the modulo below never divides by zero. With 20 reads the step is 2,
            // and the progress advances by 2 at i = 0, 2, ..., 18, which reaches 20.
            int progressStepSize = Math.max(1, maxRequests/10);

            for (int i = 0; i<maxRequests;i++ ) {
                //loading progress
                if (i%progressStepSize == 0){
                    getProgress().step(progressStepSize);
                }

                // A max age of 0 asks the server for a fresh value instead of a cached one. Both
                // timestamps are requested, and only the source time is used below.
                CompletableFuture<DataValue> dataValue = client.readValue(0.0, TimestampsToReturn.Both, nodeIdentifier);
                // A bad status on any single read aborts the whole run. Values already collected
                // are discarded.
                if (dataValue.get().getStatusCode().isBad()) {
                    throw new UserError(this, "opcua_connector.opcua_execution_error", dataValue.get().getStatusCode());
                }
                Variant currentValue = dataValue.get().getValue();


                // A row is filled only when the value is non-null and its data type is known.
                if (currentValue.getValue() != null && currentValue.getDataType().isPresent()){
                    // convert the value to String for a consistent data type, i.e. String
                    typeIdentifier = Double.parseDouble(currentValue.getDataType().get().getIdentifier().toString());
                    DateTime valueTime = dataValue.get().getSourceTime();
                    String value = currentValue.getValue().toString();
                    if (valueTime != null) {
                        bufferDate.set(i,valueTime.getJavaInstant());
                    }
                    bufferValue.set(i,value);
                }

                try {
                    // The sleep also follows the last read, so the run takes roughly maxRequests
                    // times (interval plus read time). The interval is in milliseconds.
                    Thread.sleep(requestInterval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Check for a user stop and stop the while loop.
                    checkForStop();
                }
            }
            getProgress().complete();

            Context context = Belt.defaultContext();
            // The row count is the planned number of reads, not the number of filled rows.
            Table result = Builders.newTableBuilder(maxRequests).add(TIME_STAMP, bufferDate.toColumn())
                    .add(DATA_VALUE, bufferValue.toColumn()).build(context);
            // convert the value column to the data type reported by the server
            double finalTypeIdentifier = typeIdentifier;
            result = OPCUAHelper.parseOPCUATypes(result, finalTypeIdentifier,1 , context);
            final IOTable table = new IOTable(result);
            // delivers data to the output port
            outputPort.deliver(table);
            // enables passing the connection object, for further possible readings
            conOutput.deliver(containerIOObject);
            future.complete(client);
            client.disconnect();

        } catch (InterruptedException | ExecutionException e) {
            throw new UserError(this,"opcua_connector.opcua_execution_error", e.getMessage());
        } catch (UaRuntimeException e) {
            // we promote UARuntimeExceptions to user error to break flow execution therefore
            throw new UserError(this,"opcua_connector.opcua_execution_error", e.getStatusCode());
        } finally {
            // Runs on success and on every exception, so the client created above is disconnected
            // even when connecting or reading fails.
            client.disconnect();
        }
    }

    /**
     * The getParameterTypes() method allows the operator designer to specify possible parameters.
     * @return List of ParameterType
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Hidden when the node id is given as a string, because that form includes the namespace.
        ParameterTypeInt namespaceID = new ParameterTypeInt(PARAMETER_NAMESPACE_ID,
                "The the ID of the namespace of the node",0,Integer.MAX_VALUE,0, false);
        namespaceID.registerDependencyCondition(new BooleanParameterCondition(
                this, "node_id_as_string", false, false));
        types.add(namespaceID);
        types.add(new ParameterTypeString(PARAMETER_NODE_ID, "The the ID of the node to read",
                "2258", false));
        types.add(new ParameterTypeBoolean(PARAMETER_NODE_ID_AS_STRING, "Read the Node Identifier as String", false));
        // In milliseconds, since it is passed to Thread.sleep. The minimum of 1 keeps the division
        // in doWork valid.
        types.add(new ParameterTypeInt(PARAMETER_REQUEST_INTERVAL, "The time interval how often requests should be make.",
                1, Integer.MAX_VALUE, 500, false));
        // Uses the same unit as the interval. It is divided by the interval to get the number of
        // reads.
        types.add(new ParameterTypeInt(PARAMETER_REQUEST_DURATION, "How long the operator will collect new data.",
                1, Integer.MAX_VALUE, 10000, false));
        return types;
    }
}
