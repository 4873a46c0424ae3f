/*
 * Fetches summary calculations from a web API and delivers them as a table with a Timestamp column
 * plus one value column per summarized source. The constructor registers metadata rules that
 * predict those columns from the parameters. doWork turns the parameters into a map of URL query
 * parameters, then takes one of two paths: calculateExpression evaluates a single expression
 * against the data server, and calculateItems reads a list of data items, optionally in
 * client-side batches. doWork then renames every non-timestamp column with columnName, the same
 * naming pattern the metadata rule uses.
 */
package com.solrevex.extension.piweb.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.piweb.client.WebApiClient;
import com.solrevex.extension.piweb.connection.ConnectionUtils;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operator to calculate summary data.
 *
 */
public class CalculateData extends Operator {

    /**
     * Parameter key of the summary category. Its selected label is looked up in SUMMARY_TYPES,
     * both at design time and in doWork.
     */
    private static final String PARAMETER_SUMMARY_TYPE = "calculation_mode";

    private static final String PARAMETER_CALC_BASIS = "calculation_basis";

    private static final String PARAMETER_SUMMARY_DURATION = "time_interval";

    /**
     * Parameter key whose label is looked up in SAMPLE_TYPES. Its raw value also decides whether a
     * sampleInterval query parameter is sent.
     */
    private static final String PARAMETER_SAMPLE_TYPE = "expression_sampling";

    private static final String PARAMETER_SAMPLE_INTERVAL = "expression_sampling_frequency";

    /**
     * Serves as a SAMPLE_TYPES key, as the raw value doWork compares against, and as the value
     * that makes the sample-interval parameter visible. All three uses must stay equal.
     */
    private static final String TYPE_INTERPOLATED = "interpolated";

    /**
     * Maps user-facing labels to the summaryType values sent to the API. Insertion order sets the
     * order of the category, and its first entry ("total") is the default because the category
     * uses index 0.
     */
    private static final LinkedHashMap<String, String> SUMMARY_TYPES = new LinkedHashMap<>();

    /**
     * Maps calculation-basis labels to API values. Its first entry, "time weighted", is the
     * default index 0 of its category.
     */
    private static final LinkedHashMap<String, String> CALC_BASIS;

    /**
     * Maps expression-sampling labels to API sampleType values. "compressed" comes first, so it is
     * the default.
     */
    private static final LinkedHashMap<String, String> SAMPLE_TYPES;

    /**
     * Maps the operator's time_interval key to the query-string name summaryDuration. The map is
     * handed to OperatorUtils.addQueryParameters.
     */
    private static final Map<String, String> URL_PARAMETERS;

    static {
        SUMMARY_TYPES.put("total", "Total");
        SUMMARY_TYPES.put("average", "Average");
        SUMMARY_TYPES.put("minimum", "Minimum");
        SUMMARY_TYPES.put("maximum", "Maximum");
        SUMMARY_TYPES.put("range", "Range");
        SUMMARY_TYPES.put("standard deviation", "StdDev");
        SUMMARY_TYPES.put("population standard deviation", "PopulationStdDev");
        SUMMARY_TYPES.put("count", "Count");
        SUMMARY_TYPES.put("percent good", "PercentGood");

        CALC_BASIS = new LinkedHashMap<>();
        CALC_BASIS.put("time weighted", "TimeWeighted");
        CALC_BASIS.put("time weighted (continuous)", "TimeWeightedContinuous");
        CALC_BASIS.put("time weighted (discrete)", "TimeWeightedDiscrete");
        CALC_BASIS.put("event weighted", "EventWeighted");
        CALC_BASIS.put("event weighted (exclude most recent)", "EventWeightedExcludeMostRecentEvent");
        CALC_BASIS.put("event weighted (exclude earliest)", "EventWeightedExcludeEarliestEvent");
        CALC_BASIS.put("event weighted (include both ends)", "EventWeightedIncludeBothEnds");

        SAMPLE_TYPES = new LinkedHashMap<>();
        SAMPLE_TYPES.put("compressed", "ExpressionRecordedValues");
        SAMPLE_TYPES.put(TYPE_INTERPOLATED, "Interval");

        // singletonMap gives an immutable one-entry map, which is enough because only the duration
        // is passed this way.
        URL_PARAMETERS = Collections.singletonMap(PARAMETER_SUMMARY_DURATION, "summaryDuration");
    }

    /**
     * Execution context handed to every client call that builds a result table.
     */
    private final Context context = ContextAdapter.adapt(Resources.getConcurrencyContext(this));

