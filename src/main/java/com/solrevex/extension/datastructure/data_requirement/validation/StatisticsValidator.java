package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

/** Compares the statistics of a data attribute with those a schema expects. */
public interface StatisticsValidator<S extends Statistics> {

	SchemaValidationResult validate(S statAttribute, S statAttributeProperties,
									SchemaOntology.StatisticsAcceptancePolicy policy, String attributePropertiesName,
									String userDataAttributeName, double deviation);
}
