package com.solrevex.extension.blending.attributes.types;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Columns;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.ColumnSetPrecondition;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttributeValue;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.belt.BeltTools;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts an arbitrary binominal attribute into a true binominal attribute with a given positive and negative class.
 *
 */
public class SetPositiveValue extends Operator {

	/**
	 * Each list entry pairs an attribute name (index 0) with its positive value (index 1).
	 */
	public static final String PARAMETER_SET_POSITIVE_VALUES = "positive_values";

	private final InputPort tableInput = getInputPorts().createPort("example set input");
	private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");

	/**
	 * Creates the operator together with its preconditions and meta data rules.
	 *
	 * @param description
	 *            the description
	 */
	public SetPositiveValue(OperatorDescription description) {
		super(description);

		tableInput.addPrecondition(new TablePrecondition(tableInput));
		// Checks that every attribute named in the first column of the parameter list is present
		// in the input meta data.
		tableInput.addPrecondition(new ColumnSetPrecondition(tableInput,
				ColumnSetPrecondition.getColumnsByParameterListEntry(this, PARAMETER_SET_POSITIVE_VALUES, 0)));
		getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));

		// The original port passes the meta data through unchanged; only this port reports the
		// boolean conversion.
		getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {

			@Override
			public TableMetaData modifyTableMetaData(TableMetaData metaData) {
				return modifyMetaData(metaData);
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		IOTable ioTable = tableInput.getData(IOTable.class);
		Table result = apply(ioTable.getTable());

		// The input table goes out untouched on the original port; the converted copy gets the
		// same annotations.
		originalOutput.deliver(ioTable);
		IOTable newIOTable = new IOTable(result);
		newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
		tableOutput.deliver(newIOTable);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType setPositiveValue = new ParameterTypeAttributeValue(PARAMETER_SET_POSITIVE_VALUES,
				"Please select an attribute name and the corresponding positive value.", tableInput);
		setPositiveValue.setPrimary(true);
		types.add(setPositiveValue);
		return types;
	}

	/**
	 * Modifies the given metaData object to reflect the changes applied by this operator. The given input {@link TableMetaData} object
	 * must not be altered (this is to avoid changing it multiple times, which would create modification rules for changes on
	 * top of modified MDs); instead, a modified copy must be returned if any changes are required.
	 *
	 * @param metaData
	 * 		original metaData
	 * @return modified metaData object
	 */
	private TableMetaData modifyMetaData(TableMetaData metaData) {
		try {
			if (isParameterSet(PARAMETER_SET_POSITIVE_VALUES)) {
				List<String[]> positiveValueList = getParameterList(PARAMETER_SET_POSITIVE_VALUES);

				// An empty list returns the input meta data itself; a copy is only built when
				// there is at least one pair.
				if (!positiveValueList.isEmpty()) {
					TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);

					Set<String> uniqueLabels = new HashSet<>();
					for (String[] pair : positiveValueList) {
						String label = pair[0];
						if (label != null) {
							// A duplicate name only warns. The pair is still applied, so the later
							// pair for that attribute replaces the earlier one.
							if (!uniqueLabels.add(label)) {
								addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, tableInput,
										Collections.singletonList(
												new ParameterSettingQuickFix(this, PARAMETER_SET_POSITIVE_VALUES)),
										"set_positive_value.duplicate_label", label));
							}
							String positiveValue = pair[1];
							setPositiveValueMD(label, positiveValue, builder);
						}
					}
					return builder.build();
				}

				return metaData;
			} else {
				return metaData;
			}
		} catch (UndefinedParameterError e) {
			// without parameter values the meta data stays unchanged
		}
		return metaData;
	}

	/**
	 * Modifies the metadata for the given parameters for one attribute value pair.
	 *
	 * @param label
	 * 		the label of the attribute
	 * @param positiveValue
	 * 		the positive value of the attribute
	 */
	private void setPositiveValueMD(String label, String positiveValue, TableMetaDataBuilder builder) {
		// Names missing from the meta data are skipped here; the column set precondition reports
		// them.
		ColumnInfo info = builder.column(label);

		if (info != null) {
			// Unknown nominality is treated as nominal, so only columns known to be non-nominal
			// get the warning.
			if (info.isNominal() != MetaDataInfo.NO) {
				Set<String> valueSet = info.getDictionary().getValueSet();
				String negativeValue = null;

				// The negative value is the first value in set iteration order that differs from
				// the positive one. With values {yes, no} and positive yes it is no. It stays null
				// when the set holds only the positive value or is empty.
				for (String value : valueSet) {
					if (!positiveValue.equals(value)) {
						negativeValue = value;
						break;
					}
				}

				// The column meta data is read before addBoolean replaces the column and is
				// re-attached afterwards, so it survives the replacement.
				List<ColumnMetaData> columnMetaData = builder.getColumnMetaData(label);
				builder.addBoolean(label, positiveValue, negativeValue, info.getMissingValues());
				builder.addColumnMetaData(label, columnMetaData);

				validateValueSetMD(label, positiveValue, valueSet);
			} else {
				addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, tableInput,
						"set_positive_value.non_nominal_attribute", label));
			}
		}
	}

	/**
	 * Validates the given value set and gives appropriate warnings.
	 *
	 * @param positiveValue
	 * 		the positive value
	 * @param valueSet
	 * 		the value set to validate
	 */
	private void validateValueSetMD(String attribute, String positiveValue, Set<String> valueSet) {
		// Zero or one known value never warns. Two values warn only when the positive value is not
		// among them.
		if (valueSet.size() > 2) {
			addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, tableInput,
					"set_positive_value.too_many_values", attribute));
		} else if (valueSet.size() > 1 && !valueSet.contains(positiveValue)) {
			addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, tableInput,
					"set_positive_value.invalid_positive_value", attribute, positiveValue));
		}
	}

	private Table apply(Table table) throws UserError {
		if (isParameterSet(PARAMETER_SET_POSITIVE_VALUES)) {
			List<String[]> setPositiveValueList = getParameterList(PARAMETER_SET_POSITIVE_VALUES);
			// Runs before the empty check, so every name must exist in the table. A null name also
			// raises AttributeNotFoundError here, while the meta data step skips it silently.
			checkLabels(table, setPositiveValueList);
			if (!setPositiveValueList.isEmpty()) {
				return applyPositiveValueList(table, setPositiveValueList);
			}
		}
		return table;
	}

	/**
	 * Applies the positive value list.
	 *
	 * @param table
	 * 		the table
	 * @param setPositiveValueList
	 * 		the set positive value list
	 * @return the table
	 */
	private Table applyPositiveValueList(Table table, List<String[]> setPositiveValueList) throws UserError {
		TableBuilder builder = Builders.newTableBuilder(table);
		for (String[] pair : setPositiveValueList) {
			String label = pair[0];
			String positiveValue = pair[1];
			// The column is present because checkLabels already ran.
			Column column = table.column(label);
			if (column.type().id() != Column.TypeId.NOMINAL) {
				throw new UserError(this, "set_positive_value.non_nominal_attribute", label);
			}
			Dictionary dic = column.getDictionary();
			// The dictionary can hold values no row uses. It is compacted only when it would
			// otherwise fail the checks below, and the checks run again on the result. Example:
			// {a, b, c} where no row holds c becomes {a, b}.
			if (dic.size() > 2 || (dic.size() == 2 && !dic.createInverse().containsKey(positiveValue))) {
				column = Columns.removeUnusedDictionaryValues(column, Columns.CleanupOption.COMPACT,
						BeltTools.getContext(this));
				dic = column.getDictionary();
			}

			// With one or zero dictionary values, any positive value is accepted.
			if (dic.size() > 2) {
				throw new UserError(this, "set_positive_value.too_many_values", label);
			} else if (dic.size() == 2 && !dic.createInverse().containsKey(positiveValue)) {
				throw new UserError(this, "set_positive_value.invalid_positive_value", label, positiveValue);
			}

			builder.replace(label, Columns.toBoolean(column, positiveValue));
		}

		return builder.build(BeltTools.getContext(this));
	}

	/**
	 * Checks the given list of labels that should be set to an boolean positive value and throws user errors if some of
	 * the labels are invalid.
	 *
	 * @param table
	 * 		The table
	 * @param setPositiveValueList
	 * 		The list of label-positive value pais
	 * @throws UserError
	 * 		if a label is missing or not contained in the table
	 */
	private void checkLabels(Table table, List<String[]> setPositiveValueList) throws UserError {
		for (String[] pair : setPositiveValueList) {
			String label = pair[0];
			if (label == null || !table.contains(label)) {
				throw new AttributeNotFoundError(this, PARAMETER_SET_POSITIVE_VALUES, label);
			}
		}
	}
}
