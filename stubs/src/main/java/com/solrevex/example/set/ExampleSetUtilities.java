// Stand-in for the SolreVex Studio core: compares the attributes of two example sets.
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

public final class ExampleSetUtilities {

	public enum SetsCompareOption {
		ALLOW_SUBSET, EQUAL, ALLOW_SUPERSET, USE_INTERSECTION
	}

	public enum TypesCompareOption {
		ALLOW_SAME_PARENTS, EQUAL, DONT_CARE, ALLOW_SUPERTYPES
	}

	private ExampleSetUtilities() {}

	/** Fails if a regular attribute of the original is absent from the other set or of another kind of type. */
	public static void checkAttributesMatching(Operator operator, Attributes originalAttributes,
			Attributes comparedAttributes, SetsCompareOption compareSets, TypesCompareOption compareTypes)
			throws UserError {
		for (Attribute original : originalAttributes) {
			Attribute compared = comparedAttributes.get(original.getName());
			if (compared == null) {
				throw new UserError(operator, "missing_attribute", original.getName());
			}
			boolean same = original.getValueType() == compared.getValueType();
			boolean parents = Ontology.ATTRIBUTE_VALUE_TYPE.isA(compared.getValueType(), original.getValueType())
					|| Ontology.ATTRIBUTE_VALUE_TYPE.isA(original.getValueType(), compared.getValueType())
					|| original.isNominal() == compared.isNominal() && original.isNumerical() == compared.isNumerical();
			if (compareTypes == TypesCompareOption.EQUAL && !same
					|| compareTypes == TypesCompareOption.ALLOW_SAME_PARENTS && !parents
					|| compareTypes == TypesCompareOption.ALLOW_SUPERTYPES && !same
							&& !Ontology.ATTRIBUTE_VALUE_TYPE.isA(compared.getValueType(), original.getValueType())) {
				throw new UserError(operator, "attribute_has_wrong_type", original.getName(),
						Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(original.getValueType()));
			}
		}
	}
}
