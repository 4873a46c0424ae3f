/*
 * Declares a writer tied to one Operator, with private steps named for creating an extract, adding
 * or opening its table, checking for a table, and setting fields per example, plus the public
 * extractData entry point that takes a target Tableau file path, an append flag and the ExampleSet
 * to write.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.sun.jna.Pointer;

public class Writer {
    private static final String TABLE_NAME = "Extract";
    private Operator operator;

    /**
     * The operator is kept for the writer's lifetime and is the only state set at construction.
     */
    public Writer(Operator operator) {
        this.operator = operator;
    }

    private Pointer createExtract(String tableauFile, boolean append) throws ApiException, UserError {

       return null;
    }

    private Pointer addTable(Pointer extract, Pointer tableDef) throws ApiException, UserError {
        return null;

    }

    private Pointer openTable(Pointer extract) throws ApiException, UserError {

        return null;
    }

    private boolean hasTable(Pointer extract) throws ApiException, UserError {

        return true;
    }

    private void addExample(Pointer table, Pointer tabDef, Example ex) throws ApiException, UserError {

    }


    private void setField(Pointer row, Example ex, Attribute attr, int colNum) throws ApiException, UserError {

    }


    public void extractData(String tableauFile, boolean append, ExampleSet es) throws ApiException, UserError {

    }
}
