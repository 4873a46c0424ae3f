/*
 * Polls a Navops REST endpoint for the status of each action id in the input example set and
 * returns one row per non-blank id, holding its action_id, status and error text. doWork reads the
 * base url and bearer token from the selected connection. For each id it sends GET requests in a
 * do-while loop that ends on a terminal status, on the timeout, after one attempt when looping is
 * off, or on a failed request. A failed request becomes a row with status ERROR instead of
 * stopping the run; a missing token, a missing action_id column or a thread interrupt aborts the
 * operator. The three output columns are built once per run and filled through addRow, which
 * depends on their order.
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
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

import org.json.JSONObject;

/**
 * Operator to get actions status on the configured environment.
 *
 */
public class GetActionStatusOperator extends Operator implements ConnectionSelectionProvider {
    private final OutputPort outputPort = getOutputPorts().createPort("example set");
    /**
     * doWork takes both the base url and the token from the connection this selector returns.
     */
    private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this, "navops_conn:navops-conn");
    /**
     * The precondition added in the constructor checks only that an example set arrives; doWork
     * checks for the action_id column.
     */
    private final InputPort inputPort = getInputPorts().createPort("action ids");

    /**
     * doWork reads this key as a literal string, while getParameterTypes registers it through this
     * constant.
     */
    public static final String PARAM_POLL_INTERVAL = "poll_interval_seconds";


    /**
     * Besides the output metadata rule, the connection check rule reports a missing or unsuitable
     * connection during metadata transformation.
     */
    public GetActionStatusOperator(OperatorDescription description) {
        super(description);

        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));

        connectionSelector.makeDefaultPortTransformation();
        inputPort.addPrecondition(new ExampleSetPrecondition(inputPort));

        // Connection selection validation
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Ids are handled one at a time in input order, so run time grows with the number of ids
     * multiplied by each id's polling time.
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> configuration = NavopsConnHandler.getConfiguration(connection, this);
        // The token is checked before the input is read, so a connection without credentials fails
        // even on an empty input set.
        String token = NavopsConnHandler.getToken(connection, null);

        if (token == null || token.trim().isEmpty()) {
            throw new OperatorException("Authentication token is missing. Please verify your Navops connection credentials.");
        }

        ExampleSet inputSet = inputPort.getData(ExampleSet.class);
        // The column is looked up by exact name, and any other input columns are ignored.
        Attribute actionIdAttr = inputSet.getAttributes().get("action_id");
        if (actionIdAttr == null) {
            throw new OperatorException("Input ExampleSet must contain a column named 'action_id'.");
        }



        // This fixes the column order: addRow writes action_id, status and error at indices 0, 1
        // and 2.
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(AttributeFactory.createAttribute("action_id", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("status", Ontology.STRING));
        attributes.add(AttributeFactory.createAttribute("error", Ontology.STRING));

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        String navopUrl = configuration.get("url");
        // These values are read once and apply to every id. timeout_seconds also sets the connect
        // and read timeouts below, even when looping is off.
        boolean loopUntilCompleted = getParameterAsBoolean("loop_until_completed");
        int pollInterval = getParameterAsInt("poll_interval_seconds");
        int timeoutSec = getParameterAsInt("timeout_seconds");

        // A blank id produces no output row, so the output can have fewer rows than the input.
        for (Example example : inputSet) {
            String actionId = example.getValueAsString(actionIdAttr);
            if (actionId != null && !actionId.trim().isEmpty()) {
                String url = navopUrl + "/api/v1/node-request/actions/" + actionId;
                boolean completed = false;
                String status = "";
                String error = "";

                // The clock starts again for each id, so every action gets its own full timeout
                // budget.
                long startTime = System.currentTimeMillis();

                // The do-while sends at least one request per id, even when looping is off.
                do {
                    HttpURLConnection con = null;
                    try {
                        URL obj = new URL(url);
                        con = (HttpURLConnection) obj.openConnection();
                        // Multiplying by 1000L keeps the product a long before it is clamped to
                        // the int range the timeouts accept; for example, 3,000,000 s gives
                        // 3,000,000,000 ms, which is clamped to 2,147,483,647.
                        int timeoutMs = (int) Math.min(timeoutSec * 1000L, Integer.MAX_VALUE);
                        con.setConnectTimeout(timeoutMs);
                        con.setReadTimeout(timeoutMs);
                        con.setRequestMethod("GET");
                        con.setRequestProperty("Authorization", "Bearer " + token);
                        con.setRequestProperty("Accept", "application/json");

                        int responseCode = con.getResponseCode();
                        // This is thrown inside the try, so the generic catch below turns it into
                        // an ERROR row with this message as its error text, and the run continues.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new OperatorException("HTTP " + responseCode + " returned by Navops for URL: " + url);
                        }

                        StringBuilder response = new StringBuilder();
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                            String line;
                            while ((line = in.readLine()) != null) {
                                response.append(line);
                            }
                        }

                        // A body that is not a JSON object also reaches the generic catch and
                        // becomes an ERROR row.
                        JSONObject jsonResponse = new JSONObject(response.toString());

                        // A missing key yields an empty string, so a reply without a status counts
                        // as non-terminal and is polled again while looping.
                        status = jsonResponse.optString("status", "");
                        error = jsonResponse.optString("error", "");

                        LogService.getRoot().log(Level.INFO, "Action_id=" + actionId + " status=" + status);
                        // Only these three values, in any letter case, end polling; for example,
                        // "Running" keeps the loop going.
                        if ("completed".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status)) {
                            completed = true;
                        } else {
                            // Elapsed time is checked only after a non-terminal reply. It can
                            // overshoot by up to one poll interval plus request time, for example
                            // 90 s timeout with 5 s polls ends near 90–95 s. A request that waits
                            // timeout_seconds for a reply ends as an ERROR row.
                            long elapsedSec = (System.currentTimeMillis() - startTime) / 1000;
                            if (elapsedSec >= timeoutSec) {
                                LogService.getRoot().log(Level.WARNING, "Timeout reached for action_id=" + actionId);
                                status = "TIMEOUT";
                                completed = true;
                            } else if (loopUntilCompleted) {
                                // The sleep happens inside the try, so this attempt's connection
                                // is closed only after it; the next pass opens a new connection to
                                // the same url.
                                Thread.sleep(pollInterval * 1000L);
                            } else {
                                // With looping off, the first reply is kept as it is, so a row can
                                // hold a non-terminal status.
                                completed = true; // single attempt if not looping
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new OperatorException("Interrupted while polling action status for " + actionId, e);
                    } catch (Exception e) {
                        LogService.getRoot().log(Level.WARNING, "Failed to get action status for " + actionId + ": " + e.getMessage());
                        status = "ERROR";
                        error = e.getMessage();
                        completed = true; // stop looping on error
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                } while (!completed);

                // The row is written once per id, after the loop, with the last status and error
                // seen.
                addRow(table, attributes, actionId, status, error);
                LogService.getRoot().log(Level.INFO, "Added row: action_id=" + actionId + " status=" + status + " error=" + error);
            } else {
                LogService.getRoot().log(Level.WARNING, "Skipping empty action_id row.");
            }
        }

        // The table becomes an example set only after every id has been handled, so an aborted run
        // delivers no partial output.
        ExampleSet output = table.createExampleSet();
        connectionSelector.passDataThrough();
        outputPort.deliver(output);
    }

    /**
     * Each string is added to its column's nominal mapping, and the returned index is stored as
     * the cell's double value; within a column, the same text always gets the same index.
     */
    private void addRow(MemoryExampleTable table, List<Attribute> attributes, String actionId, String status, String error) {
        double[] values = new double[attributes.size()];
        values[0] = attributes.get(0).getMapping().mapString(actionId);
        values[1] = attributes.get(1).getMapping().mapString(status);
        values[2] = attributes.get(2).getMapping().mapString(error);
        table.addDataRow(new DoubleArrayDataRow(values));
    }

    /**
     * timeout_seconds and poll_interval_seconds depend on loop_until_completed being true. Both
     * accept 1 to Integer.MAX_VALUE, so neither can be zero; their defaults are 90 and 5.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeBoolean loopParam = new ParameterTypeBoolean(
                "loop_until_completed",
                "Whether to keep polling until the action is completed/failed (checked = yes).",
                true);
        types.add(loopParam);

        ParameterTypeInt timeoutParam = new ParameterTypeInt(
                "timeout_seconds",
                "Timeout (in sec) to stop looping if no terminal status is reached.",
                1,
                Integer.MAX_VALUE,
                90);
        timeoutParam.registerDependencyCondition(new BooleanParameterCondition(this, "loop_until_completed", true, true));
        types.add(timeoutParam);

        // The interval is multiplied by 1000L before sleeping, so large values do not overflow
        // int.
        ParameterTypeInt pollParam = new ParameterTypeInt(
                PARAM_POLL_INTERVAL,
                "Polling interval in seconds to retry until the action is completed or failed",
                1,
                Integer.MAX_VALUE,
                5);
        pollParam.registerDependencyCondition(new BooleanParameterCondition(this, "loop_until_completed", true, true));
        types.add(pollParam);

        return types;
    }


    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        // This is the same selector doWork reads the connection from.
        return this.connectionSelector;
    }

    /**
     * The argument is ignored, so the selector created at construction stays in use.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // No need to override, as the selector is created and managed internally
    }
}
