/*
 * Holds a source step with a row limit and offset. Its columns are the source's output columns,
 * reduced to name-and-type references.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Sample implements DbStep {

	private static final long serialVersionUID = 7094387992799806423L;

	DbStep from;
	long limit;
	long offset;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return from.getColumnRefs(provider);
	}

}
