/*
 * Turns each example into a vector of per-tree scores taken from a stored random forest. learn
 * must be given the forest before apply or applyOnData runs. For every tree in the forest, a
 * numeric "score_i" attribute is added and filled with that tree's confidence for the label's
 * positive value. Temporary confidence attributes are created so the trees have somewhere to write
 * their predictions; they are dropped again afterwards and any confidence roles that existed
 * before are put back. With removeOriginal set, the regular attributes that were present
 * beforehand are removed at the end.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.SimplePredictionModel;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RFEncodingModel extends PreprocessingModel implements JsonStorableModel {


	private static final long serialVersionUID = -5584245613697251053L;


	/**
	 * Set only by learn; applyOnData reads it without a null check, so learn has to run first.
	 */
	private ConfigurableRandomForestModel randomForest;

	/**
	 * Defaults to false, which keeps the input's regular attributes next to the new scores.
	 */
	private boolean removeOriginal;

	protected RFEncodingModel() {
	}

	public RFEncodingModel(ExampleSet exampleSet) {
		super(exampleSet);

	}

	public void learn(ConfigurableRandomForestModel rf) {
		this.randomForest = rf;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// The new columns are added to the table of the set returned by materializeExampleSet, and
		// that set is what gets returned.
		return applyOnData(MaterializeDataInMemory.materializeExampleSet(exampleSet));
	}

	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> newAtts = new LinkedList<Attribute>();
		// The label comes from the forest's training header, not from the input, so its mapping
		// defines both the confidence attributes created below and the positive value that is
		// scored.
		Attribute label = randomForest.getTrainingHeader().getAttributes().getLabel();
		// create new encoded attributes
		List<AttributeRole> originalAttributes = new LinkedList<AttributeRole>();
		// Regular roles are collected before the score attributes are added, so only pre-existing
		// attributes end up in the removal list and the scores survive.
		if (removeOriginal) {
			Iterator<AttributeRole> iter = exampleSet.getAttributes().allAttributeRoles();
			while (iter.hasNext()) {
				AttributeRole role = iter.next();
				if (!role.isSpecial()) {
					originalAttributes.add(role);
				}
			}
		}

		for (int i = 0; i < randomForest.getModels().size(); i++) {
			newAtts.add(AttributeFactory.createAttribute("score_" + Integer.toString(i), 4));
			exampleSet.getExampleTable().addAttribute(newAtts.get(i));
			exampleSet.getAttributes().addRegular(newAtts.get(i));
		}

		List<Attribute> confAtts = new LinkedList<Attribute>();
		List<AttributeRole> oldconfidenceAtts = new LinkedList<AttributeRole>();
		for (String value : label.getMapping().getValues()) {
			if (exampleSet.getAttributes().getConfidence(value) != null) {
				AttributeRole r = exampleSet.getAttributes()
						.getRole(exampleSet.getAttributes().getConfidence(value));
				oldconfidenceAtts.add(r);
				exampleSet.getAttributes().remove(r);
			}
			Attribute confidence = AttributeFactory.createAttribute("confidence(" + value + ")", 4);
			confAtts.add(confidence);
			exampleSet.getExampleTable().addAttribute(confidence);
			// The role name CONFIDENCE_NAME_value is what e.getConfidence(value) resolves, so the
			// trees' predictions land in these attributes.
			exampleSet.getAttributes().setSpecialAttribute(confidence, Attributes.CONFIDENCE_NAME + "_" + value);
		}

		// set example values for new encoded attributes

		for (Example e : exampleSet) {
			int i = 0;
			for (Model mod : randomForest.getModels()) {
				SimplePredictionModel tree = (SimplePredictionModel) mod;
				// predict writes per-value confidences into the temporary attributes, and the
				// positive one is copied into the tree's score column. With 3 trees and positive
				// value "yes", an example gets score_0..score_2 equal to each tree's confidence
				// for "yes".
				tree.predict(e);
				e.setValue(newAtts.get(i), e.getConfidence(label.getMapping().getPositiveString()));
				i++;
			}
		}
		for (Attribute confAtt : confAtts) {
			exampleSet.getAttributes().remove(confAtt);
		}
		for (AttributeRole confAtt : oldconfidenceAtts) {
			exampleSet.getAttributes().add(confAtt);
		}

		// The originals are removed only after scoring, because the trees read them during
		// predict.
		if (removeOriginal) {
			for (AttributeRole r : originalAttributes) {
				exampleSet.getAttributes().remove(r);
			}
		}

		return exampleSet;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return null;
	}

	@Override
	public double getValue(Attribute targetAttribute, double value) {
		return 0;
	}

	public void setRemoveOriginal(boolean removeOriginal) {
		this.removeOriginal = removeOriginal;
	}

}
