/*
 * Translates a Belt column type id into the Tableau Hyper SqlType used for that column when
 * defining a table, matching the values BeltUtil writes: REAL to double precision, INTEGER_53_BIT
 * to bigint, DATE_TIME to timestamp, TIME to time, NOMINAL and TEXT to text.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.belt.column.Column;
import com.tableau.hyperapi.SqlType;

import java.io.IOException;

public class Mapping {

    public static SqlType getTableauSqlType(Column.TypeId name) throws IOException {
        SqlType tableauType;
        switch(name) {
            case REAL:
                tableauType = SqlType.doublePrecision();
                break;
            case INTEGER_53_BIT:
                tableauType = SqlType.bigInt();
                break;
            case DATE_TIME:
                tableauType = SqlType.timestamp();
                break;
            case TIME:
                tableauType = SqlType.time();
                break;
            case NOMINAL:
            case TEXT:
                tableauType = SqlType.text();
                break;
            // Any other type id fails with an IOException whose message is the key
            // "tableau.invalidDataType", not readable text.
            default:
                throw new IOException("tableau.invalidDataType");
        }

        return tableauType;
    }
}
