// Stand-in for the SolreVex Studio core: shows the rows of an example set as a table.
package com.solrevex.gui.renderer.data;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public class ExampleSetDataRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Data";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		ExampleSet set = (ExampleSet) renderable;
		Attribute[] attributes = attributesOf(set);
		return new JScrollPane(new JTable(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return set.size();
			}

			@Override
			public int getColumnCount() {
				return attributes.length;
			}

			@Override
			public String getColumnName(int column) {
				return attributes[column].getName();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return set.getExample(row).getValueAsString(attributes[column]);
			}
		}));
	}

	/** All attributes of the set, special ones included, in order. */
	static Attribute[] attributesOf(ExampleSet set) {
		java.util.List<Attribute> attributes = new java.util.ArrayList<>();
		set.getAttributes().allAttributes().forEachRemaining(attributes::add);
		return attributes.toArray(new Attribute[0]);
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
