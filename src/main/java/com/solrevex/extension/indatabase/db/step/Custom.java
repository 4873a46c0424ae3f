package com.solrevex.extension.indatabase.db.step;

import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * A query written by the user, with the columns it returns.
 */
@Value
@Builder
public class Custom implements DbStep {

	private static final long serialVersionUID = 1526036286305133451L;

	String sql;
	List<Column> columns;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return columns;
	}
}
