/*
 * Checks one attribute of an example set against one schema attribute's properties and returns a
 * SchemaValidationResult for each aspect: presence, data type, role, missing values and
 * statistics. Call setExampleSet first, because it builds a schema of the data whose statistics
 * the statistics lookup reads. Call initializeWithAttributes before the checks that build results
 * through the helper, since those read the two attribute names it stores. The object keeps that
 * state between calls, so it checks one attribute at a time. Statistics comparisons go to a
 * validator for the data type, together with the matching threshold.
 */
package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.statistics.DateTimeStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NominalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NumericalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.util.Objects;

/**
 * Validates the attributes of an example set against attribute properties. Numbers and dates may deviate from the
 * schema's statistics by the double threshold, nominal frequencies by the frequency threshold.
 */
public class RMAttributeRoleValidator implements AttributeValidator<AttributeRole> {

	private ExampleSet exampleSet;
	private DataSchema exampleSetSchema;
	private double doubleThreshold = 0;
	/**
	 * Only the nominal statistics check receives this threshold; the numerical and date-time
	 * checks get doubleThreshold.
	 */
	private double frequencyThreshold = 0;
	/**
	 * Only stored and returned here; no check in this class reads it.
	 */
	private boolean validateAll = true;
	private AttributeProperties attributeProperties;
	private String dataAttributeName;

	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
		// The data's schema, and with it the data's statistics, is built once here, so later
		// changes to the example set are not seen until setExampleSet runs again.
		this.exampleSetSchema = new ExampleSetSchemaBuilder(exampleSet).build();
	}

	public void setDoubleThreshold(double doubleThreshold) {
		this.doubleThreshold = doubleThreshold;
	}

	public void setFrequencyThreshold(double frequencyThreshold) {
		this.frequencyThreshold = frequencyThreshold;
	}

	@Override
	public AttributeProperties getAttributeProperties() {
		return attributeProperties;
	}

	@Override
	public void initializeWithAttributes(AttributeProperties attributeProperties, AttributeRole attribute) {
		this.attributeProperties = attributeProperties;
		// The data attribute's own name, written into every result next to the schema attribute's
		// name.
		this.dataAttributeName = attribute.getAttribute().getName();
	}

	@Override
	public boolean isValidateAll() {
		return validateAll;
	}

	@Override
	public void setValidateAll(boolean validateAll) {
		this.validateAll = validateAll;
	}

	@Override
	public SchemaOntology.DataType getDataTypeFromAttribute(AttributeRole attribute) {
		// Throws IllegalArgumentException for a value type that DataType.get cannot map.
		return SchemaOntology.DataType.get(attribute.getAttribute().getValueType());
	}

	@Override
	public String getRoleFromAttribute(AttributeRole attribute) {
		// This role is compared with the expected role in validateRole, where two nulls count as a
		// match.
		return attribute.getSpecialName();
	}

	@Override
	public Statistics getStatisticsFromAttribute(AttributeRole attribute) {
		// Looks up the attribute in the schema built from the data. The result is null when the
		// attribute is absent, and validateStatistics treats that as nothing to compare.
		AttributeProperties properties = exampleSetSchema.getAttribute(attribute.getAttribute().getName());
		return properties == null ? null : properties.getStatistics();
	}

	private SchemaValidationResult result(SchemaOntology.ValidationResult result, SchemaOntology.ValidationType type,
										  String message) {
		// Needs initializeWithAttributes to have run, because it reads the stored properties'
		// name.
		return new SchemaValidationResult(result, type, message, attributeProperties.getName(), dataAttributeName);
	}

	@Override
	public SchemaValidationResult validateGeneralProperties(AttributeRole attribute,
															AttributeProperties attributeProperties) {
		// Always VALID, because reaching this check means the attribute was matched to the schema.
		// It uses the properties passed in, not the stored ones.
		return new SchemaValidationResult(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_GENERAL,
				"The attribute " + attribute.getAttribute().getName() + " is in the DataSchema.",
				attributeProperties.getName(), attribute.getAttribute().getName());
	}

	@Override
	public SchemaValidationResult validateDataType(SchemaOntology.DataType attDataType,
												   SchemaOntology.DataType attExpectedType) {
		if (attDataType == attExpectedType) {
			return result(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_DATA_TYPE,
					"The data type " + attDataType + " is as expected.");
		}
		// A mismatch between integer and real is only a warning; any other mismatch fails. INTEGER
		// against an expected REAL gives WARNING, and NOMINAL against an expected INTEGER gives
		// FAIL.
		boolean numbers = (attDataType == SchemaOntology.DataType.INTEGER || attDataType == SchemaOntology.DataType.REAL)
				&& (attExpectedType == SchemaOntology.DataType.INTEGER || attExpectedType == SchemaOntology.DataType.REAL);
		return result(numbers ? SchemaOntology.ValidationResult.WARNING : SchemaOntology.ValidationResult.FAIL,
				SchemaOntology.ValidationType.ATT_DATA_TYPE,
				"The data type is " + attDataType + ", but " + attExpectedType + " is expected.");
	}

	@Override
	public SchemaValidationResult validateRole(String attRole, String attExpectedRole) {
		if (Objects.equals(attRole, attExpectedRole)) {
			return result(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_ROLE,
					"The role is as expected.");
		}
		return result(SchemaOntology.ValidationResult.FAIL, SchemaOntology.ValidationType.ATT_ROLE,
				"The role is " + attRole + ", but " + attExpectedRole + " is expected.");
	}

	@Override
	public SchemaValidationResult validateMissings(AttributeRole attribute, SchemaOntology.MissingsPolicy missingsAcceptPolicy,
												   SchemaOntology.ReplaceMethod replaceWithMethod) {
		// The "unknown" statistic is the count of missing values. With 3 missings, FAIL gives
		// FAIL, REPLACE gives WARNING and ACCEPT gives VALID; with 0 missings every policy gives
		// VALID.
		double missings = exampleSet.getStatistics(attribute.getAttribute(), "unknown");
		if (missings > 0 && missingsAcceptPolicy == SchemaOntology.MissingsPolicy.FAIL) {
			return result(SchemaOntology.ValidationResult.FAIL, SchemaOntology.ValidationType.ATT_MISSINGS,
					"The attribute has " + (int) missings + " missing values, which are not accepted.");
		} else if (missings > 0 && missingsAcceptPolicy == SchemaOntology.MissingsPolicy.REPLACE) {
			return result(SchemaOntology.ValidationResult.WARNING, SchemaOntology.ValidationType.ATT_MISSINGS,
					"The attribute has " + (int) missings + " missing values, to be replaced by " + replaceWithMethod + ".");
		}
		return result(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_MISSINGS,
				"The missing values are accepted.");
	}

	@Override
	public SchemaValidationResult validateStatistics(Statistics statAttribute, Statistics statAttributeTemplate,
													 SchemaOntology.StatisticsAcceptancePolicy statsAcceptPolicy,
													 SchemaOntology.DataType statsType) {
		String name = attributeProperties.getName();
		// When either side has no statistics, the check passes.
		if (statAttribute == null || statAttributeTemplate == null) {
			return result(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_STATISTICS,
					"No statistics to compare.");
		}
		// Branches on the expected type, and NOMINAL falls into the default branch. Each cast
		// requires both statistics to be of the class that matches the type; date-time comparisons
		// use the double threshold too.
		switch (statsType) {
			case INTEGER:
			case REAL:
				return new NumericalStatisticsValidator().validate((NumericalStatistics) statAttribute,
						(NumericalStatistics) statAttributeTemplate, statsAcceptPolicy, name, dataAttributeName, doubleThreshold);
			case DATE_TIME:
				return new DateTimeStatisticsValidator().validate((DateTimeStatistics) statAttribute,
						(DateTimeStatistics) statAttributeTemplate, statsAcceptPolicy, name, dataAttributeName, doubleThreshold);
			default:
				return new NominalStatisticsValidator().validate((NominalStatistics) statAttribute,
						(NominalStatistics) statAttributeTemplate, statsAcceptPolicy, name, dataAttributeName, frequencyThreshold);
		}
	}
}
