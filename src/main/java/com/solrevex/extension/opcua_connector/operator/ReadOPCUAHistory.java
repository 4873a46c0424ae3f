/*
 * Reads the recorded history of one OPC UA node between two dates with a single history read
 * request and delivers it as a table of source times and values, converting the value column to
 * the type the server reports for the node's current value. doWork takes the endpoint URL from the
 * incoming connection object, builds the node id, connects a client, decodes the returned history
 * data and keeps only good values in two parallel lists. Those lists are then copied into buffers
 * to build the table. The connection object is passed through unchanged so later operators can
 * reuse it, and the finally block disconnects the client on every path once it has been created.
 */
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
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;

public class ReadOPCUAHistory extends Operator {

    /**
     * The logger
     */
    private static final Logger LOGGER = LogService.getRoot();

    //ports of the operator, for the connection object and the and the data output
    private InputPort connectionInputPort = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    /**
     * Receives the history table; its metadata is fixed by the rule added in the constructor.
     */
    private OutputPort outputPort = getOutputPorts().createPort("exa");
    private OutputPort conOutput = getOutputPorts().createPassThroughPort("con");

    // parameters for the extension
    public static final String PARAMETER_NODE_ID = "node_identifier";
    /**
     * When true, the node id text is parsed as a full OPC UA node id and the namespace parameter
     * is hidden.
     */
    public static final String PARAMETER_NODE_ID_AS_STRING = "node_id_as_string";
    public static final String PARAMETER_NAMESPACE_ID = "namespace_id";

    /**
     * Upper bound on values kept from the history; in interval mode it is multiplied by the
     * interval length before it is sent to the server.
     */
    public static final String PARAMETER_MAX_REQUESTS = "number_of_values_to_read";

    public static final String PARAMETER_START_DATE = "start_date_for_reading_values";
    public static final String PARAMETER_END_DATE = "end_date_for_reading_values";
    /**
     * Read as a boolean switch: when true, only every n-th returned value is kept, with n taken
     * from PARAMETER_INTERVAL_LENGTH.
     */
    public static final String PARAMETER_READ_INTERVAL = "read_only_every_n-th_value";
    public static final String PARAMETER_INTERVAL_LENGTH = "size_of_interval_to_read_values";

    // column names for the result table
    public static final String DATA_VALUE = "Data Value";
    public static final String DATA_TIME = "Data Time";

    public ReadOPCUAHistory(OperatorDescription description) {
        super(description);
        // The connection output carries the same metadata as the connection input.
        getTransformer().addRule(new TablePassThroughRule(connectionInputPort, conOutput, SetRelation.EQUAL));
        // Output metadata is built once here, because the real value type is only known after the
        // server is queried.
        getTransformer().addRule(new GenerateNewMDRule(outputPort, createMD()));
    }

