package com.solrevex.extension.piweb.operator;

import com.solrevex.extension.piweb.client.DataType;
import com.solrevex.extension.piweb.connection.ConnectionUtils;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for parameter related operations in the operators of the PI Web API extension.
 */
class ParameterUtils {

	/**
	 * Level at or below which item names are lower-cased in getItems.
	 */
	static final OperatorVersion VERSION_1_1_0 = new OperatorVersion(1, 1, 0);

	static final String PARAMETER_ROOT_PATH = "root_path";
	static final String PARAMETER_QUERY_TYPE = "query_type";
	static final String PARAMETER_ITEM = "data_item";
	static final String PARAMETER_ADDITIONAL_ITEMS = "additional_data_items";
	static final String PARAMETER_EXPRESSION = "expression";
	static final String PARAMETER_RESULT_TYPE = "result_type";
	static final String PARAMETER_START = "start_time";
	static final String PARAMETER_END = "end_time";
	static final String PARAMETER_TIME_ZONE = "time_zone";
	static final String PARAMETER_FILTER = "filter_expression";
	static final String PARAMETER_BATCHING = "client_side_batching";

	/**
	 * The order of these two in queryType makes items the default choice, at index 0.
	 */
	static final String QUERY_TYPE_ITEMS = "data items";
	static final String QUERY_TYPE_EXPRESSION = "expression";

	// controls what query parameters get filled
	static final Map<String, String> URL_RANGE_PARAMETERS = new HashMap<>(3);
	static {
		URL_RANGE_PARAMETERS.put(ParameterUtils.PARAMETER_START, "startTime");
		URL_RANGE_PARAMETERS.put(ParameterUtils.PARAMETER_END, "endTime");
	}
	static final Map<String, String> URL_TIMEZONE_PARAMETERS = Collections.singletonMap(ParameterUtils.PARAMETER_TIME_ZONE, "timeZone");
	static final Map<String, String> URL_FILTER_PARAMETERS = Collections.singletonMap(ParameterUtils.PARAMETER_FILTER, "filterExpression");

	private ParameterUtils() {
		throw new AssertionError("Initialization of static utility class.");
	}

	/**
	 * Parameter for the root path.
	 *
	 * @return the created type
	 */
	static ParameterType rootPath() {
		return new ParameterTypeString(PARAMETER_ROOT_PATH, "The root path (optional).", true, true);
	}

	/**
	 * Parameter for the query type which can be an expression or direct attributes.
	 *
	 * @return the created type
	 */
	static ParameterType queryType() {
		// Default index 0 selects data items.
		return new ParameterTypeCategory(PARAMETER_QUERY_TYPE, "The query type.",
				new String[]{QUERY_TYPE_ITEMS, QUERY_TYPE_EXPRESSION},
				0, false);
	}

	/**
	 * Custom condition for the different query types.
	 *
	 * @param operator the operator instance
	 * @param type the type condition to represent
	 * @return the condition
	 */
	static ParameterCondition queryTypeCondition(Operator operator, String type) {
		return new EqualStringCondition(operator, PARAMETER_QUERY_TYPE, false, type);
	}

