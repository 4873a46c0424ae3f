/*
 * Rebuilds an example set from a CSV stream and an optional JSON metadata stream. The header row
 * names the attributes, the metadata chooses each column's value type and role, and each later row
 * becomes one example. Roles are applied only after all rows are added. Where an operator is
 * given, it is polled for a stop once per row.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.tools.Ontology;

/**
 * Reads an example set from CSV and its metadata (pmd: {name: [type, role]} per column; without it every column is
 * nominal and regular).
 */
public class ExampleSetCSVDeserializer extends MetadataJsonDeserializer {

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException, ProcessStoppedException {
		// The CSV part is required, and getStream throws IOException without it; the metadata part
		// may be absent.
		InputStream csv = getStream(streams, getExtension()[0]);
		InputStream pmd = streams.get(getExtension()[1]);
		List<String[]> metadata = pmd == null ? null
				: readMetadataFromArray(new JSONArray(new String(pmd.readAllBytes(), StandardCharsets.UTF_8)));
		try (CSVParser parser = CSVFormat.DEFAULT.parse(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
			Iterator<CSVRecord> records = parser.iterator();
			if (!records.hasNext()) {
				throw new IOException("The CSV data has no header line.");
			}
			CSVRecord header = records.next();
			List<Attribute> attributes = new ArrayList<>();
			for (int c = 0; c < header.size(); c++) {
				// Columns beyond the metadata entries, or all columns when there is no metadata,
				// fall back to nominal; index 1 of an entry is read as the type name.
				int type = metadata == null || c >= metadata.size() ? Ontology.NOMINAL
						: Ontology.ATTRIBUTE_VALUE_TYPE.mapName(metadata.get(c)[1]);
				// numbers keep their type, every other column (dates too) is read as nominal text
				type = Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL) ? type : Ontology.NOMINAL;
				attributes.add(AttributeFactory.createAttribute(header.get(c), type));
			}
			ExampleSetBuilder builder = ExampleSets.from(attributes);
			while (records.hasNext()) {
				if (op != null) {
					op.checkForStop();
				}
				CSVRecord record = records.next();
				double[] values = new double[attributes.size()];
				for (int c = 0; c < values.length; c++) {
					// A record shorter than the header pads its missing cells with empty text, so
					// they become missing values; extra cells of a longer record are ignored.
					String cell = c < record.size() ? record.get(c) : "";
					Attribute attribute = attributes.get(c);
					// Empty cells become NaN and nominal cells are added to the attribute's
					// mapping and stored as its index. Numeric cells must parse as doubles, or
					// Double.parseDouble throws NumberFormatException.
					values[c] = cell.isEmpty() ? Double.NaN
							: attribute.isNominal() ? attribute.getMapping().mapString(cell) : Double.parseDouble(cell);
				}
				builder.addRow(values);
			}
			for (int c = 0; metadata != null && c < Math.min(metadata.size(), attributes.size()); c++) {
				// Index 2 of an entry is the role; "regular" and empty text both leave the
				// attribute regular.
				String role = metadata.get(c)[2];
				if (!"regular".equals(role) && !role.isEmpty()) {
					builder.withRole(attributes.get(c), role);
				}
			}
			return builder.build();
		}
	}

	@Override
	public String[] getExtension() {
		return new String[] {"csv", "pmd"};
	}
}
