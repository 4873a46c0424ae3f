/*
 * Builds a projection that casts chosen columns to types named by the dialect. Each conversion
 * row's type name is looked up in the provider's data type suggestions to get its SQL type code.
 * The column is then replaced in place by a CAST expression that keeps its name. Unlisted columns
 * pass through unchanged, and the output keeps the input's column order.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Casts the listed columns to the dialect's data types (one of its suggested types, e.g. INTEGER).
 */
public class ConvertType extends AbstractNestedOperator {

	public static final String PARAMETER_CONVERSIONS = "type_conversions";

	public ConvertType(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		DatabaseProvider provider = getProvider();
		Map<String, Column> columns = NestedOperatorTools.columnsByName(provider, inputs[0]);
		// Keyed by destination column name so the projection below can swap each cast in at that
		// column's position; a column listed twice keeps only its last cast.
		Map<String, Column> casts = new LinkedHashMap<>();
		for (String[] row : getParameterList(PARAMETER_CONVERSIONS)) {
			Column column = NestedOperatorTools.column(this, columns, row[0], PARAMETER_CONVERSIONS);
			// The type name must match a suggestion key as written, and the mapped value becomes
			// the new column's declared SQL type.
			Integer sqlType = provider.getDataTypeSuggestions().get(row[1]);
			if (sqlType == null) {
				throw new OperatorOrSetupError().withUserError(new UserError(this, "indb.unknown_data_type", row[1], provider.getId()));
			}
			// For column age and type INTEGER the SQL is CAST(age AS INTEGER), with age rendered
			// by the provider and the type name inserted as the user entered it.
			casts.put(column.getDestCol(), new ColumnExpr(String.format("CAST(%s AS %s)", column.toSql(provider), row[1]),
					column.getDestCol(), sqlType));
		}
		return Select.builder().from(inputs[0])
				.columns(columns.values().stream().map(c -> casts.getOrDefault(c.getDestCol(), c)).collect(Collectors.toList()))
				.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_CONVERSIONS, "The columns with their new data type.",
				new ParameterTypeString("column", "The column."), new ParameterTypeString("data_type", "The data type.")));
		return types;
	}
}
