/*
 * Base for anomaly models whose scoring writes one real-valued attribute, named and given the
 * special role "score", into the example set being scored. Subclasses implement fit, and can use
 * getTrainingAttributes to read the same columns that were seen at training time.
 */
package com.solrevex.extension.operator.anomaly;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractModel;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * Prediction model for an anomaly.
 *
 */
public abstract class AnomalyPredictionModel extends AbstractModel {

	private static final long serialVersionUID = 2756085137553164837L;

	/* name of the score attribute in the result example set */
	public static final String ATTRIBUTE_NAME = "score";
	public static final String ATTRIBUTE_ROLE = "score";

	protected AnomalyPredictionModel(ExampleSet trainingExampleSet) {
		super(trainingExampleSet);
	}

	/**
	 * Adds the score attribute to the example set.
	 *
	 * @param exampleSet
	 * @return score attribute
	 */
	public Attribute addScoreAttribute(ExampleSet exampleSet) {
		final Attributes attributes = exampleSet.getAttributes();
		Attribute scoreAttribute = AttributeFactory.createAttribute(ATTRIBUTE_NAME, Ontology.REAL);
		// The table index is the current size of the attribute view, so with four attributes in
		// the view the new attribute gets index 4.
		scoreAttribute.setTableIndex(attributes.size());
		AttributeRole role = new AttributeRole(scoreAttribute);
		role.setSpecial(ATTRIBUTE_ROLE);
		// The role goes into the example set's attribute view, and the attribute goes into the
		// underlying table, which gives setValue a column to write into.
		attributes.add(role);
		exampleSet.getExampleTable().addAttribute(scoreAttribute);
		return scoreAttribute;
	}

	public abstract void fit(ExampleSet exampleSet);

	public List<Attribute> getTrainingAttributes() {
		// The list is presized to the header's attribute count and filled in the header's
		// iteration order, so callers get an ordered, independent list.
		ArrayList<Attribute> attributes = new ArrayList<>(getTrainingHeader().getAttributes().size());
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
			attributes.add(attribute);
		}
		return attributes;
	}

}
