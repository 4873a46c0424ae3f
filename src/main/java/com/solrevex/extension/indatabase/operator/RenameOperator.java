/*
 * Builds a projection that gives listed input columns new names and leaves the others as they are.
 * Each row's old name is resolved against the input step and collected by its destination name.
 * The new names are then applied while walking the input columns, so the column order does not
 * change.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.RenamedColumn;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Renames the listed columns.
 */
public class RenameOperator extends AbstractNestedOperator {

	public static final String PARAMETER_RENAME = "rename";

	public RenameOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		Map<String, Column> columns = NestedOperatorTools.columnsByName(getProvider(), inputs[0]);
		// Keyed by the current column name, so if one column appears in two rows, the later new
		// name wins. The output order comes from the input columns, not from this map.
		Map<String, String> renames = new LinkedHashMap<>();
		for (String[] row : getParameterList(PARAMETER_RENAME)) {
			// An unknown old name stops the build with an error naming the rename parameter, while
			// the new name is taken as entered.
			renames.put(NestedOperatorTools.column(this, columns, row[0], PARAMETER_RENAME).getDestCol(), row[1]);
		}
		return Select.builder().from(inputs[0]).columns(columns.values().stream()
				.map(c -> renames.containsKey(c.getDestCol()) ? RenamedColumn.rename(c, renames.get(c.getDestCol())) : c)
				.collect(Collectors.toList())).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_RENAME, "The columns to rename with their new names.",
				new ParameterTypeString("old_name", "The column."), new ParameterTypeString("new_name", "Its new name.")));
		return types;
	}
}
