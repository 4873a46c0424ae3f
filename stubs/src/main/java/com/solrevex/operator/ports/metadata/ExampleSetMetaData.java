// Stand-in for the SolreVex Studio core: design-time description of an example set: its attributes and size.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

public class ExampleSetMetaData extends MetaData {

	private List<AttributeMetaData> attributes = new ArrayList<>();
	private MDInteger numberOfExamples = new MDInteger();
	private SetRelation attributesRelation = SetRelation.EQUAL;

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	/** Meta data of example sets of the given class. */
	public ExampleSetMetaData(Class<? extends ExampleSet> exampleSetClass) {
		super(exampleSetClass);
	}

	public ExampleSetMetaData(List<AttributeMetaData> attributeMetaData) {
		this();
		attributeMetaData.forEach(this::addAttribute);
	}

	public ExampleSetMetaData(ExampleSet exampleSet) {
		this();
		for (Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles(); roles.hasNext();) {
			AttributeRole role = roles.next();
			addAttribute(new AttributeMetaData(role.getAttribute(), role.isSpecial() ? role.getSpecialName() : null));
		}
		numberOfExamples = new MDInteger(exampleSet.size());
	}

	public Collection<AttributeMetaData> getAllAttributes() {
		return attributes;
	}

	/** Adds the attribute; one of the same name is replaced. */
	public void addAttribute(AttributeMetaData attribute) {
		AttributeMetaData old = getAttributeByName(attribute.getName());
		if (old != null) {
			attributes.remove(old);
		}
		attributes.add(attribute);
	}

	public void addAllAttributes(Collection<AttributeMetaData> all) {
		all.forEach(this::addAttribute);
	}

	public void removeAttribute(AttributeMetaData attribute) {
		attributes.remove(attribute);
	}

	public void clear() {
		attributes.clear();
	}

	public AttributeMetaData getAttributeByName(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public AttributeMetaData getAttributeByRole(String role) {
		for (AttributeMetaData attribute : attributes) {
			if (role.equals(attribute.getRole())) {
				return attribute;
			}
		}
		return null;
	}

	public MetaDataInfo containsAttributeName(String name) {
		return getAttributeByName(name) != null ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	public MetaDataInfo hasSpecial(String role) {
		return getAttributeByRole(role) != null ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	public AttributeMetaData getLabelMetaData() {
		return getAttributeByRole("label");
	}

	/** Whether the listed attributes are all there are (EQUAL) or more may come at run time (SUPERSET). */
	public SetRelation getAttributeSetRelation() {
		return attributesRelation;
	}

	public void attributesAreKnown() {
		attributesRelation = SetRelation.EQUAL;
	}

	public void attributesAreSuperset() {
		attributesRelation = SetRelation.SUPERSET;
	}

	public void mergeSetRelation(SetRelation relation) {
		attributesRelation = attributesRelation.merge(relation);
	}

	public MDInteger getNumberOfExamples() {
		return numberOfExamples;
	}

	public void setNumberOfExamples(int numberOfExamples) {
		this.numberOfExamples = new MDInteger(numberOfExamples);
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = (ExampleSetMetaData) super.clone();
		clone.attributes = new ArrayList<>();
		attributes.forEach(a -> clone.attributes.add(a.clone()));
		clone.numberOfExamples = numberOfExamples.copy();
		return clone;
	}

	@Override
	public String getDescription() {
		return "ExampleSet (" + attributes.size() + " attributes" + (numberOfExamples.isKnown() ? ", " + numberOfExamples + " examples" : "") + ")";
	}

	public void setNumberOfExamples(MDInteger numberOfExamples) {
		this.numberOfExamples = numberOfExamples;
	}

	public int getNumberOfRegularAttributes() {
		return (int) attributes.stream().filter(a -> !a.isSpecial()).count();
	}

	/** Removes the regular attributes, keeping the special ones. */
	public void clearRegular() {
		attributes.removeIf(a -> !a.isSpecial());
	}

	public MetaDataInfo containsSpecialAttribute(String role) {
		return hasSpecial(role);
	}

	/** The meta data of the example set (the stand-in keeps all attributes, shortened or not). */
	public ExampleSetMetaData(ExampleSet exampleSet, boolean shortened, boolean keepStatistics) {
		this(exampleSet);
	}
}
