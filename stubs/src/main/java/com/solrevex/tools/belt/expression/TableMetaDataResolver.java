// Stand-in for the SolreVex Studio core: resolves column names to the types known in table meta data.
package com.solrevex.tools.belt.expression;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.belt.expression.internal.antlr.MissingInputException;

public class TableMetaDataResolver implements DynamicResolver {

	private final Map<String, ColumnInfo> infos = new LinkedHashMap<>();

	public TableMetaDataResolver(TableMetaData metaData) {
		for (String label : metaData.labels()) {
			infos.put(label, metaData.column(label));
		}
	}

	public void addColumnInfo(String name, ColumnInfo info) {
		infos.put(name, info);
	}

	/** A column of unknown type is missing input. */
	@Override
	public ExpressionType getVariableType(String name) throws MissingInputException {
		ColumnInfo info = infos.get(name);
		if (info == null) {
			return null;
		}
		if (!info.getType().isPresent()) {
			throw new MissingInputException("The type of attribute '" + name + "' is not known");
		}
		return typeOf(info.getType().get(), name);
	}

	@Override
	public Object getValue(String name, int row) {
		throw new UnsupportedOperationException("Meta data has no values");
	}

	/** The expression type of a column type. */
	static ExpressionType typeOf(ColumnType<?> type, String name) throws MissingInputException {
		switch (type.id()) {
			case INTEGER_53_BIT:
				return ExpressionType.INTEGER;
			case REAL:
				return ExpressionType.DOUBLE;
			case NOMINAL:
			case TEXT:
				return ExpressionType.STRING;
			case DATE_TIME:
				return ExpressionType.INSTANT;
			default:
				throw new MissingInputException("Attribute '" + name + "' of type " + type + " cannot be used in expressions");
		}
	}
}
