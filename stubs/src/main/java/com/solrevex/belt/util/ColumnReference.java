// Stand-in for the SolreVex Studio core: a reference from a column to another column (and one of its values).
package com.solrevex.belt.util;

import java.util.Objects;

public final class ColumnReference implements ColumnMetaData {

	private static final long serialVersionUID = 1L;

	private final String column;
	private final String value;

	public ColumnReference(String column, String value) {
		this.column = column;
		this.value = value;
	}

	public ColumnReference(String column) {
		this(column, null);
	}

	public String getColumn() {
		return column;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String type() {
		return "com.solrevex.belt.meta.column.reference";
	}

	@Override
	public Uniqueness uniqueness() {
		return Uniqueness.COLUMN;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnReference && Objects.equals(column, ((ColumnReference) o).column)
				&& Objects.equals(value, ((ColumnReference) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(column, value);
	}

	@Override
	public String toString() {
		return column + (value == null ? "" : "=" + value);
	}
}
