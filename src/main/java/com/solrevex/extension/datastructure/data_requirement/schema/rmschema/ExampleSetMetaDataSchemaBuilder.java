/*
 * Turns the metadata of an example set into schema attributes by supplying the hooks that
 * DataSchemaBuilder declares: the attribute list, and the name, role, data type and statistics of
 * each attribute. Only metadata is read, so statistics come from the stored mean and value range
 * rather than from row values. The value type picks the Statistics subclass: NumericalStatistics
 * for integer and real, DateTimeStatistics for date-time and NominalStatistics for nominal, and
 * any other type is rejected.
 */
package com.solrevex.extension.datastructure.data_requirement.schema.rmschema;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology.DataType;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.statistics.DateTimeStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NominalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.NumericalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDReal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builder for the creation of DataSchemaImpl objects from a Solrevex ExampleSetMetaData object.
 */
public class ExampleSetMetaDataSchemaBuilder extends
    DataSchemaBuilder<ExampleSetMetaData, AttributeMetaData> {

    public ExampleSetMetaDataSchemaBuilder(DataSchemaBuilder<?, ?> clone) {
        super(clone);
    }

    public ExampleSetMetaDataSchemaBuilder(ExampleSetMetaData parent) {
        super(parent);
    }

    public ExampleSetMetaDataSchemaBuilder() {
    }


    @Override
    protected List<AttributeMetaData> getListOfAttributes(ExampleSetMetaData parent) {
        // Copies the attributes into a new ArrayList, so the returned list is a different object
        // from the metadata's own collection.
        return new ArrayList<>(parent.getAllAttributes());
    }

    @Override
    protected String getNameFromAtt(AttributeMetaData attribute) {
        return attribute.getName();
    }

    @Override
    protected String getRoleFromAtt(AttributeMetaData attribute) {
        return attribute.getRole();
    }

    @Override
    protected DataType getDataTypeFormAtt(AttributeMetaData attribute) {
        return DataType.get(attribute.getValueType());
    }

    @Override
    protected Statistics getStatisticsFromAttribute(AttributeMetaData attribute, ExampleSetMetaData parent) {
        Statistics stat;
        switch (DataType.get(attribute.getValueType())) {
            case INTEGER:
            case REAL:
                stat = new NumericalStatistics();
                MDReal mean = attribute.getMean();
                // An unknown mean is stored as NaN instead of being left unset. MIN and MAX are
                // stored from the value range whatever they are, infinite bounds included. All
                // three go in as Double, the class NumericalStatistics accepts.
                stat.setStatistic(Statistics.StatisticType.MEAN, mean.isKnown() ? mean.getValue() : Double.valueOf(Double.NaN));
                stat.setStatistic(Statistics.StatisticType.MIN, attribute.getValueRange().getLower());
                stat.setStatistic(Statistics.StatisticType.MAX, attribute.getValueRange().getUpper());
                break;
            case DATE_TIME:
                stat = new DateTimeStatistics();
                mean = attribute.getMean();
                // Here the mean and the range bounds are treated as epoch milliseconds held as
                // doubles. Each is stored as an Instant only when known or finite, so an unknown
                // mean or an infinite or NaN bound leaves that statistic unset. The cast to long
                // truncates toward zero, e.g. 1500.9 becomes 1500 ms.
                if (mean.isKnown()) {
                    stat.setStatistic(Statistics.StatisticType.MEAN,
                            Instant.ofEpochMilli((long) ((double) mean.getValue())));
                }
                double lower = attribute.getValueRange().getLower();
                if (Double.isFinite(lower)) {
                    stat.setStatistic(Statistics.StatisticType.MIN, Instant.ofEpochMilli((long) lower));
                }
                double upper = attribute.getValueRange().getUpper();
                if (Double.isFinite(upper)) {
                    stat.setStatistic(Statistics.StatisticType.MAX, Instant.ofEpochMilli((long) upper));
                }
                break;
            case NOMINAL:
                stat = new NominalStatistics();
                // The value set is copied into a LinkedHashSet because NominalStatistics accepts
                // VALUES only when its class is exactly LinkedHashSet. The copy keeps the source
                // set's iteration order.
                stat.setStatistic(Statistics.StatisticType.VALUES, new LinkedHashSet<>(attribute.getValueSet()));
                break;
            default:
                // Any other data type has no Statistics subclass here and fails with
                // IllegalStateException.
                throw new IllegalStateException("Unexpected value: " + DataType.get(attribute.getValueType()));
        }
        return stat;
    }

    @Override
    public DataSchemaBuilder<ExampleSetMetaData, AttributeMetaData> getClone() {
        return new ExampleSetMetaDataSchemaBuilder(this);
    }
}
