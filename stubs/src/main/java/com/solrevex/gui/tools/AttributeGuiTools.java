// Stand-in for the SolreVex Studio core: the colours in which attributes of a value type are drawn.
package com.solrevex.gui.tools;

import java.awt.Color;

import com.solrevex.tools.Ontology;

public final class AttributeGuiTools {

	private AttributeGuiTools() {}

	/** Numerical types blue, dates green, nominal and other types orange. */
	public static Color getColorForValueType(int valueType) {
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
			return new Color(70, 110, 190);
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			return new Color(80, 160, 80);
		}
		return new Color(230, 140, 40);
	}

	/** Labels green, predictions and confidences orange, ids and other special roles grey. */
	public static Color getColorForAttributeRole(String specialName) {
		if ("label".equals(specialName)) {
			return new Color(220, 240, 220);
		}
		if (specialName != null && (specialName.startsWith("prediction") || specialName.startsWith("confidence"))) {
			return new Color(253, 235, 218);
		}
		return new Color(235, 235, 235);
	}
}
