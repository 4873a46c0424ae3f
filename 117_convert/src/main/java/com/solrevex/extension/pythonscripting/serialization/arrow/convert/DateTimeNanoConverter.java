/*
 * Converts Arrow nanosecond timestamp vectors to datetime columns and back. On read, each long of
 * nanoseconds since the epoch is split into seconds and a non-negative nanosecond part. On write,
 * each Instant is recombined into one long of nanoseconds. Only datetime columns with sub-second
 * precision are written here; the others go to DateTimeSecConverter.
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
import org.apache.arrow.vector.TimeStampNanoTZVector;
import org.apache.arrow.vector.TimeStampNanoVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class DateTimeNanoConverter implements Converter {

	/**
	 * Nanoseconds per second, used both to split and to recombine values.
	 */
	private static final long NANO = 1_000_000_000L;

	@Override
	public boolean canRead(Field field) {
		ArrowType type = field.getFieldType().getType();
		if (type instanceof ArrowType.Timestamp timestampType) {
			return timestampType.getUnit() == TimeUnit.NANOSECOND;
		}
		return false;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// The && short-circuits, so the DateTimeColumn cast runs only after the type is confirmed
		// as DATETIME. Its precision test is the negation of the one in DateTimeSecConverter.
		return ColumnType.DATETIME.equals(col.type()) && ((DateTimeColumn) col).hasSubSecondPrecision();
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(vec.getValueCount(), true);
		String fieldName = vec.getField().getName();
		if (vec instanceof TimeStampNanoVector vector) {
			for (int i = 0; i < vector.getValueCount(); i++) {
				if (!vector.isNull(i)) {
					long dateTimeElement = vector.get(i);
					// The epoch value 0 is stored through the single-argument set instead of the
					// seconds/nanos pair.
					if (dateTimeElement == 0L) {
						dateTimeBuffer.set(i, 0L);
					} else {
						// floor division keeps the nano adjustment non-negative for dates before 1970
						dateTimeBuffer.set(i, Math.floorDiv(dateTimeElement, NANO),
								(int) Math.floorMod(dateTimeElement, NANO));
					}
				} else {
					dateTimeBuffer.set(i, null);
				}
			}
			tableBuilder.add(fieldName, dateTimeBuffer.toColumn());

		} else if (vec instanceof TimeStampNanoTZVector tzVector) {
			for (int i = 0; i < tzVector.getValueCount(); i++) {
				if (!tzVector.isNull(i)) {
					long dateTimeElement = tzVector.get(i);
					if (dateTimeElement == 0L) {
						dateTimeBuffer.set(i, 0L);
					} else {
						dateTimeBuffer.set(i, Math.floorDiv(dateTimeElement, NANO),
								(int) Math.floorMod(dateTimeElement, NANO));
					}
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
		// Assumes the target vector is a TimeStampNanoTZVector; any other vector class raises
		// ClassCastException.
		TimeStampNanoTZVector vector = (TimeStampNanoTZVector) vec;
		ObjectReader<Instant> reader = Readers.objectReader(col, Instant.class);
		// This works for partial columns as well
		reader.setPosition(offset - 1);
		for (int i = 0; i < nRows; i++) {
			// Read the Instant value from the DateTime column
			Instant rawValue = reader.read();
			// Convert the Instant to the correct format for the vector
			if (rawValue != null) {
				// Example: epochSecond 2 with nano 5 gives 2 * 1_000_000_000 + 5 = 2_000_000_005.
				long timestampValue = rawValue.getEpochSecond() * NANO + rawValue.getNano();
				// Set the value in the vector at the given index i, set the nullable flag to 1
				vector.set(i, 1, timestampValue);
			} else {
				vector.setNull(i);
			}
		}
	}

}
