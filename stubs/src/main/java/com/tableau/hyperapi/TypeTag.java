// Stand-in for com.tableau.hyperapi, which no registry serves: the SQL types of a column.
package com.tableau.hyperapi;

public enum TypeTag {
    UNSUPPORTED, BOOL, BIG_INT, SMALL_INT, INT, NUMERIC, DOUBLE, OID, BYTES, TEXT, VARCHAR, CHAR, JSON, DATE, INTERVAL,
    TIME, TIMESTAMP, TIMESTAMP_TZ, GEOGRAPHY
}
