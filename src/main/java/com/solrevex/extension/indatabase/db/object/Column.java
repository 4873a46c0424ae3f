package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Representing column of table or any alias generating customized SQL expression during build.
 */
@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class Column implements Serializable {

    @Serial
    private static final long serialVersionUID = -1432922056537896029L;

    /**
     * Destination column name.
     */
    private final String destCol;
    /**
     * Type of the column.
     */
    private final int type;

    /**
     * Value indicating unknown column type.
     */
    public static final int UNKNOWN_TYPE = 0;

    /**
     * Creates new column with given destination name.
     *
     * @param destCol Column alias.
     */
    public Column(String destCol) {
        this.destCol = destCol;
        // This constructor always sets the type to UNKNOWN_TYPE (0); use the all-args constructor
        // or builder to set a real type.
        this.type = UNKNOWN_TYPE;
    }

    /**
     * Returns SQL statement for this column, which is the destination column enclosed by quotes.
     *
     * @param provider Provider for the current database type.
     * @return SQL statement.
     */
    public String toSql(final DatabaseProvider provider) {
        // Subclasses call this through super.toSql to append the quoted destination name as an
        // alias after their own source expression.
        return provider.quote(getDestCol());
    }

}
