// Stand-in for the SolreVex Studio core: design-time description of one attribute: name, value type, role, nominal values.
package com.solrevex.operator.ports.metadata;

import java.util.Set;
import java.util.TreeSet;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

public class AttributeMetaData implements Cloneable {

	private String name;
	private int type;
	private String role;
	private Set<String> valueSet = new TreeSet<>();

	public AttributeMetaData(String name, int type) {
		this(name, type, null);
	}

	public AttributeMetaData(String name, int type, String role) {
		this.name = name;
		this.type = type;
		this.role = role;
	}

	/** Describes an attribute with no role. */
	public AttributeMetaData(Attribute attribute) {
		this(attribute, null);
	}

	/** Describes an attribute, with the values of its mapping where it is nominal. */
	public AttributeMetaData(Attribute attribute, String role) {
		this(attribute.getName(), attribute.getValueType(), role);
		if (attribute.isNominal()) {
			valueSet.addAll(attribute.getMapping().getValues());
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValueTypeName() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(type);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isSpecial() {
		return role != null;
	}

	public void setRegular() {
		role = null;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL);
	}

	public Set<String> getValueSet() {
		return valueSet;
	}

	public void setValueSet(Set<String> valueSet) {
		this.valueSet = valueSet;
	}

	@Override
	public AttributeMetaData clone() {
		try {
			AttributeMetaData clone = (AttributeMetaData) super.clone();
			clone.valueSet = new TreeSet<>(valueSet);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return (role == null ? "" : "<" + role + ">") + name + " (" + getValueTypeName() + ")";
	}

	private MDReal mean;

	private MDInteger numberOfMissingValues = new MDInteger(0);

	public void setNumberOfMissingValues(MDInteger numberOfMissingValues) {
		this.numberOfMissingValues = numberOfMissingValues;
	}

	public MDInteger getNumberOfMissingValues() {
		return numberOfMissingValues;
	}

	/** Describes an attribute of a role: nominal with the given values, of any value type without. */
	public AttributeMetaData(String name, String role, String... values) {
		this(name, values.length > 0 ? Ontology.NOMINAL : Ontology.ATTRIBUTE_VALUE, role);
		valueSet.addAll(java.util.Arrays.asList(values));
	}

	/** The most frequent value of a nominal attribute, where known (null otherwise). */
	public String getMode() {
		return mode;
	}

	private String mode;

	public MDReal getMean() {
		return mean;
	}

	public void setMean(MDReal mean) {
		this.mean = mean;
	}

	/** Describes an attribute of a role and a value type. */
	public AttributeMetaData(String name, String role, int type) {
		this(name, type, role);
	}

	private com.solrevex.tools.math.container.Range valueRange;

	private SetRelation valueRangeRelation = SetRelation.UNKNOWN;

	/** The range of a numerical attribute's values, and how the real values relate to it. */
	public void setValueRange(com.solrevex.tools.math.container.Range range, SetRelation relation) {
		this.valueRange = range;
		this.valueRangeRelation = relation;
	}

	public com.solrevex.tools.math.container.Range getValueRange() {
		return valueRange;
	}

	private SetRelation valueSetRelation = SetRelation.UNKNOWN;

	/** Sets the nominal values known at design time and how they relate to those at run time. */
	public void setValueSet(Set<String> valueSet, SetRelation relation) {
		setValueSet(valueSet);
		this.valueSetRelation = relation;
	}

	public SetRelation getValueSetRelation() {
		return valueSetRelation;
	}
}
