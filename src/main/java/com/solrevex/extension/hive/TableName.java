package com.solrevex.extension.hive;

import com.google.common.base.Strings;

/**
 * A Hive table in a database; its text is the quoted name for a query (<code>`database`.`table`</code>).
 */
public class TableName {

	private final String tableName;
	private final String database;
	private final String comment;

	public TableName(String tableName, String database, String comment) {
		this.tableName = tableName;
		this.database = database;
		this.comment = comment;
	}

	public String getTableName() {
		return tableName;
	}

	public String getDatabase() {
		return database;
	}

	public String getComment() {
		return comment;
	}

	private static String quote(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	public String toString() {
		return Strings.isNullOrEmpty(database) ? quote(tableName) : quote(database) + "." + quote(tableName);
	}
}
