/*
 * Read-only view of one schema attribute: its name, role, data type and statistics, its policies
 * for missings, replacement, representation and statistics acceptance, and whether it stands for a
 * group of attributes. In JSON, the implementing type is written to an "rm_object_type" property
 * and resolved through JsonAttributePropertiesResolver.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.util.List;

/** The properties of one attribute (or attribute group) of a data schema. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "rm_object_type")
@JsonTypeIdResolver(JsonAttributePropertiesResolver.class)
public interface AttributeProperties extends Serializable {

	String getName();

	String getDescription();

	String getRole();

	SchemaOntology.DataType getType();

	Statistics getStatistics();

	boolean isOptional();

	SchemaOntology.MissingsPolicy getMissingsPolicy();

	SchemaOntology.ReplaceMethod getReplaceMethod();

	SchemaOntology.RepresentationType getRepresentationType();

	SchemaOntology.StatisticsAcceptancePolicy getStatisticsAcceptancePolicy();

	boolean isAttributeGroup();

	List<String> getExampleNamesInAttributeGroup();
}
