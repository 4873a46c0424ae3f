/*
 * Mutable properties of one schema attribute. Name, role and type are fixed at construction, while
 * description, statistics, the policies and group membership have setters. A private no-argument
 * constructor lets JSON reading fill the fields, and the package copy constructor gives builders a
 * copy with its own group name list. equals compares every field, and compares statistics by their
 * values map.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The attribute properties that a {@link DataSchemaBuilder} collects: not optional, missings accepted, replaced by
 * the average, default representation and strict statistics until set otherwise.
 */
public class AttributePropertiesImpl implements AttributeProperties {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String role;
	private SchemaOntology.DataType type;
	private Statistics statistics;
	private boolean optional = false;
	private SchemaOntology.MissingsPolicy missingsPolicy = SchemaOntology.MissingsPolicy.ACCEPT;
	private SchemaOntology.ReplaceMethod replaceMethod = SchemaOntology.ReplaceMethod.AVERAGE;
	private SchemaOntology.RepresentationType representationType = SchemaOntology.RepresentationType.DEFAULT;
	private SchemaOntology.StatisticsAcceptancePolicy statisticsAcceptancePolicy =
			SchemaOntology.StatisticsAcceptancePolicy.STRICT;
	private boolean isAttributeGroup = false;
	/**
	 * Starts empty rather than null, so the group names of a non-group attribute can be read
	 * without a null check.
	 */
	private List<String> exampleNamesInAttributeGroup = new ArrayList<>();

	// for deserialization only
	private AttributePropertiesImpl() {
	}

	/**
	 * Only the five core fields are set here; every other field keeps its declared default.
	 */
	public AttributePropertiesImpl(String name, String description, String role, SchemaOntology.DataType type,
								   Statistics statistics) {
		this.name = name;
		this.description = description;
		this.role = role;
		this.type = type;
		this.statistics = statistics;
	}

	// for cloning builders only
	AttributePropertiesImpl(AttributePropertiesImpl other) {
		// The Statistics reference is shared with the source, not copied, so the two objects point
		// to the same statistics until one of them calls setStatistics.
		this(other.name, other.description, other.role, other.type, other.statistics);
		optional = other.optional;
		missingsPolicy = other.missingsPolicy;
		replaceMethod = other.replaceMethod;
		representationType = other.representationType;
		statisticsAcceptancePolicy = other.statisticsAcceptancePolicy;
		isAttributeGroup = other.isAttributeGroup;
		// A new list, so adding names to a cloned builder's attribute leaves the source's list
		// unchanged.
		exampleNamesInAttributeGroup = new ArrayList<>(other.exampleNamesInAttributeGroup);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getRole() {
		return role;
	}

	@Override
	public SchemaOntology.DataType getType() {
		return type;
	}

	@Override
	public Statistics getStatistics() {
		return statistics;
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}

	@Override
	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public SchemaOntology.MissingsPolicy getMissingsPolicy() {
		return missingsPolicy;
	}

	public void setMissingsPolicy(SchemaOntology.MissingsPolicy missingsPolicy) {
		this.missingsPolicy = missingsPolicy;
	}

	@Override
	public SchemaOntology.ReplaceMethod getReplaceMethod() {
		return replaceMethod;
	}

	public void setReplaceMethod(SchemaOntology.ReplaceMethod replaceMethod) {
		this.replaceMethod = replaceMethod;
	}

	@Override
	public SchemaOntology.RepresentationType getRepresentationType() {
		return representationType;
	}

	public void setRepresentationType(SchemaOntology.RepresentationType representationType) {
		this.representationType = representationType;
	}

	@Override
	public SchemaOntology.StatisticsAcceptancePolicy getStatisticsAcceptancePolicy() {
		return statisticsAcceptancePolicy;
	}

	public void setStatisticsAcceptancePolicy(SchemaOntology.StatisticsAcceptancePolicy statisticsAcceptancePolicy) {
		this.statisticsAcceptancePolicy = statisticsAcceptancePolicy;
	}

	@Override
	public boolean isAttributeGroup() {
		return isAttributeGroup;
	}

	public void setIsAttributeGroup(boolean isAttributeGroup) {
		this.isAttributeGroup = isAttributeGroup;
	}

	@Override
	public List<String> getExampleNamesInAttributeGroup() {
		// Returns the live list, not a copy, so a caller that adds to it changes this object.
		return exampleNamesInAttributeGroup;
	}

	/**
	 * Stores the given list itself. Keep it non-null, because the copy constructor wraps it in new
	 * ArrayList, which throws on null.
	 */
	public void setExampleNamesInAttributeGroup(List<String> exampleNamesInAttributeGroup) {
		this.exampleNamesInAttributeGroup = exampleNamesInAttributeGroup;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AttributePropertiesImpl other = (AttributePropertiesImpl) o;
		// Statistics are compared through their getValues maps, so two separately built statistics
		// with the same values count as equal; a null statistics equals only another null.
		return optional == other.optional && isAttributeGroup == other.isAttributeGroup
				&& Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(role, other.role) && type == other.type
				&& (statistics == null ? other.statistics == null
						: other.statistics != null && statistics.getValues().equals(other.statistics.getValues()))
				&& missingsPolicy == other.missingsPolicy
				&& replaceMethod == other.replaceMethod && representationType == other.representationType
				&& statisticsAcceptancePolicy == other.statisticsAcceptancePolicy
				&& Objects.equals(exampleNamesInAttributeGroup, other.exampleNamesInAttributeGroup);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares, so equal objects still get equal
		// hashes. Objects that differ only in, say, statistics or representation will collide.
		return Objects.hash(name, description, role, type, missingsPolicy, replaceMethod, optional);
	}
}
