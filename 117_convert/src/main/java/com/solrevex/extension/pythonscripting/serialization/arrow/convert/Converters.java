/*
 * Routes Arrow vectors into table columns, and table columns back into Arrow vectors, by trying an
 * ordered list of converters and using the first one that accepts. readBatch asks each converter's
 * canRead with the vector's field, and writeBatch asks each converter's canWrite with the column
 * and field. The nominal converters are built with the same dictionaries map instance that
 * readDictionaries clears and refills from a schema. This shared map is how dictionary values from
 * the schema reach them. If no converter matches, an IllegalArgumentException is thrown.
 */
package com.solrevex.extension.pythonscripting.serialization.arrow.convert;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;

public enum Converters {
	INSTANCE;

	/**
	 * Keyed by Arrow field name, including nested child fields. The nominal converters hold this
	 * exact instance, so it is only cleared and refilled, never reassigned.
	 */
	private final Map<String, NominalMapping> dictionaries = new HashMap<>();

	/**
	 * Registration order decides which converter wins when several accept the same field or
	 * column, because both lookups stop at the first match.
	 */
	private final List<Converter> converterList = new ArrayList<>();

	Converters() {

		// Text converters go in first, so they are tried before the numeric, nominal and date
		// converters below.
		addConverters(new TextConverter(),
				new LargeTextConverter(), new TextNominalSpecialConverter(),
				new LargeTextNominalSpecialConverter(), new TextListConverter(), new LargeTextListConverter(),
				new TextSetConverter(), new LargeTextSetConverter());

		addConverters(new RealConverter(), new RealArrayConverter(),
				new BoolConverter(), new BigIntConverter(), new IntConverter(),
				new SmallIntConverter(), new UInt1Converter(),
				new UInt2Converter(), new UInt4Converter(),
				new UInt8Converter(), new TinyIntConverter());

		// Every nominal converter gets the same map reference that readDictionaries later fills.
		addConverters(new IntNominalConverter(dictionaries),
				new SmallIntNominalConverter(dictionaries),
				new UInt1NominalConverter(dictionaries),
				new UInt2NominalConverter(dictionaries),
				new UInt4NominalConverter(dictionaries),
				new TinyIntNominalConverter(dictionaries));

		addConverters(new DateTimeSecConverter(), new DateTimeMicroConverter(), new DateTimeNanoConverter(),
				new TimeConverter(), new DateDayConverter());

	}

	private void addConverters(Converter... converters) {
		Collections.addAll(converterList, converters);
	}

	/**
	 * Reads the dictionaries from the given map and adds them to the dictionary map.
	 *
	 * @param schema        the schema
	 * @param dictionariesMap the dictionaries map
	 */
	public void readDictionaries(Schema schema, Map<Long, Dictionary> dictionariesMap) {
		// Clearing first keeps mappings from an earlier schema from surviving for fields that no
		// longer carry a dictionary.
		dictionaries.clear();
		for (Field field : schema.getFields()) {
			readDictionary(field, dictionariesMap);
		}
	}

	public void readBatch(FieldVector vec, TableBuilder tableBuilder) {
		// Linear scan in registration order; the first converter whose canRead is true reads the
		// whole vector, and the method returns.
		for (Converter converter : converterList) {
			if (converter.canRead(vec.getField())) {
				converter.readBatch(vec, tableBuilder);
				return;
			}
		}
		throw new IllegalArgumentException("No converter found for reading " + vec.getField());
	}

	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		// The Large* text converters always answer false here, so text, list and set columns fall
		// through to the non-large converters registered before them.
		for (Converter converter : converterList) {
			if (converter.canWrite(col, vec.getField())) {
				converter.writeBatch(col, vec, offset, nRows);
				return;
			}
		}
		throw new IllegalArgumentException("No converter found for writing column of type " + col.type());
	}

	/**
	 * Walks one field and all its descendants depth-first, registering a nominal mapping for each
	 * dictionary-encoded field whose dictionary id is present in the map.
	 */
	private void readDictionary(Field field, Map<Long, Dictionary> dictionariesMap) {
		DictionaryEncoding dictEncoding = field.getDictionary();
		// Fields without a dictionary encoding add nothing, but their children are still visited
		// below.
		if (dictEncoding != null) {
			long dictId = dictEncoding.getId();
			Dictionary dictionary = dictionariesMap.get(dictId);
			// If the schema names a dictionary id that the map lacks, the field silently gets no
			// entry.
			if (dictionary != null) {
				FieldVector vector = dictionary.getVector();
				PolynominalMapping mapping = new PolynominalMapping();
				// Entries are mapped in the order of the dictionary vector's positions.
				for (int i = 0, valueCount = vector.getValueCount(); i < valueCount; i++) {
					// missing dictionary entries are mapped to the empty string
					Object value = vector.getObject(i);
					if (value != null) {
						mapping.mapString(value.toString());
					} else {
						mapping.mapString("");
					}
				}
				// Keyed by name only, so two fields with the same name at different nesting levels
				// end with the later one's mapping.
				dictionaries.put(field.getName(), mapping);

			}
		}

		// Recursion covers dictionary-encoded fields nested inside list or struct fields.
		for (Field childField : field.getChildren()) {
			readDictionary(childField, dictionariesMap);
		}
	}

}
