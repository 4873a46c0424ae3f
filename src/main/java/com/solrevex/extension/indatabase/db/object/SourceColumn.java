package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serial;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class SourceColumn extends Column {

    @Serial
    private static final long serialVersionUID = -3677805497911504147L;

    /**
     * Source table name.
     */
    private final String sourceTab;
    /**
     * Name of the source column.
     */
    private final String sourceCol;
    /**
     * Flag indicating that the source column name is different than destination column name.
     */
    private final boolean definesAlias;

    /**
     * Creates new column belonging to another table.
     *
     * @param tab   Original table name.
     * @param col   Original column name.
     */
    public SourceColumn(final String tab, final String col) {
        this(tab, col, Column.UNKNOWN_TYPE);
    }

    /**
     * Creates new column belonging to another table.
     *
     * @param tab   Original table name.
     * @param col   Original column name.
     * @param type  Type of column.
     */
    public SourceColumn(final String tab, final String col, final int type) {
        // The alias defaults to the column name, so no alias is emitted.
        this(tab, col, col, type);
    }

    /**
     * Creates new column belonging to another table.
     *
     * @param tab       Name of source table.
     * @param col       Original column name.
     * @param alias     Destination column name.
     * @param type      Type of column.
     */
    public SourceColumn(final String tab, final String col, final String alias, final int type) {
        super(alias, type);
        // A null col throws here. The comparison is case-sensitive, so "A" renamed to "a" still
        // counts as an alias.
        this.definesAlias = !col.equals(alias);
        this.sourceTab = tab;
        this.sourceCol = col;
    }

    /**
     * Returns SQL statement for this instance, which is in format <i>"table"."name"</i>
     * followed by <i>"alias"</i> in case of presence of alias instead of just <i>"name"</i>
     *
     * @param provider Provider for the current database type.
     * @return SQL statement.
     */
    @Override
    public String toSql(final DatabaseProvider provider) {
        if (definesAlias) {
            // With an alias, e.g. tab t, col c, alias d, the output is "t"."c" "d", where the
            // alias comes from Column.toSql.
            return String.format("%s.%s %s", provider.quote(sourceTab), provider.quote(sourceCol), super.toSql(provider));
        }
        // With no alias the destination name equals the source column, so only the qualified name
        // is written.
        return String.format("%s.%s", provider.quote(sourceTab), provider.quote(sourceCol));
    }

}
