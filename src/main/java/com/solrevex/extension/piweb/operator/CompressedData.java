/*
 * Fetches recorded values through WebApiClient, either by evaluating an expression on the data
 * server or for a list of data items, and delivers them as a table. The constructor registers
 * timestamp metadata, then a rule that chooses between two layouts. Unjoined items get a fixed
 * long layout with Data Item, Numeric Value, Textual Value and Date Time Value columns; every
 * other case falls back to a generic rule. doWork dispatches on query_type to readExpression or
 * readItems. Each builds its own query-parameter map and opens and closes its own client.
 */
package com.solrevex.extension.piweb.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.piweb.client.DataType;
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
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operator to read compressed data.
 *
 */
public class CompressedData extends Operator {

    /**
     * Key of the boundary category, whose label is translated through BOUNDARY_TYPES.
     */
    private static final String PARAMETER_BOUNDARY = "boundary_type";

    /**
     * Boolean key that decides whether item values come back joined on the timestamp or in the
     * long layout.
     */
    private static final String PARAMETER_JOIN = "join_data";

    /**
     * Key of the maximum value count, sent to the API as maxCount through URL_PARAMETERS.
     */
    private static final String PARAMETER_COUNT = "max_count";

    /**
     * Maps boundary labels to API boundaryType values. Insertion order makes "inside" the default
     * index 0.
     */
    private static final LinkedHashMap<String, String> BOUNDARY_TYPES = new LinkedHashMap<>();

    private static final Map<String, String> URL_PARAMETERS;

    static {
        BOUNDARY_TYPES.put("inside", "Inside");
        BOUNDARY_TYPES.put("outside", "Outside");
        BOUNDARY_TYPES.put("interpolated", "Interpolated");

        URL_PARAMETERS = Collections.singletonMap(PARAMETER_COUNT, "maxCount");
    }

    /**
     * Execution context handed to the client calls that build result tables.
     */
    private final Context context = ContextAdapter.adapt(Resources.getConcurrencyContext(this));

    private final OutputPort out = getOutputPorts().createPort("out");
    private final ConnectionInformationSelector selector;

    /**
     * Creates a new operator instance.
     *
     * @param description the description used for the operator.
     */
    public CompressedData(final OperatorDescription description) {
        super(description);

        selector = new ConnectionInformationSelector(this, "piweb:apiconnection");
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(OperatorUtils.createTimestampMetaData(out));
        // The generic rule is kept in a local and invoked from the rule below, so it applies only
        // to expressions or joined items.
        MDTransformationRule generic = OperatorUtils.addGenericExpressionOrItemMetaData(this, out);
        getTransformer().addRule(() -> {
            try {
                // The long layout is chosen only for data items with joining switched off. In that
                // layout each row carries its item name in a column rather than in a column label.
                if ("data items".equals(getParameter("query_type")) && !getParameterAsBoolean(PARAMETER_JOIN)) {
                    ExampleSetMetaData md = out.getMetaData(ExampleSetMetaData.class);
                    md.addAttribute(new AttributeMetaData("Data Item", Ontology.POLYNOMINAL));
                    md.addAttribute(new AttributeMetaData("Numeric Value", Ontology.REAL));
                    md.addAttribute(new AttributeMetaData("Textual Value", Ontology.POLYNOMINAL));
                    md.addAttribute(new AttributeMetaData("Date Time Value", Ontology.DATE_TIME));
                } else {
                    generic.transformMD();
                }
            } catch (IncompatibleMDClassException | UndefinedParameterError e) {
                // ignore
            }

        });
    }

    @Override
    public void doWork() throws OperatorException {

        Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                .injectValues(selector.getConnection(), this, false);

        // Only the exact value "expression" selects readExpression. Any other value reads data
        // items.
        boolean useExpression = "expression".equals(getParameter("query_type"));
        try {
            Table table = useExpression ? readExpression(connection) : readItems(connection);
            out.deliver(new IOTable(table));
        } catch (IOException e) {
            OperatorUtils.handleIOException(this, e);
        }
        // deliver the input objects if necessary
        selector.passDataThrough();
    }

