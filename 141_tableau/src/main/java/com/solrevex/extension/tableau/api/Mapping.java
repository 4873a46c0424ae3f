package com.solrevex.extension.tableau.api;

import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Calendar;
import java.util.Date;

/**
 * Singleton class that contains reference implementations of the Tableau API.
 *
 */
public enum Mapping {
	
	/**
	 * The INSTANCE of the singleton class {@link Mapping}.
	 */
	INSTANCE();

    private final LibraryLoader libraryLoader;

    /**
     * Referencing LibraryLoader.INSTANCE here makes native detection finish first. Init failures
     * are only logged, so INSTANCE always exists; later calls fail with the UserError stored in
     * LibraryLoader.
     */
    Mapping() {
        this.libraryLoader = LibraryLoader.INSTANCE;
        try {
            initApi();
        } catch (ApiException e) {
            LogService.getRoot().warning(e.toString());
        } catch (UserError e) {
            LogService.getRoot().warning(e.getDetails());
        }
    }

    /**
     * Initializes Tableau extract API
     *
     * @throws ApiException
     * @throws UserError
     */
    private void initApi() throws ApiException, UserError {
        // No version currently requires init, so the native initialize call is skipped. This check
        // compares against 0 rather than the library's success constant.
        if (!libraryLoader.getApiVersion().isInitRequired())
            return;
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractAPIInitialize").invoke(Integer.class, new Object[0]);
        if (code != 0) throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Cleans up Tableau extract API
     *
     * @throws ApiException
     * @throws UserError
     */
    public void cleanupApi() throws ApiException, UserError {
        // Mirrors initApi, with the same requiresInit guard and the same comparison against 0.
        if (!libraryLoader.getApiVersion().isInitRequired())
            return;
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractAPICleanup").invoke(Integer.class, new Object[0]);
        if (code != 0) throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Returns code for en_US collation
     *
     * @return code of the locale
     */
    public int getCollation_EN_US() throws UserError {
        // The value is read from an int global exported by the common library, not hard-coded, so
        // it follows whatever library was loaded.
        return libraryLoader.getCommonLibrary().getGlobalVariableAddress("TAB_COLLATION_en_US").getInt(0);
    }

    /**
     * Returns code for success
     *
     * @return code of success
     */
    private int getSuccessCode() throws UserError {
        // Read from the library on every call. Every wrapper below compares the native return code
        // against this value.
        return libraryLoader.getCommonLibrary().getGlobalVariableAddress("TAB_RESULT_Success").getInt(0);
    }

    /**
     * Converts SolreVex ontological type to constant name
     *
     * @param rmType SolreVex type
     * @return Tableau type constant name
     */
    private String getTypeConstantName(int rmType) {
        // isA also matches ancestor types, so a specific type has to be tested before its
        // ancestors. For example, INTEGER is tested before NUMERICAL, so integers get
        // TAB_TYPE_Integer and not TAB_TYPE_Double. Any type not matched becomes
        // TAB_TYPE_UnicodeString.
        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.INTEGER)) {
            return "TAB_TYPE_Integer";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.REAL)) {
            return "TAB_TYPE_Double";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.NUMERICAL)) {
            return "TAB_TYPE_Double";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.BINOMINAL)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.POLYNOMINAL)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.NOMINAL)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.FILE_PATH)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.DATE)) {
            return "TAB_TYPE_Date";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.TIME)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.DATE_TIME)) {
            return "TAB_TYPE_DateTime";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.STRING)) {
            return "TAB_TYPE_UnicodeString";
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType, Ontology.ATTRIBUTE_VALUE)) {
            return "TAB_TYPE_UnicodeString";
        } else {
            return "TAB_TYPE_UnicodeString";
        }
    }

    /**
     * Returns type constant code by name
     *
     * @param name
     * @return
     */
    public int getTypeConstant(String name) throws UserError {
        // The name has to be an int global exported by the common library. JNA throws
        // UnsatisfiedLinkError when the symbol is not found.
        return libraryLoader.getCommonLibrary().getGlobalVariableAddress(name).getInt(0);
    }

    /**
     * Returns type constant code by SolreVex type
     *
     * @param rmType SolreVex attribute value type
     * @return
     */
    public int getTypeConstant(int rmType) throws UserError {
        return getTypeConstant(getTypeConstantName(rmType));
    }

    /**
     * Returns the text of the latest error
     *
     * @return
     */
    private String tabGetLastErrorMessage() throws UserError {
        // Every wrapper calls this directly after a non-success code, with no other Tableau
        // function called in between.
        return libraryLoader.getCommonLibrary().getFunction("TabGetLastErrorMessage")
                .invoke(WString.class, new Object[0]).toString();
    }

    /**
     * Encodes string to Tableau API
     *
     * @param from string to encode
     * @return
     */
    private Pointer toTableauString(String from) throws UserError {
        // The buffer holds the string plus a terminator at two bytes per char; "abc" needs (3 + 1)
        // * 2 = 8 bytes. length() counts UTF-16 units, so a surrogate pair takes two slots. A null
        // input throws NullPointerException.
        long TABLEAU_CHAR_LENGTH = 2L; // Tableau uses 2-bytes chars
        Memory to = new Memory((from.length() + 1) * TABLEAU_CHAR_LENGTH);
        WString wfrom = new WString(from);
        // The native function fills the buffer. The returned Memory is owned by Java and only
        // needs to live for the single call it is passed to.
        libraryLoader.getCommonLibrary().getFunction("ToTableauString").invoke(new Object[]{wfrom, to});
        return to;
    }

    /**
     * Creates a new Tableau extract
     *
     * @param filename
     * @return
     * @throws ApiException
     */
    public Pointer tabExtractCreate(String filename) throws ApiException, UserError {
        // Out-parameter: the native call writes the new handle here. It is only read after the
        // success check.
        PointerByReference extract = new PointerByReference();
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractCreate").invoke(Integer.class, new Object[]{extract, toTableauString(filename)});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        return extract.getValue();
    }

    /**
     * Adds a new table to the extract
     *
     * @param extract
     * @param tableName
     * @param tableDef
     * @return
     * @throws ApiException
     */
    public Pointer tabExtractAddTable(Pointer extract, String tableName, Pointer tableDef) throws ApiException, UserError {
        PointerByReference table = new PointerByReference();
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractAddTable").invoke(Integer.class, new Object[]{extract, toTableauString(tableName), tableDef, table});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        return table.getValue();
    }

    /**
     * Checks if a table exists in extract
     *
     * @param extract
     * @param tableName
     * @return
     * @throws ApiException
     */
    public boolean tabExtractHasTable(Pointer extract, String tableName) throws ApiException, UserError {
        IntByReference hasTable = new IntByReference();
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractHasTable").invoke(Integer.class, new Object[]{extract, toTableauString(tableName), hasTable});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        // The native call reports presence as an int; any nonzero value means true.
        return hasTable.getValue() != 0;
    }

    /**
     * Opens a table of extract
     *
     * @param extract
     * @param tableName
     * @return
     * @throws ApiException
     */
    public Pointer tabExtractOpenTable(Pointer extract, String tableName) throws ApiException, UserError {
        PointerByReference table = new PointerByReference();
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractOpenTable").invoke(Integer.class, new Object[]{extract, toTableauString(tableName), table});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        return table.getValue();
    }

    /**
     * Closes the extract
     *
     * @param extract
     * @throws ApiException
     */
    public void tabExtractClose(Pointer extract) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabExtractClose").invoke(Integer.class, new Object[]{extract});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Creates Tableau table definition
     *
     * @return
     * @throws ApiException
     */
    public Pointer tabTableDefinitionCreate() throws ApiException, UserError {
        PointerByReference tabDef = new PointerByReference();
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabTableDefinitionCreate").invoke(Integer.class, new Object[]{tabDef});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        return tabDef.getValue();
    }

    /**
     * Sets the locale for the table definition
     *
     * @param tabDef
     * @param collation
     * @throws ApiException
     */
    public void tabTableDefinitionSetDefaultCollation(Pointer tabDef, int collation) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabTableDefinitionSetDefaultCollation").invoke(Integer.class, new Object[]{tabDef, collation});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Adds new attribute to Tableau table definition
     *
     * @param tabDef
     * @param name
     * @param rmType
     * @throws ApiException
     */
    public void tabTableDefinitionAddColumn(Pointer tabDef, String name, int rmType) throws ApiException, UserError {
        // The SolreVex type goes through getTypeConstantName, so unmatched types become
        // UnicodeString columns.
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabTableDefinitionAddColumn").invoke(Integer.class, new Object[]{tabDef, toTableauString(name), getTypeConstant(rmType)});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Creates new Tableau row
     *
     * @param tabDef
     * @return
     * @throws ApiException
     */
    public Pointer tabRowCreate(Pointer tabDef) throws ApiException, UserError {
        PointerByReference row = new PointerByReference();
        // Here the out-parameter comes first and the table definition second, unlike the other
        // wrappers.
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowCreate").invoke(Integer.class, new Object[]{row, tabDef});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
        return row.getValue();
    }

    /**
     * Closes row, releasing memory
     *
     * @param row
     * @throws ApiException
     */
    public void tabRowClose(Pointer row) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowClose").invoke(Integer.class, new Object[]{row});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets 'null' to given position the Tableau row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @throws ApiException
     */
    public void tabRowSetNull(Pointer row, int colNum) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetNull").invoke(Integer.class, new Object[]{row, colNum});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets typed int value to given position in the Tableau row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @throws ApiException
     */
    public void tabRowSetInteger(Pointer row, int colNum, int value) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetInteger").invoke(Integer.class, new Object[]{row, colNum, value});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets typed double value to given position in the Tableau row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @throws ApiException
     */
    public void tabRowSetDouble(Pointer row, int colNum, double value) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetDouble").invoke(Integer.class, new Object[]{row, colNum, value});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets typed string value to given position in the Tableau row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @throws ApiException
     */
    public void tabRowSetString(Pointer row, int colNum, String value) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetString").invoke(Integer.class, new Object[]{row, colNum, toTableauString(value)});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets typed date time to the row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @param date
     * @throws ApiException
     */
    public void tabRowSetDateTime(Pointer row, int colNum, Date date) throws ApiException, UserError {
        // Calendar.getInstance uses the default time zone, so local wall-clock fields are sent.
        // Calendar.MONTH is zero-based, so January (0) goes out as 1.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetDateTime").invoke(Integer.class,
                new Object[]{row, colNum, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) * 10});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Sets typed date to the row. Position starts from 0.
     *
     * @param row
     * @param colNum
     * @param date
     * @throws ApiException
     */
    public void tabRowSetDate(Pointer row, int colNum, Date date) throws ApiException, UserError {
        // Same conversion as tabRowSetDateTime, but the time of day is dropped. The day comes from
        // the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabRowSetDate").invoke(Integer.class,
                new Object[]{row, colNum, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }

    /**
     * Insert given row to given table
     *
     * @param table
     * @param row
     * @throws ApiException
     */
    public void tabTableInsert(Pointer table, Pointer row) throws ApiException, UserError {
        final int code = (Integer) libraryLoader.getExtractLibrary().getFunction("TabTableInsert").invoke(Integer.class, new Object[]{table, row});
        if (code != getSuccessCode())
            throw new ApiException(tabGetLastErrorMessage(), code);
    }
}
