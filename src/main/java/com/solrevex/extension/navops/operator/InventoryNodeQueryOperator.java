/*
 * Fetches inventory nodes over GraphQL, page by page, and returns them as one wide table. doWork
 * builds a where clause from the seven optional filter parameters, then posts the same fixed query
 * with cursors, 50 nodes per request, until the server reports no next page. flattenJson turns
 * each node into a map of dotted keys to strings, renaming a few metadata fields and dropping the
 * rest. The union of all keys, in sorted order, becomes the nominal columns, and a node lacking a
 * key gets a missing value. Any error during the requests or the table build fails the whole
 * operator.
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
import com.solrevex.parameter.ParameterTypeString;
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
 * Operator to query the Navops GraphQL API for inventory node metadata.
 * Supports optional filtering by node status, region, and related entity UIDs.
 * Automatically excludes nodes with state "deleted" if state filter not supplied.
 */
public class InventoryNodeQueryOperator extends Operator implements ConnectionSelectionProvider {

	/**
	 * The only data port; this operator has no data input, just the connection.
	 */
	private final OutputPort outputPort = getOutputPorts().createPort("example set");

	private final ConnectionInformationSelector connectionSelector =
			new ConnectionInformationSelector(this, "navops_conn:navops-conn");

	/**
	 * Registers the connection port handling and the design-time connection check.
	 */
	public InventoryNodeQueryOperator(OperatorDescription description) {
		super(description);
		connectionSelector.makeDefaultPortTransformation();
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// All seven filters are optional strings that default to empty, and doWork treats a blank
		// value as no filter.
		List<ParameterType> types = super.getParameterTypes();

		// Filtering parameters
		types.add(new ParameterTypeString("state", "Filter by node state (e.g., 'UP').", "", false));
		types.add(new ParameterTypeString("region", "Filter by region (e.g., 'europe-west3').", "", false));
		types.add(new ParameterTypeString("cluster_uid", "Filter by Cluster UID.", "", false));
		types.add(new ParameterTypeString("cloud_environment_uid", "Filter by Cloud Environment UID.", "", false));
		types.add(new ParameterTypeString("node_class_name", "Filter by Node Class Name.", "", false));
		types.add(new ParameterTypeString("node_uid", "Filter by Node ID.", "", false));
		types.add(new ParameterTypeString("node_identifier", "Filter by Node Identifier.", "", false));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		ConnectionInformation connection = connectionSelector.getConnection();
		Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
		String token = NavopsConnHandler.getToken(connection, null);

		if (token == null || token.trim().isEmpty()) {
			throw new OperatorException("Authentication token is missing.");
		}

		// Every page is posted to this single endpoint built from the connection's "url" entry.
		String url = configuration.get("url") + "/graphql-api/query";
		
		
		String stateFilter = getParameterAsString("state");
		
		String regionFilter = getParameterAsString("region");
		
		String cloudEnvironmentUidFilter = getParameterAsString("cloud_environment_uid");
		
		String clusterUidFilter = getParameterAsString("cluster_uid");
		
		String nodeClassNameFilter = getParameterAsString("node_class_name");
		
		String nodeIdFilter = getParameterAsString("node_uid");
		
		String nodeIdentifierFilter = getParameterAsString("node_identifier");

		try {
			// Fixed selection set; flattenJson relies on "_meta" and "_meta.related" being
			// requested here.
			String query = "query ($first: Int, $after: Cursor, $where: InventoryNodeWhereInput, $orderBy: InventoryNodeOrder) { "
					+ "inventoryNodes(first: $first, after: $after, where: $where, orderBy: $orderBy) { "
					+ "edges { node { _meta { uid created updated related } identifier hostname ip_addresses { ip public } "
					+ "virtual_core memory gpu current_cost node_class_uid node_class_name cloud_credential_name cloud_credential_uid cloud_environment_uid cloud_environment_name region cloud_tags "
					+ "agent_role agent_status agent_services node_config_name cost_center_uid cost_center_name _status { state } license_state license_timestamp "
					+ "cloud_connector_uid cloud_connector_name bootstrapper_node_uid current_cost current_cost_millicents instance_cost_millicents "
					+ "disks { name size_gb type } } } "
					+ "pageInfo { startCursor endCursor hasNextPage } totalCount }}";

			// A null cursor starts at the first page; org.json drops keys put with a null value,
			// so the first request carries no "after" variable.
			String afterCursor = null;
			boolean hasNextPage = true;
			List<Map<String, String>> flatRows = new ArrayList<>();
			Set<String> allKeys = new TreeSet<>();

			while (hasNextPage) {
				// Rebuilt on every page with the same content, since the filters do not change
				// between pages.
				JSONObject whereClause = new JSONObject();
				
				// With a state such as "UP" the clause gets "_status_state_in": "UP"; with a blank
				// state it gets "_status_state_neq": "deleted" instead, so deleted nodes are
				// hidden unless a state is given.
				if (stateFilter != null && !stateFilter.trim().isEmpty()) {
					whereClause.put("_status_state_in", stateFilter);
					
				} else {
					whereClause.put("_status_state_neq", "deleted");
				}
				
				// Each filter is sent as the raw parameter string, even for the "_in" keys.
				if (regionFilter != null && !regionFilter.trim().isEmpty()) {
					whereClause.put("region_in", regionFilter);
					
				}
				// The cluster filter matches a path inside related metadata: cluster_uid c1 gives
				// "related_path_eq": {"path": "cluster_uid", "value": "c1"}.
				if (clusterUidFilter != null && !clusterUidFilter.trim().isEmpty()) {
					JSONObject relatedPathEq = new JSONObject();
					relatedPathEq.put("path", "cluster_uid");
					relatedPathEq.put("value", clusterUidFilter);
					whereClause.put("related_path_eq", relatedPathEq);
				}
				if (cloudEnvironmentUidFilter != null && !cloudEnvironmentUidFilter.trim().isEmpty()) {
					whereClause.put("cloud_environment_uid_in", cloudEnvironmentUidFilter);
				}
				if (nodeClassNameFilter != null && !nodeClassNameFilter.trim().isEmpty()) {
					whereClause.put("node_class_name_in", nodeClassNameFilter);
				}
				if (nodeIdFilter != null && !nodeIdFilter.trim().isEmpty()) {
					whereClause.put("uid_in", nodeIdFilter);
				}
				if (nodeIdentifierFilter != null && !nodeIdentifierFilter.trim().isEmpty()) {
					whereClause.put("identifier_in", nodeIdentifierFilter);
				}
				

				// Page size is 50.
				JSONObject variables = new JSONObject()
						.put("where", whereClause)
						.put("first", 50)
						.put("after", afterCursor);

				JSONObject payload = new JSONObject()
						.put("query", query)
						.put("variables", variables);
								
				
				// A new connection is opened for each page; the token goes out both as a bearer
				// header and as a cookie.
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Authorization", "Bearer " + token);
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Cookie", "navops-token=" + token);
				con.setDoOutput(true);

				// The body must be written before the response is read; it is encoded as UTF-8.
				try (OutputStream os = con.getOutputStream()) {
					os.write(payload.toString().getBytes("UTF-8"));
				}
				
				LogService.getRoot().info("Sending request to URL: " + url);
				LogService.getRoot().info("Payload: " + payload.toString(2)); // 2 spaces for indentation
								


				StringBuilder response = new StringBuilder();
				// For an error status getInputStream throws, and the outer catch turns that into
				// an OperatorException, dropping all rows gathered so far.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
				}

				JSONObject jsonResponse = new JSONObject(response.toString());
				// If the response has no "data.inventoryNodes" object, getJSONObject throws and
				// the operator fails.
				JSONObject inventoryNodes = jsonResponse.getJSONObject("data").getJSONObject("inventoryNodes");
				JSONArray nodes = inventoryNodes.getJSONArray("edges");

				for (int i = 0; i < nodes.length(); i++) {
					JSONObject node = nodes.getJSONObject(i).getJSONObject("node");
					// A TreeMap keeps each node's keys sorted.
					Map<String, String> flatMap = new TreeMap<>();
					flattenJson(node, "", flatMap);
					flatRows.add(flatMap);
					// The running union of keys decides the final columns, so one node with an
					// extra field adds a column for every row.
					allKeys.addAll(flatMap.keySet());
				}

				JSONObject pageInfo = inventoryNodes.getJSONObject("pageInfo");
				// Paging stops only when hasNextPage is false; a missing field throws.
				hasNextPage = pageInfo.getBoolean("hasNextPage");
				afterCursor = pageInfo.optString("endCursor", null);
			}

			// Build attributes
			List<Attribute> attributes = new ArrayList<>();
			Map<String, Attribute> attrMap = new HashMap<>();
			// One nominal column per key, in the TreeSet's alphabetical order.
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
					// NaN marks a missing cell: if only node A has "disks[0].name", node B's cell
					// in that column is missing.
					data[j] = val == null ? Double.NaN : attrMap.get(key).getMapping().mapString(val);
				}
				table.addDataRow(new DoubleArrayDataRow(data));
			}

			// With no nodes at all, the delivered set has neither columns nor rows.
			outputPort.deliver(table.createExampleSet());

		} catch (Exception e) {
			// Keeps the cause and its message.
			throw new OperatorException("Failed to query inventory nodes: " + e.getMessage(), e);
		}
	}

	/**
	 * Recursively writes each scalar under its dotted path into out. Under "_meta", uid, created
	 * and updated are renamed to node_uid, node_created and node_updated. Three "related" fields
	 * get short names, and every other "_meta" field is dropped. For example, {"_meta": {"uid":
	 * "u1", "related": {"cluster_uid": "c1", "x": "y"}}} yields node_uid=u1 and cluster_uid=c1
	 * only.
	 */
	private void flattenJson(JSONObject obj, String prefix, Map<String, String> out) {
		for (String key : obj.keySet()) {
			Object val = obj.get(key);
			String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

			if (fullKey.equals("_meta.uid")) {
				out.put("node_uid", String.valueOf(val));
			} else if (fullKey.equals("_meta.created")) {
				out.put("node_created", String.valueOf(val));
			} else if (fullKey.equals("_meta.updated")) {
				out.put("node_updated", String.valueOf(val));
			} else if (fullKey.equals("_meta.related")) {
				// Must be checked before the "_meta." suppression branch, or cluster_uid and the
				// other related names would never be reached; a value that is not a JSON object
				// makes this cast throw and the operator fail.
				flattenJson((JSONObject) val, fullKey, out);  // Explicitly flatten 'related'
			} else if (fullKey.equals("_meta.related.cluster_uid")) {
				out.put("cluster_uid", String.valueOf(val));
			} else if (fullKey.equals("_meta.related.deployed_by")) {
				out.put("deployed_by", String.valueOf(val));
			} else if (fullKey.equals("_meta.related.resource_request_uid")) {
				out.put("resource_request_uid", String.valueOf(val));
			} else if (fullKey.startsWith("_meta.") || fullKey.startsWith("_meta.related.")) {
				continue;  // Suppress other _meta and related fields
			} else if (val instanceof JSONObject) {
				// The top-level "_meta" key itself arrives here, since "_meta" does not start with
				// "_meta.", and recursion adds the prefix the branches above test for.
				flattenJson((JSONObject) val, fullKey, out);
			} else if (val instanceof JSONArray) {
				JSONArray arr = (JSONArray) val;
				// Array elements get an index suffix, e.g. "ip_addresses[0].ip" for objects and
				// "cloud_tags[1]" for scalars.
				for (int i = 0; i < arr.length(); i++) {
					Object item = arr.get(i);
					if (item instanceof JSONObject) {
						flattenJson((JSONObject) item, fullKey + "[" + i + "]", out);
					} else {
						out.put(fullKey + "[" + i + "]", String.valueOf(item));
					}
				}
			} else {
				// Scalars, including JSON null, are stored as their string form, so a null value
				// becomes the text "null" rather than a missing cell.
				out.put(fullKey, String.valueOf(val));
			}
		}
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
	public void setConnectionSelector(ConnectionInformationSelector selector) {}
}
