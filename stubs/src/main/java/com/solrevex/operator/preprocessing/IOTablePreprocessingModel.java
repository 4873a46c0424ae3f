// Stand-in for the SolreVex Studio core: a preprocessing model learnt on a table and applied to new tables of the same columns.
package com.solrevex.operator.preprocessing;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.util.Belt;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.storage.hdf5.ExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.ExampleSetJsonSerializer;
import com.solrevex.tools.belt.BeltTools;

public abstract class IOTablePreprocessingModel extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = 1L;

	/** The training table's columns, without rows. */
	@JsonSerialize(using = HeaderSerializer.class)
	@JsonDeserialize(using = HeaderDeserializer.class)
	private IOTable trainingHeader;

	/** For deserialization. */
	protected IOTablePreprocessingModel() {
	}

	protected IOTablePreprocessingModel(IOTable header) {
		this.trainingHeader = new IOTable(header.getTable().rows(new int[0], Belt.defaultContext()));
	}

	public IOTable getTrainingHeader() {
		return trainingHeader;
	}

	/** Fits the table to the training header and lets applyOnData change it. */
	public IOTable apply(IOTable ioTable, Operator operator) throws OperatorException {
		Table adjusted = Tables.adapt(ioTable.getTable(), trainingHeader.getTable(), Tables.ColumnHandling.REORDER_KEEP_ADDITIONAL,
				Tables.DictionaryHandling.CHANGE);
		TableBuilder builder = Builders.newTableBuilder(adjusted);
		applyOnData(adjusted, builder, operator);
		IOTable result = new IOTable(builder.build(BeltTools.getContext(operator)));
		result.getAnnotations().addAll(ioTable.getAnnotations());
		return result;
	}

	public abstract void applyOnData(Table adjusted, TableBuilder builder, Operator operator) throws OperatorException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for columns " + trainingHeader.getTable().labels();
	}

	/** Writes the training header in a JSON document as the Base64 text of its serialized form. */
	public static final class HeaderSerializer extends JsonSerializer<IOTable> {

		@Override
		public void serialize(IOTable header, JsonGenerator generator, SerializerProvider provider) throws IOException {
			generator.writeString(ExampleSetJsonSerializer.toBase64(header));
		}
	}

	/** Reads the training header that {@link HeaderSerializer} wrote. */
	public static final class HeaderDeserializer extends JsonDeserializer<IOTable> {

		@Override
		public IOTable deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			return (IOTable) ExampleSetJsonDeserializer.fromBase64(parser.getValueAsString());
		}
	}
}
