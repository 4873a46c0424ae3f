package com.solrevex.extension.streaming.raap.bridge;

import com.solrevex.extension.streaming.raap.data.DataType;

/**
 * Converter
 *
 */
public class DataTypeConverter {

    /**
     * SolreVex value types
     */
    private static final int POLYNOMINAL = 7;
    private static final int BINOMINAL = 6;
    private static final int STRING = 5;
    private static final int REAL = 4;
    private static final int INTEGER = 3;
    private static final int NUMERICAL = 2;
    private static final int NOMINAL = 1;

    /**
     * Convert SolreVex value type ID to data type.
     * @param ontology a SolreVex value type ID
     * @return a data type
     * @throws TypeConversionException if the type is not known
     */
    public static DataType getDataType(int ontology) throws TypeConversionException {
        // Each ID from 1 to 7 maps to the DataType of the same name. Any other int, including 0
        // and negatives, throws.
        switch (ontology) {
            case NOMINAL:
                return DataType.NOMINAL;
            case NUMERICAL:
                return DataType.NUMERICAL;
            case INTEGER:
                return DataType.INTEGER;
            case REAL:
                return DataType.REAL;
            case STRING:
                return DataType.STRING;
            case BINOMINAL:
                return DataType.BINOMINAL;
            case POLYNOMINAL:
                return DataType.POLYNOMINAL;
            default:
                throw new TypeConversionException(String.format("The ontology '%d' is not supported.", ontology));
        }
    }

    /**
     * Convert a data type to SolreVex's value type id
     * @param type a data type
     * @return a SolreVex value type ID
     * @throws TypeConversionException if the type is not known
     */
    public static int getOntology(DataType type) throws TypeConversionException {
        // This must stay the exact inverse of getDataType. A null type makes the switch throw
        // NullPointerException, not TypeConversionException.
        switch (type) {
            case NOMINAL:
                return NOMINAL;
            case NUMERICAL:
                return NUMERICAL;
            case BINOMINAL:
                return BINOMINAL;
            case POLYNOMINAL:
                return POLYNOMINAL;
            case STRING:
                return STRING;
            case REAL:
                return REAL;
            case INTEGER:
                return INTEGER;
            default:
                // Reached only by DataType constants not listed above.
                throw new TypeConversionException(String.format("The type '%s' is not supported.", type));
        }
    }

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private DataTypeConverter() {
    }
}
