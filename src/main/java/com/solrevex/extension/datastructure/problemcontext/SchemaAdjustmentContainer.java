/*
 * Holds the two schemas of one adjustment and the attribute mapping between them, and derives JSON
 * views and deep copies from them. The schemas are set one at a time through the update methods.
 * getSchemata wraps whichever schemas are present, and createClone copies the schemas and the
 * mapping lists so the copy can be edited apart from the original.
 */
package com.solrevex.extension.datastructure.problemcontext;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaJsonAdapter;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaJsonAdapter.JsonAdapterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one schema adjustment knows: the schema of the user's data, the use case's schema, and the mapping of each
 * schema attribute to the user attributes that fill it.
 */
public class SchemaAdjustmentContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private DataSchema userDataSchema;
	private DataSchema useCaseSchema;
	/**
	 * Insertion-ordered, so the mapping keeps its entries in the order they were added, and
	 * createClone copies them in that order.
	 */
	private Map<String, List<String>> dataSchemaMapping = new LinkedHashMap<>();

	public void updateUserDataSchema(DataSchema userDataSchema) {
		this.userDataSchema = userDataSchema;
	}

	public void updateUseCaseSchema(DataSchema useCaseSchema) {
		this.useCaseSchema = useCaseSchema;
	}

	public DataSchema getUserDataSchema() {
		return userDataSchema;
	}

	public DataSchema getUseCaseSchema() {
		return useCaseSchema;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it change this container.
	 */
	public Map<String, List<String>> getDataSchemaMapping() {
		return dataSchemaMapping;
	}

	public void setDataSchemaMapping(Map<String, List<String>> dataSchemaMapping) {
		this.dataSchemaMapping = dataSchemaMapping;
	}

	/** The JSON views of both schemas that are known, by their type. */
	@JsonIgnore
	public Map<JsonAdapterType, DataSchemaJsonAdapter> getSchemata() {
		// An EnumMap iterates in the declaration order of JsonAdapterType, and a schema that is
		// still null gets no entry, so with neither schema set the result is empty.
		Map<JsonAdapterType, DataSchemaJsonAdapter> schemata = new EnumMap<>(JsonAdapterType.class);
		if (userDataSchema != null) {
			schemata.put(JsonAdapterType.USER_DATA, new DataSchemaJsonAdapter(userDataSchema, JsonAdapterType.USER_DATA));
		}
		if (useCaseSchema != null) {
			schemata.put(JsonAdapterType.USE_CASE_SCHEMA,
					new DataSchemaJsonAdapter(useCaseSchema, JsonAdapterType.USE_CASE_SCHEMA));
		}
		return schemata;
	}

	public SchemaAdjustmentContainer createClone() {
		SchemaAdjustmentContainer clone = new SchemaAdjustmentContainer();
		clone.userDataSchema = userDataSchema == null ? null : userDataSchema.getClone();
		clone.useCaseSchema = useCaseSchema == null ? null : useCaseSchema.getClone();
		// Each list is copied, so adding to or removing from a clone's list leaves this
		// container's list as it was.
		dataSchemaMapping.forEach((key, value) -> clone.dataSchemaMapping.put(key, new ArrayList<>(value)));
		return clone;
	}
}
