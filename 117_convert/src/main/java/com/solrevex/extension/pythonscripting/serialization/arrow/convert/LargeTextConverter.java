/*
 * Reads Arrow large UTF-8 vectors tagged with the text rm_type into a text column, decoding each
 * non-null value as UTF-8. It never writes: canWrite is false, so text columns are written by
 * TextConverter.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.LargeVarCharVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class LargeTextConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// The rm_type tag is compared ignoring case. An untagged large UTF-8 field fails here,
		// because comparing with null gives false, and can be taken by
		// LargeTextNominalSpecialConverter.
		return field.getType() instanceof ArrowType.LargeUtf8 &&
			   Column.TypeId.TEXT.toString().equalsIgnoreCase(field.getMetadata().get("rm_type"));
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// returning false so that writing goes to TextConverter
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		// canRead accepted a LargeUtf8 field, which this cast expects to be backed by a
		// LargeVarCharVector.
		LargeVarCharVector vector = (LargeVarCharVector) vec;
		int valueCount = vector.getValueCount();
		ObjectBuffer<String> textBuffer = Buffers.textBuffer(valueCount);
		for (int i = 0; i < valueCount; i++) {
			// Null rows are skipped, so their buffer slots keep whatever the new buffer holds.
			if (!vector.isNull(i)) {
				textBuffer.set(i, new String(vector.get(i), StandardCharsets.UTF_8));
			}
		}
		tableBuilder.add(vector.getField().getName(), textBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(
				this.getClass().getName() + " does not support write operations; use TextConverter for writing.");

	}

}
