// Stand-in for the SolreVex Studio core: an example set processing operator that rebuilds its data with some columns renamed, retyped or given another role.
package com.solrevex.operator.preprocessing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.OperatorDescription;

public abstract class AbstractDataProcessing extends AbstractExampleSetProcessing {

	/** Gives the value of the new column from the old column's value (nominal values by their text). */
	protected interface ValueConverter {

		Object convert(Attribute oldAttribute, double value, String text);
	}

	public AbstractDataProcessing(OperatorDescription description) {
		super(description);
	}

	/**
	 * A copy of the example set. Columns named in {@code types} take that value type (their values passed through
	 * the converter: a Number or Date for numbers and dates, a String for nominal ones), columns named in
	 * {@code names} that name, columns named in {@code roles} that role ("regular" or null for none).
	 */
	protected static ExampleSet rebuild(ExampleSet exampleSet, Map<String, Integer> types, Map<String, String> names,
			Map<String, String> roles, ValueConverter converter) {
		List<Attribute> oldAttributes = new ArrayList<>();
		List<Attribute> newAttributes = new ArrayList<>();
		List<String> newRoles = new ArrayList<>();
		Iterator<AttributeRole> allRoles = exampleSet.getAttributes().allAttributeRoles();
		while (allRoles.hasNext()) {
			AttributeRole role = allRoles.next();
			Attribute attribute = role.getAttribute();
			String name = attribute.getName();
			String newName = names.getOrDefault(name, name);
			Integer type = types.get(name);
			Attribute created = type == null ? AttributeFactory.createAttribute(newName, attribute.getValueType())
					: AttributeFactory.createAttribute(newName, type);
			if (type == null && attribute.isNominal()) {
				created.setMapping((com.solrevex.example.table.NominalMapping) attribute.getMapping().clone());
			}
			oldAttributes.add(attribute);
			newAttributes.add(created);
			String newRole = roles.containsKey(name) ? roles.get(name) : role.isSpecial() ? role.getSpecialName() : null;
			newRoles.add("regular".equals(newRole) ? null : newRole);
		}
		ExampleSetBuilder builder = ExampleSets.from(newAttributes);
		for (int i = 0; i < newAttributes.size(); i++) {
			if (newRoles.get(i) != null) {
				builder.withRole(newAttributes.get(i), newRoles.get(i));
			}
		}
		for (Example example : exampleSet) {
			double[] values = new double[newAttributes.size()];
			for (int i = 0; i < values.length; i++) {
				Attribute oldAttribute = oldAttributes.get(i);
				Attribute newAttribute = newAttributes.get(i);
				double value = example.getValue(oldAttribute);
				if (!types.containsKey(oldAttribute.getName()) || Double.isNaN(value)) {
					values[i] = value;
					continue;
				}
				String text = oldAttribute.isNominal() ? oldAttribute.getMapping().mapIndex((int) value) : null;
				Object converted = converter.convert(oldAttribute, value, text);
				if (converted == null) {
					values[i] = Double.NaN;
				} else if (newAttribute.isNominal()) {
					values[i] = newAttribute.getMapping().mapString(converted.toString());
				} else if (converted instanceof java.util.Date) {
					values[i] = ((java.util.Date) converted).getTime();
				} else {
					values[i] = ((Number) converted).doubleValue();
				}
			}
			builder.addRow(values);
		}
		ExampleSet result = builder.build();
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		return result;
	}

	/** A copy of the example set without the named attributes and with only the examples the filter keeps. */
	protected static ExampleSet copy(ExampleSet exampleSet, java.util.Set<String> removed,
			java.util.function.Predicate<Example> keep) {
		List<Attribute> oldAttributes = new ArrayList<>();
		List<Attribute> newAttributes = new ArrayList<>();
		ExampleSetBuilder builder = null;
		Iterator<AttributeRole> allRoles = exampleSet.getAttributes().allAttributeRoles();
		java.util.Map<Attribute, String> roles = new java.util.LinkedHashMap<>();
		while (allRoles.hasNext()) {
			AttributeRole role = allRoles.next();
			if (removed.contains(role.getAttribute().getName())) {
				continue;
			}
			Attribute attribute = role.getAttribute();
			Attribute created = AttributeFactory.createAttribute(attribute.getName(), attribute.getValueType());
			if (attribute.isNominal()) {
				created.setMapping((com.solrevex.example.table.NominalMapping) attribute.getMapping().clone());
			}
			oldAttributes.add(attribute);
			newAttributes.add(created);
			if (role.isSpecial()) {
				roles.put(created, role.getSpecialName());
			}
		}
		builder = ExampleSets.from(newAttributes).withRoles(roles);
		for (Example example : exampleSet) {
			if (!keep.test(example)) {
				continue;
			}
			double[] values = new double[oldAttributes.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = example.getValue(oldAttributes.get(i));
			}
			builder.addRow(values);
		}
		ExampleSet result = builder.build();
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		return result;
	}

	/** A copy of the example set that holds its rows of the given indices, in that order. */
	protected static ExampleSet copyRows(ExampleSet exampleSet, List<Integer> rowIndices) {
		ExampleSet kept = copy(exampleSet, java.util.Set.of(), example -> true);
		List<Attribute> attributes = new ArrayList<>();
		kept.getAttributes().allAttributes().forEachRemaining(attributes::add);
		List<double[]> rows = new ArrayList<>();
		for (Example example : kept) {
			double[] values = new double[attributes.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = example.getValue(attributes.get(i));
			}
			rows.add(values);
		}
		Map<Attribute, String> roles = new java.util.LinkedHashMap<>();
		kept.getAttributes().allAttributeRoles().forEachRemaining(role -> {
			if (role.isSpecial()) {
				roles.put(role.getAttribute(), role.getSpecialName());
			}
		});
		ExampleSetBuilder builder = ExampleSets.from(attributes).withRoles(roles);
		rowIndices.forEach(index -> builder.addRow(rows.get(index)));
		ExampleSet result = builder.build();
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		return result;
	}
}
