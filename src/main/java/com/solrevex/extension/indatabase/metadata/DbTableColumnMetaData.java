/*
 * Column-level metadata entry that carries the database step behind a table, so table metadata can
 * pass the step from one operator to the next. It reports the DB_STEP type key and table-level
 * uniqueness.
 */
package com.solrevex.extension.indatabase.metadata;

import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.GeneratedDbStep;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.ports.metadata.MDInteger;

public class DbTableColumnMetaData implements ColumnMetaData {

	public static final String DB_STEP = "INDB_DB_STEP";

	private final DbStep dbStep;

	/** An MDInteger that will just always return true for unknown() */
	public static final MDInteger UNKNOWN_MDINTEGER = new MDInteger() {

		private static final long serialVersionUID = -6252206196392709548L;

		{
			this.setUnkown();
		}
	};

	/**
	 * Takes the example set's step as it is, while the other constructor normalizes the step first
	 * with GeneratedDbStep.of.
	 */
	public DbTableColumnMetaData(DbTableExampleSet es) {
		dbStep = es.getDbStep();
	}

	public DbTableColumnMetaData(DatabaseProvider provider, DbStep step) {
		dbStep = GeneratedDbStep.of(provider, step);
	}

	@Override
	public String type() {
		return DB_STEP;
	}

	@Override
	public Uniqueness uniqueness() {
		return Uniqueness.TABLE;
	}


	public DbStep getDbStep() {
		return dbStep;
	}
}
