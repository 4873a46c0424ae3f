package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates {@link ExampleSet}s according to a specified {@link DataSchema}. It is possible to choose whether the
 * validation shall continue after the first fails or not by setting 'validateAll'. The validation uses a given {@link
 * AttributeValidator} to validate the individual attributes in the data set.
 */
public class ExampleSetValidator implements DataSetValidator<ExampleSet, AttributeRole> {

	private DataSchema dataSchema;
	private AttributeValidator<AttributeRole> attributeValidator;
	private boolean validateAll = true;
	public static final String USER_DATA_SET_DESCRIPTOR = "User data set";

	/**
	 * Create an {@link ExampleSetValidator} from a {@link DataSchema}, an {@link AttributeValidator} and a flag
	 * whether the validation should continue after an individual attribute is invalid.
	 *
	 * @param dataSchema
	 * 		the data schema to be checked during validation
	 * @param attributeValidator
	 * 		the {@link AttributeValidator} to use to validate the individual attributes
	 * @param validateAll
	 *        indicates whether the validation shall continue after the first attribute on which the validations fails.
	 * 		The minimum number of examples is however always validated
	 */
	public ExampleSetValidator(
			DataSchema dataSchema, AttributeValidator<AttributeRole> attributeValidator, boolean validateAll) {
		setDataSchema(dataSchema);
		setAttributeValidator(attributeValidator);
		setValidateAll(validateAll);
	}

	@Nonnull
	@Override
	public DataSchema getDataSchema() {
		if (dataSchema == null) {
			throw new NoSuchElementException("DataSchema not yet set.");
		}
		return dataSchema;
	}

	@Override
	public void setDataSchema(@Nonnull DataSchema dataSchema) {
		this.dataSchema = dataSchema;
	}

	@Nonnull
	@Override
	public AttributeValidator<AttributeRole> getAttributeValidator() {
		if (attributeValidator == null) {
			throw new NoSuchElementException("AttributeValidator not yet set.");
		}
		return attributeValidator;
	}

	@Override
	public void setAttributeValidator(@Nonnull AttributeValidator<AttributeRole> attributeValidator) {
		this.attributeValidator = attributeValidator;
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
	public Integer getNumberOfExamplesFromDataSet(@Nonnull ExampleSet dataSet) {
		return dataSet.size();
	}

	@Nonnull
	@Override
	public List<AttributeRole> getAttributesFromDataSet(@Nonnull ExampleSet dataSet) {
		List<AttributeRole> result = new ArrayList<>();
		dataSet.getAttributes().allAttributeRoles().forEachRemaining(result::add);
		return result;
	}

	@Override
	public SchemaValidationResult validateGeneralProperties(
			@Nonnull ExampleSet dataSet,
			@Nonnull DataSchema dataSchema) {
		return new SchemaValidationResult(
				SchemaOntology.ValidationResult.VALID,
				SchemaOntology.ValidationType.DATA_SET_GENERAL,
				"No general properties check performed.",
				dataSchema.getName(),
				USER_DATA_SET_DESCRIPTOR);
	}

	@Override
	public SchemaValidationResult validateMinimumNumberOfExamples(
			@Nullable Integer nExamplesDataSet,
			@Nonnull Integer minimumNExamplesSchema) {
		// An unknown example count is only a WARNING, never a FAIL. The message names the schema
		// held in the field, not the one passed to validateGeneralProperties.
		if (nExamplesDataSet == null) {
			return new SchemaValidationResult(SchemaOntology.ValidationResult.WARNING,
					SchemaOntology.ValidationType.DATA_SET_MINIMUM_NUMBER_EXAMPLES,
					"Cannot validate minimum number of examples, cause the number of examples in the data set is not known.",
					dataSchema.getName(),
					USER_DATA_SET_DESCRIPTOR);
		}
		// The minimum is inclusive: 10 examples against a minimum of 10 is VALID.
		if (nExamplesDataSet < minimumNExamplesSchema) {
			return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
					SchemaOntology.ValidationType.DATA_SET_MINIMUM_NUMBER_EXAMPLES,
					"The data set contains not enough examples. Minimum number of examples required: " + minimumNExamplesSchema + ". Number of examples in the data set: " + nExamplesDataSet,
					dataSchema.getName(),
					USER_DATA_SET_DESCRIPTOR);
		} else {
			return new SchemaValidationResult(SchemaOntology.ValidationResult.VALID,
					SchemaOntology.ValidationType.DATA_SET_MINIMUM_NUMBER_EXAMPLES,
					"The data set contains enough examples.",
					dataSchema.getName(),
					USER_DATA_SET_DESCRIPTOR);
		}
	}

