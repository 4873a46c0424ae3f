/*
 * Samples PI or Asset Framework data at a fixed interval and delivers it as one table on the
 * output port. doWork resolves the connection first. The query type parameter then picks one of
 * two paths: an expression evaluated against the data server, or a list of data items turned into
 * data point ids. Each path builds a query-parameter map from operator parameters and opens a
 * client, which is closed once the table has been read.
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
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.studio.internal.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is an operator definition to sample (calculate periodic timestamps) data from the PI or Asset Framework Web API.
 *
 */
public class SampleData extends Operator {

	/** Input / output parameters */
	private final OutputPort out = getOutputPorts().createPort("out");

	/** The connection selector helper */
	private final ConnectionInformationSelector selector;

	/** Belt context of this operator */
	private final Context context;

	/**
	 * Shared key for the sampling interval; the two maps below send its value under a different
	 * query name for each request type.
	 */
	private static final String PARAMETER_TIME_INTERVAL = "time_interval";

	private static final Map<String, String> URL_ITEMS_PARAMETERS = Collections.singletonMap(PARAMETER_TIME_INTERVAL, "interval");

	private static final Map<String, String> URL_EXPRESSION_PARAMETERS = Collections.singletonMap(PARAMETER_TIME_INTERVAL, "sampleInterval");

	/**
	 * Meta data rules are registered at construction so the output is described before execution:
	 * a timestamp column plus columns that depend on the expression or on the items.
	 */
	public SampleData(OperatorDescription description) {
		super(description);
		this.context = ContextAdapter.adapt(Resources.getConcurrencyContext(this));
		this.selector = new ConnectionInformationSelector(this, "piweb:apiconnection");
		this.selector.makeDefaultPortTransformation();

		getTransformer().addRule(OperatorUtils.createTimestampMetaData(out));
		getTransformer().addRule(OperatorUtils.addGenericExpressionOrItemMetaData(this, out));
	}

	@Override
	public void doWork() throws OperatorException {
		// Placeholders in the selected connection are filled with injected values before any
		// client is built; any query_type other than "expression" takes the items path.
		Map<String, String> connection = ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);
		boolean useExpression = "expression".equals(getParameter("query_type"));

		try {
			Table table = useExpression ?
				sampleExpression(connection) : sampleItems(connection);
			out.deliver(new IOTable(table));
		} catch (IOException e) {
			// An IOException from either path is handed to OperatorUtils.handleIOException instead
			// of propagating, and no table is delivered in that case.
			OperatorUtils.handleIOException(this, e);
		}
		// Reached after delivery, or after handleIOException returns normally.
		selector.passDataThrough();
	}

	/**
	 * Range parameters come first, then the interval under "sampleInterval". The expression is
	 * evaluated on the server id derived from the root path, with results typed by the chosen
	 * result type.
	 */
	private Table sampleExpression(Map<String, String> connection) throws UserError, IOException {
		Map<String, String> parameters = OperatorUtils
				.addQueryParameters(this, new HashMap<>(), ParameterUtils.URL_RANGE_PARAMETERS);
		OperatorUtils.addQueryParameters(this, parameters, URL_EXPRESSION_PARAMETERS);

		String rootPath = OperatorUtils.getRootPath(this, connection);
		String webId = OperatorUtils.toDataServerId(rootPath);
		String expression = getParameterAsString("expression");
		DataType type = ParameterUtils.getResultType(this);

		// The stop check from OperatorUtils.checkForStop is handed to the client;
		// try-with-resources closes the client whether the call returns or throws.
		try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
			return client.calculateInterpolatedValues(webId, expression, parameters, type, context);
		}
	}

	private Table sampleItems(Map<String, String> connection) throws UserError, IOException {
		String rootPath = OperatorUtils.getRootPath(this, connection);
		List<String> items = ParameterUtils.getItems(this);
		List<String> webIds = OperatorUtils.toDataPointIds(rootPath, items);

		// Batching is read only on this path. When it is set, the batched call reports progress
		// through a ProgressWrapper; otherwise getInterpolatedValues receives every id at once.
		boolean useBatches = getParameterAsBoolean("client_side_batching");
		// Range, time zone, filter and interval parameters are merged into one map; for this
		// endpoint the interval goes under "interval".
		Map<String, String> parameters = OperatorUtils
				.addQueryParameters(this, new HashMap<>(), ParameterUtils.URL_RANGE_PARAMETERS);
		OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_TIMEZONE_PARAMETERS);
		OperatorUtils.addQueryParameters(this, parameters, ParameterUtils.URL_FILTER_PARAMETERS);
		OperatorUtils.addQueryParameters(this, parameters, URL_ITEMS_PARAMETERS);

		try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
			Table table = useBatches ? client.getInterpolatedValuesInBatches(webIds, parameters, new ProgressWrapper(this), context) :
					client.getInterpolatedValues(webIds, parameters, context);
			// Column names pass through toOriginalCase together with the items as the user entered
			// them.
			return OperatorUtils.toOriginalCase(table, items);
		}
	}

	/**
	 * The order here is the order in which parameters are listed. Batching, data items, time zone
	 * and filter show only for the "data items" query type, and expression and result type only
	 * for "expression". Connection, root path, query type, time range and interval have no
	 * condition.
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

		List<ParameterType> expression = Arrays.asList(
				ParameterUtils.performanceExpression(),
				ParameterUtils.resultType()
		);
		expression.forEach(p -> p.registerDependencyCondition(queryTypeExpression));
		types.addAll(expression);

		types.addAll(ParameterUtils.timeRange());

		ParameterType timeZone = ParameterUtils.timeZone();
		timeZone.registerDependencyCondition(queryTypeItems);
		types.add(timeZone);

		ParameterType filter = ParameterUtils.filter();
		filter.registerDependencyCondition(queryTypeItems);
		types.add(filter);

		// The interval defaults to "1h" and is required for both query types.
		ParameterType interval = new ParameterTypeString(PARAMETER_TIME_INTERVAL, "Sampling interval.", "1h", false);
		interval.setOptional(false);
		types.add(interval);

		return types;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[]{ParameterUtils.VERSION_1_1_0};
	}
}
