package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

/**
 * Provides validation methods for statistics of different types (see inheriting classes).
 * <p>
 * Validates statistics based on acceptance policy (see {@link SchemaOntology.StatisticsAcceptancePolicy}).
 * <p>
 * Allows relative differences between statistic values, based on a given relative deviation.
 *
 * @param <S> see generic in {@link StatisticsValidator}
 */
public abstract class AbstractStatisticsValidator<S extends Statistics> implements StatisticsValidator<S> {

    /**
     * {@inheritDoc}
     *
     * @param deviation relative/percentage deviation to account for numerical precision,
     *                  e.g. 0.99856043 == 0.99856044 => 0%
     *                  0.98856043 == 0.99856044 => 1%
     */
    @Override
    public SchemaValidationResult validate(S statAttribute, S statAttributeProperties,
                                           SchemaOntology.StatisticsAcceptancePolicy policy,
                                           String attributePropertiesName, String userDataAttributeName,
                                           double deviation) {

        // Checks run in order and the first non-null result is returned, so at most one failure is
        // reported per call.
        SchemaValidationResult checkResult;
        checkResult = performGeneralCheck(statAttribute, statAttributeProperties, policy, attributePropertiesName,
                userDataAttributeName, deviation);
        if (checkResult != null) {
            return checkResult;
        }

        // The range check runs only under SUBSET. Other policies go straight to the value
        // comparison.
        if (policy == SchemaOntology.StatisticsAcceptancePolicy.SUBSET) {
            checkResult = performMinMaxSubsetCheck(statAttribute, statAttributeProperties, attributePropertiesName,
                    userDataAttributeName);
            if (checkResult != null) {
                return checkResult;
            }
        }
        checkResult = performValuesCheck(statAttribute, statAttributeProperties, attributePropertiesName,
                userDataAttributeName, deviation);
        if (checkResult != null) {
            return checkResult;
        }
        // no checks returned an error code; return validation result: valid
        return new SchemaValidationResult(SchemaOntology.ValidationResult.VALID, SchemaOntology.ValidationType.ATT_STATISTICS,
                getValuesDescription(attributePropertiesName) + " are valid.", attributePropertiesName,
                userDataAttributeName);
    }

