/*
 * Builds schema attributes from a full example set for the DataSchemaBuilder hooks, with one entry
 * per attribute role. Statistics are read from the example set by name (average, variance,
 * minimum, maximum, count), and prepareDataSetForRetrievingAttributeProperties asks the set to
 * recalculate all attribute statistics, which these reads depend on. Numeric and date-time
 * attributes get mean, standard deviation and range. Nominal attributes get the values that occur
 * plus their relative frequencies, so STD and FREQUENCIES are filled here, unlike in the metadata
 * builder.
 */
package com.solrevex.extension.datastructure.data_requirement.schema.rmschema;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology.DataType;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.statistics.DateTimeStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NominalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NumericalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builder for the creation of DataSchemaImpl objects from a Solrevex ExampleSet object.
 */
public class ExampleSetSchemaBuilder extends DataSchemaBuilder<ExampleSet, AttributeRole> {

    public ExampleSetSchemaBuilder(DataSchemaBuilder<?, ?> clone) {
        super(clone);
    }

    public ExampleSetSchemaBuilder(ExampleSet parent) {
        super(parent);
    }

    public ExampleSetSchemaBuilder() {
    }


    @Override
    protected List<AttributeRole> getListOfAttributes(ExampleSet parent) {
        // Drains the role iterator into a list, keeping the order in which the iterator yields the
        // roles.
        Iterator<AttributeRole> roleIterator = parent.getAttributes().allAttributeRoles();
        List<AttributeRole> result = new ArrayList<>();
        while (roleIterator.hasNext()){
            result.add(roleIterator.next());
        }
        return result;
    }

    @Override
    protected String getNameFromAtt(AttributeRole attribute) {
        return attribute.getAttribute().getName();
    }

    @Override
    protected String getRoleFromAtt(AttributeRole attribute) {
        return attribute.getSpecialName();
    }

    @Override
    protected DataType getDataTypeFormAtt(AttributeRole attribute) {
        return DataType.get(attribute.getAttribute().getValueType());
    }

    @Override
    protected Statistics getStatisticsFromAttribute(AttributeRole attributeRole, ExampleSet parent) {
        Attribute att = attributeRole.getAttribute();
        Statistics stat;
        switch (DataType.get(att.getValueType())) {
            case INTEGER:
            case REAL:
                stat = new NumericalStatistics();
                // Each getStatistics lookup returns a double that is boxed to Double, the class
                // NumericalStatistics requires for every statistic.
                stat.setStatistic(Statistics.StatisticType.MEAN, parent.getStatistics(att, "average"));
                // STD is derived as the square root of the variance, e.g. a variance of 6.25 gives
                // 2.5; a NaN variance stays NaN.
                stat.setStatistic(Statistics.StatisticType.STD, Math.sqrt(parent.getStatistics(att, "variance")));
                stat.setStatistic(Statistics.StatisticType.MIN, parent.getStatistics(att, "minimum"));
                stat.setStatistic(Statistics.StatisticType.MAX, parent.getStatistics(att, "maximum"));
                break;
            case DATE_TIME:
                stat = new DateTimeStatistics();
                // Mean, minimum and maximum come back as epoch milliseconds and go through
                // setDateStatistic to become Instants. STD stays a Double, the square root of the
                // variance of those milliseconds, since DateTimeStatistics takes STD as a Double.
                setDateStatistic(stat, Statistics.StatisticType.MEAN, parent.getStatistics(att, "average"));
                stat.setStatistic(Statistics.StatisticType.STD, Math.sqrt(parent.getStatistics(att, "variance")));
                setDateStatistic(stat, Statistics.StatisticType.MIN, parent.getStatistics(att, "minimum"));
                setDateStatistic(stat, Statistics.StatisticType.MAX, parent.getStatistics(att, "maximum"));
                break;
            case NOMINAL:
                stat = new NominalStatistics();
                List<String> values = att.getMapping().getValues();
                LinkedHashSet<String> valuesSet = new LinkedHashSet<>();
                LinkedHashMap<String, Double> frequencies = new LinkedHashMap<>();
                int n = parent.size();
                // Only values whose count is finite and above zero enter VALUES and FREQUENCIES,
                // so a mapped value that no row carries is dropped. A frequency is the count
                // divided by the row count, e.g. 3 of 12 rows gives 0.25. Both collections keep
                // the mapping's order.
                for (String value : values) {
                    double count = parent.getStatistics(att, "count", value);
                    if (Double.isFinite(count) && count > 0) {
                        valuesSet.add(value);
                        frequencies.put(value, count / n);
                    }
                }
                stat.setStatistic(Statistics.StatisticType.VALUES, valuesSet);
                stat.setStatistic(Statistics.StatisticType.FREQUENCIES, frequencies);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + DataType.get(att.getValueType()));
        }
        return stat;
    }

    /** Sets a date-time statistic from its milliseconds, unless they are missing (no values). */
    private static void setDateStatistic(Statistics stat, Statistics.StatisticType type, double millis) {
        // A NaN or infinite millisecond value leaves the statistic unset. Finite values are
        // truncated toward zero by the cast to long.
        if (Double.isFinite(millis)) {
            stat.setStatistic(type, Instant.ofEpochMilli((long) millis));
        }
    }

    @Override
    protected void prepareDataSetForRetrievingAttributeProperties(ExampleSet parent) {
        // Recalculates every attribute's statistics on the example set; the getStatistics calls in
        // getStatisticsFromAttribute read these.
        parent.recalculateAllAttributeStatistics();
    }

    @Override
    public DataSchemaBuilder<ExampleSet, AttributeRole> getClone() {
        return new ExampleSetSchemaBuilder(this);
    }
}
