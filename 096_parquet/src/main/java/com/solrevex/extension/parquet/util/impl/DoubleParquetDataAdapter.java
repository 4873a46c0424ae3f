/*
 * Turns Parquet records into an example set whose every cell is a double. buildAttributes picks a
 * value type for each schema field with mapType and creates one attribute per field in schema
 * order. buildExampleSet rebuilds those attributes and fills one data row per record. For each
 * cell, getData reads the first value of the field and routes it by largely the same type rules as
 * mapType: numeric values go through doubleValue, strings and booleans become indices in the
 * attribute's nominal mapping, and absent or unsupported values become NaN.
 */
package com.solrevex.extension.parquet.util.impl;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetDataUtil;
import com.solrevex.extension.parquet.util.ParquetRecord;
import com.solrevex.tools.Ontology;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.Type;

/**
 * Default class to convert parquet into SolreVex by converting all data into double values.
 * Nominal values get indexed, dates and timestamps are read as numeric values.
 */
public class DoubleParquetDataAdapter implements ParquetDataAdapter {

    @Override
    public ExampleSet buildExampleSet(final List<ParquetRecord> records, final Type[] fieldTypes,
                                      final DataRowFactory rowFactory) {
        final int cols = fieldTypes.length;
        // Attributes are created here from fieldTypes, so the column order of every row must match
        // the schema order the reader reported.
        final Attribute[] attributes = buildAttributes(fieldTypes);
        final ExampleSetBuilder builder = ExampleSets.from(attributes);
        for (final ParquetRecord record : records) {
            // record.getData supplies the SimpleGroup whose field indices line up with fieldTypes
            // and attributes.
            builder.addDataRow(buildDataRow(rowFactory, record.getData(), attributes, fieldTypes, cols));
        }
        return builder.build();
    }

    @Override
    public Attribute[] buildAttributes(final Type[] fieldTypes) {
        final int cols = fieldTypes.length;
        final Attribute[] attributes = new Attribute[cols];
        for (int i = 0; i < cols; i++) {
            final Type fieldType = fieldTypes[i];
            // For example, an INT32 field maps to INTEGER, a BINARY field to NOMINAL, and an INT32
            // field with DECIMAL original type to REAL.
            final int rmType = mapType(fieldType);
            attributes[i] = AttributeFactory.createAttribute(fieldType.getName(), rmType);
        }
        return attributes;
    }

    private DataRow buildDataRow(final DataRowFactory factory, final SimpleGroup group,
                                 final Attribute[] attributes, final Type[] fieldTypes, final int cols) {
        // The row has one slot per column; every column is set below, with NaN for missing values.
        final DataRow dataRow = factory.create(cols);
        for (int colIndex = 0; colIndex < cols; colIndex++) {
            final Attribute attribute = attributes[colIndex];
            final Type fieldType = fieldTypes[colIndex];
            final double data = getData(group, fieldType, attribute, colIndex);
            dataRow.set(attribute, data);
        }
        return dataRow;
    }

    /**
     * Primitive fields map by physical type, except decimals, and group fields by original type. Anything unlisted
     * falls back to ATTRIBUTE_VALUE.
     */
    private int mapType(final Type type) {
        if (type.isPrimitive()) {
            // Decimal is checked before the physical type, so an INT32 or BINARY decimal becomes
            // REAL instead of INTEGER or NOMINAL.
            if (type.getOriginalType() == OriginalType.DECIMAL) {
                return Ontology.REAL;
            }
            switch (type.asPrimitiveType().getPrimitiveTypeName()) {
                case BOOLEAN:
                    return Ontology.BINOMINAL;
                case INT32:
                    return Ontology.INTEGER;
                case INT64:
                // INT96 is REAL because getData turns it into a timestamp number through
                // ParquetDataUtil.
                case INT96:
                case FLOAT:
                case DOUBLE:
                    return Ontology.REAL;
                case BINARY:
                case FIXED_LEN_BYTE_ARRAY:
                    return Ontology.NOMINAL;
                default:
                    return Ontology.ATTRIBUTE_VALUE;
            }
        } else if (type.getOriginalType() == null) {
            return Ontology.ATTRIBUTE_VALUE;
        } else {
            switch (type.getOriginalType()) {
                case MAP:
                case MAP_KEY_VALUE:
                case LIST:
                case UTF8:
                case ENUM:
                case JSON:
                case BSON:
                case INTERVAL:
                    return Ontology.NOMINAL;
                case DATE:
                    return Ontology.DATE;
                case INT_8:
                case INT_16:
                case INT_32:
                case UINT_8:
                case UINT_16:
                case UINT_32:
                    return Ontology.INTEGER;
                case INT_64:
                case UINT_64:
                    return Ontology.REAL;
                case TIMESTAMP_MILLIS:
                case TIMESTAMP_MICROS:
                    return Ontology.DATE_TIME;
                case TIME_MILLIS:
                case TIME_MICROS:
                    return Ontology.TIME;
                // A non-primitive DECIMAL maps to NUMERICAL, unlike the primitive case above,
                // which gives REAL.
                case DECIMAL:
                    return Ontology.NUMERICAL;
                default:
                    return Ontology.ATTRIBUTE_VALUE;
            }
        }
    }

