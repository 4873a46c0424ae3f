package com.solrevex.extension.indatabase.db.step;

import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * The distinct rows of a previous step over the given columns.
 */
@Value
@Builder
public class Distinct implements DbStep {

	private static final long serialVersionUID = 8723186536880196052L;

	DbStep from;
	List<Column> columns;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return columns;
	}
}
