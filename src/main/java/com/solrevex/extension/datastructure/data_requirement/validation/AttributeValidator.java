package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Can validate the data schema for a single attribute instance.
 * <p>
 * The format of the validation(s) results is a list of class {@link SchemaValidationResult}.
 * The results include messages or errors, if any.
 * <p>
 * Validation types
 * <p>
 *
 * <ul>
 *     <li>Attribute general properties: {@link #validateGeneralProperties(Serializable, AttributeProperties)}. </li>
 *     <li>Data type: {@link #validateDataType(com.solrevex.extension.datastructure.data_requirement.SchemaOntology.DataType, SchemaOntology.DataType)}.</li>
 *     <li>Role: {@link #validateRole(String, String)}</li>
 *     <li>Missing values: {@link #validateMissings(Serializable, SchemaOntology.MissingsPolicy, SchemaOntology.ReplaceMethod)}.</li>
 *     <li>Statistics: {@link #validateStatistics(Statistics, Statistics, SchemaOntology.StatisticsAcceptancePolicy, SchemaOntology.DataType)}.</li>
 * </ul>
 *
 * @param <A> the RMObjct extending Serializable that represents an attribute (RM version specific)
 */
public interface AttributeValidator<A extends Serializable> {

    /**
     * Gets the attributes properties.
     * <p>
     * Needed since evaluated within validate();
     *
     * @return the attributes properties
     */
    AttributeProperties getAttributeProperties();

    /**
     * Performs any needed initialization of the attribute validator
     *
     * @param attributeProperties the properties to check against
     * @param attribute           the attribute to check
     */
    void initializeWithAttributes(AttributeProperties attributeProperties, A attribute);

    /**
     * Checks whether we simply want to validate all dimensions (true) or stop at the first error (false)
     * @return boolean describing if we need to check all dimensions
     */
    boolean isValidateAll();

    /**
     * Sets whether we simply want to validate all dimensions (true) or stop at the first error (false)
     * @param validateAll indicating if we need to check all dimensions
     */
    void setValidateAll(boolean validateAll);

    /**
     * Returns the schema specific data type of the provided attribute.
     *
     * @param attribute the attribute of which we want to know the type
     * @return the data type
     */
    SchemaOntology.DataType getDataTypeFromAttribute(A attribute);

    /**
     * Returns the name of the attributes role (e.g. "reg", "id") or the empty string for a regular attribute.
     * <p>
     * This allows to generalize over attribute and attribute list (different API)
     *
     * @param attribute the attribute of which we want to know the role; either supplied as attribute or name of an attribute
     * @return the role name or empty string for a regular attribute
     */
    String getRoleFromAttribute(A attribute);

    /**
     * Extract the Statistics of the attribute
     *
     * @param attribute the attribute of which we want to know the statistics; either supplied as attribute or name of an attribute
     * @return the Statistics object
     */
    Statistics getStatisticsFromAttribute(A attribute);

    /**
     * Implements the attribute's general property validation check.
     * <p>
     * For example, check that the generated data schema for the provided attribute has the correct version.
     * Or that the name of the provided attribute matches the expected attribute name included in the schema.
     * <p>
     * For a list of example checks see attribute-specific implementations.
     *
     * @param attribute           the attributes to validate
     * @param attributeProperties the expected attribute properties (from the definition)
     * @return the result of the validation check
     */
    SchemaValidationResult validateGeneralProperties(A attribute, AttributeProperties attributeProperties);

    /**
     * Implements the attribute's data type validation check.
     *
     * @param attDataType     the data type of interest
     * @param attExpectedType the expected data type
     * @return the result of the validation check
     */
    SchemaValidationResult validateDataType(SchemaOntology.DataType attDataType, SchemaOntology.DataType attExpectedType);

    /**
     * Implements the attribute's role validation check.
     *
     * @param attRole         or name of an attribute with the role of interest
     * @param attExpectedRole the expected role
     * @return the result of the validation check
     */
    SchemaValidationResult validateRole(String attRole, String attExpectedRole);

    /**
     * Implements the attribute's missing values validation check.
     *
     * @param attribute            the attribute to validate
     * @param missingsAcceptPolicy allow only certain missing values (INVALID) or also define replacement method (REPLACE)
     * @param replaceWithMethod    the given replacement method
     * @return the result of the validation check
     */
    SchemaValidationResult validateMissings(A attribute, SchemaOntology.MissingsPolicy missingsAcceptPolicy,
                                            SchemaOntology.ReplaceMethod replaceWithMethod);

    /**
     * Implements the attribute's statistics validation check.
     *
     * @param statAttribute          a statistics instance of the data attribute
     * @param statAttributeTemplate  a statistics instance with the expected statistics
     * @param statsAcceptPolicy      the policy to be used for the statistics check
     * @param statsType              the data type for determining the stats type
     * @return the result of the validation check
     */
    SchemaValidationResult validateStatistics(Statistics statAttribute, Statistics statAttributeTemplate,
                                              SchemaOntology.StatisticsAcceptancePolicy statsAcceptPolicy,
                                              SchemaOntology.DataType statsType);

    /**
     * Executes all validation checks and stores the validation results.
     * <p>
     * If validateAll is false, execution will stop at the first error found.
     *
     * @param attribute the data attribute
     * @return result is a list of type {@link SchemaValidationResult}
     */
    default List<SchemaValidationResult> validate(A attribute) {
        // Must have been set through initializeWithAttributes, which validate(AttributeProperties,
        // A) does first.
        AttributeProperties attributeProperties = getAttributeProperties();

        // Each result is appended before the stop test, so a list that stops early ends with the
        // failing result.
        List<SchemaValidationResult> validationResults = new ArrayList<>();
        SchemaValidationResult result;

        // Fixed order: general properties, data type, role, missing values, statistics. Every
        // check must return a non-null result, since getValidationResult is called on it.
        result = validateGeneralProperties(attribute, attributeProperties);
        validationResults.add(result);
        if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // Kept in its own variable because the statistics step reads it after result has been
        // reused by later checks.
        SchemaValidationResult dataTypeResult = validateDataType(getDataTypeFromAttribute(attribute),
                attributeProperties.getType());
        validationResults.add(dataTypeResult);
        if (!isValidateAll() && dataTypeResult.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // The role found on the attribute is the first argument and the expected role from the
        // properties is the second.
        result = validateRole(getRoleFromAttribute(attribute), attributeProperties.getRole());
        validationResults.add(result);
        if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // The policy and the replacement method both come from the schema properties.
        result = validateMissings(attribute, attributeProperties. getMissingsPolicy(),
                attributeProperties.getReplaceMethod());
        validationResults.add(result);
        if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
            return validationResults;

        // Statistics are compared only when the data type check did not fail, even if validateAll
        // is true. validateStatistics chooses its handling by the expected data type, so it is
        // skipped when the data lacks that type.
        if (dataTypeResult.getValidationResult() != SchemaOntology.ValidationResult.FAIL) {
            result = validateStatistics(getStatisticsFromAttribute(attribute),
                    attributeProperties.getStatistics(), attributeProperties.getStatisticsAcceptancePolicy(),
                    attributeProperties.getType());
            validationResults.add(result);
            if (!isValidateAll() && result.getValidationResult() == SchemaOntology.ValidationResult.FAIL)
                return validationResults;
        }
        // With validateAll true, this holds four or five results, depending on whether the
        // statistics step ran.
        return validationResults;
    }

    /**
     * Initializes the validator with the given attribute properties and then proceeds to validate the given attribute.
     * <p>
     * Same as :
     * <pre>{@code
     * AttributeValidator myValidator = new CustomAttributeValidatorImplementation<Attribute>();
     * myValidator.initializeWithAttributes(attributeProperties, attribute)
     * SchemaValidationResult = myValidator.validate(attribute);
     * }</pre>
     *
     * @param attributeProperties the properties to compare against
     * @param attribute           the attribute to validate
     * @return result is a list of type {@link SchemaValidationResult}
     */
    default List<SchemaValidationResult> validate(AttributeProperties attributeProperties, A attribute) {
        // Initialization has to come first, because validate reads getAttributeProperties.
        this.initializeWithAttributes(attributeProperties, attribute);
        return this.validate(attribute);
    }

}
