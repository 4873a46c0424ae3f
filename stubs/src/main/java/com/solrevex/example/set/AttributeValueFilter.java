// Stand-in for the SolreVex Studio core: keeps examples whose attribute has a value ("name = value", "name != value").
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class AttributeValueFilter implements Condition {

	private static final long serialVersionUID = 1L;

	private final String attributeName;
	private final String value;
	private final boolean equal;

	public AttributeValueFilter(ExampleSet exampleSet, String parameterString) {
		int not = parameterString.indexOf("!=");
		int at = not >= 0 ? not : parameterString.indexOf('=');
		if (at < 0) {
			throw new IllegalArgumentException("The condition '" + parameterString + "' has no '=' or '!='.");
		}
		this.equal = not < 0;
		this.attributeName = parameterString.substring(0, at).trim();
		this.value = parameterString.substring(at + (equal ? 1 : 2)).trim();
		if (exampleSet.getAttributes().get(attributeName) == null) {
			throw new IllegalArgumentException("The condition names the unknown attribute '" + attributeName + "'.");
		}
	}

	@Override
	public boolean conditionOk(Example example) {
		if (comparedAttribute != null) {
			return compare(example);
		}
		Attribute attribute = example.getAttributes().get(attributeName);
		String actual = example.getValueAsString(attribute);
		boolean same = actual.equals(value);
		if (!same && attribute.isNumerical()) {
			try {
				same = example.getValue(attribute) == Double.parseDouble(value);
			} catch (NumberFormatException e) {
				same = false;
			}
		}
		return same == equal;
	}

	/** The comparisons of the (attribute, comparison, value) form, by index: =, !=, <>, <=, >=, <, >. */
	public static final String[] COMPARISON_TYPES = { "=", "!=", "<>", "<=", ">=", "<", ">" };

	private Attribute comparedAttribute;
	private int comparisonType;

	/** Keeps the examples whose value of the attribute compares to the value as COMPARISON_TYPES[comparisonType] says. */
	public AttributeValueFilter(Attribute attribute, int comparisonType, String value) {
		this.attributeName = attribute.getName();
		this.value = value;
		this.equal = comparisonType == 0;
		this.comparedAttribute = attribute;
		this.comparisonType = comparisonType;
	}

	private boolean compare(Example example) {
		double actual = example.getValue(example.getAttributes().get(comparedAttribute.getName()));
		double wanted = Double.parseDouble(value);
		switch (comparisonType) {
			case 1:
			case 2:
				return actual != wanted;
			case 3:
				return actual <= wanted;
			case 4:
				return actual >= wanted;
			case 5:
				return actual < wanted;
			case 6:
				return actual > wanted;
			default:
				return actual == wanted;
		}
	}
}
