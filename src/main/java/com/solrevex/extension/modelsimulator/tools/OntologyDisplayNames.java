package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

/**
 * Provides display names for ontology attribute types.
 */
public class OntologyDisplayNames {

	/**
	 * Gets the display name of a type specified by the {@link Ontology} constants.
	 *
	 * @param valueType The type to be looked up
	 * @return the display name of this type
	 */
	public static String getDisplayName(int valueType) {
		// The checks run nominal, then date-time, then numerical, and the first matching type
		// decides the label; anything else gets the unknown label.
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			return I18N.getGUILabel("model_explorer.category");
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			return I18N.getGUILabel("model_explorer.date_time");
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
			return I18N.getGUILabel("model_explorer.number");
		} else {
			return I18N.getGUILabel("model_explorer.unknown_type");
		}
	}

}
