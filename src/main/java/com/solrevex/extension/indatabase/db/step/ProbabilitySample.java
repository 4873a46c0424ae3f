/*
 * Holds a source step, a sampling probability and an optional seed with its flag. Its columns are
 * the source's output columns, cut down to name-and-type references.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProbabilitySample implements DbStep {

	private static final long serialVersionUID = 8226600579053540878L;

	DbStep from;
	double probability;
	boolean useSeed;
	long seed;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return from.getColumnRefs(provider);
	}

}
