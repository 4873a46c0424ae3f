/*
 * Declares static helpers that return empty arrays. Static interface methods are not inherited, so
 * an implementing class such as GroupByMean declares its own, called through the class name.
 */
package com.solrevex.extension.interpretation.algorithm.univariate_grouping;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;

public interface GroupByFunction {

    static double[] calculateValues(Table numericalColumns, CategoricalColumn groupColumn, Context context){return new double[0];}

    static String[] addTextColumn(double[] values, CategoricalColumn nameColumn, CategoricalColumn groupsColumn){return new String[0];}

}
