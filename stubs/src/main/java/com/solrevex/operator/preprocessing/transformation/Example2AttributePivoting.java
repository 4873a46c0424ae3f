// Stand-in for the SolreVex Studio core: turns the values of the index attribute into columns: one row per combination of the group attributes, then for each other attribute one column "attribute_value" per index value (in the order they first occur, or sorted).
package com.solrevex.operator.preprocessing.transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;

public class Example2AttributePivoting extends AbstractDataProcessing {

	public static final String[] INDEX_ORDERS = { "original", "ascending", "descending" };

	public Example2AttributePivoting(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String indexName = getParameterAsString("index_attribute");
		Attribute index = exampleSet.getAttributes().get(indexName);
		if (index == null) {
			throw new UserError(this, "missing_attribute", indexName);
		}
		List<Attribute> groups = new ArrayList<>();
		String names = isParameterSet("group_attributes") ? getParameterAsString("group_attributes") : "";
		for (String name : names.split("\\|")) {
			if (!name.isEmpty()) {
				Attribute attribute = exampleSet.getAttributes().get(name);
				if (attribute == null) {
					throw new UserError(this, "missing_attribute", name);
				}
				groups.add(attribute);
			}
		}
		List<Attribute> values = new ArrayList<>();
		exampleSet.getAttributes().allAttributes().forEachRemaining(attribute -> {
			if (attribute != index && !groups.contains(attribute)) {
				values.add(attribute);
			}
		});
		LinkedHashSet<String> indexValues = new LinkedHashSet<>();
		Map<List<String>, Map<String, Example>> rows = new LinkedHashMap<>();
		for (Example example : exampleSet) {
			String indexValue = example.getValueAsString(index);
			indexValues.add(indexValue);
			List<String> key = new ArrayList<>();
			for (Attribute group : groups) {
				key.add(example.getValueAsString(group));
			}
			rows.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(indexValue, example);
		}
		List<String> orderedIndexValues = new ArrayList<>(indexValues);
		String order = getParameterAsString("index_order");
		if (INDEX_ORDERS[1].equals(order) || INDEX_ORDERS[2].equals(order)) {
			orderedIndexValues.sort(index.isNominal() ? String::compareTo
					: (a, b) -> Double.compare(Double.parseDouble(a), Double.parseDouble(b)));
			if (INDEX_ORDERS[2].equals(order)) {
				java.util.Collections.reverse(orderedIndexValues);
			}
		}
		List<Attribute> created = new ArrayList<>();
		for (Attribute group : groups) {
			created.add(AttributeFactory.createAttribute(group.getName(), group.getValueType()));
		}
		for (Attribute value : values) {
			for (String indexValue : orderedIndexValues) {
				created.add(AttributeFactory.createAttribute(value.getName() + "_" + indexValue, value.getValueType()));
			}
		}
		ExampleSetBuilder builder = ExampleSets.from(created);
		for (Map<String, Example> row : rows.values()) {
			double[] data = new double[created.size()];
			Example first = row.values().iterator().next();
			int column = 0;
			for (Attribute group : groups) {
				data[column] = copy(created.get(column), first, group);
				column++;
			}
			for (Attribute value : values) {
				for (String indexValue : orderedIndexValues) {
					Example example = row.get(indexValue);
					data[column] = example == null ? Double.NaN : copy(created.get(column), example, value);
					column++;
				}
			}
			builder.addRow(data);
		}
		return builder.build();
	}

	private static double copy(Attribute target, Example example, Attribute source) {
		double value = example.getValue(source);
		return source.isNominal() && !Double.isNaN(value) ? target.getMapping().mapString(example.getValueAsString(source))
				: value;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString("group_attributes", "The attributes whose values make a row, separated by |.", true));
		types.add(new ParameterTypeString("index_attribute", "The attribute whose values become columns.", false));
		types.add(new ParameterTypeCategory("index_order", "The order of the new columns.", INDEX_ORDERS, 0));
		return types;
	}
}
