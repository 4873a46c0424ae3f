/*
 * Metadata for a NumericalMatrix port object that also carries the matrix's column names and a set
 * relation. Clone keeps both fields, and compatibility is left to the base class.
 */
package com.elnoza.operator.statistics.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;

public class NumericalMatrixMetaData extends MetaData {

    private static final long serialVersionUID = -4150106449104014386L;
    private String[] columnNames;
    private SetRelation setRelation;

    public NumericalMatrixMetaData() {
        super(NumericalMatrix.class);
    }

    /**
     * The array is stored as given, not copied, and either argument may be null.
     */
    public NumericalMatrixMetaData(String columnNames[], SetRelation setRelation) {
        this();
        this.columnNames = columnNames;
        this.setRelation = setRelation;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public SetRelation getSetRelation() {
        return setRelation;
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        return NumericalMatrix.class;
    }

    public int getValueType(int columnIndex) {
        // every column of a numerical matrix has the same value type
        return 4;
    }

    @Override
    public MetaData clone() {
        // The base clone copies inherited state, and both fields are then set on the copy. The
        // column name array is shared, so changing one of its elements changes it for the original
        // too.
        NumericalMatrixMetaData copy = (NumericalMatrixMetaData) super.clone();
        copy.columnNames = columnNames;
        copy.setRelation = setRelation;
        return copy;
    }

    @Override
    public boolean isCompatible(MetaData md, CompatibilityLevel level) {
        // Adds no check of its own on column names or set relation.
        return super.isCompatible(md, level);
    }
}