	/**
	 * Parameters for the first (mandatory) and the additional (optional) data items.
	 *
	 * @return the list of parameters
	 */
	static List<ParameterType> dataItems() {
		// The first item is mandatory; any further items come from the enumeration.
		ParameterType item = new ParameterTypeString(PARAMETER_ITEM, "The data item.", false, false);
		ParameterType additionalItems = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_ITEMS, "Additional data items.",
				new ParameterTypeString(PARAMETER_ITEM, "Additional data item."), false);
		return Arrays.asList(item, additionalItems);
	}

	/**
	 * Creates a list of the distinct, trimmed data items. Up to compatibility level 1.1.0 the names are lower-cased.
	 *
	 * @param operator the operator from which the parameters are read
	 * @return the item names (can be empty but never <code>null</code>)
	 * @throws UndefinedParameterError if the item parameter was not yet set
	 */
	static List<String> getItems(Operator operator) throws UndefinedParameterError {
		// A LinkedHashSet drops exact duplicates and keeps the first item ahead of the additional
		// ones.
		Set<String> itemSet = new LinkedHashSet<>();
		// This throws UndefinedParameterError while the mandatory item is still unset.
		itemSet.add(operator.getParameterAsString(PARAMETER_ITEM));
		String additionalItems = operator.getParameterAsString(PARAMETER_ADDITIONAL_ITEMS);
		if (additionalItems != null) {
			itemSet.addAll(ParameterTypeEnumeration.transformString2List(additionalItems));
		}
		Set<String> items = new LinkedHashSet<>(itemSet.size());
		for (String item : itemSet) {
			// Lower-casing keeps older processes producing the same names they did at 1.1.0; newer
			// levels keep the case as entered.
			if (operator.getCompatibilityLevel().isAtMost(VERSION_1_1_0)) {
				items.add(item.trim().toLowerCase());
			} else {
				items.add(item.trim());
			}
		}
		return new ArrayList<>(items);
	}

	/**
	 * Parameter for the performance expression.
	 *
	 * @return the created type
	 */
	static ParameterType performanceExpression() {
		return new ParameterTypeString(PARAMETER_EXPRESSION, "The performance expression.", false, false);
	}

	/**
	 * Parameter for the result type.
	 *
	 * @return the created type
	 */
	static ParameterType resultType() {
		// The category labels come from DataType.toString, and getResultType parses them back
		// through DataType.of, so both must stay in step.
		return new ParameterTypeCategory(PARAMETER_RESULT_TYPE,
				"The result type of the performance expression.",
				new String[]{DataType.FLOAT.toString(),
						DataType.INTEGER.toString(),
						DataType.DIGITAL.toString(),
						DataType.STRING.toString(),
						DataType.TIMESTAMP.toString()}, 0, false);
	}

	/**
	 * Reads the operator parameter directly.
	 *
	 * @param operator the operator
	 * @return the result type
	 * @throws UndefinedParameterError if the parameter was not yet set
	 */
	static DataType getResultType(Operator operator) throws UndefinedParameterError {
		return DataType.of(operator.getParameterAsString(PARAMETER_RESULT_TYPE));
	}

	/**
	 * Parameters for the time range.
	 *
	 * @return the list of parameters
	 */
	static List<ParameterType> timeRange() {
		ParameterType start = new ParameterTypeTimeString(PARAMETER_START, "Start time.", false, false);
		// Defaults are time strings that go to the server unchanged, under the names startTime and
		// endTime.
		start.setDefaultValue("*-1d");
		ParameterType end = new ParameterTypeTimeString(PARAMETER_END, "End time.", false, false);
		end.setDefaultValue("*");
		return Arrays.asList(start, end);
	}

	/**
	 * Parameter for the time zone in case it is not given in the date expressions themselves.
	 *
	 * @return the parameter type
	 */
	static ParameterType timeZone() {
		return new ParameterTypeCategory(PARAMETER_TIME_ZONE,
				"The time zone used for the date objects if not specified in the time string itself.",
				ConnectionUtils.getZoneIds(),
				ConnectionUtils.getDefaultZoneId(), false);
	}

	/**
	 * Parameter to turn on batching of data item calls.
	 *
	 * @return the parameter type
	 */
	static ParameterType clientSideBatching() {
		return new ParameterTypeBoolean(PARAMETER_BATCHING, "Enable client side batching (required for large data sets).", false, false);
	}

	/**
	 * Custom condition for client-side batching.
	 *
	 * @param operator the operator instance
	 * @return the condition
	 */
	static ParameterCondition singleRequest(Operator operator) {
		// The condition holds while batching is switched off.
		return new BooleanParameterCondition(operator, PARAMETER_BATCHING, false, false);
	}

	/**
	 * Parameter that is used to filter the data items on the server.
	 *
	 * @return the parameter type
	 */
	static ParameterType filter() {
		return new ParameterTypeString(PARAMETER_FILTER, "Filter expression.", true, true);
	}
}
