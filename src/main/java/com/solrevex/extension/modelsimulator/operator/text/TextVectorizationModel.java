/*
 * Holds a TextProcessor trained when the model is constructed, plus a header of the training
 * example set whose nominal mappings are cleared. Construction is the training step, because the
 * constructor runs the processor's init on the data. apply delegates to the processor; the first
 * call passes true and afterwards triggers the processor's cleanUp once, tracked by the cleaned
 * flag, while later calls pass false. An attached operator only supplies progress and a logger.
 */
package com.solrevex.extension.modelsimulator.operator.text;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.storage.hdf5.HeaderExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.HeaderExampleSetJsonSerializer;
import com.solrevex.tools.Tools;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class TextVectorizationModel extends ResultObjectAdapter implements Model, JsonStorableModel {

	private static final long serialVersionUID = -5512727419519985677L;

	private TextProcessor processor;

	/**
	 * Jackson writes and reads the header through dedicated header serializer classes.
	 */
	@JsonSerialize(using = HeaderExampleSetJsonSerializer.class)
	@JsonDeserialize(using = HeaderExampleSetJsonDeserializer.class)
	private HeaderExampleSet headerExampleSet;

	// this is a transient member because there is no need to serialize this
	// field. It will
	// be assigned just before use (apply) from outside of this model.
	private transient Operator operator;

	// cleanup flag
	private boolean cleaned = false;

	protected TextVectorizationModel() {
		// just for serialization
	}

	TextVectorizationModel(ExampleSet exampleSet, Set<Attribute> attributesToWorkOn, Attribute labelAttribute,
			boolean addSentiment, boolean addLanguage, boolean keepOriginal, String tokenSplitRegExp,
			boolean applyPruning, int desiredNumberOfColumns, boolean storeTrainingDocuments,
			boolean storeScoringDocuments, Operator operator) throws ProcessStoppedException {
		this.operator = operator;
		this.processor = new TextProcessor(addSentiment, addLanguage, keepOriginal, storeTrainingDocuments,
				storeScoringDocuments);
		processor.init(exampleSet, attributesToWorkOn, labelAttribute, tokenSplitRegExp, applyPruning,
				desiredNumberOfColumns, operator);
		// The header is built only after init has processed the data.
		this.headerExampleSet = new HeaderExampleSet(MaterializeDataInMemory.materializeExampleSet(exampleSet));

		// clear nominal values of the stored header
		@SuppressWarnings("unchecked")
		Iterator<Attribute> attributeIterator = headerExampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			// Nominal mappings are cleared, so the stored header keeps no nominal values.
			if (attribute.isNominal()) {
				attribute.getMapping().clear();
			}
		}
	}

	/**
	 * Package-private; TextVectorization sets it just before apply and resets it to null right
	 * after.
	 */
	void setOperator(Operator operator) {
		this.operator = operator;
	}

	public TextProcessor getProcessor() {
		return processor;
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		return headerExampleSet;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Logger log = null;
		OperatorProgress operatorProgress = null;
		// Without an operator, null progress and a null logger go to the processor.
		if (operator != null) {
			operatorProgress = operator.getProgress();
			log = operator.getLogger();
		}
		// The flag argument is true only on the first call of this instance.
		ExampleSet result = processor.apply(exampleSet, !cleaned, operatorProgress, log);
		if (!cleaned) {
			// Cleanup happens once, after the first result has been produced, so it cannot affect
			// that result.
			processor.cleanUp();
			cleaned = true;
		}
		return result;
	}

	@Override
	public void setParameter(String key, Object value) throws OperatorException {
		// nothing to do
	}

	@Override
	public boolean isUpdatable() {
		// Matches updateModel doing nothing.
		return false;
	}

	@Override
	public void updateModel(ExampleSet updateExampleSet) throws OperatorException {
		// nothing to do
	}

	@Override
	public boolean isInTargetEncoding() {
		return false;
	}

	@Override
	public String toResultString() {
		// Produces for example "Text Vectorization Model for 2 attributes:" followed by one "-
		// name" line per processed attribute; a count of 1 uses the singular.
		StringBuilder builder = new StringBuilder(
				"Text Vectorization Model for " + processor.getAttributeNames().size());
		if (processor.getAttributeNames().size() == 1) {
			builder.append(" attribute:");
		} else {
			builder.append(" attributes:");
		}
		builder.append(Tools.getLineSeparator());
		for (String name : processor.getAttributeNames()) {
			builder.append("- ").append(name);
			builder.append(Tools.getLineSeparator());
		}
		return builder.toString();
	}

}