    //holding meta data information
    private TableMetaData createMD() {
        TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
        builder.addDateTime(DATA_TIME, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        // The value column is declared nominal because values are collected as strings and only
        // converted at run time.
        builder.addNominal(DATA_VALUE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        return builder.build();
    }

    /**
     * This method defines the actual operation of the operator. It basically disseminates the data from the connection
     * object. Furthermore, the historical values of the node are read in a single history read request between the
     * configured dates
     *
     * @throws OperatorException In case of failed connection, a OperatorException is created to force a interrupt of the flow execution on
     *                           the process canvass
     */
    @Override
    public void doWork() throws OperatorException {
        final ConnectionInformationContainerIOObject containerIOObject = connectionInputPort.getData(ConnectionInformationContainerIOObject.class);
        final ConnectionConfiguration configuration = containerIOObject.getConnectionInformation().getConfiguration();
        final String endPointURL = configuration.getParameter("opc-ua_config.endpoint_url").getValue();

        final boolean nodeIDasString = getParameterAsBoolean(PARAMETER_NODE_ID_AS_STRING);
        final int nameSpaceID = getParameterAsInt(PARAMETER_NAMESPACE_ID);
        int nodeID = 0;
        String nodeIDString = "";
        if (!nodeIDasString) {
            // In numeric mode the string parameter is read as an integer, so its text must hold a
            // whole number.
            nodeID = getParameterAsInt(PARAMETER_NODE_ID);
        } else {
            nodeIDString = getParameterAsString(PARAMETER_NODE_ID);
        }

        final NodeId nodeIdentifier;
        if (!nodeIDasString) {
            // Builds a numeric node id, for example namespace 2 and id 1001 give ns=2;i=1001.
            nodeIdentifier = new NodeId(Unsigned.ushort(nameSpaceID), Unsigned.uint(nodeID));
        } else {
            try {
                // Expects the OPC UA text form such as ns=2;s=Tank1; a parse failure arrives as
                // UaRuntimeException and becomes a UserError with its status code.
                nodeIdentifier = NodeId.parse(nodeIDString);
            } catch (UaRuntimeException e) {
                throw new UserError(this, "opcua_connector.opcua_execution_error", e.getStatusCode());
            }
        }

        Date startDate = ParameterTypeDate.getParameterAsDate(PARAMETER_START_DATE, this);
        Date endDate = ParameterTypeDate.getParameterAsDate(PARAMETER_END_DATE, this);
        int maxRequests = getParameterAsInt(PARAMETER_MAX_REQUESTS);

        final boolean readIntervals = getParameterAsBoolean(PARAMETER_READ_INTERVAL);
        final int intervalLength = getParameterAsInt(PARAMETER_INTERVAL_LENGTH);
        final ReadRawModifiedDetails readDetails;
        if (readIntervals) {
            // Requests raw rather than modified values with bounds returned, and asks for enough
            // values to keep maxRequests after thinning, for example 100 values with interval 10
            // requests 1000.
            readDetails = new ReadRawModifiedDetails(false, new DateTime(startDate), new DateTime(endDate), Unsigned.uint(maxRequests*intervalLength), true);
        } else {
            readDetails = new ReadRawModifiedDetails(false, new DateTime(startDate), new DateTime(endDate), Unsigned.uint(maxRequests), true);
        }

        OpcUaClient client;
        try {
            // A UaException here is logged at fine level and turned into a UserError, which stops
            // the process before any connection is attempted.
            client = OpcUaClient.create(endPointURL);
        } catch (UaException e) {
            LOGGER.fine(e.getMessage());
            throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getStatusCode());
        }

        try {
            // Blocks until the session is established; failures surface as ExecutionException and
            // are caught below.
            client.connect().get();
            CompletableFuture<OpcUaClient> future = new CompletableFuture<>();

            ArrayList<String> arrayString = new ArrayList<>();
            ArrayList<Instant> arrayDate = new ArrayList<>();
            // Null index range, null data encoding and null continuation point make this a fresh
            // request for the whole node value.
            HistoryReadValueId id = new HistoryReadValueId(nodeIdentifier, null, QualifiedName.NULL_VALUE, ByteString.NULL_VALUE);
            List<HistoryReadValueId> ids = new ArrayList<>();
            ids.add(id);
            // Passing false keeps continuation points; only the first batch of results is consumed
            // below.
            CompletableFuture<HistoryReadResponse> historyRead = client.historyRead(readDetails, TimestampsToReturn.Both, false, ids);

            HistoryReadResponse response = historyRead.get();
            HistoryReadResult[] historyReadResults = response.getResults();
            double typeIdentifier = 0;
            // A null result array leaves both lists empty, so an empty table is still delivered.
            if (historyReadResults != null) {
                // Only one node id was sent, so the single result sits at index 0.
                HistoryReadResult historyReadResult = historyReadResults[0];
                LOGGER.fine(historyReadResult.getStatusCode().toString());
                StatusCode status = historyReadResult.getStatusCode();
                if (status.isBad()) {
                    throw new UserError(this, "opcua_connector.opcua_execution_error", status.toString());
                }
                // History data arrives as an encoded extension object and is decoded with the
                // client's serialization context before its values are listed.
                HistoryData historyData = (HistoryData) historyReadResult.getHistoryData().decode(client.getSerializationContext());
                List<DataValue> dataValues = ConversionUtil.l(historyData.getDataValues());
                // A separate live read supplies the data type, because the type is not taken from
                // the history values themselves.
                CompletableFuture<DataValue> dataValue = client.readValue(0.0, TimestampsToReturn.Both, nodeIdentifier);
                Variant currentValue = dataValue.get().getValue();
                if (currentValue.getDataType().isPresent()) {
                    // Uses the numeric part of the type's node id, for example i=11 gives 11.0;
                    // without a reported type it stays 0.
                    typeIdentifier = Double.parseDouble(currentValue.getDataType().get().getIdentifier().toString());
                }
                int i = 0;
                // The total is maxRequests, but in interval mode the step size is based on
                // maxRequests times intervalLength, since i counts every returned value.
                getProgress().setTotal(maxRequests);
                getProgress().setCheckForStop(true);
                final int progressStepSize;
                if (readIntervals) {
                    progressStepSize = Math.max(1, maxRequests * intervalLength / 10);
                } else {
                    progressStepSize = Math.max(1, maxRequests / 10);
                }
                // i is incremented first, so positions are counted from 1.
                for (final DataValue v : dataValues) {
                    i++;
                    //loading progress
                    if (i % progressStepSize == 0) {
                        getProgress().step(progressStepSize);
                    }

                    //In case of ReadInterval wait for the next not discarded value
                    // or if v is null, or has a bad status code
                    if (readIntervals && i % intervalLength != 0 || v.getValue() == null || v.getStatusCode().isBad()) {
                        // Because && binds tighter than ||, interval mode skips every position not
                        // divisible by intervalLength, and null or bad values are skipped in
                        // either mode; with interval 10, positions 10, 20, 30 and so on are kept.
                        continue;
                    } else {
                        arrayString.add(v.getValue().getValue().toString());
                        // A missing source time is stored as null so both lists stay the same
                        // length.
                        arrayDate.add(v.getSourceTime() != null ? v.getSourceTime().getJavaInstant() : null);
                    }
                }
            }
            getProgress().complete();
            Context context = Belt.defaultContext();
            // Buffers are sized by the kept values, so skipped values leave no empty rows.
            int numberOfEntries = arrayString.size();
            NominalBuffer bufferValue = Buffers.nominalBuffer(numberOfEntries);
            DateTimeBuffer bufferDate = Buffers.dateTimeBuffer(numberOfEntries, true);
            for (int i = 0; i < arrayString.size(); i++) {
                bufferValue.set(i, arrayString.get(i));
                // A null instant leaves that row's time missing.
                bufferDate.set(i, arrayDate.get(i));
            }
            Table result = Builders.newTableBuilder(numberOfEntries).add(DATA_TIME, bufferDate.toColumn())
                    .add(DATA_VALUE, bufferValue.toColumn()).build(context);
            // convert the value column to the data type reported by the server
            double finalTypeIdentifier = typeIdentifier;
            // Column index 1 is the Data Value column, the second one added to the table.
            result = OPCUAHelper.parseOPCUATypes(result, finalTypeIdentifier, 1, context);
            // delivers data to the output port
            final IOTable table = new IOTable(result);
            outputPort.deliver(table);
            // enables passing the connection object, for further possible readings
            conOutput.deliver(containerIOObject);
            future.complete(client);
            client.disconnect();
        } catch (InterruptedException | ExecutionException e) {
            // we promote all exceptions to user error to break flow execution therefore
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getMessage());
        } catch (UaRuntimeException e){
            // Runtime failures from the client library are turned into user errors carrying their
            // status code.
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getStatusCode());
        } finally {
            // Runs even when a read or decode fails, so the session is not left open.
            client.disconnect();
        }

    }

    /**
     * The getParameterTypes() method allows the operator designer to specify possible parameters.
     *
     * @return List of ParameterType
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterTypeInt namespaceID = new ParameterTypeInt(PARAMETER_NAMESPACE_ID,
                "The the ID of the namespace of the node", 0, Integer.MAX_VALUE, 0);
        // The namespace is shown only while node_id_as_string is false, since a parsed node id
        // carries its own namespace.
        namespaceID.registerDependencyCondition(new BooleanParameterCondition(
                this, "node_id_as_string", false, false));
        types.add(namespaceID);
        // Defaults to empty, so a node id must be entered before the operator can run.
        types.add(new ParameterTypeString(PARAMETER_NODE_ID, "The the ID of the node to read",
                "", false));
        types.add(new ParameterTypeBoolean(PARAMETER_NODE_ID_AS_STRING, "Read the Node Identifier as String", false));
        types.add(new ParameterTypeDate(PARAMETER_START_DATE, "The start date where to read data from", false, false));
        types.add(new ParameterTypeDate(PARAMETER_END_DATE, "The end date until data should be read", false, false));
        // The minimum of 1 ensures at least one value is requested from the server.
        ParameterType type = new ParameterTypeInt(PARAMETER_MAX_REQUESTS, "The number of data points to read", 1, Integer.MAX_VALUE, 100, false);
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_READ_INTERVAL, "read only every n-th data point", false, false));
        type = new ParameterTypeInt(PARAMETER_INTERVAL_LENGTH, "interval length of skipped data points", 1, Integer.MAX_VALUE, 10, false);
        // The interval length is shown only while the read-every-n-th option is on.
        type.registerDependencyCondition(new BooleanParameterCondition(
                this, PARAMETER_READ_INTERVAL, true, true));
        types.add(type);
        return types;
    }
}
