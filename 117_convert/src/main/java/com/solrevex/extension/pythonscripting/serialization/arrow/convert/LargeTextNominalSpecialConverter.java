/*
 * Reads Arrow large UTF-8 vectors into a nominal column when the field is tagged nominal,
 * polynominal or binominal, or carries no metadata at all. Each non-null value is decoded as
 * UTF-8. It is read-only; writeBatch always throws.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.LargeVarCharVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class LargeTextNominalSpecialConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// Only large UTF-8 fields qualify; regular UTF-8 and list types are rejected at once.
		if (!(field.getType() instanceof ArrowType.LargeUtf8)) {
			return false;
		}
		String rmType = field.getMetadata().get("rm_type");
		// Tags are compared ignoring case. A field with other metadata but no matching rm_type is
		// rejected, while a field with empty metadata is accepted.
		return Column.TypeId.NOMINAL.toString().equalsIgnoreCase(rmType) ||
			   "polynominal".equalsIgnoreCase(rmType) ||
			   "binominal".equalsIgnoreCase(rmType) ||
			   field.getMetadata().isEmpty();
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// read-only converter, writing is left to other converters
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		LargeVarCharVector vector = (LargeVarCharVector) vec;
		int rowCount = vector.getValueCount();
		// The row count is passed for both size arguments.
		NominalBuffer nominalBuffer = Buffers.nominalBuffer(rowCount, rowCount);

		for (int i = 0; i < rowCount; i++) {
			if (!vector.isNull(i)) {
				nominalBuffer.set(i, new String(vector.get(i), StandardCharsets.UTF_8));
			} else {
				// Null rows are set explicitly to null, so they become missing nominal values.
				nominalBuffer.set(i, null);
			}
		}
		tableBuilder.add(vector.getField().getName(), nominalBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(
				String.format("%s does not support write operations", this.getClass().getName()));

	}

}
