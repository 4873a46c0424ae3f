/*
 * Copies an AttributeProperties into plain values once, at construction: strings, booleans, a name
 * list and a statistics map keyed by text. This removes the enum and Statistics types from what
 * the web pages read, and later changes to the enums or Statistics of the source do not show here.
 * Only name and type have getters.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The plain view of one attribute's properties that the web pages read as JSON. */
public class AttributePropertiesJsonAdapter implements Serializable {

	private final String name;
	private final String description;
	private final String role;
	private final String type;
	private final boolean optional;
	private final String missingsPolicy;
	private final String replaceMethod;
	private final String representationType;
	private final String statisticsAcceptancePolicy;
	private final boolean isAttributeGroup;
	private final List<String> exampleNamesInAttributeGroup;
	private final Map<String, Serializable> statistics = new LinkedHashMap<>();

	public AttributePropertiesJsonAdapter(AttributeProperties properties) {
		name = properties.getName();
		description = properties.getDescription();
		role = properties.getRole();
		// String.valueOf turns a null enum into the text "null" instead of throwing; the same
		// holds for the other policy fields.
		type = String.valueOf(properties.getType());
		optional = properties.isOptional();
		missingsPolicy = String.valueOf(properties.getMissingsPolicy());
		replaceMethod = String.valueOf(properties.getReplaceMethod());
		representationType = String.valueOf(properties.getRepresentationType());
		statisticsAcceptancePolicy = String.valueOf(properties.getStatisticsAcceptancePolicy());
		isAttributeGroup = properties.isAttributeGroup();
		// The list is referenced, not copied, so later changes to the source's group list show
		// here.
		exampleNamesInAttributeGroup = properties.getExampleNamesInAttributeGroup();
		if (properties.getStatistics() != null) {
			for (Map.Entry<Statistics.StatisticType, Serializable> entry : properties.getStatistics().getValues().entrySet()) {
				Serializable value = entry.getValue();
				// Keys are each statistic type's toString. Instant values become their ISO-8601
				// text and other values are kept as they are, and the LinkedHashMap keeps the
				// order in which getValues iterates.
				statistics.put(entry.getKey().toString(), value instanceof java.time.Instant ? value.toString() : value);
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
