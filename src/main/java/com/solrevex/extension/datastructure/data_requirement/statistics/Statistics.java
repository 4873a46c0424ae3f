package com.solrevex.extension.datastructure.data_requirement.statistics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Used to describe the statistics of a data column.
 * The type-specific implementations store and allow access to all statistic values.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.PROPERTY,
        property = "rm_object_type")
@JsonTypeIdResolver(JsonStatisticsResolver.class)
public interface Statistics extends Serializable {
    /**
     * Not written to JSON. getValuesToCheck in the validators iterates these keys, so only the
     * types listed here are ever compared.
     */
    @JsonIgnore
    Map<StatisticType, Class<? extends Serializable>> getSupportedTypes();

    /**
     * Keys are written through StatisticType.toString, so JSON field names are the texts, such as
     * "standard deviation". Reading goes through StatisticsValuesDeserializer, which maps each
     * text back with StatisticType.get.
     */
    @JsonProperty("values")
    @JsonDeserialize(using = StatisticsValuesDeserializer.class)
    Map<StatisticType, Serializable> getValues();

    /**
     * Returns the class of the statistic object of the given statistics type.
     *
     * @param statType the type for which class should be returned
     * @return class of statistic object
     */
    Class<? extends Serializable> getClass(StatisticType statType);

    Serializable getStatistic(StatisticType key);

    void setStatistic(StatisticType key, Serializable value);

    Serializable mergeStatValues(StatisticType key, List<Serializable> values);

    /**
     * Annotates an instance of this class to indicate that it has been merged with another and is
     * now a combination of the two.
     *
     * @param merged indicate that the object is the result of a merge
     */
    void setMerged(boolean merged);

    /**
     * Returns whether this instance has been a result of a merge or not.
     *
     * @return true iff the instance is the result of a merge
     */
    @JsonProperty("isMerged")
    boolean isMerged();

    /**
     * Enumeration for all supported statistics types.
     */
    enum StatisticType {
        /**
         * The first argument is both the JSON name and the lookup key for get. Renaming one makes
         * stored JSON that uses the old text fail to deserialize.
         */
        MEAN("mean", "The mean of the values."),
        STD("standard deviation", "The standard deviation of the values."),
        KURTOSIS("kurtosis", "The kurtosis of the values."),
        SKEWNESS("skewness", "The skewness of the values."),
        MIN("minimum", "The minimum of the values."),
        MAX("maximum", "The maximum of the values."),
        MEDIAN("median", "The median of the values."),
        QUARTILE25("25th percent quartile", "The 25th percent quartile of the values."),
        QUARTILE75("75th percent quartile", "The 75th percent quartile of the values."),
        VALUES("set of values", "The set of all values."),
        FREQUENCIES("frequencies of values", "The frequencies of all values.");

        private final String text;
        private final String description;

        StatisticType(String text, String description) {
            this.text = text;
            this.description = description;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.text;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Matches the exact, case-sensitive text, not the constant name. For example,
         * get("minimum") returns MIN, while get("MIN") throws.
         */
        public static StatisticType get(String text) {
            for (StatisticType method : StatisticType.values()) {
                if (method.text.equals(text)) {
                    return method;
                }
            }
            throw new IllegalArgumentException("Provided text (" + text + ") does not match with a StatisticType." +
                    " Allowed texts are: " + Arrays.toString(StatisticType.values()));
        }
    }

    /**
     * Creates a copy of the Statistics.
     *
     * @return the copy
     */
    Statistics createClone();
}
