package com.solrevex.extension.indatabase.operator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.SimpleProcessSetupError;

/** The column lookups that the in-database operators share. */
final class NestedOperatorTools {

	private NestedOperatorTools() {
	}

	/** The step's column references by name, in order. */
	static Map<String, Column> columnsByName(DatabaseProvider provider, DbStep step) {
		Map<String, Column> columns = new LinkedHashMap<>();
		step.getColumnRefs(provider).forEach(c -> columns.put(c.getDestCol(), c));
		return columns;
	}

	/** The named column, or an error (at run time and at design time) naming the parameter that names it. */
	static Column column(Operator operator, Map<String, Column> columns, String name, String parameter) throws OperatorOrSetupError {
		Column column = columns.get(name);
		if (column == null) {
			throw new OperatorOrSetupError().withUserError(new AttributeNotFoundError(operator, parameter, name))
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
							Collections.singletonList(new ParameterSettingQuickFix(operator, parameter)), "missing_attribute", name));
		}
		return column;
	}
}
