/*
 * Stores a datetime column as a double array, one entry per row, with NaN marking a missing value.
 * The constructor scans the array once to count missing entries and find the minimum, maximum and
 * mean of the rest, then keeps them in a statistics object. Rows read the raw values through
 * getValue.
 */
package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;
import com.solrevex.extension.html5charts.charts.data.DataType;

/**
 * Implementation of a {@link ChartDataColumnSimple} with datetime type.
 */
public class ChartDataColumnSimpleDatetime implements ChartDataColumnSimple {

    final private ColumnStatistics statistics;
    final private double[] values;
    final private String name;
    final private boolean isSpecial;

    public ChartDataColumnSimpleDatetime(String name, double[] values, boolean isSpecial) {
        // Starting at the extremes lets the first present value replace both; if every value is
        // missing, they stay as they are.
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;
        double meanValue = 0.0d;
        this.values = values;
        int missing = 0;
        for (double value: values) {
            // NaN values are counted and kept out of the min, the max and the sum.
            if (Double.isNaN(value)) {
                missing++;
            } else {
                if (value < minValue) {
                    minValue = value;
                }
                if (value > maxValue) {
                    maxValue = value;
                }
                meanValue += value;
            }
        }
        this.name = name;
        this.isSpecial = isSpecial;
        // The sum is divided by the count of present values. For {1, NaN, 3}: missing 1, min 1,
        // max 3, mean 4/2 = 2. With no present values this is 0/0, which gives NaN.
        statistics = new ColumnStatisticsSimpleNumerical(missing, minValue, maxValue, meanValue/(values.length - missing));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return DataType.DATE_TIME;
    }

    @Override
    public boolean isNominal() {
        return false;
    }

    @Override
    public boolean isNumerical() {
        // Datetime columns report false here even though their values are numbers; only isDateTime
        // returns true.
        return false;
    }

    @Override
    public boolean isDateTime() {
        return true;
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
        return values.length;
    }

    /**
     * Returns the value of the row with the given index.
     *
     * @param index index for the row that the value is fetched from
     * @return the value, NaN if it is missing
     */
    double getValue(int index) {
        // There is no bounds check, so an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return values[index];
    }


}
