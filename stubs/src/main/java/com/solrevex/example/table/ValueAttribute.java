// Stand-in for the SolreVex Studio core: the attribute implementation behind AttributeFactory.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Annotations;
import com.solrevex.tools.Ontology;

import java.util.Objects;

public class ValueAttribute implements Attribute {

	private static final long serialVersionUID = 1L;

	private String name;

	private final int valueType;

	private final int blockType;

	private int tableIndex = -1;

	private NominalMapping mapping;

	private Annotations annotations = new Annotations();

	public ValueAttribute(String name, int valueType, int blockType) {
		if (valueType < 0 || valueType >= Ontology.VALUE_TYPE_NAMES.length) {
			throw new IllegalArgumentException("Unknown value type " + valueType + " for attribute " + name);
		}
		this.name = name;
		this.valueType = valueType;
		this.blockType = blockType;
		if (isNominal()) {
			mapping = valueType == Ontology.BINOMINAL ? new BinominalMapping() : new PolynominalMapping();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getTableIndex() {
		return tableIndex;
	}

	@Override
	public void setTableIndex(int index) {
		this.tableIndex = index;
	}

	@Override
	public int getValueType() {
		return valueType;
	}

	@Override
	public int getBlockType() {
		return blockType;
	}

	@Override
	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	@Override
	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	@Override
	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	@Override
	public NominalMapping getMapping() {
		if (mapping == null) {
			throw new UnsupportedOperationException("The attribute '" + name + "' of type "
					+ Ontology.VALUE_TYPE_NAMES[valueType] + " has no nominal mapping.");
		}
		return mapping;
	}

	@Override
	public void setMapping(NominalMapping mapping) {
		if (!isNominal()) {
			throw new UnsupportedOperationException("The attribute '" + name + "' is not nominal.");
		}
		this.mapping = mapping;
	}

	@Override
	public double getValue(DataRow row) {
		if (tableIndex < 0) {
			throw new IllegalStateException("The attribute '" + name + "' is not part of an example table.");
		}
		return row.get(tableIndex, Double.NaN);
	}

	@Override
	public void setValue(DataRow row, double value) {
		if (tableIndex < 0) {
			throw new IllegalStateException("The attribute '" + name + "' is not part of an example table.");
		}
		row.set(tableIndex, value);
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	@Override
	public ValueAttribute clone() {
		try {
			ValueAttribute copy = (ValueAttribute) super.clone();
			copy.annotations = new Annotations();
			copy.annotations.putAll(annotations);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute other = (Attribute) o;
		return Objects.equals(name, other.getName()) && valueType == other.getValueType()
				&& tableIndex == other.getTableIndex();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
