/*
 * Computes, for each numeric column and each category of a grouping column, how far the category
 * mean lies from the column mean after min-max scaling, as a relative change, and turns these
 * numbers into sentences. calculateValues returns one flat array with a block of per-category
 * values for each numeric column. addTextColumn expects name and group columns whose rows line up
 * with that array.
 */
package com.solrevex.extension.interpretation.algorithm.univariate_grouping;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.CategoricalReader;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.tools.belt.BeltTools;

public class GroupByMean implements GroupByFunction {

    public static double[] calculateValues(Table numericalColumns, CategoricalColumn groupColumn, Context context){
        // A slot for missing categories is added after the real ones only when the group column
        // has missing values, so each column's block is as long as sizes below; e.g. with three
        // categories plus missing, column 1's category 2 sits at 4 + 2 = 6.
        boolean hasMissingCategories = BeltTools.containsMissingValues(groupColumn);
        final int numberCategories = groupColumn.getDictionary().size();
        final int numberCategoriesWithMissing = numberCategories + 1;
        final int numberOfColumns = numericalColumns.width();
        final double[] values;
        if (hasMissingCategories) {
            values = new double[numberCategoriesWithMissing * numberOfColumns];
        } else {
            values = new double[numberCategories * numberOfColumns];
        }

        int groupIndex = 0;
        for (int i = 0; i < numericalColumns.width(); i++) {
            Column col = numericalColumns.column(i);
            double minColumn = Statistics.compute(col, Statistics.Statistic.MIN, context).getNumeric();
            double maxColumn = Statistics.compute(col, Statistics.Statistic.MAX, context).getNumeric();
            double meanColumn = Statistics.compute(col, Statistics.Statistic.MEAN, context).getNumeric();

            // iterate over both columns:
            NumericReader numReader = Readers.numericReader(col);
            CategoricalReader catReader = Readers.categoricalReader(groupColumn);

            int[] sizes;
            if (hasMissingCategories) {
                sizes = new int[numberCategoriesWithMissing];
            } else {
                sizes = new int[numberCategories];
            }


            // Missing numeric values are skipped, so they count towards neither the sum nor the
            // group size.
            while (numReader.hasRemaining()) {
                int category = catReader.read() - 1;// minus 1 because by default category 0 is "missing"
                if (category < 0) {
                    // missing category
                    category = numberCategories;
                }
                final double value = numReader.read();
                // sum up the values for the categories
                if (!Double.isNaN(value)) {
                    sizes[category]++;
                    values[category + groupIndex] += value;
                }
            }

            // interpretation: relative increase or decrease of the normed group mean in comparison to the normed
            // overall mean value
            for (int j = 0; j < sizes.length; j++) {
                final int valueIndex = j + groupIndex;
                // Turns the sum into a group mean, scales it and the column mean by the column's
                // range, and stores the relative difference; e.g. min 0, max 10, mean 5 and a sum
                // of 14 over 2 rows give 0.7 against 0.5, hence 0.4. A group with no non-missing
                // values yields 0/0, which is NaN.
                double normCentroidValue = (values[valueIndex] / (sizes[j]) - minColumn) / (maxColumn - minColumn);
                double normAttributeMean = (meanColumn - minColumn) / (maxColumn - minColumn);
                values[valueIndex] = (normCentroidValue - normAttributeMean) / normAttributeMean;

            }

            // Moves to the start of the next column's block.
            groupIndex += sizes.length;
        }

        return values;
    }


    /**
     * Reads one row of each categorical column per array entry, so both need at least
     * values.length rows in the order of calculateValues' output; negative values read as smaller,
     * all others, zero included, as larger, e.g. 0.4 gives 40.00% larger.
     */
    public static String[] addTextColumn(double[] values, CategoricalColumn nameColumn, CategoricalColumn groupsColumn) {

        String[] textValues = new String[values.length];

        final CategoricalReader nameReader = Readers.categoricalReader(nameColumn);
        final CategoricalReader groupReader = Readers.categoricalReader(groupsColumn);

        for (int i = 0; i < values.length; i++) {
            final String name = nameColumn.getDictionary().get(nameReader.read());
            final String group = groupsColumn.getDictionary().get(groupReader.read());
            final String valuePercent = String.format("%.2f", Math.abs(values[i] * 100));
            if(values[i] < 0){
                textValues[i] = "For category \"" + name + "\" the values of \"" + group
                        + "\" are on average " + valuePercent + "% smaller compared to the complete column";
            }else{
                textValues[i] = "For category \"" + name + "\" the values of \"" + group
                        + "\" are on average " + valuePercent + "% larger compared to the complete column";
            }
        }

        return textValues;
    }

}
