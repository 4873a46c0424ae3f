package com.solrevex.extension.indatabase.db.object;

import java.io.Serial;
import java.io.Serializable;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A database table, optionally in a schema.
 */
@Getter
@EqualsAndHashCode
public class Table implements Serializable {

	@Serial
	private static final long serialVersionUID = 2206374389207618315L;

	/** Schema name, null or empty for the connection's default schema. */
	private final String schema;

	/** Table name. */
	private final String table;

	public Table(final String schema, final String table) {
		this.schema = schema;
		this.table = table;
	}

	/** Quoted name for SQL, e.g. "schema"."table", or "table" without a schema. */
	public String toSql(final DatabaseProvider provider) {
		if (schema == null || schema.isEmpty()) {
			return provider.quote(table);
		}
		return String.format("%s.%s", provider.quote(schema), provider.quote(table));
	}

	@Override
	public String toString() {
		return schema == null || schema.isEmpty() ? table : schema + "." + table;
	}
}
