/*
 * Writes an example set as CSV into the first stream and its JSON metadata into the second.
 * Regular and special attributes are covered in the order allAttributeRoles gives them. The header
 * and the metadata array share that order, so metadata entry i describes column i. Where an
 * operator is given, it is polled for a stop once per example.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.tools.Ontology;

/**
 * Writes an example set as CSV (a header line, missing values empty) and its metadata (pmd) as a JSON array of
 * {name: [type, role]}.
 */
public class ExampleSetCSVSerializer implements Serializer {

	@Override
	public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException, ProcessStoppedException {
		checkIfCanHandle(resource);
		checkNumberOfStreams(streams);
		ExampleSet set = toExampleSet(resource);
		List<Attribute> attributes = new ArrayList<>();
		JSONArray metadata = new JSONArray();
		for (Iterator<AttributeRole> i = set.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			Attribute attribute = role.getAttribute();
			attributes.add(attribute);
			// Each entry maps the attribute name to its value type name and to either its special
			// role name or "regular" for a regular attribute.
			metadata.put(new JSONObject().put(attribute.getName(), new JSONArray()
					.put(Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]).put(role.isSpecial() ? role.getSpecialName() : "regular")));
		}
		Writer writer = new OutputStreamWriter(streams[0], StandardCharsets.UTF_8);
		CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
		printer.printRecord(attributes.stream().map(Attribute::getName).toArray());
		for (Example example : set) {
			if (op != null) {
				op.checkForStop();
			}
			List<String> cells = new ArrayList<>();
			for (Attribute attribute : attributes) {
				double value = example.getValue(attribute);
				boolean integer = Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER);
				// Missing values print as empty text. Integer attributes print without a fraction,
				// so 3.0 gives "3", unless the value is infinite. Other numeric values use
				// Double.toString, and nominal or other values use their string form.
				cells.add(Double.isNaN(value) ? "" : integer && !Double.isInfinite(value) ? Long.toString((long) value)
						: attribute.isNumerical() ? Double.toString(value) : example.getValueAsString(attribute));
			}
			printer.printRecord(cells);
		}
		// The writer buffers, so flushing here gets all CSV text into the first stream; the
		// streams themselves stay open for the caller to close.
		printer.flush();
		streams[1].write(metadata.toString().getBytes(StandardCharsets.UTF_8));
		streams[1].flush();
	}

	/** The example set to write (a table is converted by subclasses). */
	protected ExampleSet toExampleSet(IOObject resource) {
		// A plain cast: a resource that passed canHandle is an ExampleSet here.
		return (ExampleSet) resource;
	}

	@Override
	public String[] getExtension() {
		return new String[] {"csv", "pmd"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		return resource instanceof ExampleSet;
	}
}
