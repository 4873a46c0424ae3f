package com.solrevex.extension.tableau.api;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Iterator;

/** writes example sets to tableau extract files
 * */
public class Writer {
    /** default name of a table in extracts */
    private static final String TABLE_NAME = "Extract";
    /** the operator that this API writer works for */
    private Operator operator;


    /**
     * Constructs a Writer for an operator.
     * @param operator the operator that this API writer works for.
     */
    public Writer(Operator operator) {
        this.operator = operator;
    }


    /**
     * Creates or opens an extract file. This requires a Mapping instance to be available at the calling code
     */
    private Pointer createExtract(String tableauFile, boolean append) throws ApiException, UserError {
        // delete an existing target file (unless we want to append)
        File file = new File(tableauFile);
        // Without append, an existing file is removed first so the extract starts empty. With
        // append, the existing file is opened and its table is reused below.
        if(!append && file.exists()) file.delete();
        return Mapping.INSTANCE.tabExtractCreate(file.getAbsolutePath());
    }

    private Pointer addTable(Pointer extract, Pointer tableDef) throws ApiException, UserError {
        return Mapping.INSTANCE.tabExtractAddTable(extract, TABLE_NAME, tableDef);
    }

    private Pointer openTable(Pointer extract) throws ApiException, UserError {
        return Mapping.INSTANCE.tabExtractOpenTable(extract, TABLE_NAME);
    }

    private boolean hasTable(Pointer extract) throws ApiException, UserError {
        return Mapping.INSTANCE.tabExtractHasTable(extract, TABLE_NAME);
    }

    /** Sets a value in a row of an extract given the SolreVex example and attribute */
    private void setField(Pointer row, Example ex, Attribute attr, int colNum) throws ApiException, UserError {
        int tableauType = Mapping.INSTANCE.getTypeConstant(attr.getValueType());
        // Missing values are detected either as NaN or as the string "?". They are written as null
        // before any type dispatch, so the typed setters never receive them.
        if(Double.isNaN(ex.getValue(attr)) || "?".equals(ex.getValueAsString(attr))) {
            Mapping.INSTANCE.tabRowSetNull(row, colNum);
        } else {
            if(tableauType == Mapping.INSTANCE.getTypeConstant("TAB_TYPE_UnicodeString")) {
                Mapping.INSTANCE.tabRowSetString(row, colNum, ex.getValueAsString(attr));
            } else if(tableauType == Mapping.INSTANCE.getTypeConstant("TAB_TYPE_Integer")) {
                // Truncates toward zero: 3.9 gives 3 and -3.9 gives -3. The division by 1 leaves
                // the value as is, and values outside the int range saturate at the int limits.
                int intValue = (int) (ex.getNumericalValue(attr) / 1);
                Mapping.INSTANCE.tabRowSetInteger(row, colNum, intValue);
            } else if(tableauType == Mapping.INSTANCE.getTypeConstant("TAB_TYPE_Double")) {
                Mapping.INSTANCE.tabRowSetDouble(row, colNum, ex.getNumericalValue(attr));
            } else if(Ontology.ATTRIBUTE_VALUE_TYPE.isA(attr.getValueType(), Ontology.NUMERICAL)) { // map other numerical types to double
                Mapping.INSTANCE.tabRowSetDouble(row, colNum, ex.getNumericalValue(attr));
            } else if(tableauType == Mapping.INSTANCE.getTypeConstant("TAB_TYPE_DateTime")) {
                Mapping.INSTANCE.tabRowSetDateTime(row, colNum, ex.getDateValue(attr));
            } else if(tableauType == Mapping.INSTANCE.getTypeConstant("TAB_TYPE_Date")) {
                Mapping.INSTANCE.tabRowSetDate(row, colNum, ex.getDateValue(attr));
            } else {
                // This is unchecked, so it aborts the whole write. The row is still closed by the
                // finally in addExample.
                throw new RuntimeException("Tableau attribute type does not match any defined type!");
            }
        }
    }

    private void addExample(Pointer table, Pointer tabDef, Example ex) throws ApiException, UserError {
        // create a row from the table definition, fill it and insert it into the table
        Pointer row = Mapping.INSTANCE.tabRowCreate(tabDef);
        try {
            // colNum is the position in allAttributes order, which must match the column order
            // that extractData builds from the same iteration.
            int colNum = 0;
            Iterator<Attribute> it = ex.getAttributes().allAttributes();
            while(it.hasNext()) {
                Attribute attr = it.next();
                setField(row, ex, attr, colNum);
                colNum++;
            }
            Mapping.INSTANCE.tabTableInsert(table, row);
        } finally {
            Mapping.INSTANCE.tabRowClose(row);
        }
    }


    /**
     * Saves the full example set to a given tableau file. This function internally opens and closes the file.
     */
    public void extractData(String tableauFile, boolean append, ExampleSet es) throws ApiException, UserError {
        try {

            try {
                LogService.getRoot().finer("Creating/opening extract: " + tableauFile + "...");
                LogService.getRoot().finer("Creating TableDefinition...");
                Pointer tableDef = Mapping.INSTANCE.tabTableDefinitionCreate();
                Mapping.INSTANCE.tabTableDefinitionSetDefaultCollation(tableDef, Mapping.INSTANCE.getCollation_EN_US());
                Iterator<Attribute> it = es.getAttributes().allAttributes();
                while (it.hasNext()) {
                    Attribute attr = it.next();
                    Mapping.INSTANCE.tabTableDefinitionAddColumn(tableDef, attr.getName(), attr.getValueType());
                }
                LogService.getRoot().finer("Creating/opening the extract file on disk...");
                Pointer extract = createExtract(tableauFile, append);
                try {
                    Pointer table;
                    // An existing table is opened without using tableDef, yet rows are still built
                    // from tableDef, so its columns must line up with this example set's
                    // attributes.
                    if (!hasTable(extract)) {
                        LogService.getRoot().finer("Creating new table...");
                        table = addTable(extract, tableDef);
                    } else {
                        LogService.getRoot().finer("Opening existing table in the extract...");
                        table = openTable(extract);
                    }

                    LogService.getRoot().finer("Inserting " + es.size() + " rows into the extract...");
                    for (Example ex: es) addExample(table, tableDef, ex);
                    LogService.getRoot().finer("Inserted " + es.size() + " rows into the extract successfully.");
                } finally {
                    LogService.getRoot().finer("Closing the extract...");
                    Mapping.INSTANCE.tabExtractClose(extract);
                }
            } finally {
                // Runs after the extract is closed, and even when creating, filling or closing
                // fails.
                Mapping.INSTANCE.cleanupApi();
            }

        } catch(UnsatisfiedLinkError e) {
            // This is caught outside both finally blocks, so a native library that cannot be
            // loaded or bound, even during cleanup, surfaces as a user error of the operator.
            throw new UserError(operator, e, "tableau.load_library", new Object[] { e.getMessage() });
        }
    }



}
