// Stand-in for the SolreVex Studio core: an example set as a table model; the special attributes first, then the regular ones.
package com.solrevex.gui.viewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

public class DataViewerTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final ExampleSet exampleSet;
	private final List<Attribute> columns = new ArrayList<>();

	public DataViewerTableModel(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
		for (Iterator<AttributeRole> roles = exampleSet.getAttributes().specialAttributes(); roles.hasNext();) {
			columns.add(roles.next().getAttribute());
		}
		for (Attribute attribute : exampleSet.getAttributes()) {
			columns.add(attribute);
		}
	}

	public Attribute getColumnAttribute(int column) {
		return column >= 0 && column < columns.size() ? columns.get(column) : null;
	}

	@Override
	public int getRowCount() {
		return exampleSet.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).getName();
	}

	@Override
	public Object getValueAt(int row, int column) {
		Attribute attribute = columns.get(column);
		double value = exampleSet.getExample(row).getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		return attribute.isNominal() ? attribute.getMapping().mapIndex((int) value) : (Object) value;
	}
}
