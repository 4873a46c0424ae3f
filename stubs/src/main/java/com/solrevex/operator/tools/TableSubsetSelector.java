// Stand-in for the SolreVex Studio core: chooses a subset of table columns by a filter type (all, single, subset, regular expression, type, no missing values), with its parameters.
package com.solrevex.operator.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.belt.BeltTools;

public class TableSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_VALUE_TYPE = "value_type";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";

	public static final String[] CONDITION_NAMES = { "all", "single", "subset", "regular_expression", "value_type",
			"no_missing_values" };
	private static final int SINGLE = 1, SUBSET = 2, REGEXP = 3, VALUE_TYPE = 4, NO_MISSING = 5;

	/** The column kinds a selection can be restricted to. */
	public static final String[] VALUE_TYPES = { "nominal", "binominal", "non-binominal", "numeric", "integer", "real",
			"text", "text-list", "text-set", "date-time", "time" };

	private final Operator operator;
	private final InputPort inPort;
	private final String[] valueTypes;

	public TableSubsetSelector(Operator operator, InputPort inPort) {
		this(operator, inPort, VALUE_TYPES);
	}

	/** Only columns of the given kinds (names of VALUE_TYPES) can be selected. */
	public TableSubsetSelector(Operator operator, InputPort inPort, String... valueTypes) {
		this.operator = operator;
		this.inPort = inPort;
		this.valueTypes = valueTypes;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "The condition specifies which columns are selected.",
				CONDITION_NAMES, 0, false));
		ParameterType type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The column which should be chosen.", inPort, true);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, SINGLE));
		types.add(type);
		type = new ParameterTypeAttributes(PARAMETER_ATTRIBUTES, "The columns which should be chosen.", inPort, true);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, SUBSET));
		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_REGULAR_EXPRESSION, "Columns whose name matches this expression are selected.", true);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, REGEXP));
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_VALUE_TYPE, "The type of the columns.", valueTypes, 0, false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, VALUE_TYPE));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Inverts the selection.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Also filters columns with a role.", false, true));
		return types;
	}

	/** The selected labels in table order; columns with a role are kept if asked to when not filtered. */
	public List<String> getSubsetLabels(Table table, boolean keepSpecialIfNotIncluded) throws UserError {
		if (operator.getParameterType(PARAMETER_FILTER_TYPE) != null) {
			AttributeSubsetSelector.checkExistence(operator, table.labels());
		}
		List<String> result = new ArrayList<>();
		for (String label : table.labels()) {
			Column column = table.column(label);
			boolean bool = column.type().id() == Column.TypeId.NOMINAL && column.getDictionary().isBoolean();
			if (select(table.getFirstMetaData(label, ColumnRole.class) != null, keepSpecialIfNotIncluded, label,
					column.type(), bool, () -> !BeltTools.containsMissingValues(column))) {
				result.add(label);
			}
		}
		return result;
	}

	/** A table of the selected columns. */
	public Table getSubset(Table table, boolean keepSpecialIfNotIncluded) throws UserError {
		return table.columns(getSubsetLabels(table, keepSpecialIfNotIncluded));
	}

	/** The meta data of the selected columns; a missing chosen column becomes a setup error. */
	public TableMetaData getMetaDataSubset(TableMetaData metaData, boolean keepSpecialIfNotIncluded) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
		try {
			if (operator.getParameterType(PARAMETER_FILTER_TYPE) != null) {
				AttributeSubsetSelector.checkExistence(operator, new ArrayList<>(metaData.labels()));
			}
			for (String label : metaData.labels()) {
				ColumnInfo info = metaData.column(label);
				if (!select(metaData.getFirstColumnMetaData(label, ColumnRole.class) != null, keepSpecialIfNotIncluded, label,
						info.getType().orElse(null), info.getDictionary().isBoolean(), () -> false)) {
					builder.remove(label);
				}
			}
		} catch (UserError e) {
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
					"attribute_selection", e.getMessage()));
		}
		return builder.build();
	}

	/** Whether a column of the type is of the kind. */
	private static boolean isOfKind(ColumnType<?> type, boolean isBoolean, String kind) {
		if (type == null) {
			return false;
		}
		switch (kind) {
			case "nominal":
				return type.id() == Column.TypeId.NOMINAL;
			case "binominal":
				return type.id() == Column.TypeId.NOMINAL && isBoolean;
			case "non-binominal":
				return type.id() == Column.TypeId.NOMINAL && !isBoolean;
			case "numeric":
				return type.category() == Column.Category.NUMERIC;
			case "integer":
				return type.id() == Column.TypeId.INTEGER_53_BIT;
			case "real":
				return type.id() == Column.TypeId.REAL;
			case "text":
				return type.id() == Column.TypeId.TEXT;
			case "text-list":
				return type.id() == Column.TypeId.TEXT_LIST;
			case "text-set":
				return type.id() == Column.TypeId.TEXT_SET;
			case "date-time":
				return type.id() == Column.TypeId.DATE_TIME;
			case "time":
				return type.id() == Column.TypeId.TIME;
			default:
				return false;
		}
	}

	private boolean select(boolean special, boolean keepSpecialIfNotIncluded, String name, ColumnType<?> type,
			boolean isBoolean, BooleanSupplier noMissings) throws UndefinedParameterError {
		if (operator.getParameterType(PARAMETER_FILTER_TYPE) == null) {
			// an operator without the selection parameters takes the columns of the value types
			return (!special || keepSpecialIfNotIncluded) && Arrays.stream(valueTypes).anyMatch(kind -> isOfKind(type, isBoolean, kind));
		}
		if (special && !operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES)) {
			return keepSpecialIfNotIncluded;
		}
		if (Arrays.stream(valueTypes).noneMatch(kind -> isOfKind(type, isBoolean, kind))) {
			return false;
		}
		boolean matches;
		switch (operator.getParameterAsInt(PARAMETER_FILTER_TYPE)) {
			case SINGLE:
				matches = name.equals(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
				break;
			case SUBSET:
				matches = AttributeSubsetSelector.subsetNames(operator).contains(name);
				break;
			case REGEXP:
				String regexp = operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION);
				matches = regexp != null && name.matches(regexp);
				break;
			case VALUE_TYPE:
				matches = isOfKind(type, isBoolean, valueTypes[operator.getParameterAsInt(PARAMETER_VALUE_TYPE)]);
				break;
			case NO_MISSING:
				matches = noMissings.getAsBoolean();
				break;
			default:
				matches = true;
		}
		return matches != operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
	}
}