    private final OutputPort out = getOutputPorts().createPort("out");
    private final ConnectionInformationSelector selector;

    /**
     * Creates a new operator instance.
     *
     * @param description the description used for the operator.
     */
    public CalculateData(final OperatorDescription description) {
        super(description);

        selector = new ConnectionInformationSelector(this, "piweb:apiconnection");
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(OperatorUtils.createTimestampMetaData(out));
        // Adds one REAL attribute per expected value column. In expression mode that is "Value";
        // otherwise it is each configured item. For example, mode "average" with item "Flow"
        // yields "average(Flow)".
        getTransformer().addRule(() -> {
            // Missing output metadata or an unset parameter leaves the metadata unchanged instead
            // of failing the design-time transformation.
            try {
                ExampleSetMetaData md = out.getMetaData(ExampleSetMetaData.class);
                // The label is translated before formatting. "standard deviation" becomes
                // "StdDev", which columnName lower-cases to "stddev(...)".
                String summaryType = SUMMARY_TYPES.get(getParameterAsString(PARAMETER_SUMMARY_TYPE));
                boolean useExpression = "expression".equals(getParameter("query_type"));
                if (useExpression) {
                    md.addAttribute(new AttributeMetaData(columnName(summaryType, "Value"), Ontology.REAL));
                } else {
                    for (String item : ParameterUtils.getItems(this)) {
                        md.addAttribute(new AttributeMetaData(columnName(summaryType, item), Ontology.REAL));
                    }
                }
            } catch (IncompatibleMDClassException | UndefinedParameterError e) {
                // ignore
            }

        });
    }

    @Override
    public void doWork() throws OperatorException {

        // Resolves the selected connection into a plain key/value map, which later calls use to
        // find the root path and build the client.
        Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                .injectValues(selector.getConnection(), this, false);

        // Only the exact value "expression" selects the expression path. Any other value,
        // including null, takes the item path.
        boolean useExpression = "expression".equals(getParameter("query_type"));
        String summaryType = SUMMARY_TYPES.get(getParameterAsString(PARAMETER_SUMMARY_TYPE));
        String calcBasis = CALC_BASIS.get(getParameterAsString(PARAMETER_CALC_BASIS));
        String sampleType = SAMPLE_TYPES.get(getParameterAsString(PARAMETER_SAMPLE_TYPE));
        // Query parameters are assembled in this order: the shared time range, then the duration,
        // then the three translated API values.
        Map<String, String> parameters = OperatorUtils.addQueryParameters(this, new HashMap<>(),
                ParameterUtils.URL_RANGE_PARAMETERS);
        OperatorUtils.addQueryParameters(this, parameters, URL_PARAMETERS);
        parameters.put("summaryType", summaryType);
        parameters.put("calculationBasis", calcBasis);
        parameters.put("sampleType", sampleType);
        // Compares the raw label, not the mapped API value. The interval is sent only for
        // "interpolated", the same case in which the parameter is shown.
        if (TYPE_INTERPOLATED.equals(getParameterAsString(PARAMETER_SAMPLE_TYPE))) {
            parameters.put("sampleInterval", getParameterAsString(PARAMETER_SAMPLE_INTERVAL));
        }

        try {
            Table table;
            if (useExpression) {
                table = calculateExpression(connection, parameters);
            } else {
                // Time zone and filter are added only on the item path, which matches their
                // dependency on the "data items" query type in getParameterTypes.
                OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_TIMEZONE_PARAMETERS);
                OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_FILTER_PARAMETERS);
                table = calculateItems(connection, parameters);
            }

