package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Can validate the data schema for any given instances of attributes and {@link AttributeProperties}.
 * <p>
 * Assumes a correct order of attribute and attribute properties
 * <p>
 * Can perform the following validations:
 *
 * <ul>
 *     <li>DataSet general properties: {@link #validateGeneralProperties(Serializable, DataSchema)}</li>
 *     <li>The minimum number of examples: {@link #validateMinimumNumberOfExamples(Integer, Integer)}</li>
 *     <li>All provided attributes: {@link #validateAttributes(AttributeValidator, List, List)}</li>
 * </ul>
 * <p>
 * The format of the validation(s) results is a SchemaValidationResult list of elements.
 * The results include messages or errors, if any.
 *
 * @param <D> The RMObjct extending Serializable that represents a data set (RM version specific)
 * @param <A> The RMObject extending Serializable that represents an attribute (RM version specific)
 */
public interface DataSetValidator<D extends Serializable, A extends Serializable> {

    /**
     * Read at the start of validate. Set it before calling validate(D), or use
     * validate(DataSchema, D).
     */
    @Nonnull
    DataSchema getDataSchema();

    void setDataSchema(@Nonnull DataSchema dataSchema);

    @Nonnull
    AttributeValidator<A> getAttributeValidator();

    void setAttributeValidator(@Nonnull AttributeValidator<A> attributeValidator);

    /**
     * Checks whether we simply want to validate all dimensions (true) or stop at the first error (false)
     * @return boolean describing if we need to check all dimensions
     */
    boolean isValidateAll();

    /**
     * This setting is also copied into the attribute validator during validate, which overwrites
     * that validator's own setting.
     */
    void setValidateAll(boolean validateAll);

    /**
     * Returns the number of examples of the given data set.
     * @param dataSet the data set
     * @return the number of examples, may be null
     */
    @Nullable
    Integer getNumberOfExamplesFromDataSet(@Nonnull D dataSet);

    /**
     * Paired by position with the schema's attributes, so the order must match
     * dataSchema.getAttributes().
     */
    @Nonnull
    List<A> getAttributesFromDataSet(@Nonnull D dataSet);

    /**
     * Implements the validator's general properties validation check.
     * <p>
     * For example, check that the generated data schema for the provided data set has the correct version.
     * <p>
     * Method needs to be provided by the implementation (RM Version specific).
     *
     * @param dataSet     the data set of provided/supplied data instances of interest
     * @param dataSchema  the expected schema including all general properties (from the definition)
     * @return            the result of the validation check
     */
    SchemaValidationResult validateGeneralProperties(@Nonnull D dataSet, @Nonnull DataSchema dataSchema);

    /**
     * Implements the minimum number of examples check.
     *
     * @param numberOfExamples number of examples as determined from the provided attributes
     * @param minimumNumber    minimum number of examples needed as defined by the spec.
     * @return the result of the validation check
     */
    SchemaValidationResult validateMinimumNumberOfExamples(Integer numberOfExamples, @Nonnull Integer minimumNumber);

    /**
     * Implements the 1:1 attribute-to-properties validation check.
     *
     * @param attributeValidator the method implementation to validate the given attributes
     * @param attributes         provided/supplied data of interest
     * @param attributeProperties the expected properties (from the definition)
     * @return the result of the validation check
     */
    List<SchemaValidationResult> validateAttributes(@Nonnull AttributeValidator<A> attributeValidator,
                                                    @Nonnull List<A> attributes,
                                                    @Nonnull List<AttributeProperties> attributeProperties);

    /**
     * Executes all validation checks and stores the validation results.
     * <p>
     * If validateAll is false, execution will stop at the first error found.
     *
     * @param dataSet the data set
     * @return result of type {@link SchemaValidationResult}
     */
    default List<SchemaValidationResult> validate(@Nonnull D dataSet) {
        // Order of checks: general properties, minimum number of examples, then the attributes.
        DataSchema dataSchema = getDataSchema();

        SchemaValidationResult result;
        List<SchemaValidationResult> validationResults = new ArrayList<>();

        // validate general data set properties
        result = validateGeneralProperties(dataSet, dataSchema);
        validationResults.add(result);
        if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // The example count may be null and is passed unchanged. The minimum comes from the
        // schema.
        result = validateMinimumNumberOfExamples(getNumberOfExamplesFromDataSet(dataSet),
                dataSchema.getMinimumNumberOfExamples());
        validationResults.add(result);
        if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // validate all dataSet attributes
        AttributeValidator<A> attributeValidator = getAttributeValidator();
        // Makes the attribute validator stop, or go on, in the same way as this one.
        attributeValidator.setValidateAll(this.isValidateAll());

        // validateAttributes returns its results as one list. The loop below appends them up to
        // and including the first FAIL when validateAll is false.
        List<SchemaValidationResult> attributeValidationResults = validateAttributes(
                attributeValidator, getAttributesFromDataSet(dataSet), dataSchema.getAttributes());

        for (SchemaValidationResult attributeValidationResult : attributeValidationResults) {
            validationResults.add(attributeValidationResult);
            if (!isValidateAll()
                    && attributeValidationResult.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
                return validationResults;
        }

        return validationResults;
    }

    /**
     * Initializes the validator with the given properties and then proceeds to validate the given DataSet.
     * <p>
     * Same as :
     * <pre>{@code
     * DataSetValidator<ExampleSet, Attribute> myValidator = new CustomDataSetValidatorImplementation<ExampleSet, Attribute>();
     * myValidator.setDataSchema(dataSchema)
     * SchemaValidationResult = myValidator.validate(exampleSet);
     * }</pre>
     *
     * @param dataSchema  the data schema to use
     * @param dataSet      the dataSet to validate
     * @return result of type {@link SchemaValidationResult}
     */
    default List<SchemaValidationResult> validate(@Nonnull DataSchema dataSchema, @Nonnull D dataSet) {
        // Replaces the stored schema, so it stays in effect for later validate(D) calls.
        this.setDataSchema(dataSchema);
        return this.validate(dataSet);
    }

}
