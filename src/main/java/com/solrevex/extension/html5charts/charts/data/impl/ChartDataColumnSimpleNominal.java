package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;
import com.solrevex.extension.html5charts.charts.data.DataType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of a {@link ChartDataColumnSimple} with nominal type.
 */
public class ChartDataColumnSimpleNominal implements ChartDataColumnSimple {

    final private ColumnStatistics statistics;
    final private List<String> names;
    final private List<String> mapping;
    final private String name;
    final private boolean isSpecial;

    /**
     * The list is kept and not copied. A null entry counts as missing, and because the HashSet
     * keeps null, it also counts as one distinct value. For example, a, b, a, null gives missing 1
     * and distinct 3.
     */
    public ChartDataColumnSimpleNominal(String name, List<String> values, boolean isSpecial) {
        this.names = values;
        // HashSet order is unspecified, so the index of a value has no meaning beyond this
        // instance. It is fixed once built, because the mapping is never changed.
        this.mapping = new ArrayList<>(new HashSet<>(values)); // distinct values; their positions serve as indices
        this.name = name;
        this.isSpecial = isSpecial;
        this.statistics = new ColumnStatisticsSimpleNominal((int)values.stream().filter(Objects::isNull).count(), mapping.size());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return DataType.NOMINAL;
    }

    @Override
    public boolean isNominal() {
        return true;
    }

    @Override
    public boolean isNumerical() {
        return false;
    }

    @Override
    public boolean isDateTime() {
        return false;
    }

    @Override
    public boolean isSpecial() {
        return isSpecial;
    }

    @Override
    public ColumnStatistics getStatistics() {
        return statistics;
    }

    @Override
    public int getNumberOfRows() {
        return names.size();
    }

    /**
     * Returns the index of the given string value in the list of distinct values.
     *
     * @param nominalValue the string value whose mapped value is returned
     * @return the index in the unique list or -1, if this value is not found
     */
    int getIndexOfString(String nominalValue) {
        return mapping.indexOf(nominalValue);
    }

    /**
     * Returns the value of the row with the given index.
     *
     * @param index index for the row that the value is fetched from
     * @return the value
     */
    String getNominalValue(int index) {
        return names.get(index);
    }

}
