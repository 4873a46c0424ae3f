/*
 * Passes through the SQL text held by a Custom step unchanged; the provider is not consulted.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Custom;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

public class CustomSql implements SqlSyntax<Custom> {

    @Override
    public String toSql(DatabaseProvider provider, Custom dbStep) {
        return dbStep.getSql();
    }
}
