package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serial;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class ForeignTable extends Table {

    @Serial
    private static final long serialVersionUID = -12547043804580545L;

    /**
     * Name of the foreign project.
     */
    private final String project;

    /**
     * Creates new foreign table based on combination of <i>project</i>, <i>schema</i> and <i>table</i> names.
     *
     * @param project   Name of the foreign project.
     * @param schema    Name of the foreign schema.
     * @param table     Name of the foreign table.
     */
    public ForeignTable(final String project, final String schema, final String table) {
        super(schema, table);
        this.project = project;
    }

    @Override
    public String toString() {
        // This output is unquoted and only for display; SQL goes through toSql.
        return project + "." + super.toString();
    }

    /**
     * Returns SQL statement for this object, which is in format <i>"project"."schema"."table"</i>
     * where all parts are quoted.
     *
     * @param provider Provider for the current database type.
     * @return SQL statement.
     */
    @Override
    public String toSql(final DatabaseProvider provider) {
        // The project is quoted separately and prefixed to the schema and table SQL, e.g. project
        // p, schema s, table t give "p"."s"."t".
        return String.format("%s.%s", provider.quote(project), super.toSql(provider));
    }

}
