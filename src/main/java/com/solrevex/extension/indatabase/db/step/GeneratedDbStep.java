package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.tools.LogService;

import java.util.List;

/**
 * This is a wrapper for a generated db step. It stores the id of the
 * generator provider together with the generator's output (columns,
 * column references and SQL). Asking with a different provider still
 * returns the stored output, but logs that the providers differ.
 */
public class GeneratedDbStep implements DbStep {

	private static final long serialVersionUID = 3896316335107841899L;

	private final String providerId;	
	private final List<Column> columns;
	private final List<Column> columnRefs;
	private final String sql;

	private GeneratedDbStep(String pId, List<Column> cols, List<Column> cRefs, String sql) {
		providerId = pId;
		columns = cols;
		columnRefs = cRefs;
		this.sql = sql;
	}

	/**
	 * Columns, references and SQL are computed once with this provider; every later call returns
	 * these stored results without asking the step again.
	 */
	public static GeneratedDbStep of(DatabaseProvider provider, DbStep step) {
		return new GeneratedDbStep(provider.getId(), step.getColumns(provider), step.getColumnRefs(provider), step.toSql(provider));
	}

	/**
	 * A mismatch is only logged at FINER level, never rejected, so callers receive output built
	 * for the generator provider.
	 */
	private void checkProvider(DatabaseProvider provider) {
		if(!providerId.equals(provider.getId())) {
			LogService.getRoot().finer(() -> String.format("Specified provider (%s) differs from generator provider (%s).", provider.getId(), providerId));
		}
	}

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		checkProvider(provider);
		return columns;
	}

	/**
	 * Overridden so the stored references are returned instead of being derived again from the
	 * columns.
	 */
	@Override
	public List<Column> getColumnRefs(DatabaseProvider provider) {
		checkProvider(provider);
		return columnRefs;
	}
	
	@Override
	public String toSql(DatabaseProvider provider) {
		checkProvider(provider);
		return sql;
	}


}
