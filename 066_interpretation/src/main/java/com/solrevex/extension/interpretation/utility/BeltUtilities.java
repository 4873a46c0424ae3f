/*
 * Checks whether tables carry compatible attributes by reducing each side to a header example set
 * and passing the attribute lists to ExampleSetUtilities.checkAttributesMatching. The comparison
 * options decide how names and types must agree, and a mismatch surfaces as a UserError tied to
 * the given operator.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class BeltUtilities {

    /**
     * Compares a table's columns against the header the model was trained on. Only schemas are
     * converted, so no row data is copied.
     */
    public static void compareTableToHeader(Table leftTable, Model model,
                                            ExampleSetUtilities.SetsCompareOption compareOption,
                                            ExampleSetUtilities.TypesCompareOption typesCompareOption, Operator operator) throws UserError {
        HeaderExampleSet leftES = BeltConverter.convertHeader(leftTable);
        HeaderExampleSet rightES = model.getTrainingHeader();
        ExampleSetUtilities.checkAttributesMatching(operator, leftES.getAttributes(), rightES.getAttributes(), compareOption, typesCompareOption);
    }


    /**
     * Compares two tables with each other, with the left table in the first position, in the same
     * way as compareTableToHeader.
     */
    public static void compareTables(Table leftTable, Table rightTable,
                                     ExampleSetUtilities.SetsCompareOption compareOption,
                                     ExampleSetUtilities.TypesCompareOption typesCompareOption, Operator operator) throws UserError {
        HeaderExampleSet leftES = BeltConverter.convertHeader(leftTable);
        HeaderExampleSet rightES = BeltConverter.convertHeader(rightTable);
        ExampleSetUtilities.checkAttributesMatching(operator, leftES.getAttributes(), rightES.getAttributes(), compareOption, typesCompareOption);
    }

}
