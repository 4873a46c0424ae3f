/*
 * Joins by nested loops: every left example is compared with every right example, and each
 * matching pair adds a row, so a left example matching three right ones yields three rows.
 * Unmatched left examples are added for left and outer joins as they occur; unmatched right ones
 * are added only at the end for right and outer joins. Output columns are fresh attributes built
 * first, left attributes then the chosen right ones, and each row's values are mapped into them.
 */
package com.solrevex.extension.concurrency.operator.preprocessing.join;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins two example sets on pairs of key attributes (or their id attributes): an inner, left, right or outer join.
 * The result holds the left attributes, then the right ones that are no key (with "remove_double_attributes", none
 * whose name the left set has; with "keep_both_join_attributes", the right keys too).
 */
public class BeltTableJoin extends Operator {

	/**
	 * The category default 0 selects inner.
	 */
	public static final String[] JOIN_TYPES = {"inner", "left", "right", "outer"};

	private final InputPort left = getInputPorts().createPort("left", ExampleSet.class);
	private final InputPort right = getInputPorts().createPort("right", ExampleSet.class);
	private final OutputPort join = getOutputPorts().createPort("join");

	public BeltTableJoin(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet leftSet = left.getData(ExampleSet.class);
		ExampleSet rightSet = right.getData(ExampleSet.class);
		List<Attribute[]> keys = new ArrayList<>();
		if (getParameterAsBoolean("use_id_attribute_as_key")) {
			keys.add(new Attribute[]{leftSet.getAttributes().getId(), rightSet.getAttributes().getId()});
		} else {
			for (String[] pair : getParameterList("key_attributes")) {
				// Names are looked up per set; an unknown name gives null, caught below.
				keys.add(new Attribute[]{leftSet.getAttributes().get(pair[0]), rightSet.getAttributes().get(pair[1])});
			}
		}
		for (Attribute[] key : keys) {
			// With an empty key list nothing is checked and every pair matches, giving all
			// left-right combinations.
			if (key[0] == null || key[1] == null) {
				throw new UserError(this, "missing_attribute", key[0] == null ? "left key" : "right key");
			}
		}
		String type = getParameterAsString("join_type");
		boolean keepBoth = getParameterAsBoolean("keep_both_join_attributes");
		boolean removeDouble = getParameterAsBoolean("remove_double_attributes");

		List<Attribute> leftAttributes = attributes(leftSet);
		List<Attribute> rightAttributes = new ArrayList<>();
		for (Attribute attribute : attributes(rightSet)) {
			// Compared by identity with the right key attributes.
			boolean isKey = keys.stream().anyMatch(key -> key[1] == attribute);
			boolean isDouble = leftSet.getAttributes().get(attribute.getName()) != null;
			// remove_double_attributes wins over keep_both_join_attributes: a right key named like
			// a left attribute is dropped even when both keys are to be kept.
			if ((!isKey || keepBoth) && !(removeDouble && isDouble)) {
				rightAttributes.add(attribute);
			}
		}
		// Insertion order is the column order that row() fills.
		Map<Attribute, Attribute> created = new LinkedHashMap<>();
		for (Attribute attribute : leftAttributes) {
			created.put(attribute, copy(attribute, attribute.getName()));
		}
		for (Attribute attribute : rightAttributes) {
			String name = attribute.getName();
			// Appends the suffix until the name is free, e.g. age, then age_from_right, then
			// age_from_right_from_right.
			while (containsName(created, name)) {
				name = name + "_from_right";
			}
			created.put(attribute, copy(attribute, name));
		}
		ExampleSetBuilder builder = ExampleSets.from(new ArrayList<>(created.values()));
		List<Example> rightExamples = new ArrayList<>();
		// Right examples are buffered so they can be indexed and scanned once per left example,
		// with rightMatched at the same indices.
		rightSet.forEach(rightExamples::add);
		boolean[] rightMatched = new boolean[rightExamples.size()];
		for (Example leftExample : leftSet) {
			boolean matched = false;
			for (int i = 0; i < rightExamples.size(); i++) {
				if (matches(leftExample, rightExamples.get(i), keys)) {
					matched = true;
					rightMatched[i] = true;
					builder.addRow(row(created, leftExample, rightExamples.get(i), keys));
				}
			}
			if (!matched && ("left".equals(type) || "outer".equals(type))) {
				builder.addRow(row(created, leftExample, null, keys));
			}
		}
		// Runs after all left examples, when rightMatched is final.
		if ("right".equals(type) || "outer".equals(type)) {
			for (int i = 0; i < rightExamples.size(); i++) {
				if (!rightMatched[i]) {
					builder.addRow(row(created, null, rightExamples.get(i), keys));
				}
			}
		}
		join.deliver(builder.build());
	}

