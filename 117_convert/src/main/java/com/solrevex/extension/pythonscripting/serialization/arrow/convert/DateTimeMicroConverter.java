/*
 * Reads Arrow timestamp vectors with microsecond unit, with or without a time zone, into a
 * datetime column. It splits each value into whole seconds and a nanosecond remainder. Writing is
 * never selected, because canWrite is false; writeBatch throws if called directly.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class DateTimeMicroConverter implements Converter {

	/**
	 * MICRO is microseconds per second; MICRO_TO_NANO scales a microsecond remainder to
	 * nanoseconds.
	 */
	private static final long MICRO = 1_000_000L;
	private static final long MICRO_TO_NANO = 1_000L;

	@Override
	public boolean canRead(Field field) {
		ArrowType type = field.getFieldType().getType();
		// Any Timestamp type qualifies as long as its unit is MICROSECOND; the time zone is not
		// checked.
		if (type instanceof ArrowType.Timestamp timestampType) {
			return timestampType.getUnit() == TimeUnit.MICROSECOND;
		}
		return false;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// Always false, so Converters never picks this class for writing datetime columns.
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		// The second argument is true here, as in DateTimeNanoConverter, and false in
		// DateTimeSecConverter, which stores whole seconds.
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(vec.getValueCount(), true);
		String fieldName = vec.getField().getName();
		if (vec instanceof TimeStampMicroVector vector) {
			for (int i = 0; i < vector.getValueCount(); i++) {
				if (!vector.isNull(i)) {
					long micros = vector.get(i);
					// floor division keeps the nano adjustment non-negative for dates before 1970
					long epochSeconds = Math.floorDiv(micros, MICRO);
					// Example: micros = -1_500_000 gives floorDiv = -2 and floorMod = 500_000, so
					// nanos = 500_000_000, that is -2 s + 0.5 s = -1.5 s. The remainder is below
					// 10^9, so the int cast fits.
					int nanoAdjustment = (int) (Math.floorMod(micros, MICRO) * MICRO_TO_NANO);
					dateTimeBuffer.set(i, epochSeconds, nanoAdjustment);
				} else {
					// Arrow nulls become missing datetime entries.
					dateTimeBuffer.set(i, null);
				}
			}
		} else if (vec instanceof TimeStampMicroTZVector tzVector) {
			for (int i = 0; i < tzVector.getValueCount(); i++) {
				if (!tzVector.isNull(i)) {
					// Same split as the zone-less branch; the vector's time zone plays no part in
					// the stored instant.
					long micros = tzVector.get(i);
					long epochSeconds = Math.floorDiv(micros, MICRO);
					int nanoAdjustment = (int) (Math.floorMod(micros, MICRO) * MICRO_TO_NANO);
					dateTimeBuffer.set(i, epochSeconds, nanoAdjustment);
				} else {
					dateTimeBuffer.set(i, null);
				}
			}
		} else {
			// Reached when canRead accepted the field but the vector is neither micro timestamp
			// class.
			throw new IllegalArgumentException("Unsupported vector type: " + vec.getClass().getName());
		}
		// The column is added under the Arrow field's name, after every row has been filled.
		tableBuilder.add(fieldName, dateTimeBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		// On purpose no implementation.
		// We prefer dateTimeNanos or dateTimeSec conversions.
		throw new UnsupportedOperationException(
				this.getClass().getName() + " does not support write operations; use DateTimeNanoConverter or " +
				"DateTimeSecConverter for writing.");
	}

}
