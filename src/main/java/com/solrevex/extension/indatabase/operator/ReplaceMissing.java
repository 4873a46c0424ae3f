package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.object.Expression;
import com.solrevex.extension.indatabase.db.object.SourceColumn;
import com.solrevex.extension.indatabase.db.step.AggregationSubquery;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Operator replacing missing values in subsets of given columns according to given replacement functions. It takes
 * for each row in those columns where some missing values occur the minimum, maximum or average value of all (!) table rows for
 * that columns and replaces the missing value by that aggregate
 *
 */

public class ReplaceMissing extends AbstractFilteredProcessing {

	/**
	 * Processes at or below this compatibility level apply entries of 'columns' even to columns
	 * outside the attribute filter (see getReplenishments).
	 */
	private static OperatorVersion VERSION_COLUMNS_OUTSIDE_ATTRIBUTE_FILTER = new OperatorVersion(9, 10, 0);

	/**
	 * Minimum, maximum and average functions are implemented by computing the aggregate in a subquery and selecting
	 * the first non-null value of the original column and that aggregate.
	 */
	public enum ReplenishmentType {
		/**
		 * An empty aggregate function marks types that need no aggregation subquery. addColumnExpr
		 * branches on that emptiness, so only MIN, MAX and AVG produce aggregates.
		 */
		NONE(""), MINIMUM("MIN"), MAXIMUM("MAX"), AVERAGE("AVG"), ZERO(""), VALUE("");

		String aggregateFunction;

		ReplenishmentType(String aggregateFunction) {
			this.aggregateFunction = aggregateFunction;
		}
	}

	/**
	 * Lowercase names in ordinal order. Category index i of "default" therefore equals
	 * ReplenishmentType.values()[i].ordinal(), and the names map back via toUpperCase and valueOf.
	 */
	private static final String[] REPLENISHMENT_NAMES = Stream.of(ReplenishmentType.values()).map(Enum::name)
			.map(String::toLowerCase).collect(Collectors.toList()).toArray(new String[0]);

	public ReplaceMissing(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		String[] functionNames = REPLENISHMENT_NAMES;
		ParameterType type = new ParameterTypeCategory("default",
				"Function to apply to all columns that are not explicitly specified by parameter '"
						+ "columns" + "'.",
				functionNames, ReplenishmentType.AVERAGE.ordinal());
		type.setExpert(false);
		types.add(type);
		ParameterTypeStringCategory categories = new ParameterTypeStringCategory("replace_with",
				"Selects the function, which is used to determine the replacement for the missing values of this attribute.",
				functionNames, functionNames[ReplenishmentType.AVERAGE.ordinal()], false);
		categories.setEditable(false);
		types.add(new ParameterTypeList("columns", "List of replacement functions for each column.",
				new ParameterTypeAttribute("attribute",
						"Specifies the attribute, which missing values are replaced.", getInputPort()),
				categories));
		type = new ParameterTypeString("replenishment_value",
				"This value is used for some of the replenishment types.", true, false);
		type.registerDependencyCondition(new ParameterCondition(this, "default", true) {

			@Override
			public boolean isConditionFullfilled() {
				try {
					// Comparing with the ordinal is valid only because the category list follows
					// the enum order.
					if (ReplaceMissing.this.getParameterAsInt("default") == ReplenishmentType.VALUE.ordinal()) {
						return true;
					}
					List<String[]> pairs = ReplaceMissing.this.getParameterList("columns");
					if (pairs != null) {
						for (String[] pair : pairs) {
							// List entries hold the lowercase names from REPLENISHMENT_NAMES. The
							// uppercase constant name is accepted as well.
							if (pair[1].equals("value") || pair[1].equals("" + ReplenishmentType.VALUE.name())) {
								return true;
							}
						}
					}
				} catch (UndefinedParameterError e) {
					// do nothing
				}
				return false;
			}
		});
		types.add(type);
		return types;
	}

