// Stand-in for the SolreVex Studio core: shows the attributes of an example set (name, type) as a table.
package com.solrevex.gui.renderer.data;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Ontology;

public class ExampleSetMetaDataRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Meta Data";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		Attribute[] attributes = ExampleSetDataRenderer.attributesOf((ExampleSet) renderable);
		Object[][] rows = new Object[attributes.length][];
		for (int i = 0; i < attributes.length; i++) {
			rows[i] = new Object[] { attributes[i].getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attributes[i].getValueType()) };
		}
		return new JScrollPane(new JTable(rows, new Object[] { "Name", "Type" }));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
