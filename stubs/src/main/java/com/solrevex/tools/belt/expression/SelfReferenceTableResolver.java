// Stand-in for the SolreVex Studio core: resolves column names to the columns of a table and of columns generated since.
package com.solrevex.tools.belt.expression;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.tools.belt.expression.internal.antlr.MissingInputException;

public class SelfReferenceTableResolver implements DynamicResolver {

	private final Map<String, Column> columns = new LinkedHashMap<>();
	private String current;

	public SelfReferenceTableResolver(Table table) {
		for (int i = 0; i < table.width(); i++) {
			columns.put(table.label(i), table.column(i));
		}
	}

	/** Starts the generation of the named column; a reference to it means its column before the generation. */
	public void init(String name) {
		this.current = name;
	}

	/** The generated column; later expressions see it under its name. */
	public void addColumn(String name, Column column) {
		columns.put(name, column);
	}

	@Override
	public ExpressionType getVariableType(String name) throws MissingInputException {
		Column column = columns.get(name);
		return column == null ? null : TableMetaDataResolver.typeOf(column.type(), name);
	}

	@Override
	public Object getValue(String name, int row) {
		Column column = columns.get(name);
		if (column.type().category() == Column.Category.NUMERIC) {
			return column.getNumeric(row);
		}
		return column.getObject(row);
	}

	@Override
	public String toString() {
		return "columns " + columns.keySet() + (current == null ? "" : ", generating " + current);
	}
}
