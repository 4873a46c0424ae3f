package com.solrevex.extension.parquet.util.impl;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetDataUtil;
import com.solrevex.extension.parquet.util.ParquetRecord;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.Type;

/**
 * Creates a {@link Table} which contains the data, which is read from the parquet file.
 *
 */
public class DefaultParquetDataAdapter implements ParquetDataAdapter {

	/**
	 * Builds one column per field in schema order, each with one entry per record; an empty list
	 * yields typed but empty columns.
	 */
	@Override
	public Table buildTable(Context ctx, List<ParquetRecord> records, Type[] fieldTypes) {
		final int size = records.size();
		final TableBuilder builder = Builders.newTableBuilder(size);
		for (int col = 0; col < fieldTypes.length; col++) {
			String fieldName = fieldTypes[col].getName();
			// The column position passed on must equal the field's index inside each SimpleGroup.
			builder.add(fieldName, getColumn(records, fieldTypes[col], col));
		}
		return builder.build(ctx);
	}

	@Override
	public TableMetaData buildTableMetaData(Type[] fieldTypes, long maxRows) {
		final TableMetaDataBuilder builder = new TableMetaDataBuilder((int) maxRows);
		for (Type field : fieldTypes) {
			builder.add(field.getName(), new ColumnInfoBuilder(mapType(field)).build());
		}
		return builder.build();
	}

	/**
	 * This creates a {@link ColumnType} from the parquet data-type.
	 *
	 * @param type
	 *            {@link Type} from Parquet
	 * @return {@link ColumnType} SolreVex data-type
	 */
	private ColumnType<?> mapType(Type type) {
		// The annotation (original type) wins over the physical type; for example, an INT32
		// annotated as DATE maps to DATETIME, not integer. Keep these cases in step with
		// getColumn.
		final OriginalType originalType = type.getOriginalType();

		if (originalType != null) {
			switch (originalType) {
				case UTF8:
					return ColumnType.NOMINAL;
				case INT_8:
				case INT_16:
				case INT_32:
				case UINT_8:
				case UINT_16:
				case UINT_32:
					// Values of up to 32 bits fit exactly in the 53-bit integer column.
					return ColumnType.INTEGER_53_BIT;
				case INT_64:
				case UINT_64:
					// 64-bit integers are stored as real values
					return ColumnType.REAL;
				case TIME_MILLIS:
				case TIME_MICROS:
					return ColumnType.TIME;
				case TIMESTAMP_MILLIS:
				case TIMESTAMP_MICROS:
				case DATE:
					return ColumnType.DATETIME;
				default:
					// Annotations not listed here throw, so metadata falls back to generic and
					// read() fails with a wrapped error.
					throw new IllegalArgumentException("Unsupported data-type: " + originalType);
			}
		} else if (type.isPrimitive()) {
			switch (type.asPrimitiveType().getPrimitiveTypeName()) {
				case INT32:
					return ColumnType.INTEGER_53_BIT;
				case INT64:
				case FLOAT:
				case DOUBLE:
					return ColumnType.REAL;
				case INT96:
					// INT96 holds a Julian day plus nanos of day and is decoded as a timestamp.
					return ColumnType.DATETIME;
				case BOOLEAN:
					// booleans are stored as nominal values
					return ColumnType.NOMINAL;
				default:
					throw new IllegalArgumentException("Unsupported data-type: " + type.asPrimitiveType());
			}
		}else {
			// Group (non-primitive) fields without an annotation are not supported.
			throw new IllegalArgumentException("Unsupported data-type: " + type);
		}
	}

	/**
	 * Returns a {@link Column} with data from the given records.
	 * 
	 * @param rows
	 *            {@link List} of {@link ParquetRecord}s
	 * @param fieldType
	 *            type Type from Parquet
	 * @param fieldIdx
	 *            index where of field where the value will be extracted
	 * @return {@link Column}
	 */
	private Column getColumn(List<ParquetRecord> rows, Type fieldType, int fieldIdx) {
		// Must produce the same column kind as mapType for each field, or metadata and data
		// disagree.
		OriginalType originalType = fieldType.getOriginalType();
		if (originalType != null) {
			switch (originalType) {
				case UTF8:
					return getTextBuffer(rows, fieldIdx).toColumn();
				case INT_8:
				case INT_16:
				case INT_32:
				case UINT_8:
				case UINT_16:
				case UINT_32:
					return getIntBuffer(rows, fieldIdx).toColumn();
				case INT_64:
				case UINT_64:
					// Longs become doubles; magnitudes above 2^53 lose precision.
					return getLongBuffer(rows, fieldIdx).toColumn();
				case TIME_MILLIS:
					return getMilliTimeBuffer(rows, fieldIdx).toColumn();
				case TIME_MICROS:
					return getMicroTimeBuffer(rows, fieldIdx).toColumn();
				case TIMESTAMP_MILLIS:
					return getMilliDateTimeBuffer(rows, fieldIdx).toColumn();
				case TIMESTAMP_MICROS:
					return getMicroDateTimeBuffer(rows, fieldIdx).toColumn();
				case DATE:
					return getDayDateTimeBuffer(rows, fieldIdx).toColumn();
				default:
					throw new IllegalArgumentException("Unsupported data-type: " + originalType);
			}

		} else if (fieldType.isPrimitive()) {
			switch (fieldType.asPrimitiveType().getPrimitiveTypeName()) {
				case INT32:
					return getIntBuffer(rows, fieldIdx).toColumn();
				case INT64:
					return getLongBuffer(rows, fieldIdx).toColumn();
				case FLOAT:
					return getFloatBuffer(rows, fieldIdx).toColumn();
				case DOUBLE:
					return getDoubleBuffer(rows, fieldIdx).toColumn();
				case BOOLEAN:
					return getBooleanBuffer(rows, fieldIdx).toColumn();
				case INT96:
					return getINT96DateTimeBuffer(rows, fieldIdx).toColumn();
				default:
					throw new IllegalArgumentException("Unsupported data-type: " + fieldType.asPrimitiveType());
			}
		} else {
			throw new IllegalArgumentException("Unsupported data-type: " + fieldType);
		}
	}

