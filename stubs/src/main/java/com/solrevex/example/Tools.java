// Stand-in for the SolreVex Studio core: checks and small changes of example sets that operators share.
package com.solrevex.example;

import java.util.Iterator;

import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

public final class Tools {

	private Tools() {}

	/** Fails (error 104) if a regular attribute is not numerical. */
	public static void onlyNumericalAttributes(ExampleSet exampleSet, String task) throws UserError {
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (!attribute.isNumerical()) {
				throw new UserError(null, 104, task, attribute.getName());
			}
		}
	}

	/** Fails (error 139) if an attribute, regular or special, has a missing value. */
	public static void onlyNonMissingValues(ExampleSet exampleSet, String task, Operator operator) throws UserError {
		for (Example example : exampleSet) {
			for (Iterator<Attribute> all = exampleSet.getAttributes().allAttributes(); all.hasNext();) {
				if (Double.isNaN(example.getValue(all.next()))) {
					throw new UserError(operator, 139, task);
				}
			}
		}
	}

	/** Fails (error 105) if the set has no label. */
	public static void isLabelled(ExampleSet exampleSet) throws UserError {
		if (exampleSet.getAttributes().getLabel() == null) {
			throw new UserError(null, 105);
		}
	}

	/** Fails (error 117) if the set has no examples. */
	public static void isNonEmpty(ExampleSet exampleSet) throws UserError {
		if (exampleSet.size() == 0) {
			throw new UserError(null, 117);
		}
	}

	/** Fails (error 106) if the set has no regular attributes. */
	public static void hasRegularAttributes(ExampleSet exampleSet) throws UserError {
		if (exampleSet.getAttributes().size() == 0) {
			throw new UserError(null, 106);
		}
	}

	/** Fails (error 129) if the set has no id attribute. */
	public static void checkIds(ExampleSet exampleSet) throws UserError {
		if (exampleSet.getAttributes().getId() == null) {
			throw new UserError(null, 129);
		}
	}

	/** Adds an integer id attribute (1, 2, ...) if the set has none. */
	public static void checkAndCreateIds(ExampleSet exampleSet) {
		if (exampleSet.getAttributes().getId() != null) {
			return;
		}
		Attribute id = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		exampleSet.getExampleTable().addAttribute(id);
		exampleSet.getAttributes().setId(id);
		int i = 1;
		for (Example example : exampleSet) {
			example.setValue(id, i++);
		}
	}
}