            // Rename columns to include calculation and base name of item
            Map<String, String> mapping = new HashMap<>(table.width() - 1);
            // Every label except "Timestamp" is renamed. The map's capacity of width minus one
            // assumes a single Timestamp column. For example, "Flow" with summaryType "Average"
            // becomes "average(Flow)".
            for (String label : table.labels()) {
                if (!"Timestamp".equals(label)) {
                    mapping.put(label, columnName(summaryType, label));
                }
            }
            table = table.rename(mapping);
            out.deliver(new IOTable(table));
        } catch (IOException e) {
            // Only IOException is caught here. Other operator exceptions propagate from doWork
            // unchanged.
            OperatorUtils.handleIOException(this, e);
        }
        // deliver the input objects if necessary
        selector.passDataThrough();
    }

    /**
     * Resolves the root path to a data-server web ID and sends the expression with the prepared
     * query parameters. The client is closed by try-with-resources whether or not the call
     * succeeds.
     */
    private Table calculateExpression(Map<String, String> connection, Map<String, String> parameters)
            throws UserError, IOException {
        String rootPath = OperatorUtils.getRootPath(this, connection);
        String webId = OperatorUtils.toDataServerId(rootPath);
        String expression = getParameterAsString("expression");
        try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
            return client.calculateSummaryValues(webId, expression, parameters, context);
        }
    }

    /**
     * Converts the configured items under the root path into data-point IDs, in the same order as
     * the items. The client is closed when the method returns.
     */
    private Table calculateItems(Map<String, String> connection, Map<String, String> parameters)
            throws UserError, IOException {
        String rootPath = OperatorUtils.getRootPath(this, connection);
        List<String> items = ParameterUtils.getItems(this);
        List<String> webIds = OperatorUtils.toDataPointIds(rootPath, items);
        boolean useBatches = getParameterAsBoolean("client_side_batching");
        try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
            Table table;
            if (useBatches) {
                // The batched variant reports progress through ProgressWrapper; the single-request
                // variant at the next call does not.
                table = client.getSummaryValuesInBatches(webIds, parameters, new ProgressWrapper(this), context);
            } else {
                table = client.getSummaryValues(webIds, parameters, context);
            }
            // Passes the result with the configured item names to OperatorUtils.toOriginalCase, so
            // doWork renames the labels this returns.
            return OperatorUtils.toOriginalCase(table, items);
        }
    }

    /**
     * Lower-cases only the method and leaves the tag as given. For example, ("PercentGood",
     * "Flow") gives "percentgood(Flow)".
     */
    private String columnName(String method, String tag) {
        return String.format("%s(%s)", method.toLowerCase(), tag);
    }

    /**
     * Builds the parameter list in display order. Batching, data items, time zone and filter
     * depend on the "data items" query type, and the expression depends on "expression". The
     * remaining summary parameters are unconditional, except the sample interval.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
        types.add(ParameterUtils.rootPath());
        types.add(ParameterUtils.queryType());
        ParameterCondition queryTypeItems = ParameterUtils.queryTypeCondition(this, "data items");
        ParameterCondition queryTypeExpression = ParameterUtils.queryTypeCondition(this, "expression");
        ParameterType batching = ParameterUtils.clientSideBatching();
        batching.registerDependencyCondition(queryTypeItems);
        types.add(batching);
        List<ParameterType> items = ParameterUtils.dataItems();
        items.forEach(p -> p.registerDependencyCondition(queryTypeItems));
        types.addAll(items);
        ParameterType expression = ParameterUtils.performanceExpression();
        expression.registerDependencyCondition(queryTypeExpression);
        types.add(expression);
        types.addAll(ParameterUtils.timeRange());
        ParameterType timeZone = ParameterUtils.timeZone();
        timeZone.registerDependencyCondition(queryTypeItems);
        types.add(timeZone);
        ParameterType filter = ParameterUtils.filter();
        filter.registerDependencyCondition(queryTypeItems);
        types.add(filter);
        // Mandatory string with the default "1h". It reaches the query as summaryDuration through
        // URL_PARAMETERS.
        ParameterType duration = new ParameterTypeString(PARAMETER_SUMMARY_DURATION,
                "The time interval for each calculation.", "1h", false);
        duration.setOptional(false);
        types.add(duration);

        types.add(new ParameterTypeCategory(PARAMETER_SUMMARY_TYPE, "The calculation mode.",
                SUMMARY_TYPES.keySet().toArray(new String[0]), 0, false));
        types.add(new ParameterTypeCategory(PARAMETER_CALC_BASIS, "The calculation basis.",
                CALC_BASIS.keySet().toArray(new String[0]), 0, true));
        types.add(new ParameterTypeCategory(PARAMETER_SAMPLE_TYPE, "The method to evaluate expressions.",
                SAMPLE_TYPES.keySet().toArray(new String[0]), 0, true));
        // Optional string shown only while expression_sampling equals "interpolated", the same
        // case in which doWork sends it.
        ParameterType sampleInterval = new ParameterTypeString(PARAMETER_SAMPLE_INTERVAL,
                "The frequency that the function evaluates an expression.", true, true);
        sampleInterval.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_SAMPLE_TYPE, true, TYPE_INTERPOLATED));
        types.add(sampleInterval);

        return types;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declares ParameterUtils.VERSION_1_1_0 as the version at which this operator's behaviour
        // changed incompatibly.
        return new OperatorVersion[] { ParameterUtils.VERSION_1_1_0 };
    }
}
