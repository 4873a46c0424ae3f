// Stand-in for the SolreVex Studio core: the operator that gives nominal columns holding only numbers a numeric type.
package com.solrevex.operator.preprocessing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

public class GuessValueTypes extends Operator {

	public static final String PARAMETER_DECIMAL_POINT_CHARACTER = "decimal_point_character";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public GuessValueTypes(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		exampleSetOutput.deliver(apply(exampleSetInput.getData(ExampleSet.class)));
	}

	/**
	 * A new example set: a nominal attribute whose non-blank values all read as numbers (with '.' as decimal
	 * point) becomes integer (all whole) or real, blank and missing cells becoming missing; other attributes are
	 * kept as they are. Roles, annotations and user data are kept.
	 */
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> oldAttributes = new ArrayList<>();
		List<Attribute> newAttributes = new ArrayList<>();
		List<String> roles = new ArrayList<>();
		Iterator<AttributeRole> allRoles = exampleSet.getAttributes().allAttributeRoles();
		while (allRoles.hasNext()) {
			AttributeRole role = allRoles.next();
			Attribute attribute = role.getAttribute();
			int valueType = attribute.isNominal() ? guessType(exampleSet, attribute) : attribute.getValueType();
			oldAttributes.add(attribute);
			newAttributes.add(valueType == attribute.getValueType() ? attribute.clone()
					: AttributeFactory.createAttribute(attribute.getName(), valueType));
			roles.add(role.isSpecial() ? role.getSpecialName() : null);
		}
		ExampleSetBuilder builder = ExampleSets.from(newAttributes);
		for (int i = 0; i < newAttributes.size(); i++) {
			if (roles.get(i) != null) {
				builder.withRole(newAttributes.get(i), roles.get(i));
			}
		}
		for (Example example : exampleSet) {
			double[] values = new double[newAttributes.size()];
			for (int i = 0; i < values.length; i++) {
				Attribute oldAttribute = oldAttributes.get(i);
				double value = example.getValue(oldAttribute);
				if (newAttributes.get(i).isNumerical() && oldAttribute.isNominal()) {
					values[i] = Double.isNaN(value) || value < 0 ? Double.NaN
							: parse(oldAttribute.getMapping().mapIndex((int) value));
				} else {
					values[i] = value;
				}
			}
			builder.addRow(values);
		}
		ExampleSet result = builder.build();
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		if (result instanceof com.solrevex.example.set.AbstractExampleSet typed) {
			typed.copyUserDataFrom(exampleSet);
		}
		return result;
	}

	private static int guessType(ExampleSet exampleSet, Attribute attribute) {
		boolean anyNumber = false;
		boolean allWhole = true;
		for (Example example : exampleSet) {
			double raw = example.getValue(attribute);
			if (Double.isNaN(raw) || raw < 0) {
				continue;
			}
			double number = parse(attribute.getMapping().mapIndex((int) raw));
			if (Double.isNaN(number)) {
				if (!attribute.getMapping().mapIndex((int) raw).trim().isEmpty()) {
					return attribute.getValueType();
				}
				continue;
			}
			anyNumber = true;
			allWhole &= number == Math.rint(number) && !Double.isInfinite(number);
		}
		return !anyNumber ? attribute.getValueType() : allWhole ? Ontology.INTEGER : Ontology.REAL;
	}

	private static double parse(String text) {
		String trimmed = text == null ? "" : text.trim();
		if (trimmed.isEmpty() || trimmed.equals("?")) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(trimmed);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
