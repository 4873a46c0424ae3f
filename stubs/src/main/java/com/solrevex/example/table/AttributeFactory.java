// Stand-in for the SolreVex Studio core: creates attributes of a value type.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

public final class AttributeFactory {

	/** Block type of a plain single-value attribute. */
	public static final int SINGLE_VALUE = 1;

	private static final java.util.concurrent.atomic.AtomicInteger NAME_COUNTER = new java.util.concurrent.atomic.AtomicInteger();

	private AttributeFactory() {}

	/** An attribute with a generated name (gensym1, gensym2, ...). */
	public static Attribute createAttribute(int valueType) {
		return createAttribute("gensym" + NAME_COUNTER.incrementAndGet(), valueType);
	}

	/** A new attribute of the same type named functionName(name), with a copy of a nominal mapping. */
	public static Attribute createAttribute(Attribute attribute, String functionName) {
		Attribute result = createAttribute(functionName + "(" + attribute.getName() + ")", attribute.getValueType(),
				attribute.getBlockType());
		if (attribute.isNominal()) {
			result.setMapping((NominalMapping) attribute.getMapping().clone());
		}
		return result;
	}

	public static Attribute createAttribute(String name, int valueType) {
		return new ValueAttribute(name, valueType, SINGLE_VALUE);
	}

	public static Attribute createAttribute(String name, int valueType, int blockType) {
		return new ValueAttribute(name, valueType, blockType);
	}
}
