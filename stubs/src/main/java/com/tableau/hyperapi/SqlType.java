// Stand-in for com.tableau.hyperapi, which no registry serves: a column's SQL type (numeric types carry precision and scale).
package com.tableau.hyperapi;

import java.util.OptionalInt;

public final class SqlType {

    private final TypeTag tag;
    private final OptionalInt precision;
    private final OptionalInt scale;

    SqlType(TypeTag tag, OptionalInt precision, OptionalInt scale) {
        this.tag = tag;
        this.precision = precision;
        this.scale = scale;
    }

    private static SqlType of(TypeTag tag) {
        return new SqlType(tag, OptionalInt.empty(), OptionalInt.empty());
    }

    public static SqlType doublePrecision() {
        return of(TypeTag.DOUBLE);
    }

    public static SqlType bigInt() {
        return of(TypeTag.BIG_INT);
    }

    public static SqlType timestamp() {
        return of(TypeTag.TIMESTAMP);
    }

    public static SqlType time() {
        return of(TypeTag.TIME);
    }

    public static SqlType text() {
        return of(TypeTag.TEXT);
    }

    public TypeTag getTag() {
        return tag;
    }

    public OptionalInt getPrecision() {
        return precision;
    }

    public OptionalInt getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return tag + (precision.isPresent() ? "(" + precision.getAsInt() + "," + scale.orElse(0) + ")" : "");
    }
}
