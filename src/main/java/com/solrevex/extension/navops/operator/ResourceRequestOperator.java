/*
 * Sends one bearer-authenticated POST to "/api/v1/node-request" under the connection's base URL
 * for each row of an input example set. Each request asks for nodes with that row's node class,
 * cluster and node config UIDs, plus an optional count and instance type. The request, trace and
 * action identifiers from every reply are collected as one output row each, in input order. The
 * token is checked once before any row is read. Rows are handled one after another, and the first
 * row that fails stops the run, so no partial table is delivered.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResourceRequestOperator extends Operator implements ConnectionSelectionProvider {

    /**
     * The three ports and the selector are final and assigned in the constructor.
     */
    private final OutputPort outputPort;
    private final ConnectionInformationSelector connectionSelector;
    private final InputPort paramInputPort;

    public ResourceRequestOperator(OperatorDescription description) {
        super(description);

        outputPort = getOutputPorts().createPort("example set");
        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));

        connectionSelector = new ConnectionInformationSelector(this, "navops_conn:navops-conn");
        connectionSelector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));

        // Each row of this example set becomes one request. No metadata rule checks its columns at
        // design time, so missing columns surface only while doWork runs.
        paramInputPort = getInputPorts().createPort("parameter input");
    }
    
    public ConnectionInformationSelector getConnectionSelector() {
    	return connectionSelector;
    }
    
    public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
    }


    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
        String token = NavopsConnHandler.getToken(connection, null);
        
        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing. Please verify your Navops connection credentials.");
        }

        ExampleSet paramSet = paramInputPort.getData(ExampleSet.class);

        // Same three string columns as the release operator: the reply's "action" fills action_id.
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(AttributeFactory.createAttribute("request_id", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("trace_id", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("action_id", Ontology.STRING));


        MemoryExampleTable table = new MemoryExampleTable(attributes);

        for (Example example : paramSet) {
            try {
                // The node_class_uid, cluster_uid and node_config_uid columns are looked up
                // directly. instance_type and count are optional, and a missing column leaves the
                // value null.
                String nodeClassUid = example.getValueAsString(paramSet.getAttributes().get("node_class_uid"));
                String clusterUid = example.getValueAsString(paramSet.getAttributes().get("cluster_uid"));
                Attribute instanceTypeAttr = paramSet.getAttributes().get("instance_type");
                Attribute countAttr = paramSet.getAttributes().get("count");
                String instanceType = instanceTypeAttr == null ? null : example.getValueAsString(instanceTypeAttr);
                String countStr = countAttr == null ? null : example.getValueAsString(countAttr);
                String nodeConfigUid = example.getValueAsString(paramSet.getAttributes().get("node_config_uid"));

                // Blank or whitespace-only required values are rejected, but values that pass are
                // sent untrimmed.
                if (nodeClassUid == null || nodeClassUid.trim().isEmpty()) {
                    throw new OperatorException("Missing node class UID.");
                }
                if (clusterUid == null || clusterUid.trim().isEmpty()) {
                    throw new OperatorException("Missing cluster UID.");
                }
                if ( nodeConfigUid == null || nodeConfigUid.trim().isEmpty()) {
                    throw new OperatorException("Missing node configuration UID.");
                }

                String navopUrl = configuration.get("url");
                String url = navopUrl + "/api/v1/node-request";

                JSONObject payload = new JSONObject();
                JSONObject object = new JSONObject();
                object.put("node_class_uid", nodeClassUid);
                object.put("cluster_uid", clusterUid);
                object.put("node_config_uid", nodeConfigUid);

                // The count is parsed as a double and then cast, which truncates it: "3.0" becomes
                // 3 and "2.9" becomes 2. Text that is not a number becomes a UserError.
                if (countStr != null && !countStr.isEmpty()) {
                    try {
                        int count = (int) Double.parseDouble(countStr);
                        object.put("count", count);
                    } catch (NumberFormatException e) {
                        throw new UserError(null, 123, "Invalid count: " + countStr);
                    }
                }

                if (instanceType != null && !instanceType.isEmpty()) {
                    // The instance type is sent nested, for example
                    // {"instance_type":{"uid":"..."}}, rather than as a plain string.
                    JSONObject instanceTypeObj = new JSONObject();
                    instanceTypeObj.put("uid", instanceType);
                    object.put("instance_type", instanceTypeObj);
                }

                payload.put("object", object);

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);

                LogService.getRoot().log(java.util.logging.Level.INFO, "Sending request to URL: " + url);
                LogService.getRoot().log(java.util.logging.Level.INFO, "Payload: " + payload.toString(2));

                StringBuilder response = new StringBuilder();
                try {
                    con.getOutputStream().write(payload.toString().getBytes("UTF-8"));
                    // getResponseCode completes the request after the body is written. Only 200
                    // and 201 are accepted.
                    int responseCode = con.getResponseCode();
                    if (responseCode != 200 && responseCode != 201) {
                        throw new OperatorException("HTTP " + responseCode + " returned by Navops for URL: " + url);
                    }

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    try {
                        String line;
                        while ((line = in.readLine()) != null) {
                            response.append(line);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    con.disconnect();
                }

                JSONObject jsonResponse = new JSONObject(response.toString());
                LogService.getRoot().log(java.util.logging.Level.INFO, "JSON Response: " + jsonResponse.toString(2));

                // Each reply adds one row, so output row i matches input row i.
                double[] values = new double[attributes.size()];
                values[0] = attributes.get(0).getMapping().mapString(jsonResponse.optString("request_id", ""));
                values[1] = attributes.get(1).getMapping().mapString(jsonResponse.optString("trace_id", ""));
                values[2] = attributes.get(2).getMapping().mapString(jsonResponse.optString("action", ""));


                DataRow row = new DoubleArrayDataRow(values);
                table.addDataRow(row);

                LogService.getRoot().log(java.util.logging.Level.INFO, "DEPLOY: " + countStr + " node(s) of " + instanceType);

            } catch (Exception e) {
                LogService.getRoot().log(java.util.logging.Level.WARNING, "Failed to process row: " + e.getMessage());
                throw new OperatorException("Error during Navops request: " + e.getMessage(), e);
            }
        }

        // Reached only when every row succeeded. An input with no rows sends no requests and
        // yields an empty table with the three columns.
        ExampleSet output = table.createExampleSet();
        connectionSelector.passDataThrough();
        outputPort.deliver(output);
    }

    /**
     * Adds no parameters of its own. All request values come from the input rows.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        return super.getParameterTypes();
    }
}
