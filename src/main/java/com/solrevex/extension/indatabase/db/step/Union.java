package com.solrevex.extension.indatabase.db.step;

import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * The rows of two steps with the same columns, duplicates kept when {@link #all} is set.
 */
@Value
@Builder
public class Union implements DbStep {

	private static final long serialVersionUID = -3336393398063569734L;

	DbStep left;
	DbStep right;
	boolean all;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return left.getColumnRefs(provider);
	}
}
