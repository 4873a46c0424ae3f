package com.solrevex.extension.indatabase.db.object;

import java.io.Serial;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A column computed by an SQL expression, written as <i>expression "alias"</i>.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class ColumnExpr extends Column {

	@Serial
	private static final long serialVersionUID = 3914432104478519934L;

	/** User expression, with square brackets for quoted names; null when {@link #sql} is set. */
	private final Expression expression;

	/** Plain SQL; null when {@link #expression} is set. */
	private final String sql;

	public ColumnExpr(final Expression expression, final String destCol) {
		super(destCol, Column.UNKNOWN_TYPE);
		this.expression = expression;
		this.sql = null;
	}

	public ColumnExpr(final String sql, final String destCol, final int type) {
		super(destCol, type);
		this.expression = null;
		this.sql = sql;
	}

	@Override
	public String toSql(final DatabaseProvider provider) {
		return String.format("%s %s", expression != null ? expression.toSql(provider) : sql, super.toSql(provider));
	}
}