	@Override
	public DbStep buildDbStepOnFilteredColumns(Set<String> columnSubset, DbStep input)
			throws UserOrSetupError, NestNotFoundException, UndefinedParameterError, ConnectionEntryNotFound {

		DatabaseProvider provider = getProvider();

		List<Column> aggCols = new ArrayList<>(); // columns to be aggregated
		List<Column> selectCols = new ArrayList<>(); // columns of the final select

		// assembles aggregation fragments and columns to select based on the given
		// replenishments. Original columns are referenced via the source table alias,
		// aggregates via the alias of the aggregation subquery.
		for (Pair<Column, ReplenishmentType> repl : getReplenishments(provider, columnSubset, input)) {
			Column col = repl.getFirst();
			ReplenishmentType type = repl.getSecond();
			int rmType = DbMetaDataTools.getSolreVexTypeIndex(col.getType());
			// An unsupported combination keeps the column unchanged, so its missing values stay.
			// The warning is only logged while the process runs, not during metadata checks.
			if (!doesReplenishmentSupportValueType(type, rmType)) {
				if (isRunning()) {
					logWarning("Function \"" + type + "\" does not support attribute \"" + col.getDestCol()
							+ "\" of type \"" + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(rmType)
							+ "\". Ignoring missing values of this attribute.");
				}
				selectCols.add(col);
			} else {
				addColumnExpr(provider, aggCols, selectCols, col, type);
			}
		}

		// build query
		// if no aggregation will be performed: build simple SELECT statement
		if (aggCols.isEmpty()) {
			return Select.builder()
					.columns(selectCols).from(input).build();
		}
		// otherwise: build sub select and then a final select on it
		return AggregationSubquery.builder().aggregations(aggCols).columns(selectCols).from(input).build();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		List<OperatorVersion> res = new ArrayList<>();
		res.addAll(Arrays.asList(super.getIncompatibleVersionChanges()));
		res.add(VERSION_COLUMNS_OUTSIDE_ATTRIBUTE_FILTER);
		return res.toArray(new OperatorVersion[0]);
	}

	private void addColumnExpr(DatabaseProvider provider, List<Column> aggCols, List<Column> selectCols, Column col,
			ReplenishmentType type) throws UserOrSetupError {
		String aggFunc = type.aggregateFunction;
		Column originalCol = new SourceColumn("t1", col.getDestCol(), col.getType());
		if (!aggFunc.isEmpty()) {
			// Aliases are numbered by position in aggCols, so each aggregate gets a unique alias.
			// The third aggregated column gets "a2".
			String aggColAlias = String.format("%s%d", "a", aggCols.size());
			// The aggregate runs over all rows of the input, so each missing value is replaced by
			// the same table-wide MIN, MAX or AVG.
			aggCols.add(new ColumnExpr(new Expression(String.format("%s(%s)", aggFunc, col.toSql(provider))), aggColAlias));
			selectCols.add(DbTools.buildFirstNonNullExpr(provider, originalCol,
					new SourceColumn("agg1", aggColAlias, col.getType())));
		} else if (ReplenishmentType.ZERO == type) {
			// Only INTEGER columns get the integer literal "0" and keep INTEGER as the result
			// type. Every other column type, e.g. BIGINT, yields "0.0" typed as DOUBLE.
			String valStr = "0.0";
			int exprType = Types.DOUBLE;
			if (Types.INTEGER == col.getType()) {
				valStr = "0";
				exprType = Types.INTEGER;
			}
			selectCols.add(new ColumnExpr(provider.generateFirstNonNullExpr(originalCol.toSql(provider), valStr),
					col.getDestCol(), exprType));
		} else if (ReplenishmentType.VALUE == type) {
			try {
				selectCols.add(new ColumnExpr(provider.generateFirstNonNullExpr(originalCol.toSql(provider), generateValueLiteral(provider, col.getType())),
						col.getDestCol(), col.getType()));
			} catch (UserError e) {
				throw new UserOrSetupError().withUserError(e);
			}
		} else {
			// NONE case
			selectCols.add(originalCol);
		}
	}

