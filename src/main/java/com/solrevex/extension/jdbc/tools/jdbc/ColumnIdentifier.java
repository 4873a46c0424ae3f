package com.solrevex.extension.jdbc.tools.jdbc;

/** A column of a database table: its name and SQL type. */
public record ColumnIdentifier(String columnName, int sqlType, String sqlTypeName) {
}
