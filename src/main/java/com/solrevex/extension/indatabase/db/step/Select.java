package com.solrevex.extension.indatabase.db.step;

import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * Selects columns from a table ({@link #source}) or from a previous step ({@link #from}).
 */
@Value
@Builder
public class Select implements DbStep {

	private static final long serialVersionUID = -2424536129366640727L;

	List<Column> columns;
	DbStep from;
	Table source;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return columns;
	}
}