	/**
	 * This extracts an {@link NumericBuffer} of {@code Integer53Bit} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NumericBuffer}
	 */
	private NumericBuffer getIntBuffer(List<ParquetRecord> records, int fieldIdx) {
		int length = records.size();
		// Missing values are stored as NaN, the numeric missing value.
		final NumericBuffer buffer = Buffers.integer53BitBuffer(length);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			// A field with no value in this row (repetition count 0) becomes a missing value;
			// repeated fields contribute only their first value.
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				buffer.set(i, Double.NaN);
			} else {
				// UINT_32 values are read as unsigned, so values above 2^31 - 1 stay positive.
				int value = group.getInteger(fieldIdx, 0);
				buffer.set(i, group.getType().getType(fieldIdx).getOriginalType() == OriginalType.UINT_32
						? (double) Integer.toUnsignedLong(value) : (double) value);
			}
		}

		return buffer;
	}

	/**
	 * This extracts an {@link NumericBuffer} of {@code Real} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NumericBuffer}
	 */
	private NumericBuffer getDoubleBuffer(List<ParquetRecord> records, int fieldIdx) {
		return getRealBuffer(records, fieldIdx, (g, i) -> g.getDouble(i.intValue(), 0));
	}

	/**
	 * This extracts an {@link NumericBuffer} of {@code Real} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NumericBuffer}
	 */
	private NumericBuffer getFloatBuffer(List<ParquetRecord> records, int fieldIdx) {
		return getRealBuffer(records, fieldIdx, (g, i) -> (double) g.getFloat(i.intValue(), 0));
	}

	/**
	 * This extracts an {@link NumericBuffer} of {@code Real} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NumericBuffer}
	 */
	private NumericBuffer getLongBuffer(List<ParquetRecord> records, int fieldIdx) {
		// UINT_64 values are read as unsigned, so values above 2^63 - 1 stay positive.
		return getRealBuffer(records, fieldIdx, (g, i) -> g.getType().getType(i).getOriginalType() == OriginalType.UINT_64
				? Double.parseDouble(Long.toUnsignedString(g.getLong(i.intValue(), 0))) : (double) g.getLong(i.intValue(), 0));
	}

	/**
	 * This extracts an {@link NumericBuffer} of {@code Real} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NumericBuffer}
	 */
	private NumericBuffer getRealBuffer(List<ParquetRecord> records, int fieldIdx,
			BiFunction<SimpleGroup, Integer, Double> extractor) {
		final int length = records.size();
		final NumericBuffer buffer = Buffers.realBuffer(length);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				buffer.set(i, Double.NaN);
			} else {
				// The extractor receives the field index, not the row index.
				buffer.set(i, extractor.apply(group, fieldIdx));
			}
		}

		return buffer;
	}

	/**
	 * This extracts an {@link NominalBuffer} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NominalBuffer}
	 */
	private NominalBuffer getTextBuffer(List<ParquetRecord> records, int fieldIdx) {
		// Reads through getValueToString; the lambda ignores its arguments and uses the captured
		// field index.
		return getTextBuffer(records, fieldIdx, (g, i) -> g.getValueToString(fieldIdx, 0));
	}

	/**
	 * This extracts an {@link NominalBuffer} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NominalBuffer}
	 */
	private NominalBuffer getTextBuffer(List<ParquetRecord> records, int fieldIdx,
			BiFunction<SimpleGroup, Integer, String> extractor) {
		final int length = records.size();
		final NominalBuffer buffer = Buffers.nominalBuffer(length);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				// Missing fields become null, the nominal missing value.
				buffer.set(i, null);
			} else {
				buffer.set(i, extractor.apply(group, fieldIdx));
			}
		}

		return buffer;
	}

	/**
	 * This extracts an {@link NominalBuffer} from {@code List<ParquetRecord>}
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link NominalBuffer}
	 */
	private NominalBuffer getBooleanBuffer(List<ParquetRecord> records, int fieldIdx) {
		final int length = records.size();
		// Sized for the two categories "true" and "false" written below.
		final NominalBuffer buffer = Buffers.nominalBuffer(length, 2);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				buffer.set(i, null);
			} else {
				// Booleans are stored as the text "true" or "false".
				buffer.set(i, Boolean.toString(group.getBoolean(fieldIdx, 0)));
			}
		}

		return buffer;
	}

	/**
	 * This extracts an {@link DateTimeBuffer} from {@code List<ParquetRecord>}. We also assume that
	 * the date is in UTC.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link DateTimeBuffer}
	 */
	private DateTimeBuffer getMilliDateTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// The value is milliseconds since the Unix epoch, read as UTC.
		return getDateTimeBuffer(records, fieldIdx, (g, i) -> Instant.ofEpochMilli(g.getLong(fieldIdx, 0)));
	}

	/**
	 * This extracts an {@link DateTimeBuffer} from {@code List<ParquetRecord>}. We also assume that
	 * the date is in UTC.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link DateTimeBuffer}
	 */
	private DateTimeBuffer getMicroDateTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// Microseconds are divided down to milliseconds, truncating toward zero: 1_500_999 µs
		// becomes 1_500 ms.
		return getDateTimeBuffer(records, fieldIdx, (g, i) -> Instant.ofEpochMilli(g.getLong(fieldIdx, 0) / 1000));
	}

	/**
	 * This extracts an {@link DateTimeBuffer} from {@code List<ParquetRecord>}. We also assume that
	 * the date is in UTC.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link DateTimeBuffer}
	 */
	private DateTimeBuffer getDayDateTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// The value counts days since the Unix epoch; day 1 becomes midnight UTC, 86_400_000 ms
		// after the epoch.
		return getDateTimeBuffer(records, fieldIdx,
				(g, i) -> LocalDate.ofEpochDay(g.getInteger(fieldIdx, 0)).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	/**
	 * This extracts an {@link DateTimeBuffer} from {@code List<ParquetRecord>}. We also assume that
	 * the date is in UTC.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link DateTimeBuffer}
	 */
	private DateTimeBuffer getINT96DateTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// Decoding drops sub-millisecond nanos; see ParquetDataUtil.
		return getDateTimeBuffer(records, fieldIdx,
				(g, i) -> Instant.ofEpochMilli(ParquetDataUtil.getTimestampFromInt96(g.getInt96(fieldIdx, 0))));
	}

	/**
	 * This extracts an {@link DateTimeBuffer} from {@code List<ParquetRecord>}. We also assume that
	 * the date is in UTC.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link DateTimeBuffer}
	 */
	private DateTimeBuffer getDateTimeBuffer(List<ParquetRecord> records, int fieldIdx,
			BiFunction<SimpleGroup, Integer, Instant> extractor) {
		final int length = records.size();
		final DateTimeBuffer buffer = Buffers.dateTimeBuffer(length, true);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				buffer.set(i, null);
			} else {
				// The extractor gets the row index here; the date-time lambdas above ignore it and
				// use their captured field index.
				buffer.set(i, extractor.apply(group, i));
			}
		}

		return buffer;
	}

	/**
	 * This extracts an {@link TimeBuffer} from {@code List<ParquetRecord>}.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link TimeBuffer}
	 */
	private TimeBuffer getMicroTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// Microseconds of day times 1000 give nanos: 3_600_000_000 µs (one hour) becomes
		// 3_600_000_000_000 ns.
		return getTimeBuffer(records, fieldIdx, (g, i) -> LocalTime.ofNanoOfDay(g.getLong(fieldIdx, 0) * 1000));
	}

	/**
	 * This extracts an {@link TimeBuffer} from {@code List<ParquetRecord>}.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link TimeBuffer}
	 */
	private TimeBuffer getMilliTimeBuffer(List<ParquetRecord> records, int fieldIdx) {
		// The long literals force 64-bit math; in int arithmetic, any time above 2_147 ms would
		// overflow.
		return getTimeBuffer(records, fieldIdx, (g, i) -> LocalTime.ofNanoOfDay(g.getInteger(fieldIdx, 0) * 1000L * 1000L));
	}

	/**
	 * This extracts an {@link TimeBuffer} from {@code List<ParquetRecord>}.
	 * 
	 * @param records
	 *            List of {@link ParquetRecord}
	 * @param fieldIdx
	 *            index of column where value gets extracted
	 * @return {@link TimeBuffer}
	 */
	private TimeBuffer getTimeBuffer(List<ParquetRecord> records, int fieldIdx,
			BiFunction<SimpleGroup, Integer, LocalTime> extractor) {
		final int length = records.size();
		final TimeBuffer buffer = Buffers.timeBuffer(length);

		for (int i = 0; i < length; i++) {
			SimpleGroup group = records.get(i).getData();
			if (group.getFieldRepetitionCount(fieldIdx) == 0) {
				buffer.set(i, null);
			} else {
				buffer.set(i, extractor.apply(group, fieldIdx));
			}
		}

		return buffer;
	}

}
