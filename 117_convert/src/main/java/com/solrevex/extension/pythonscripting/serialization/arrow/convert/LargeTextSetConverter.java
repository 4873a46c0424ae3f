/*
 * Reads Arrow list vectors of large UTF-8 strings tagged as text sets into a text-set column, one
 * set per row. It is the read-side partner of LargeTextListConverter and leaves writing to
 * TextSetConverter.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.table.TableBuilder;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.Text;

public class LargeTextSetConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// The rm_type check here is the exact opposite of the one in LargeTextListConverter, so
		// each large-string list field is read by exactly one of the two. An untagged field goes
		// to the list converter.
		return field.getType() instanceof ArrowType.List &&
			   Converter.isFieldChildType(field, ArrowType.LargeUtf8.class) &&
			   Column.TypeId.TEXT_SET.toString().equals(field.getMetadata().get("rm_type"));
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// returning false so that writing goes to TextSetConverter
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		ListVector vector = (ListVector) vec;
		ObjectBuffer<TextSet> textSetBuffer = Buffers.textsetBuffer(vector.getValueCount());
		for (int i = 0; i < vector.getValueCount(); i++) {
			// Each row comes back as a list of Text objects, or null when the row is null.
			ArrayList<Text> elements = (ArrayList<Text>) vector.getObject(i);
			// Elements are turned into Strings before building the TextSet; a null row stays null.
			TextSet t = elements != null ? new TextSet(elements.stream().map(Text::toString).collect(Collectors.toList())) : null;
			textSetBuffer.set(i, t);
		}
		// The set column is added under the Arrow field's name.
		tableBuilder.add(vector.getField().getName(), textSetBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(
				this.getClass().getName() + " does not support write operations; use TextSetConverter for writing.");

	}

}