    private double getData(final SimpleGroup group, final Type fieldType,
                           final Attribute attribute, final int index) {
        // An absent optional value becomes NaN, which is SolreVex's missing value. Only the
        // first repetition (index 0) of any field is read.
        if (group.getFieldRepetitionCount(index) == 0) {
            return Double.NaN;
        }
        if (fieldType.isPrimitive()) {
            // Decimals are handled first, matching mapType, so the unscaled integer is rescaled
            // instead of read as a plain number.
            if (fieldType.getOriginalType() == OriginalType.DECIMAL) {
                return getDecimal(group, fieldType, index);
            }
            switch (fieldType.asPrimitiveType().getPrimitiveTypeName()) {
                case BOOLEAN:
                    // The boolean becomes the string true or false and is stored as its index in
                    // the attribute's mapping.
                    return checkNominal(attribute, group.getBoolean(index, 0));
                case INT32:
                    return checkNumerical(group.getInteger(index, 0));
                case INT64:
                    return checkNumerical(group.getLong(index, 0));
                case INT96:
                    return checkNumerical(ParquetDataUtil.getTimestampFromInt96(group.getInt96(index, 0)));
                case FLOAT:
                    return checkNumerical(group.getFloat(index, 0));
                case DOUBLE:
                    return checkNumerical(group.getDouble(index, 0));
                case BINARY:
                case FIXED_LEN_BYTE_ARRAY:
                    // The bytes are decoded as UTF-8 text, also for fixed-length arrays, and the
                    // text is indexed in the mapping.
                    return checkNominal(attribute, group.getBinary(index, 0).toStringUsingUTF8());
                default:
                    return Double.NaN;
            }
        } else if (fieldType.getOriginalType() == null) {
            // A group without an original type has no reading rule and yields a missing value,
            // matching ATTRIBUTE_VALUE in mapType.
            return Double.NaN;
        } else {
            switch (fieldType.getOriginalType()) {
                case MAP:
                case MAP_KEY_VALUE:
                case LIST:
                case UTF8:
                case ENUM:
                case JSON:
                case BSON:
                case INTERVAL:
                    return checkNominal(attribute, group.getValueToString(index, 0));
                case DATE:
                case INT_64:
                case UINT_64:
                case TIMESTAMP_MILLIS:
                case TIMESTAMP_MICROS:
                case TIME_MILLIS:
                case TIME_MICROS:
                    // Dates, times and timestamps are stored as the long read from the group, with
                    // no unit conversion.
                    return checkNumerical(group.getLong(index, 0));
                case UINT_8:
                case UINT_16:
                case UINT_32:
                case INT_8:
                case INT_16:
                case INT_32:
                    return checkNumerical(group.getInteger(index, 0));
                case DECIMAL:
                    return checkNumerical(group.getDouble(index, 0));
                default:
                    return Double.NaN;
            }
        }
    }

    private double getDecimal(final SimpleGroup group, final Type fieldType, final int index) {
        // The scale comes from the schema's decimal metadata; the unscaled value is read according
        // to the physical type.
        final int scale = fieldType.asPrimitiveType().getDecimalMetadata().getScale();
        final BigInteger unscaled;
        switch (fieldType.asPrimitiveType().getPrimitiveTypeName()) {
            case INT32:
                unscaled = BigInteger.valueOf(group.getInteger(index, 0));
                break;
            case INT64:
                unscaled = BigInteger.valueOf(group.getLong(index, 0));
                break;
            default:
                // BINARY and FIXED_LEN_BYTE_ARRAY decimals hold a big-endian two's-complement
                // integer, which this BigInteger constructor reads directly; for example, bytes
                // 0x01 0x00 give 256, and scale 1 turns that into 25.6.
                unscaled = new BigInteger(group.getBinary(index, 0).getBytes());
        }
        // Example: an INT32 unscaled value of 12345 with scale 2 gives BigDecimal 123.45 and the
        // double 123.45; doubleValue may round values with more than about 15 significant digits.
        return new BigDecimal(unscaled, scale).doubleValue();
    }

    private double checkNumerical(final Number number) {
        if (number == null) {
            return Double.NaN;
        }
        // Longs beyond 2^53 lose precision in doubleValue.
        return number.doubleValue();
    }

    private double checkNominal(final Attribute attribute, final Object valueString) {
        if (valueString == null) {
            return Double.NaN;
        }
        // The returned index, widened to double, is what the data row stores for a nominal cell.
        return attribute.getMapping().mapString(valueString.toString());
    }

}