	@Override
	public List<SchemaValidationResult> validateAttributes(
			@Nonnull AttributeValidator<AttributeRole> attributeValidator,
			@Nonnull List<AttributeRole> attributesDataSet,
			@Nonnull List<AttributeProperties> attributesDataSchema) {
		List<SchemaValidationResult> result = new ArrayList<>();
		// Keyed by attribute name, so if two roles share a name only the last one is kept.
		// Insertion order keeps the leftover report below in data set order.
		Map<String, AttributeRole> attributeMap = new LinkedHashMap<>();
		for (AttributeRole att : attributesDataSet) {
			attributeMap.put(att.getAttribute().getName(), att);
		}
		// Schema entries are matched in order, and a matched attribute is removed from the map. An
		// earlier entry, such as a group, therefore claims attributes before any later entry can
		// see them.
		for (AttributeProperties attProp : attributesDataSchema) {
			List<AttributeRole> matchingAttributes = new ArrayList<>();
			if (attProp.isAttributeGroup()) {
				// A group matches its name followed by one or more digits only. "sensor" matches
				// "sensor1" and "sensor12", but not "sensor" or "sensor_1". The name goes into the
				// regex quoted, so it is matched literally.
				final Predicate<String> attributeGroupNameFilter =
						Pattern.compile("^" + Pattern.quote(attProp.getName()) + "\\d+$").asPredicate();
				attributeMap.keySet().stream().filter(attributeGroupNameFilter).forEach(name -> matchingAttributes.add(attributeMap.get(name)));
				// Removal happens after the stream has finished; removing inside the stream would
				// modify the key set while it is being iterated.
				matchingAttributes.forEach(att -> attributeMap.remove(att.getAttribute().getName()));
			} else {
				AttributeRole att = attributeMap.remove(attProp.getName());
				if (att != null) {
					matchingAttributes.add(att);
				}
			}
			// A missing attribute is a WARNING if optional and a FAIL if required. Both use the
			// ATT_OPTIONAL type.
			if (matchingAttributes.isEmpty()) {
				if (attProp.isOptional()) {
					result.add(new SchemaValidationResult(SchemaOntology.ValidationResult.WARNING,
							SchemaOntology.ValidationType.ATT_OPTIONAL,
							"The optional attribute " + attProp.getName() + " is in the DataSchema, but not in the data set.",
							attProp.getName(),
							null));
				} else {
					result.add(new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
							SchemaOntology.ValidationType.ATT_OPTIONAL,
							"The attribute " + attProp.getName() + " is in the DataSchema, but not in the data set.",
							attProp.getName(),
							null));

					// Returning here skips the leftover report, so extra data set attributes go
					// unreported.
					if (!isValidateAll()) {  // break loop if desired
						return result;
					}
				}
			} else {
				for (AttributeRole att : matchingAttributes) {
					for (SchemaValidationResult attributeValidationResult : attributeValidator.validate(attProp, att)) {
						result.add(attributeValidationResult);
						// Only a FAIL stops early; WARNING and VALID results let validation
						// continue.
						if (!isValidateAll() && attributeValidationResult.getValidationResult() == SchemaOntology.ValidationResult.FAIL) { // break loop if desired
							return result;
						}
					}
				}
			}
		}
		// Whatever is left was claimed by no schema entry, and each one is a FAIL. The data set
		// attribute name goes in the last slot, and the schema name is null.
		if (!attributeMap.isEmpty()) {
			for (AttributeRole attributeRole : attributeMap.values()) {
				StringBuilder builder = new StringBuilder("The attribute ").append(attributeRole.getAttribute().getName());
				if (attributeRole.isSpecial()) {
					builder.append(" (with role: ").append(attributeRole.getSpecialName()).append(")");
				}
				builder.append(" is in the data set, but not in the DataSchema.");
				result.add(new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
						SchemaOntology.ValidationType.ATT_OPTIONAL,
						builder.toString(),
						null,
						attributeRole.getAttribute().getName()));
			}
		}
		return result;
	}

}
