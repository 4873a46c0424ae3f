package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.dataviewer.ColumnAnnotation;
import com.solrevex.extension.modelsimulator.tools.OntologyDisplayNames;

import java.io.Serializable;

/**
 * Models a selected column.
 *
 *
 */
public class SelectedColumn implements Comparable<SelectedColumn>, Serializable {

	private static final long serialVersionUID = 8315353314692182011L;

	// The name of the attribute.
	private String attributeName;

	// \link com.solrevex.tools.Ontology for the values. 0 means Ontology.ATTRIBUTE has not been specified.
	private int valueType;

	// The annotation wrapped by this column.
	private ColumnAnnotation columnAnnotation = null;


	/**
	 * Creates a SelectedColumn.
	 *
	 * @param attributeName
	 * 		the name of the attribute
	 * @param valueType
	 * 		the type of this attribute
	 */
	public SelectedColumn(final String attributeName, final int valueType) {
		this.attributeName = attributeName;
		this.valueType = valueType;
	}

	/**
	 * Returns the name of the attribute.
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Returns the value type of the attribute.
	 */
	public int getValueType() {
		return valueType;
	}

	/**
	 * Sets the column annotation data at a selected column so we can remember if that column has been annotated before
	 * or not.
	 *
	 * @param columnAnnotation
	 * 		column annotation for this column
	 */
	public void setColumnAnnotation(final ColumnAnnotation columnAnnotation) {
		this.columnAnnotation = columnAnnotation;
	}

	/**
	 * Returns the column annotation for this column.
	 *
	 * @return the assigned column annotation.
	 */
	public ColumnAnnotation getColumnAnnotation() {
		return columnAnnotation;
	}

	@Override
	public String toString() {
		// A value type of 0 means no type was given, so only the name is shown. Otherwise the
		// type's display name follows in parentheses.
		if (0 == valueType) {
			return attributeName;
		} else {
			return attributeName + " (" + OntologyDisplayNames.getDisplayName(valueType) + ")";
		}
	}

	/**
	 * Ordering uses only the attribute name. A null name on either side throws a
	 * NullPointerException.
	 */
	@Override
	public int compareTo(final SelectedColumn o) {
		return this.attributeName.compareTo(o.attributeName);
	}

	/**
	 * Equality ignores value type and annotation. Two columns with the same name but different
	 * types are equal and share a hash code.
	 */
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(other instanceof SelectedColumn)) {
			return false;
		}

		SelectedColumn o = (SelectedColumn) other;

		return this.attributeName.equals(o.attributeName);
	}

	@Override
	public int hashCode() {
		return this.attributeName.hashCode();
	}

}
