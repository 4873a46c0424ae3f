package com.solrevex.extension.timeseries.operator.multi_label_model;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;

import java.util.Iterator;

/**
 * Data and meta data steps of multi label models: each label attribute in turn is made the label,
 * and the prediction made for it is kept apart from the next label's.
 */
public final class MultiLabelHelper {

	private static final String LABEL = "label";
	private static final String PREDICTION = "prediction";
	private static final String CONFIDENCE = "confidence_";

	private MultiLabelHelper() {
	}

	/**
	 * Makes the named attribute the label; an attribute that was the label before becomes regular.
	 *
	 * @return the changed meta data
	 */
	public static ExampleSetMetaData setLabelMetaData(String labelName, ExampleSetMetaData emd) {
		for (AttributeMetaData amd : emd.getAllAttributes()) {
			if (LABEL.equals(amd.getRole()) && !amd.getName().equals(labelName)) {
				amd.setRegular();
			}
		}
		AttributeMetaData label = emd.getAttributeByName(labelName);
		if (label != null) {
			label.setRole(LABEL);
		}
		return emd;
	}

	/**
	 * Gives the prediction and confidence attributes just made for the named label roles and names of
	 * their own (role prediction_&lt;label&gt;; confidence(&lt;value&gt;) becomes
	 * confidence_&lt;label&gt;(&lt;value&gt;) with role confidence_&lt;label&gt;_&lt;value&gt;), so that
	 * the next label's model does not replace them.
	 *
	 * @return the changed meta data
	 */
	public static ExampleSetMetaData resetPredictionMetaData(String labelName, ExampleSetMetaData emd) {
		for (AttributeMetaData amd : emd.getAllAttributes()) {
			String role = amd.getRole();
			String name = amd.getName();
			if (PREDICTION.equals(role)) {
				amd.setRole(PREDICTION + "_" + labelName);
			} else if (role != null && role.startsWith(CONFIDENCE) && name.equals("confidence(" + role.substring(CONFIDENCE.length()) + ")")) {
				String value = role.substring(CONFIDENCE.length());
				amd.setRole(CONFIDENCE + labelName + "_" + value);
				amd.setName(CONFIDENCE + labelName + "(" + value + ")");
			}
		}
		return emd;
	}

	/**
	 * Renames the prediction and confidence attributes just made for the named label in the data as
	 * {@link #resetPredictionMetaData(String, ExampleSetMetaData)} does in the meta data.
	 *
	 * @return the changed example set
	 */
	public static ExampleSet resetPrediction(String labelName, ExampleSet exampleSet) {
		Iterator<AttributeRole> roles = exampleSet.getAttributes().specialAttributes();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			String special = role.getSpecialName();
			if (PREDICTION.equals(special)) {
				role.setSpecial(PREDICTION + "_" + labelName);
			} else if (special.startsWith(CONFIDENCE) && role.getAttribute().getName().equals("confidence(" + special.substring(CONFIDENCE.length()) + ")")) {
				String value = special.substring(CONFIDENCE.length());
				role.setSpecial(CONFIDENCE + labelName + "_" + value);
				role.getAttribute().setName(CONFIDENCE + labelName + "(" + value + ")");
			}
		}
		return exampleSet;
	}
}
