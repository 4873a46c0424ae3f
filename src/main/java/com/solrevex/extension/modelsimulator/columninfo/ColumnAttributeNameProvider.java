package com.solrevex.extension.modelsimulator.columninfo;

/**
 * The names of the columns that the column info steps through, in their order.
 */
public interface ColumnAttributeNameProvider {

	String getAttributeName(int index);

	int getNumberOfAttributes();
}
