/*
 * Converts Arrow second-unit timestamp vectors to seconds-only datetime columns and back. Values
 * pass through as whole epoch seconds with no scaling in either direction. Writing is chosen only
 * for datetime columns without sub-second precision, so this class and DateTimeNanoConverter split
 * DATETIME columns between them.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.time.Instant;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecTZVector;
import org.apache.arrow.vector.TimeStampSecVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class DateTimeSecConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		ArrowType arrowType = field.getFieldType().getType();
		if (arrowType instanceof ArrowType.Timestamp timestampType) {
			// Accepts any Timestamp type whose unit is SECOND, with or without a time zone.
			return timestampType.getUnit() == TimeUnit.SECOND;
		}
		return false;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// The cast is reached only for DATETIME columns. This is the exact complement of
		// DateTimeNanoConverter.canWrite, so each datetime column matches one of the two.
		return ColumnType.DATETIME.equals(col.type()) && !((DateTimeColumn) col).hasSubSecondPrecision();
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		// The false flag matches the whole-second values stored below.
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(vec.getValueCount(), false);
		String fieldName = vec.getField().getName();
		if (vec instanceof TimeStampSecVector vector) {
			for (int i = 0; i < vector.getValueCount(); i++) {
				if (!vector.isNull(i)) {
					// The Arrow long is already epoch seconds and is stored unchanged.
					dateTimeBuffer.set(i, vector.get(i));
				} else {
					dateTimeBuffer.set(i, null);
				}
			}
			tableBuilder.add(fieldName, dateTimeBuffer.toColumn());
		} else if (vec instanceof TimeStampSecTZVector tzVector) {
			for (int i = 0; i < tzVector.getValueCount(); i++) {
				if (!tzVector.isNull(i)) {
					dateTimeBuffer.set(i, tzVector.get(i));
				} else {
					dateTimeBuffer.set(i, null);
				}
			}
			tableBuilder.add(fieldName, dateTimeBuffer.toColumn());
		} else {
			throw new IllegalArgumentException("Unsupported vector type: " + vec.getClass().getName());
		}
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		// Assumes a TimeStampSecTZVector target; a zone-less vector would fail this cast.
		TimeStampSecTZVector vector = (TimeStampSecTZVector) vec;
		ObjectReader<Instant> reader = Readers.objectReader(col, Instant.class);
		// This works for partial columns as well
		reader.setPosition(offset - 1);
		for (int i = 0; i < nRows; i++) {
			// Read the Instant value from the DateTime column
			Instant rawValue = reader.read();
			// Convert the Instant to the correct format for the vector
			if (rawValue != null) {
				// Any nanosecond part of the Instant is dropped; canWrite sends only columns
				// without sub-second precision here.
				long timestampValue = rawValue.getEpochSecond();
				// Set the value in the vector at the given index i, set the nullable flag to 1
				vector.set(i, 1, timestampValue);
			} else {
				vector.setNull(i);
			}
		}
	}

}
