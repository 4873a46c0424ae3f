/*
 * Releases the nodes whose UIDs are listed in an input example set by sending one
 * bearer-authenticated POST to "/api/v1/node-release" under the connection's base URL. The reply's
 * request, trace and action identifiers come back as a one-row example set. The constructor adds
 * metadata rules, so a missing connection or a missing node_uid column is flagged at design time.
 * doWork checks the token and the column again at run time, collects the UIDs into a single
 * payload, sends it, and maps the JSON reply into three string columns. Connection errors, unknown
 * hosts and all other failures each get their own OperatorException message.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceReleaseOperator extends Operator implements ConnectionSelectionProvider {

    /**
     * Declared by the rule in the constructor as producing a new example set, so its metadata does
     * not copy the input's columns.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("example set");
    private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(
            this, "navops_conn:navops-conn");
    /**
     * Carries the example set whose node_uid column lists the nodes to release.
     */
    private final InputPort nodeInputPort = getInputPorts().createPort("node input");

    public ResourceReleaseOperator(OperatorDescription description) {
        super(description);

        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));
        connectionSelector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));

        // Validate that node_uid column exists
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // The metadata is null while nothing is connected, and then no error is raised.
                // The cast assumes the port carries example set metadata.
                ExampleSetMetaData metaData = (ExampleSetMetaData) nodeInputPort.getMetaData();
                if (metaData != null) {
                    // This design-time check ignores case. The run-time lookup in doWork asks the
                    // attribute set for the exact name "node_uid".
                    boolean hasNodeUid = metaData.getAllAttributes().stream()
                            .anyMatch(attr -> "node_uid".equalsIgnoreCase(attr.getName()));
                    if (!hasNodeUid) {
                        nodeInputPort.addError(new SimpleMetaDataError(
                                ProcessSetupError.Severity.ERROR,
                                nodeInputPort,
                                "The input must contain a column named 'node_uid'."));
                    }
                }
            }
        });
    }
    
    /**
     * Getter needed by ConnectionSelectionProvider. It returns the same selector that doWork reads
     * the connection from.
     */
    public ConnectionInformationSelector getConnectionSelector() {
    	return connectionSelector;
    }
    
    public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
    }


    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        // The configuration provides the base URL under "url". The token is fetched separately and
        // must be non-blank before any input is read.
        Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
        String token = NavopsConnHandler.getToken(connection, null);
        
        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing. Please verify your Navops connection credentials.");
        }

        ExampleSet nodeSet = nodeInputPort.getData(ExampleSet.class);
        Attribute uidAttr = nodeSet.getAttributes().get("node_uid");

        if (uidAttr == null) {
            throw new OperatorException("The input ExampleSet must have a column named 'node_uid'.");
        }

        List<String> nodeUids = new ArrayList<>();
        // Nulls and blank values are skipped, values are trimmed, and duplicates are kept in row
        // order. For example, the rows " n1 ", "" and "n2" give ["n1", "n2"].
        for (Example example : nodeSet) {
            String uid = example.getValueAsString(uidAttr);
            if (uid != null && !uid.trim().isEmpty()) {
                nodeUids.add(uid.trim());
            }
        }

        // This guard ensures a request is never sent with an empty UID list.
        if (nodeUids.isEmpty()) {
            throw new OperatorException("The input ExampleSet must contain at least one non-empty node_uid.");
        }

        String navopUrl = configuration.get("url");
        String url = navopUrl + "/api/v1/node-release";

        try {
            JSONObject payload = new JSONObject();
            JSONObject object = new JSONObject();
            // The body has the shape {"object":{"node_uids":["n1","n2"]}}, so all nodes go out in
            // one request.
            object.put("node_uids", new JSONArray(nodeUids));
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

            // Closing the stream finishes the body before getResponseCode sends the request and
            // reads the status.
            try (java.io.OutputStream os = con.getOutputStream()) {
                os.write(payload.toString().getBytes("UTF-8"));
            }

            int responseCode = con.getResponseCode();
            // Only 200 and 201 count as success. Any other status, such as 204 or 404, ends the
            // run. The catch-all below wraps this exception again under the "Unexpected error"
            // prefix.
            if (responseCode != 200 && responseCode != 201) {
                con.disconnect();
                throw new OperatorException("Failed to release node(s) on Navops. Received HTTP " + responseCode + " for URL: " + url);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            con.disconnect();

            JSONObject jsonResponse = new JSONObject(response.toString());
            LogService.getRoot().log(java.util.logging.Level.INFO, "JSON Response: " + jsonResponse.toString(2));

            // optString with an empty default turns missing reply fields into empty strings
            // instead of exceptions. The reply key "action" fills the action_id column.
            String requestId = jsonResponse.optString("request_id", "");
            String traceId = jsonResponse.optString("trace_id", "");
            String actionId = jsonResponse.optString("action", "");

            List<Attribute> attributes = new ArrayList<>();
            attributes.add(AttributeFactory.createAttribute("request_id", Ontology.STRING));
            attributes.add(AttributeFactory.createAttribute("trace_id", Ontology.STRING));
            attributes.add(AttributeFactory.createAttribute("action_id", Ontology.STRING));

            MemoryExampleTable table = new MemoryExampleTable(attributes);
            // The output always has exactly one row, however many nodes were released.
            double[] values = new double[attributes.size()];
            values[0] = attributes.get(0).getMapping().mapString(requestId);
            values[1] = attributes.get(1).getMapping().mapString(traceId);
            values[2] = attributes.get(2).getMapping().mapString(actionId);
            table.addDataRow(new DoubleArrayDataRow(values));

            LogService.getRoot().log(java.util.logging.Level.INFO, "UNDEPLOY: " + nodeUids.size() + " node(s).");

            ExampleSet output = table.createExampleSet();
            // Runs only after the reply has been parsed and the table built, so it is reached only
            // when the request succeeded.
            connectionSelector.passDataThrough();
            outputPort.deliver(output);

        } catch (java.net.ConnectException ce) {
            throw new OperatorException("Could not connect to Navops API at " + url + ". Please check your network or Navops URL.", ce);
        } catch (java.net.UnknownHostException uhe) {
            throw new OperatorException("Unknown host: " + uhe.getMessage() + ". Please check your Navops URL.", uhe);
        } catch (Exception e) {
            throw new OperatorException("Unexpected error while sending request: " + e.getMessage(), e);
        }
    }

    /**
     * Adds no parameters of its own. The connection and the node list arrive through the selector
     * and the input port.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        return super.getParameterTypes();
    }
}