    /**
     * Sends only the time range and the boundary type. Time zone, filter and max count are not
     * added on this path. The result type parameter decides the DataType of the computed values.
     */
    private Table readExpression(Map<String, String> connection) throws UserError, IOException {
        Map<String, String> parameters = OperatorUtils.addQueryParameters(this, new HashMap<>(),
                ParameterUtils.URL_RANGE_PARAMETERS);
        parameters.put("boundaryType", BOUNDARY_TYPES.get(getParameterAsString(PARAMETER_BOUNDARY)));

        String rootPath = OperatorUtils.getRootPath(this, connection);
        String webId = OperatorUtils.toDataServerId(rootPath);
        String expression = getParameterAsString("expression");
        DataType type = ParameterUtils.getResultType(this);
        try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {

            return client.calculateRecordedValues(webId, expression, parameters, type, context);
        }
    }

    /**
     * Builds the query from the time range, time zone, filter and max count, then the boundary
     * type. The join flag is passed to the client, which shapes the table accordingly.
     */
    private Table readItems(Map<String, String> connection) throws OperatorException, IOException {
        String rootPath = OperatorUtils.getRootPath(this, connection);
        List<String> items = ParameterUtils.getItems(this);
        List<String> webIds = OperatorUtils.toDataPointIds(rootPath, items);
        boolean useBatches = getParameterAsBoolean("client_side_batching");
        boolean join = getParameterAsBoolean(PARAMETER_JOIN);
        Map<String, String> parameters = OperatorUtils.addQueryParameters(this, new HashMap<>(),
                ParameterUtils.URL_RANGE_PARAMETERS);
        OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_TIMEZONE_PARAMETERS);
        OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_FILTER_PARAMETERS);
        OperatorUtils.addQueryParameters(this, parameters, URL_PARAMETERS);
        // Batched requests always use "Inside", whatever the user chose. This matches the boundary
        // parameter being shown only under the single-request condition.
        parameters.put("boundaryType", useBatches ? "Inside" : BOUNDARY_TYPES.get(getParameterAsString(PARAMETER_BOUNDARY)));

        try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
            Table table;
            if (useBatches) {
                table = client.getRecordedValuesInBatches(webIds, parameters, join, new ProgressWrapper(this), context);
            } else {
                table = client.getRecordedValues(webIds, parameters, join, context);
            }
            // Only joined tables carry item names as column labels, so only they go through
            // toOriginalCase with the configured items.
            if (join) {
                table = OperatorUtils.toOriginalCase(table, items);
            }
            return table;
        }
    }

    /**
     * Builds the parameter list in display order. Batching, items, join, time zone, filter and max
     * count depend on the "data items" query type. Expression and result type depend on
     * "expression". Boundary type depends on the single-request condition.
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
        // Joining on the timestamp is on by default. The parameter is shown only for the
        // data-items query type.
        ParameterTypeBoolean join = new ParameterTypeBoolean(PARAMETER_JOIN, "Join columns using the timestamp.", true, false);
        join.registerDependencyCondition(queryTypeItems);
        types.add(join);
        List<ParameterType> expression = Arrays.asList(ParameterUtils.performanceExpression(),
                ParameterUtils.resultType());
        expression.forEach(p -> p.registerDependencyCondition(queryTypeExpression));
        types.addAll(expression);
        types.addAll(ParameterUtils.timeRange());
        ParameterType timeZone = ParameterUtils.timeZone();
        timeZone.registerDependencyCondition(queryTypeItems);
        types.add(timeZone);
        ParameterType filter = ParameterUtils.filter();
        filter.registerDependencyCondition(queryTypeItems);
        types.add(filter);

        ParameterType boundaryType = new ParameterTypeCategory(PARAMETER_BOUNDARY, "The boundary type.",
                BOUNDARY_TYPES.keySet().toArray(new String[0]), 0, true);
        ParameterCondition singleRequest = ParameterUtils.singleRequest(this);
        boundaryType.registerDependencyCondition(singleRequest);
        types.add(boundaryType);
        // Accepts 1 to Integer.MAX_VALUE with a default of 1000. It carries both the items
        // condition and the single-request condition, yet readItems adds maxCount to the query in
        // batch mode too.
        ParameterTypeInt maxCount = new ParameterTypeInt(PARAMETER_COUNT, "Maximum number of values to read.",
                1, Integer.MAX_VALUE, false);
        maxCount.setDefaultValue(1000);
        maxCount.setExpert(false);
        maxCount.registerDependencyCondition(queryTypeItems);
        maxCount.registerDependencyCondition(singleRequest);
        types.add(maxCount);
        return types;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declares ParameterUtils.VERSION_1_1_0 as the version at which this operator's behaviour
        // changed incompatibly.
        return new OperatorVersion[] { ParameterUtils.VERSION_1_1_0 };
    }
}
