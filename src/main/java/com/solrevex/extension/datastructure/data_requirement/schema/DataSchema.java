package com.solrevex.extension.datastructure.data_requirement.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.io.Serializable;
import java.util.List;

/** A data schema: a named list of attribute properties with a minimum number of examples. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "rm_object_type")
@JsonTypeIdResolver(JsonDataSchemaResolver.class)
public interface DataSchema extends Serializable {

	String getName();

	String getDescription();

	Integer getMinimumNumberOfExamples();

	List<AttributeProperties> getAttributes();

	AttributeProperties getAttribute(String name);

	@JsonIgnore
	DataSchema getClone();
}
