/*
 * Runs a GraphQL query typed by the user and turns the returned inventory nodes into a table.
 * doWork posts the query text once, with no variables and no paging, then reads
 * data.inventoryNodes.edges from the response. flattenJson turns each node into dotted keys. The
 * union of those keys, sorted, becomes nominal columns, with missing values where a node lacks a
 * key. Any failure is rethrown as an OperatorException.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This operator performs a GraphQL query using a user 
 * defined graphql query defined in a text field.
 * Returns the inventory nodes of the GraphQL query result as a SolreVex example set.
 *
 */
public class QueryGraphqlOperator extends Operator implements ConnectionSelectionProvider {
	private final OutputPort outputPort = getOutputPorts().createPort("example set");
	private final ConnectionInformationSelector connectionSelector = 
			new ConnectionInformationSelector(this, "navops_conn:navops-conn");

	
	public QueryGraphqlOperator(OperatorDescription description) {
		super(description);

		connectionSelector.makeDefaultPortTransformation();
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}

	
	/**
	 * Main doWork method for query GraphQL query operator.
	 * Requires a valid Navops connection and a GraphQL query defined in the graphql_query parameter.
	 * Returned graphql query result will be delivered as a example set if valid.
	 * 
	 * @throws OperatorException if the auth token is missing or the query fails
	 */
	@Override
	public void doWork() throws OperatorException {
		// A blank token fails the operator before any request is sent.
		com.solrevex.connection.ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
        String token = NavopsConnHandler.getToken(connection, null);

        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing.");
        }
		
		String url = configuration.get("url") + "/graphql-api/query";

		// The query is sent as typed, so it must be self-contained, since no variables are
		// attached.
		String queryText = getParameterAsString(PARAMETER_QUERY_TEXT);

		try {
			// A single request only, so the table holds just what this one response returns; a
			// query asking for a page size receives only that page.
			JSONObject payload = new JSONObject();
			payload.put("query", queryText);

			// The token goes out both as a bearer header and as a cookie.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", "Bearer " + token);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cookie","navops-token=" + token);
			con.setDoOutput(true);

			// Write payload
			try (OutputStream os = con.getOutputStream()) {
				os.write(payload.toString().getBytes("UTF-8"));
				os.flush();
			}
			
			LogService.getRoot().info("GraphQL Request URL: " + url);
			LogService.getRoot().info("GraphQL Request Payload: " + payload.toString());

			// Read response
			StringBuilder response = new StringBuilder();
			// For an error status getInputStream throws, and the catch below rethrows it as an
			// OperatorException.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}

			// Parse response
			JSONObject responseJson = new JSONObject(response.toString());
			
			// The query must select inventoryNodes with edges and node; any other shape makes a
			// getJSONObject or getJSONArray call throw.
			JSONArray edges = responseJson
					.getJSONObject("data")
					.getJSONObject("inventoryNodes")
					.getJSONArray("edges");

			List<Map<String, String>> flatRows = new ArrayList<>();
			Set<String> allKeys = new TreeSet<>();

			for (int i = 0; i < edges.length(); i++) {
				JSONObject node = edges.getJSONObject(i).getJSONObject("node");
				Map<String, String> flatMap = new TreeMap<>();
				// Unlike the fixed inventory operator, every field is kept, including metadata
				// such as "_meta.uid".
				flattenJson(node, "", flatMap);  // recursive flatten
				flatRows.add(flatMap);
				allKeys.addAll(flatMap.keySet());
			}

			// Build example table
			List<Attribute> attributes = new ArrayList<>();
			Map<String, Attribute> attrMap = new HashMap<>();
			// Columns follow the TreeSet's alphabetical key order.
			for (String key : allKeys) {
				Attribute attr = AttributeFactory.createAttribute(key, Ontology.STRING);
				attributes.add(attr);
				attrMap.put(key, attr);
			}

			MemoryExampleTable table = new MemoryExampleTable(attributes);

			for (Map<String, String> row : flatRows) {
				double[] data = new double[attributes.size()];
				for (int j = 0; j < attributes.size(); j++) {
					String key = attributes.get(j).getName();
					String val = row.getOrDefault(key, null);
					// NaN marks a node that lacks this key, i.e. a missing cell.
					data[j] = val == null ? Double.NaN : attrMap.get(key).getMapping().mapString(val);
				}
				table.addDataRow(new DoubleArrayDataRow(data));
			}

			// With no edges, the set has neither columns nor rows.
			outputPort.deliver(table.createExampleSet());

		} catch (Exception e) {
			throw new OperatorException("Failed to perform GraphQL query: " + e.getMessage(), e);
		}
	}

	/**
	 * Recursively stores each scalar under its dotted path: {"a": {"b": 1}, "c": [{"d": 2}, 3]}
	 * gives a.b=1, c[0].d=2 and c[1]=3.
	 */
	private void flattenJson(JSONObject obj, String prefix, Map<String, String> out) {
		for (String key : obj.keySet()) {
			Object val = obj.get(key);
			String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

			if (val instanceof JSONObject) {
				flattenJson((JSONObject) val, fullKey, out);
			} else if (val instanceof JSONArray) {
				JSONArray arr = (JSONArray) val;
				for (int i = 0; i < arr.length(); i++) {
					Object item = arr.get(i);
					if (item instanceof JSONObject) {
						flattenJson((JSONObject) item, fullKey + "[" + i + "]", out);
					} else {
						out.put(fullKey + "[" + i + "]", String.valueOf(item));
					}
				}
			} else {
				// JSON null is written as the text "null", not as a missing cell.
				out.put(fullKey, String.valueOf(val));
			}
		}
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Multi-line plain text field for the query.
		types.add(new ParameterTypeText(
				PARAMETER_QUERY_TEXT, "GraphQL query to execute", TextType.PLAIN, true));
		return types;
	}

	
	/**
	 * Key shared by the parameter definition and the read in doWork.
	 */
	public static final String PARAMETER_QUERY_TEXT = "graphql_query";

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
