/*
 * Turns a Java-serialized model into a row-based applier: the constructor reads the model, builds
 * the input schema from its training header's attributes and learns the output schema by applying
 * the model to an empty set. Each apply call runs the same path: applyModel copies the training
 * attributes, maps each row's values to doubles, builds an example set and applies the model.
 * outputAttributes then keeps the attributes the model added, and apply maps their doubles back to
 * strings, numbers or null.
 */
package com.solrevex.extension.streaming.raap.wrapper;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.streaming.raap.SolreVexModelApplier;
import com.solrevex.extension.streaming.raap.bridge.DataTypeConverter;
import com.solrevex.extension.streaming.raap.data.DataType;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;

/**
 * Applies a model read from a stream written by SolreVex's object serialization. The input schema is the model's
 * training attributes (without label); the output schema is what applying the model adds.
 */
public class SolreVexModelApplierImpl implements SolreVexModelApplier {

	/**
	 * Deserialized once in the constructor and applied on every apply call and once for the empty
	 * set.
	 */
	private final Model model;
	/**
	 * Training attributes in header order; applyModel copies them on each call, so this list
	 * decides both the number and the order of values in an input row.
	 */
	private final List<Attribute> inputAttributes = new ArrayList<>();
	/**
	 * Insertion order matches row order; outputAttributes also uses its keys to tell inputs from
	 * outputs by name.
	 */
	private final Map<String, DataType> inputSchema = new LinkedHashMap<>();
	/**
	 * Filled once in the constructor from the empty-set application and never changed afterwards.
	 */
	private final Map<String, DataType> outputSchema = new LinkedHashMap<>();

	public SolreVexModelApplierImpl(InputStream in) throws Exception {
		Object object = new ObjectInputStream(in).readObject();
		if (!(object instanceof Model)) {
			throw new IllegalArgumentException("The stream holds no model but " + object.getClass().getName() + ".");
		}
		model = (Model) object;
		for (Attribute attribute : model.getTrainingHeader().getAttributes()) {
			inputAttributes.add(attribute);
			inputSchema.put(attribute.getName(), DataTypeConverter.getDataType(attribute.getValueType()));
		}
		// what the model adds shows when it is applied to no rows
		for (Attribute attribute : outputAttributes(applyModel(Collections.emptyList()))) {
			outputSchema.put(attribute.getName(), DataTypeConverter.getDataType(attribute.getValueType()));
		}
	}

	@Override
	public Map<String, DataType> getInputSchema() {
		// Read-only views, so callers cannot change the schemas the applier depends on.
		return Collections.unmodifiableMap(inputSchema);
	}

	@Override
	public Map<String, DataType> getOutputSchema() {
		return Collections.unmodifiableMap(outputSchema);
	}

	@Override
	public List<Object[]> apply(List<Object[]> rows) throws Exception {
		ExampleSet applied = applyModel(rows);
		List<Attribute> outputs = outputAttributes(applied);
		List<Object[]> result = new ArrayList<>();
		for (Example example : applied) {
			Object[] row = new Object[outputs.size()];
			for (int i = 0; i < row.length; i++) {
				Attribute attribute = outputs.get(i);
				double value = example.getValue(attribute);
				// A NaN value becomes null; for a nominal attribute, a value of 2.0 becomes the
				// string at index 2 of that attribute's mapping; any other value is boxed as a
				// Double.
				row[i] = Double.isNaN(value) ? null : attribute.isNominal() ? attribute.getMapping().mapIndex((int) value) : value;
			}
			result.add(row);
		}
		return result;
	}

	/** The rows as an example set of the training attributes, with the model applied. */
	private ExampleSet applyModel(List<Object[]> rows) throws OperatorException {
		List<Attribute> attributes = new ArrayList<>();
		for (Attribute trained : inputAttributes) {
			// A fresh attribute per call, with the mapping cloned, so mapping changes made during
			// a call stay on the copy and not on the model's training attributes.
			Attribute attribute = AttributeFactory.createAttribute(trained.getName(), trained.getValueType());
			if (trained.isNominal()) {
				attribute.setMapping((NominalMapping) trained.getMapping().clone());
			}
			attributes.add(attribute);
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (Object[] row : rows) {
			// For example, a row of 3 values against 4 training attributes fails here, before the
			// model runs.
			if (row.length != attributes.size()) {
				throw new IllegalArgumentException("A row holds " + row.length + " values, the schema " + attributes.size() + ".");
			}
			double[] values = new double[row.length];
			for (int i = 0; i < row.length; i++) {
				Attribute attribute = attributes.get(i);
				// Null means missing; a nominal value goes through its toString and the mapping's
				// index; any other value must be a Number, or the cast throws ClassCastException.
				values[i] = row[i] == null ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(row[i].toString()) : ((Number) row[i]).doubleValue();
			}
			builder.addRow(values);
		}
		return model.apply(builder.build());
	}

	/** The attributes of the applied set that are not inputs, in their order. */
	private List<Attribute> outputAttributes(ExampleSet applied) {
		List<Attribute> outputs = new ArrayList<>();
		// Iterates allAttributes, so an added attribute is an output whatever its role, as long as
		// its name is not an input name.
		for (Iterator<Attribute> i = applied.getAttributes().allAttributes(); i.hasNext();) {
			Attribute attribute = i.next();
			if (!inputSchema.containsKey(attribute.getName())) {
				outputs.add(attribute);
			}
		}
		return outputs;
	}
}
