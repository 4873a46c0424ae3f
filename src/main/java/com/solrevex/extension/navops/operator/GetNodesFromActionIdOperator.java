/*
 * Turns a list of action ids into a table of the nodes behind each action. For each input row it
 * reads the action_id value, sends one authenticated GET to the configured server, and expects a
 * JSON body whose "result" object holds entries with a "nodes" array. Each node becomes one output
 * row with four nominal columns. A row whose request or parsing fails is logged and skipped, so
 * the operator still delivers whatever rows it collected. The connection object is passed on
 * unchanged.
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
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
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
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNodesFromActionIdOperator extends Operator implements ConnectionSelectionProvider {
	
	/** The output port. */
	private final OutputPort outputPort = getOutputPorts().createPort("example set");

	/** The selector for the Navops connection. */
	private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this, "navops_conn:navops-conn");

	/** Input port for receiving an example set with action IDs. */
    private final InputPort inputPort = getInputPorts().createPort("action ids");
    
    /**
     * Constructs the operator.
     * @param description The OperatorDescription.
     */
    public GetNodesFromActionIdOperator(OperatorDescription description) {
        super(description);

        // Declares the output's metadata as a newly generated example set, so later operators see
        // a fresh table rather than the input's columns.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));

        // Sets up the selector's default port handling; doWork later calls passDataThrough so the
        // connection can be forwarded.
        connectionSelector.makeDefaultPortTransformation();
        
        // Design-time check that the "action ids" port is fed an example set.
        inputPort.addPrecondition(new ExampleSetPrecondition(inputPort));
        
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
        
    }

    /**
     * Main work method that executes the request to Navops.
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
		Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
		String token = NavopsConnHandler.getToken(connection, null);
        // A blank token fails the whole operator before any request is sent.
        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing. Please verify your Navops connection credentials.");
        }

        ExampleSet inputSet = inputPort.getData(ExampleSet.class);
        // The lookup is by exact column name; without this column nothing can be requested, so the
        // operator fails instead of producing an empty table.
        Attribute actionIdAttr = inputSet.getAttributes().get("action_id");
        if (actionIdAttr == null) {
            throw new OperatorException("Input ExampleSet must contain a column named 'action_id'.");
        }
       
        
        // Column order is fixed here, and addRow writes values by position 0 to 3, so the two must
        // change together.
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(AttributeFactory.createAttribute("action_id", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("node_uid", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("node_name", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("node_state", Ontology.STRING));

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        // The base is joined to the path by plain concatenation: a base X and action id 42 give
        // X/api/v1/node-request/actions/42, and a base ending in "/" yields a double slash.
        String navopUrl = configuration.get("url");

        for (Example example : inputSet) {
            String actionId = example.getValueAsString(actionIdAttr);
            // Blank ids produce no request and no output row.
            if (actionId == null || actionId.trim().isEmpty()) {
                LogService.getRoot().log(Level.WARNING, "Skipping empty action_id row.");
                continue;
            }

            String url = navopUrl + "/api/v1/node-request/actions/" + actionId;

            try {
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestProperty("Accept", "application/json");

                // Reading the response code is what sends the request.
                int responseCode = con.getResponseCode();
                // Any status other than exactly 200 throws, but the catch below turns that into a
                // warning, so the action is skipped and the loop moves on.
                if (responseCode != 200) {
                    throw new OperatorException("HTTP " + responseCode + " returned by Navops for URL: " + url);
                }

                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which does not matter for JSON; the finally
                // block closes the connection even when reading fails.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) response.append(line);
                } finally {
                    con.disconnect();
                }

                JSONObject jsonResponse = new JSONObject(response.toString());
                JSONObject result = jsonResponse.optJSONObject("result");

                // A missing or empty "result" gives this action no rows without logging anything.
                if (result == null || result.isEmpty()) {
                    continue;
                }

                // Every entry in "result" is searched for nodes, and every node found is credited
                // to the same input action id.
                for (String key : result.keySet()) {
                    JSONObject actionObj = result.optJSONObject(key);
                    if (actionObj == null) continue;

                    JSONArray nodes = actionObj.optJSONArray("nodes");
                    if (nodes == null || nodes.isEmpty()) continue;

                    for (int i = 0; i < nodes.length(); i++) {
                        // getJSONObject throws if an array element is not an object; the catch
                        // then abandons the rest of this action, but rows already added for it
                        // stay in the table.
                        JSONObject node = nodes.getJSONObject(i);
                        JSONObject meta = node.optJSONObject("_meta");
                        JSONObject nodeStatus = node.optJSONObject("_status");

                        // Missing "_meta" or "_status" objects, or missing fields in them, give
                        // empty strings, so a row is still written for the node.
                        String nodeUid = meta != null ? meta.optString("uid", "") : "";
                        String nodeName = meta != null ? meta.optString("name", "") : "";
                        String nodeState = nodeStatus != null ? nodeStatus.optString("state", "") : "";

                        addRow(table, attributes, actionId, nodeUid, nodeName, nodeState);
                    }
                }

            } catch (Exception e) {
                // Catches URL, I/O and JSON errors and the status error above, so one bad action
                // never stops the other rows.
                LogService.getRoot().log(Level.WARNING, "Failed to get nodes for " + actionId + ": " + e.getMessage());
            }
        }

        // If no node was found, the result has the four columns and no rows.
        ExampleSet output = table.createExampleSet();
        // Forwards the connection to the selector's output.
        connectionSelector.passDataThrough();
        outputPort.deliver(output);
    }

    /**
     * Turns the four strings into nominal indices through each attribute's mapping and stores them
     * as one row; the array positions follow the order of the attributes list.
     */
    private void addRow(MemoryExampleTable table, List<Attribute> attributes,
            String actionId, String nodeUid, String nodeName, String nodeState) {
double[] values = new double[attributes.size()];
values[0] = attributes.get(0).getMapping().mapString(actionId);
values[1] = attributes.get(1).getMapping().mapString(nodeUid);
values[2] = attributes.get(2).getMapping().mapString(nodeName);
values[3] = attributes.get(3).getMapping().mapString(nodeState);
table.addDataRow(new DoubleArrayDataRow(values));
}

    @Override public List<ParameterType> getParameterTypes() {
        // No parameters of its own; the endpoint and token come from the connection.
        return super.getParameterTypes();
    }

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		// Returns the selector created at field initialisation.
		return connectionSelector;
	}

	/**
	 * The given selector is ignored; this operator keeps the one it built.
	 */
	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
	}

}
