package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

/**
 * <p>
 * SQL generation strategy per {@link DbStep}.
 * Implement this interface if you want to customize and/or compose in-database transformations
 * on table data.
 * </p>
 *
 * @see DatabaseProvider
 */

public interface SqlSyntax<T extends DbStep> {

    /**
     * <p>
     * Generates a SQL string for a given {@link DbStep}.
     * </p>
     *
     * @param provider describes the dialect requirements and capabilities
     * @param dbStep the step to generate SQL for
     * @return a SQL string representing the DbStep applied to a database table
     */
    String toSql(DatabaseProvider provider, T dbStep);
}
