/*
 * Computes bin counts and bin borders for a numeric column. The count comes from the
 * Freedman-Diaconis rule. The numberOfBins+1 borders are placed either at evenly spaced
 * percentiles of the sorted values or at even steps between minimum and maximum. All methods are
 * static and hold no state.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.util.Order;

public class Binner {

    /**
     * generate the number of bins based on the Freedman-Diaconis rule
     */
    public static int getNumberOfBinsByFreedManDiaconisRule(Column c, Context context) {
        int size = c.size();

        double p25 = Statistics.compute(c, Statistics.Statistic.P25, context).getNumeric();
        double p75 = Statistics.compute(c,  Statistics.Statistic.P75, context).getNumeric();
        double min =  Statistics.compute(c, Statistics.Statistic.MIN, context).getNumeric();
        double max = Statistics.compute(c, Statistics.Statistic.MAX, context).getNumeric();

        double IQR = Math.abs(p75 - p25);
        double binWidth = 2 * IQR / Math.pow(size,1d/3d);
        // Example for the fallback: 1000 values give ceil(9.97)+1 = 11 bins.
        if (binWidth == 0) {
            // Zero IQR: fall back to Sturges' rule, which does not depend on the spread.
            return (int) Math.ceil(Math.log(size) / Math.log(2)) + 1;
        }
        // Example: 1000 values with an IQR of 10 give a width of 2*10/10 = 2, so a range of 50
        // yields 25 bins.
        return (int) Math.round(Math.abs(max - min) / binWidth);
    }


    public static double[]  getQuartileBasedBinBoarders(int numberOfBins, Column c){
        // Sorting is required because computePercentile expects ascending values, and one reader
        // serves every border because each call resets its position.
        Column sorted = c.rows(c.sort(Order.ASCENDING), true);
        NumericReader reader = Readers.numericReader(sorted);

        double[] binBoarders  = new double[numberOfBins +1];
        double stepsize = 1d / numberOfBins;
        double p = 0;
        for (int counter = 0; counter < numberOfBins+1; counter++) {
            // Example: 4 bins give p = 0, 0.25, 0.5, 0.75 and 1, so the first border is the
            // minimum and the last is the maximum; tied values can produce equal borders.
            p = counter * stepsize;

            binBoarders[counter] = BeltUtilities.computePercentile(reader, c.size(), p);
        }
        return binBoarders;
    }


    public static double[]  getEqualWidthBasedBinBoarders(int numberOfBins, Column c, Context context){
        double min =  Statistics.compute(c, Statistics.Statistic.MIN, context).getNumeric();

        double max = Statistics.compute(c, Statistics.Statistic.MAX, context).getNumeric();

        // Example: min 0, max 10 and 4 bins give borders 0, 2.5, 5, 7.5 and 10, while a constant
        // column makes every border equal to its value.
        double stepsize =  (max - min) / numberOfBins;
        double x = min;

        double[] binBoarders  = new double[numberOfBins +1];
        for (int counter = 0; counter < numberOfBins+1; counter++) {
            x = min + (counter * stepsize);
            binBoarders[counter] = x;
        }
        return binBoarders;
    }
}
