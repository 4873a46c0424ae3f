/*
 * Records a column rename as a data path step, describes it as "Rename old to new", and moves the
 * stored column width from the old name to the new one.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.operator.Operator;

import java.util.LinkedList;
import java.util.Map;

/**
 * The step that renames a column: the column keeps its width under its new name.
 */
public class RenameDataPathOperator extends SimpleDataPathOperator {

	private final String oldName;
	private final String newName;

	public RenameDataPathOperator(String name, Operator operator, String oldName, String newName) {
		// Only the renamed column needs fresh statistics, and it is known by its new name
		// afterwards.
		super(name, operator, "Rename " + oldName + " to " + newName, getSingleAttributeForStatistics(newName),
				new LinkedList<>());
		this.oldName = oldName;
		this.newName = newName;
	}

	@Override
	public void updateColumnWidths(Map<String, Integer> columnWidths) {
		// remove drops the old key in every case; a new entry is added only when a width was
		// stored.
		Integer width = columnWidths.remove(oldName);
		if (width != null) {
			columnWidths.put(newName, width);
		}
	}
}