	private static List<Attribute> attributes(ExampleSet exampleSet) {
		List<Attribute> result = new ArrayList<>();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		roles.forEachRemaining(role -> result.add(role.getAttribute()));
		return result;
	}

	private static boolean containsName(Map<Attribute, Attribute> created, String name) {
		return created.values().stream().anyMatch(attribute -> attribute.getName().equals(name));
	}

	/**
	 * Keeps only name and value type, so nominal values are re-mapped by value().
	 */
	private static Attribute copy(Attribute attribute, String name) {
		return AttributeFactory.createAttribute(name, attribute.getValueType());
	}

	private static String text(Example example, Attribute attribute) {
		return example.getValueAsString(attribute);
	}

	private static boolean matches(Example leftExample, Example rightExample, List<Attribute[]> keys) {
		for (Attribute[] key : keys) {
			// A missing left key never matches; keys compare by text, so nominal values match by
			// name even when their indices differ in the two sets.
			if (Double.isNaN(leftExample.getValue(key[0])) || !text(leftExample, key[0]).equals(text(rightExample, key[1]))) {
				return false;
			}
		}
		return true;
	}

	/** The row of a left and a right example (either may be null); a missing left side takes the right keys. */
	private static double[] row(Map<Attribute, Attribute> created, Example leftExample, Example rightExample,
			List<Attribute[]> keys) {
		double[] values = new double[created.size()];
		int i = 0;
		for (Map.Entry<Attribute, Attribute> entry : created.entrySet()) {
			Attribute source = entry.getKey();
			// A column is read from the left example when it has the attribute, otherwise from the
			// right.
			Example example = leftExample != null && leftExample.getAttributes().contains(source) ? leftExample : rightExample;
			// For a right-only row the left key columns take the right key values, so the join
			// keys are not empty.
			if (leftExample == null) {
				for (Attribute[] key : keys) {
					if (key[0] == source) {
						source = key[1];
						example = rightExample;
					}
				}
			}
			// Columns with no source give NaN, e.g. the right columns of an unmatched left row.
			values[i++] = example == null || !example.getAttributes().contains(source) ? Double.NaN
					: value(example, source, entry.getValue());
		}
		return values;
	}

	private static double value(Example example, Attribute source, Attribute target) {
		double value = example.getValue(source);
		// Missing and numerical values pass through unchanged.
		if (Double.isNaN(value) || !source.isNominal()) {
			return value;
		}
		// A nominal index is turned into its text and looked up in the target's mapping, since the
		// copy was created without the source's mapping.
		return target.getMapping().mapString(source.getMapping().mapIndex((int) value));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("join_type", "Which join.", JOIN_TYPES, 0));
		types.add(new ParameterTypeBoolean("use_id_attribute_as_key", "Join on the id attributes.", false));
		types.add(new ParameterTypeList("key_attributes", "The key attribute pairs (left, right).",
				new ParameterTypeString("left_key_attributes", "The left key."),
				new ParameterTypeString("right_key_attributes", "The right key.")));
		// Defaults: doubles are removed, and right keys are left out.
		types.add(new ParameterTypeBoolean("remove_double_attributes", "Leave out right attributes the left set has.", true));
		types.add(new ParameterTypeBoolean("keep_both_join_attributes", "Keep the right keys too.", false));
		return types;
	}
}
