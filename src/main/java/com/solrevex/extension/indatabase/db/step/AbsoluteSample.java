/*
 * Holds a source step and a row limit for sampling. Its columns are the source's output columns,
 * cut down to name-and-type references.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AbsoluteSample implements DbStep {

	private static final long serialVersionUID = 1002099474155384264L;

	DbStep from;
	long limit;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return from.getColumnRefs(provider);
	}

}
