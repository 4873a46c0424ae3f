/*
 * Fetches a node class from the Navops API with its instance types included and turns each
 * instance type into one row of an example set. doWork requests pages until total_pages is reached
 * and takes the array object._status.instance_types from each reply. It flattens every entry into
 * a map from column name to value, with flattenJson expanding nested objects and arrays. Column
 * names are collected across all rows in first-seen order, and each column's type is chosen from
 * its first non-null value before the table is filled. Any failed request or unexpected reply
 * shape aborts the run with an OperatorException.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.navops.connection.NavopsConnHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operator to get all the available instance types for given node class from specified environment
 *
 */
public class GetInstanceTypesOperator extends Operator implements ConnectionSelectionProvider {
    private final OutputPort outputPort = getOutputPorts().createPort("example set");
    /**
     * The field is not final, but setConnectionSelector ignores its argument, so this instance
     * stays in use.
     */
    private ConnectionInformationSelector connectionSelector =
            new ConnectionInformationSelector(this, "navops_conn:navops-conn");

    /**
     * This is the parameter key, spaces included; getParameterTypes registers it and doWork reads
     * it.
     */
    public static final String PARAMETER_NODE_CLASS_UI = "node class uid";

    /**
     * There is no input port, so the operator needs only the connection and the node class uid to
     * run.
     */
    public GetInstanceTypesOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));

        connectionSelector.makeDefaultPortTransformation();

        // Connection selection validation
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
        String token = NavopsConnHandler.getToken(connection, null);

        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing. Please verify your Navops connection credentials.");
        }

        // The url is joined directly with the API path, so a url ending in a slash produces a
        // doubled slash in the request path.
        String navopUrl = configuration.get("url");
        String nodeClassUid = getParameterAsString(PARAMETER_NODE_CLASS_UI);
        if (nodeClassUid == null || nodeClassUid.trim().isEmpty()) {
            throw new OperatorException("Missing node class UID. Please provide a valid UID in the operator parameters.");
        }

        // Pages are numbered from 1 with a fixed size of 10, and hasMorePages starts true, so at
        // least one page is always fetched.
        int currentPage = 1;
        int pageSize = 10;
        boolean hasMorePages = true;

        // The LinkedHashSet keeps each name once, in first-seen order, and that order becomes the
        // output column order. instance_type is added first, so it is the first column whenever
        // any row exists.
        Set<String> columnNamesSet = new LinkedHashSet<>();
        List<Map<String, Object>> rows = new ArrayList<>();

        while (hasMorePages) {
            // For example, page 2 requests
            // /api/v1/node-classes/<uid>?include_instance_types=True&page=2&page_size=10 under the
            // base url.
            String url = navopUrl + "/api/v1/node-classes/" + nodeClassUid
                    + "?include_instance_types=True&page=" + currentPage + "&page_size=" + pageSize;

            LogService.getRoot().log(Level.INFO, "Fetching URL " + url);

            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestProperty("Accept", "application/json");
                con.setDoOutput(true);

                int responseCode = con.getResponseCode();
                // The generic catch at the end of this try also catches this exception and
                // rethrows it wrapped in its "Unexpected error" message.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    con.disconnect();
                    throw new OperatorException("Failed to fetch node class from Navops. Received HTTP " + responseCode + " for URL: " + url);
                }

                StringBuilder response = new StringBuilder();
                // The finally disconnects once the body has been read, whether or not reading
                // succeeds.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    con.disconnect();
                }

                JSONObject jsonResponse = new JSONObject(response.toString());
                // The full reply for every page is logged, pretty-printed with an indent of 2.
                LogService.getRoot().log(Level.INFO, "JSON Response: " + jsonResponse.toString(2));

                // getJSONObject and getJSONArray throw if a key is missing or holds another type,
                // which aborts the run through the generic catch.
                JSONObject object = jsonResponse.getJSONObject("object");
                JSONArray instanceTypesArray = object.getJSONObject("_status").getJSONArray("instance_types");

                for (int i = 0; i < instanceTypesArray.length(); i++) {
                    JSONObject instanceType = instanceTypesArray.getJSONObject(i);
                    Map<String, Object> flatMap = new LinkedHashMap<>();

                    // Every instance type must have _meta.name. Its value becomes the
                    // instance_type column, and the rest of _meta is dropped.
                    JSONObject instanceMeta = instanceType.getJSONObject("_meta");
                    String instanceTypeName = instanceMeta.getString("name");
                    flatMap.put("instance_type", instanceTypeName);
                    columnNamesSet.add("instance_type");

                    // Dots in top-level keys become underscores. Nested objects are flattened with
                    // the key as prefix, while scalars and arrays are stored as they are; an array
                    // is later written as its JSON text. A top-level key named instance_type would
                    // overwrite the name set above.
                    for (String key : instanceType.keySet()) {
                        if ("_meta".equals(key)) continue; // Skip redundant metadata

                        Object value = instanceType.get(key);
                        if (value instanceof JSONObject) {
                            flattenJson((JSONObject) value, key.replace(".", "_"), flatMap);
                        } else {
                            flatMap.put(key.replace(".", "_"), value);
                        }
                    }
                    columnNamesSet.addAll(flatMap.keySet());

                    rows.add(flatMap);
                }

                // total_pages is read from the top level of the reply and defaults to 1 when it is
                // absent. For example, total_pages 3 fetches pages 1, 2 and 3 and stops once
                // currentPage reaches 3.
                int totalPages = jsonResponse.optInt("total_pages", 1);
                hasMorePages = currentPage < totalPages;
                currentPage++;

            } catch (ConnectException ce) {
                throw new OperatorException("Could not connect to Navops API at " + url + ". Please check your network or Navops URL.", ce);
            } catch (UnknownHostException uhe) {
                throw new OperatorException("Unknown host: " + uhe.getMessage() + ". Please check your Navops URL.", uhe);
            } catch (Exception e) {
                throw new OperatorException("Unexpected error while fetching node class data: " + e.getMessage(), e);
            }
        }

        List<Attribute> attributes = new ArrayList<>();
        Map<String, Attribute> attrMap = new LinkedHashMap<>();

        // The first non-null value across the rows decides the type: a Number gives NUMERICAL, a
        // Boolean gives NOMINAL, and anything else, or no value at all, gives STRING. JSON nulls
        // arrive as JSONObject.NULL, which is not null here, so they can make a column STRING and
        // are written as the text null.
        for (String col : columnNamesSet) {
            Object sampleValue = rows.stream()
                    .map(r -> r.get(col))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse("");

            int ontologyType;
            if (sampleValue instanceof Number) {
                ontologyType = Ontology.NUMERICAL;
            } else if (sampleValue instanceof Boolean) {
                ontologyType = Ontology.NOMINAL;
            } else {
                ontologyType = Ontology.STRING;
            }

            Attribute attr = AttributeFactory.createAttribute(col, ontologyType);
            // Both boolean texts are mapped up front, so the column knows both values even if only
            // one of them occurs.
            if (ontologyType == Ontology.NOMINAL) {
                attr.getMapping().mapString("true");
                attr.getMapping().mapString("false");
            }
            attributes.add(attr);
            attrMap.put(col, attr);
        }

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        // Every row fills every column, and a column missing from a row gets NaN, the missing
        // value.
        for (Map<String, Object> row : rows) {
            double[] data = new double[attributes.size()];
            for (int j = 0; j < attributes.size(); j++) {
                String col = attributes.get(j).getName();
                Object val = row.getOrDefault(col, null);
                Attribute attr = attributes.get(j);

                double value;
                if (val == null) {
                    value = Double.NaN;
                } else if (attr.isNumerical()) {
                    // A non-number in a numerical column becomes NaN; for example, the values 4
                    // and "n/a" give 4.0 and NaN.
                    value = val instanceof Number ? ((Number) val).doubleValue() : Double.NaN;
                } else if (attr.isNominal() && val instanceof Boolean) {
                    value = attr.getMapping().mapString(val.toString().toLowerCase());
                } else {
                    // This branch also covers a Number in a STRING column, which is stored as its
                    // text.
                    value = attr.getMapping().mapString(val.toString());
                }

                data[j] = value;
            }

            table.addDataRow(new DoubleArrayDataRow(data));
        }

        // The table becomes an example set only after every page succeeds, so a failed page leaves
        // no partial output.
        ExampleSet output = table.createExampleSet();
        connectionSelector.passDataThrough();
        outputPort.deliver(output);
    }

    // Flatten nested JSON objects
    private void flattenJson(JSONObject obj, String prefix, Map<String, Object> out) {
        // Keys are joined to the prefix with an underscore, and array items get [i] appended. For
        // example, prefix specs with {"gpu":{"count":2},"tags":["a","b"]} yields
        // specs_gpu_count=2, specs_tags[0]="a" and specs_tags[1]="b". Dots in these nested keys
        // are kept.
        for (String key : obj.keySet()) {
            Object val = obj.get(key);
            String fullKey = prefix.isEmpty() ? key : prefix + "_" + key;

            if (val instanceof JSONObject) {
                flattenJson((JSONObject) val, fullKey, out);
            } else if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                for (int i = 0; i < arr.length(); i++) {
                    Object item = arr.get(i);
                    if (item instanceof JSONObject) {
                        flattenJson((JSONObject) item, fullKey + "[" + i + "]", out);
                    } else {
                        // Scalars inside arrays are stored as strings, so their columns become
                        // STRING even when the items are numbers; an empty array adds no column.
                        out.put(fullKey + "[" + i + "]", String.valueOf(item));
                    }
                }
            } else {
                out.put(fullKey, val);
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The default is an empty string, which doWork rejects, so a uid must be set before the
        // operator can run.
        types.add(new ParameterTypeString(PARAMETER_NODE_CLASS_UI, "The node class UID", "", false));
        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return this.connectionSelector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // No-op
    }
}