    /**
     * Compares each expected statistic with the data value by relative difference. All statistics
     * that exceed deviation are gathered into one FAIL result, and null means all passed.
     */
    private SchemaValidationResult performValuesCheck(S statAttribute, S statAttributeProperties,
                                                      String attributeName, String userDataAttributeName,
                                                      double deviation) {
        Map<String, Pair<Serializable, Serializable>> invalidValues = new LinkedHashMap<>();
        Map<String, Pair<Serializable, Serializable>> valuesToCheck =
                getValuesToCheck(statAttribute, statAttributeProperties);
        for (Map.Entry<String, Pair<Serializable, Serializable>> entry : valuesToCheck.entrySet()) {
            Serializable value = entry.getValue().getFirst();
            Serializable valueProp = entry.getValue().getSecond();

            Double value1;
            Double value2;

            // special case for datetime stats; use milliseconds since epoch instead
            if (value instanceof Double) {
                // The expected value must have the same type as the data value, otherwise the cast
                // throws ClassCastException.
                value1 = (Double) value;
                value2 = (Double) valueProp;
            } else if (value instanceof Instant) {
                // Milliseconds drop sub-millisecond nanos, so two instants that differ only there
                // compare as equal.
                value1 = (double) ((Instant) value).toEpochMilli();
                value2 = (double) ((Instant) valueProp).toEpochMilli();
            } else {
                // A null data value matches neither branch and also ends here.
                throw new IllegalArgumentException("Type of stats value is not Double or Instant.");
            }

            // avoid dividing by zero - take value 1 as the divisor if value 2 is zero
            double dividend;
            // The expected value is the preferred base. Data 99 against expected 100 gives
            // |-1/100| = 0.01, which passes with deviation 0.01 because the test is strictly
            // greater. Expected 0 against data 5 divides by 5 and gives 1, and both 0 gives 0.
            if (value2 != 0)
                dividend = value2;
            else if (value1 != 0) {
                dividend = value1;
            } else {
                // both values are zero; set as 1 to avoid division by zero
                dividend = 1;
            }

            // inspect relative deviation
            if (Math.abs((value1 - value2) / dividend) > deviation) {
                // Stored as (expected, actual) to match the order in the message below.
                invalidValues.put(entry.getKey(), new Pair<>(valueProp, value));
            }
        }
        if (!invalidValues.isEmpty()) {
            return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL, SchemaOntology.ValidationType.ATT_STATISTICS,
                    getValuesDescription(attributeName) + " does not have valid " + getValueCheckDescr(true)
                            + " (allowed deviation: " + deviation + "). Invalid " + this.getValueCheckDescr(true)
                            + ": (" + this.getValueCheckDescr(false)
                            + ", expected value, actual value) are:" + invalidValues.entrySet().stream()
                            .map(entry -> " ( " + entry.getKey() + " , " + entry.getValue().getFirst() + " , "
                                    + entry.getValue().getSecond() + " ) ")
                            .collect(Collectors.joining(";")),
                    attributeName, userDataAttributeName);
        }
        return null;
    }

    /**
     * Return "Values of [type] attribute [attributeName]".
     *
     * @param attributeName name of the attribute to be validated
     * @return string with description
     */
    protected String getValuesDescription(String attributeName) {
        return "Values of " + this.getAttTypeDescr() + " attribute " + attributeName;
    }

    /**
     * The type word used in messages, for example "datetime".
     */
    protected abstract String getAttTypeDescr();

    /**
     * Gets the description of the values that are validated, namely
     * {@link AbstractStatisticsValidator#performValuesCheck(Statistics, Statistics, String, String, double)}.
     * <p>
     * Helper function is necessary because some implementing classes have different values to validate
     * (e.g. nominal attributes' values are frequencies).
     *
     * @param plural whether the plural form is wanted
     * @return the description of the validated values
     */
    protected String getValueCheckDescr(boolean plural) {
        return plural ? "statistics" : "statistic";
    }

    /**
     * Performs a (general) pre check of the statistics values.
     * Note: The general checks differs depending on the data type of the class that
     * implements this method.
     *
     * @param statAttribute           the attributes statistics
     * @param statAttributeProperties the statistics properties defined by the schema
     * @param policy                  the acceptance policy
     * @param attributeName           the attributes name
     * @param userDataAttributeName   the name of the attribute found in the data
     * @param deviation               allowed deviation between the expected and found values
     * @return a validation result, or null if the check passed
     */
    protected SchemaValidationResult performGeneralCheck(S statAttribute, S statAttributeProperties,
                                                         SchemaOntology.StatisticsAcceptancePolicy policy,
                                                         String attributeName,
                                                         String userDataAttributeName,
                                                         double deviation) {
        // The default has no general check and always passes.
        return null;
    }

    /**
     * Performs the min/max check for any data type.
     *
     * @param statAttribute           the attributes statistics
     * @param statAttributeProperties the statistics properties defined by the schema
     * @param attributeName           the attributes name
     * @param userDataAttributeName   the name of the attribute found in the data
     * @return a failed validation result, or null if the check passed
     */
    protected SchemaValidationResult performMinMaxSubsetCheck(S statAttribute, S statAttributeProperties, String
            attributeName, String userDataAttributeName) {
        // Null values from either side are passed unchanged to checkMinMaxSubset.
        Serializable min = statAttribute.getStatistic(Statistics.StatisticType.MIN);
        Serializable max = statAttribute.getStatistic(Statistics.StatisticType.MAX);
        Serializable minProp = statAttributeProperties.getStatistic(Statistics.StatisticType.MIN);
        Serializable maxProp = statAttributeProperties.getStatistic(Statistics.StatisticType.MAX);
        if (!checkMinMaxSubset(min, max, minProp, maxProp)) {
            return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
                    SchemaOntology.ValidationType.ATT_STATISTICS,
                    getValuesDescription(attributeName) + " have a larger range (" + min + "," +
                            max + ") than the allowed range (" + minProp + "," +
                            maxProp + ").",
                    attributeName, userDataAttributeName);
        }
        return null;
    }

    protected boolean checkMinMaxSubset(Serializable min, Serializable max, Serializable minProp, Serializable maxProp) {
        // The base version rejects every range. Under SUBSET a subclass has to override this, or
        // the range check always fails.
        return false;
    }

    /**
     * Only types in the template's supported set that have a non-null template value are compared.
     * The key is the statistic's text, such as "minimum", and the data value is taken without a
     * null check.
     */
    protected Map<String, Pair<Serializable, Serializable>> getValuesToCheck(S statAttribute, S statAttributeProperties) {
        Map<String, Pair<Serializable, Serializable>> valuesToCheck = new LinkedHashMap<>();
        for (Statistics.StatisticType s : statAttributeProperties.getSupportedTypes().keySet()) {
            if (statAttributeProperties.getStatistic(s) != null) {
                valuesToCheck.put(s.toString(), new Pair<>(statAttribute.getStatistic(s), statAttributeProperties.getStatistic(s)));
            }
        }
        return valuesToCheck;
    }

}
