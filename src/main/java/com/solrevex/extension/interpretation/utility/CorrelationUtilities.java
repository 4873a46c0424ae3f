/*
 * Computes a weighted Pearson correlation between two numeric columns of a table, using a third
 * column as per-row weights, in two passes over the rows.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.NumericRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;

import java.util.Arrays;

public class CorrelationUtilities {

    /**
     * The first pass forms the weighted means, and the second pass forms weighted covariances
     * around them. For example, x = (1, 2, 3), y = (2, 4, 6) and weights (1, 1, 2) give means 2.25
     * and 4.5. Because y = 2x, the result is exactly 1.
     */
    public static double getWeightedCorrelation(Table table, String colXName, String colYName, String weightName) {

        // weighted Pearson correlation of column X and column Y, using the weight column


        Column weightCol = table.column(weightName);
        Column colX = table.column(colXName);
        Column colY = table.column(colYName);

        NumericRowReader reader;

        // first, grab the weighted means
        double sumOfWeights = 0.0d;
        double weightedMeanX = 0.0d;
        double weightedMeanY = 0.0d;
        // Readers index values by list position, so 0 is X, 1 is Y and 2 is the weight.
        reader = Readers.numericRowReader(Arrays.asList(colX, colY, weightCol));
        while (reader.hasRemaining()) {
            reader.move();
            double weight = reader.get(2);
            sumOfWeights += weight;
            weightedMeanX += reader.get(0) * weight;
            weightedMeanY += reader.get(1) * weight;
        }
        // If the weights sum to zero, or the table has no rows, these divisions yield NaN or
        // infinity, and the result does too.
        weightedMeanX = weightedMeanX / sumOfWeights;
        weightedMeanY = weightedMeanY / sumOfWeights;

        // now calculate covariances
        double covXY = 0;
        double covXX = 0;
        double covYY = 0;
        // A new reader is needed because the first one has already been moved past the last row.
        reader = Readers.numericRowReader(Arrays.asList(colX, colY, weightCol));
        while (reader.hasRemaining()) {
            reader.move();
            double x = reader.get(0);
            double y = reader.get(1);
            double weight = reader.get(2);

            covXY +=  weight * (x-weightedMeanX) * (y - weightedMeanY);
            covXX += weight * (x-weightedMeanX) * (x-weightedMeanX);
            covYY += weight * (y-weightedMeanY) * (y - weightedMeanY);
        }
        // The common divisor cancels in the final ratio. If either column is constant in its
        // weighted rows, the denominator is 0 and the result is NaN.
        covXY /= sumOfWeights;
        covXX /= sumOfWeights;
        covYY /= sumOfWeights;
        return covXY /  Math.sqrt(covXX * covYY);
    }
}
