/*
 * Replaces the values of selected nominal, text, text-list and text-set columns with trimmed
 * versions, removing either whitespace or a user-chosen set of characters from both ends. The
 * table method builds one transformation task per supported column, runs all tasks through the
 * execution context, and swaps the results into a builder copy of the table, re-marking boolean
 * nominal columns as boolean. The metadata method applies the same trim function to known nominal
 * dictionary values, so later checks see trimmed values. Both methods read the trim function from
 * the parameters each time they are called.
 */
package com.solrevex.extension.blending.operator.values;

import com.google.common.base.CharMatcher;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Columns;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.ExecutionAbortedException;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.preprocessing.filter.AbstractFilteredTableProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeChar;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Trims all values of selected attributes according to a given trim method, which either removes whitespace or a
 * set of given characters from both ends of each value.
 */
public class TrimAttributeValuesOperator extends AbstractFilteredTableProcessing {

	private static final String PARAMETER_TRIM_METHOD = "trim_method";
	private static final String PARAMETER_STRIP_CHARS = "strip_chars";
	private static final String PARAMETER_STRIP_CHAR = "strip_char";

	private static final String TRIM_METHOD_TRIM = "trim";
	private static final String TRIM_METHOD_STRIP = "strip";
	/**
	 * The order must match the two index constants, because the category parameter yields an index
	 * that is compared against TRIM_METHOD_TRIM_INDEX.
	 */
	private static final String[] TRIM_METHODS = new String[] { TRIM_METHOD_TRIM, TRIM_METHOD_STRIP };

	private static final int TRIM_METHOD_TRIM_INDEX = 0;
	private static final int TRIM_METHOD_STRIP_INDEX = 1;


	public TrimAttributeValuesOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public Table apply(Table table, List<String> selectedColumns) throws OperatorException {
		Context context = BeltTools.getContext(this);
		TableBuilder tableBuilder = Builders.newTableBuilder(table);
		UnaryOperator<String> trimOrStrip = getTrimFunction();

		// textColumns and columnCallables are filled in lockstep, so entry i of the result list
		// belongs to textColumns.get(i); adding to only one of them would place columns under the
		// wrong name.
		List<String> textColumns = new ArrayList<>();
		HashMap<String, String> booleanColumns = new HashMap<>();
		List<Callable<Column>> columnCallables = new ArrayList<>();
		for (String label : selectedColumns) {
			switch (table.column(label).type().id()) {
				case NOMINAL:
					textColumns.add(label);
					columnCallables.add(() -> table.transform(label).workload(Workload.SMALL)
							.applyObjectToNominal(String.class, trimOrStrip, context).toColumn());
					// applyObjectToNominal yields a plain nominal column, so for boolean
					// dictionaries the positive value is trimmed here and used later to restore
					// the boolean mapping. A missing positive is stored as a null value, which
					// containsKey still tells apart from a non-boolean column.
					Dictionary dictionary = table.column(label).getDictionary();
					if (dictionary.isBoolean()) {
						booleanColumns.put(label,
								dictionary.hasPositive() ? trimOrStrip.apply(dictionary.get(dictionary.getPositiveIndex())) : null);
					}
					break;
				case TEXT:
					textColumns.add(label);
					columnCallables.add(() -> table.transform(label).workload(Workload.SMALL)
							.applyObjectToText(String.class, trimOrStrip, context).toColumn());
					break;
				case TEXT_LIST:
					textColumns.add(label);
					columnCallables.add(() -> table.transform(label).workload(Workload.SMALL)
							.applyObjectToTextlist(TextList.class, t -> new TextList(t, trimOrStrip), context).toColumn());
					break;
				case TEXT_SET:
					textColumns.add(label);
					columnCallables.add(() -> table.transform(label).workload(Workload.SMALL)
							.applyObjectToTextset(TextSet.class, t -> new TextSet(t, trimOrStrip), context).toColumn());
					break;
				// Columns of any other type are left out of both lists and keep their original
				// values.
				default:
					// Nothing to do
			}
		}
		try {
			List<Column> columns = context.call(columnCallables);
			for (int i = 0; i < textColumns.size(); i++) {
				String columnName = textColumns.get(i);
				Column column = columns.get(i);
				if (booleanColumns.containsKey(columnName)) {
					// For example, a boolean column whose positive value is " yes " becomes, after
					// whitespace trimming, a boolean column whose positive value is "yes".
					column = Columns.toBoolean(column, booleanColumns.get(columnName));
				}
				tableBuilder.replace(columnName, column);
			}
		} catch (ExecutionAbortedException e) {
			// An aborted execution means the user stopped the process, so it is reported as a stop
			// and not as a failure.
			throw new ProcessStoppedException(this);
		} catch (ExecutionException e) {
			// Unchecked causes and errors are rethrown unchanged; any checked cause is wrapped in
			// an OperatorException that keeps its message.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new OperatorException(cause.getMessage(), cause);
		}
		return tableBuilder.build(context);
	}

	@Override
	public TableMetaData apply(TableMetaData tmd, Set<String> selectedColumns) throws UndefinedParameterError {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(tmd);
		Function<String, String> trimOrStrip = getTrimFunction();
		for (String label : selectedColumns) {
			ColumnInfo column = tmd.column(label);
			// Only columns known to be nominal get new dictionary values. Collecting into a set
			// merges values that trim to the same string, so "a" and " a" become a single entry
			// "a".
			if (column.isNominal() == MetaDataInfo.YES) {
				Set<String> values = column.getDictionary().getValueSet();
				Set<String> newValues = values.stream().map(trimOrStrip).collect(Collectors.toSet());
				ColumnInfo newColumn = new ColumnInfoBuilder(column)
						.setDictionaryValues(newValues, column.getValueSetRelation())
						.build();
				builder.replace(label, newColumn);
			}
		}
		return builder.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_TRIM_METHOD, "Defines the trim method of this operator.",
				TRIM_METHODS, TRIM_METHOD_TRIM_INDEX, false));
		ParameterType type = new ParameterTypeEnumeration(PARAMETER_STRIP_CHARS, "Defines the characters to strip from the beginning and end of the attribute values.",
				new ParameterTypeChar(PARAMETER_STRIP_CHAR, "The char to strip."));
		// The list of characters to strip is only shown and used when the strip method is
		// selected.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_TRIM_METHOD, TRIM_METHODS, true, new int[] { TRIM_METHOD_STRIP_INDEX }));
		types.add(type);
		return types;
	}

	@Override
	protected String[] getFilterValueTypes() {
		return new String[]{ "binominal", "non-binominal", "text", "text-list", "text-set" };
	}

	private UnaryOperator<String> getTrimFunction() throws UndefinedParameterError {
		// The category parameter returns the index of the chosen entry in TRIM_METHODS.
		if (TRIM_METHOD_TRIM_INDEX == getParameterAsInt(PARAMETER_TRIM_METHOD)) {
			CharMatcher matcher = CharMatcher.whitespace();
			// Null values pass through unchanged; CharMatcher.whitespace() matches Unicode
			// whitespace, not only ASCII spaces and tabs.
			return s -> s == null ? null : matcher.trimFrom(s);
		} else {
			// The enumeration holds single characters that are joined into one string. For
			// example, "x" and "-" become "x-", so StringUtils.strip removes any run of these
			// characters from both ends: "--ax-" becomes "a".
			String stripChars = String.join("", ParameterTypeEnumeration.transformString2List(getParameterAsString(PARAMETER_STRIP_CHARS)));
			return s -> StringUtils.strip(s, stripChars);
		}
	}

}
