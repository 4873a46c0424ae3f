package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serial;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class RenamedColumn extends Column {

    @Serial
    private static final long serialVersionUID = -5022632235947088269L;

    /**
     * Original column name.
     */
    private final String oldCol;

    /**
     * Creates new renamed column.
     *
     * @param oldCol    Original column name.
     * @param destCol   Destination column name.
     * @param type      Type of column.
     */
    private RenamedColumn(final String oldCol, final String destCol, final int type) {
        // The constructor is private, so rename is the only way to create an instance.
        super(destCol, type);
        this.oldCol = oldCol;
    }

    /**
     * Creates new renamed column.
     *
     * @param col       Column to be renamed.
     * @param destCol   Destination column name.
     * @return New renamed column.
     */
    public static RenamedColumn rename(final Column col, final String destCol) {
        // oldCol is the given column's destination name, so renaming a renamed column refers to
        // its previous alias. The type is copied unchanged.
        return new RenamedColumn(col.getDestCol(), destCol, col.getType());
    }

    /**
     * Returns SQL statement for this object, which is in format <i>"oldName" "newName"</i> where
     * both names are quoted.
     *
     * @param provider Provider for the current database type.
     * @return SQL statement.
     */
    @Override
    public String toSql(final DatabaseProvider provider) {
        // The new name follows the old one after a single space, without AS, e.g. "a" "b".
        return String.format("%s %s", provider.quote(oldCol), super.toSql(provider));
    }

}