	/**
	 * Nominal columns reject MIN, MAX, AVG and ZERO. Date-time columns reject only AVG. NONE and
	 * VALUE are supported for every type.
	 */
	private static boolean doesReplenishmentSupportValueType(ReplenishmentType type, int valueType) {
		// nominal value types
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			switch (type) {
				// severe incompatibilities with MIN, MAX, AVG, ZERO
				case MINIMUM:
				case MAXIMUM:
				case AVERAGE:
				case ZERO:
					return false;
				default:
					break;
			}
		}

		// date value types
		else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			switch (type) {
				// severe incompatibility with AVG
				case AVERAGE:
					return false;
				default:
					break;
			}
		}
		// other value types
		return true;
	}

	/**
	 * @param provider
	 * @param columnSubset
	 * @param input
	 * @return pairs of all input columns with their replenishment function. Columns listed in parameter 'columns' get
	 *         the listed function, other columns in the given column set get the default function, all remaining
	 *         columns get NONE.
	 * @throws UndefinedParameterError
	 */
	private List<Pair<Column, ReplenishmentType>> getReplenishments(DatabaseProvider provider, Set<String> columnSubset,
			DbStep input) throws UndefinedParameterError {
		List<Pair<Column, ReplenishmentType>> repls = new ArrayList<>();

		ReplenishmentType defaultType;
		Map<String, String> replTypes = new HashMap<>();
		// If an attribute is listed twice, the later entry overwrites the earlier one.
		getParameterList("columns")
				.forEach(pair -> replTypes.put(pair[0], pair[1]));
		defaultType = ReplenishmentType.valueOf(getParameterAsString("default").toUpperCase());

		for (Column c : input.getColumnRefs(provider)) {
			String replType = replTypes.get(c.getDestCol());
			ReplenishmentType type;
			// Listed columns outside the filtered subset get their listed function only at
			// compatibility level 9.10.0 or lower. Afterwards they fall through to NONE.
			if (replType != null && (getCompatibilityLevel().isAtMost(VERSION_COLUMNS_OUTSIDE_ATTRIBUTE_FILTER)
					|| columnSubset.contains(c.getDestCol()))) {
				// Stored names are lowercase and are uppercased to match the enum constants.
				type = ReplenishmentType.valueOf(replType.toUpperCase());
			} else if (columnSubset.contains(c.getDestCol())) {
				type = defaultType;

			} else {
				type = ReplenishmentType.NONE;
			}
			repls.add(new Pair<>(c, type));
		}
		return repls;
	}

	private String generateValueLiteral(DatabaseProvider provider, int columnType) throws UserError {
		String parameterValue = getParameterAsString("replenishment_value");
		int rmType = DbMetaDataTools.getSolreVexTypeIndex(columnType);
		String valueLiteral;
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.NUMERICAL)) {
			// INTEGER columns accept only int syntax; the value is re-rendered from the parsed
			// number. "+5" becomes "5", while "1e3" is rejected here. A DOUBLE column turns "1e3"
			// into "1000.0".
			if (Types.INTEGER == columnType) {
				try {
					valueLiteral = String.valueOf(Integer.parseInt(parameterValue));
				} catch (NumberFormatException e) {
					throw new UserError(this, 225, "replenishment_value", parameterValue);
				}
			} else {
				try {
					valueLiteral = String.valueOf(Double.parseDouble(parameterValue));
				} catch (NumberFormatException e) {
					throw new UserError(this, 211, "replenishment_value", parameterValue);
				}
			}
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.DATE_TIME)) {
			valueLiteral = provider.literal(DbTools.defaultFormat(parameterValue, rmType));
		} else {
			// Nominal and other non-numeric, non-date types get the parameter as a provider string
			// literal, with no validation.
			valueLiteral = provider.literal(parameterValue);
		}
		return valueLiteral;
	}

}
