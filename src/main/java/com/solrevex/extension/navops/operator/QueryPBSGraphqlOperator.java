/*
 * Sends a user-written GraphQL query as a JSON POST to the endpoint from the selected connection
 * and turns the reply into an example set whose columns are all strings. The reply must hold an
 * "edges" array under the first field of "data". flattenJson turns each edge's "node" into dotted
 * and indexed path keys. The sorted union of all paths becomes the column list, and a row that
 * lacks a path gets a missing value there. Any failure during the request, the parsing or the
 * table build is rethrown as an OperatorException that carries the cause's message.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.navops.connection.PBSGraphQLConnHandler;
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

public class QueryPBSGraphqlOperator extends Operator {

    /**
     * Receives the flattened table only at the very end of doWork, so nothing is delivered if any
     * step before it throws.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("example set");
    private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(
            this, "navops_conn:pbs-graphql-conn");

    /**
     * Key of the query text parameter, declared in getParameterTypes and read at the start of
     * doWork.
     */
    public static final String PARAMETER_QUERY_TEXT = "graphql_query";

    public QueryPBSGraphqlOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> config = PBSGraphQLConnHandler.getConfiguration(connection, this);
        // The handler's configuration supplies the endpoint under "url" and the bearer token under
        // "apikey".
        String endpointUrl = config.get("url");
        String apiKey = config.get("apikey");
        String queryText = getParameterAsString(PARAMETER_QUERY_TEXT);

        try {
            JSONObject payload = new JSONObject();
            // The request body carries only the query text, as {"query": "..."}, with no variables
            // or operation name.
            payload.put("query", queryText);

            HttpURLConnection con = (HttpURLConnection) new URL(endpointUrl).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + apiKey);
            con.setRequestProperty("Content-Type", "application/json");
            // HttpURLConnection needs output enabled before getOutputStream can be used to send a
            // body.
            con.setDoOutput(true);

            try (OutputStream os = con.getOutputStream()) {
                os.write(payload.toString().getBytes("UTF-8"));
                os.flush();
            }

            LogService.getRoot().info("PBS GraphQL Request Payload: " + payload.toString());

            StringBuilder response = new StringBuilder();
            // For error status codes getInputStream throws an IOException, which the catch at the
            // end turns into an OperatorException. Lines are joined without separators, which JSON
            // parsing tolerates.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            JSONObject responseJson = new JSONObject(response.toString());
            JSONObject dataObj = responseJson.getJSONObject("data");
            // The query is expected to select one root field, and the first key from the iterator
            // is used. An empty "data" object makes next() throw, and the outer catch wraps that.
            String rootKey = dataObj.keys().next();
            JSONObject rootObj = dataObj.getJSONObject(rootKey);
            // optJSONArray returns null both when "edges" is absent and when it is not an array,
            // so both cases reach the explicit error below.
            JSONArray edges = rootObj.optJSONArray("edges");

            if (edges == null) {
                // The catch below also catches this exception and wraps it again under the "Failed
                // to perform GraphQL query" prefix.
                throw new OperatorException("GraphQL response has no 'edges' array under " + rootKey);
            }

            List<Map<String, String>> flatRows = new ArrayList<>();
            // A TreeSet drops duplicate paths and sorts them, so the column order is alphabetical
            // no matter how the fields are ordered in the reply.
            Set<String> allKeys = new TreeSet<>();

            for (int i = 0; i < edges.length(); i++) {
                // An edge without a "node" object makes getJSONObject throw, which aborts the
                // whole operator.
                JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                Map<String, String> flatMap = new TreeMap<>();
                flattenJson(node, "", flatMap);
                flatRows.add(flatMap);
                allKeys.addAll(flatMap.keySet());
            }

            List<Attribute> attributes = new ArrayList<>();
            Map<String, Attribute> attrMap = new HashMap<>();
            for (String key : allKeys) {
                // Every column is a nominal string, numbers included: a value 42 is stored as the
                // text "42".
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
                    // Paths a row lacks become NaN, the missing value. For example, rows
                    // {"id":"a"} and {"id":"b","name":"x"} give the columns id and name, and the
                    // first row becomes [index of "a", NaN].
                    data[j] = (val == null) ? Double.NaN :
                            attrMap.get(key).getMapping().mapString(val);
                }
                table.addDataRow(new DoubleArrayDataRow(data));
            }

            outputPort.deliver(table.createExampleSet());

        } catch (Exception e) {
            throw new OperatorException("Failed to perform GraphQL query: " + e.getMessage(), e);
        }
    }

    /**
     * Recursively writes every leaf of obj into out, keyed by its path. Nested objects add ".key"
     * and array elements add "[i]", so {"a":{"b":1},"c":[{"d":2},3]} yields a.b=1, c[0].d=2 and
     * c[1]=3. An empty object or array adds no key. An array directly inside an array is stored as
     * its JSON text. A JSON null becomes the string "null".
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
                out.put(fullKey, String.valueOf(val));
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Exposes the query as a plain multi-line text parameter under PARAMETER_QUERY_TEXT.
        types.add(new ParameterTypeText(
                PARAMETER_QUERY_TEXT,
                "GraphQL query to execute",
                TextType.PLAIN,
                true
        ));
        return types;
    }
}
