package com.solrevex.extension.timeseries.metadata;

import com.solrevex.extension.timeseries.operator.multi_label_model.MultiLabelHelper;
import com.solrevex.extension.timeseries.operator.multi_label_model.MultiLabelModel;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.PredictionModelMetaData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This MetaData for a {@link MultiLabelModel} holds for every label attribute a {@link PredictionModelMetaData} object
 * and implements the methods of the super class to also handle these internal models correctly.
 * 
 */
public class MultiLabelModelMetaData extends ModelMetaData {

	private static final long serialVersionUID = -2548056719624102086L;

	/**
	 * Per-label model meta data keyed by label attribute name, kept in insertion order. It stays
	 * null after the first two constructors, and every method then behaves as plain model meta
	 * data.
	 */
	protected LinkedHashMap<String, PredictionModelMetaData> labelModelMap;

	/**
	 * Needed by super class
	 */
	public MultiLabelModelMetaData() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param emd
	 *            {@link ExampleSetMetaData} of the training data
	 */
	public MultiLabelModelMetaData(final ExampleSetMetaData emd) {
		super(MultiLabelModel.class, emd);
	}

	/**
	 * Constructor
	 * 
	 * @param model
	 *            model that is used to create the meta data
	 * @param shortenend
	 *            determines if the {@link #getDescription()} will be shortened
	 */
	public MultiLabelModelMetaData(final MultiLabelModel model, final boolean shortenend) {
		super(model, shortenend);

		LinkedHashMap<String, PredictionModel> map = model.getLabelModelMap();
		this.labelModelMap = new LinkedHashMap<>();
		for (Map.Entry<String, PredictionModel> entry : map.entrySet()) {
			// Only the class and training header of each inner model are kept, not the model
			// itself.
			labelModelMap.put(entry.getKey(), new PredictionModelMetaData(entry.getValue().getClass(),
					new ExampleSetMetaData(entry.getValue().getTrainingHeader())));
		}

	}

	/**
	 * Constructor
	 * 
	 * @param labelAttributes
	 *            all label attribute meta data used for training
	 * @param emd
	 *            {@link ExampleSetMetaData} of the training data
	 * @param predictionModelMetaData
	 *            {@link PredictionModelMetaData} that is trained for each label
	 */
	public MultiLabelModelMetaData(final Collection<AttributeMetaData> labelAttributes, final ExampleSetMetaData emd,
			final PredictionModelMetaData predictionModelMetaData) {
		super(MultiLabelModel.class, emd);

		this.labelModelMap = new LinkedHashMap<>();
		// The cast is unchecked, so it holds only if the given meta data describes a
		// PredictionModel subclass; a mismatch surfaces later, not here.
		@SuppressWarnings("unchecked")
		Class<? extends PredictionModel> predictionModelClass = (Class<? extends PredictionModel>) predictionModelMetaData
				.getObjectClass();

		for (AttributeMetaData amd : labelAttributes) {
			// Each label gets its own copy of emd with that attribute set as label, so labels
			// never share one meta data object.
			PredictionModelMetaData pmmd = new PredictionModelMetaData(predictionModelClass,
					MultiLabelHelper.setLabelMetaData(amd.getName(), emd.clone()));
			// A repeated attribute name replaces the earlier entry.
			labelModelMap.put(amd.getName(), pmmd);
		}
	}

	@Override
	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, final InputPort inputPort) {
		if (labelModelMap == null) {
			return emd;
		}

		for (Map.Entry<String, PredictionModelMetaData> entry : labelModelMap.entrySet()) {
			PredictionModelMetaData model = entry.getValue();

			// Models are applied one after another, each to the output of the previous one, and
			// the helper resets this label's prediction meta data after each; the map order
			// decides the order of effects.
			emd = model.apply(emd, inputPort);

			emd = MultiLabelHelper.resetPredictionMetaData(entry.getKey(), emd);
		}
		return emd;
	}

	@Override
	public String getDescription() {
		if (labelModelMap == null) {
			return super.getDescription();
		}
		// For example, two labels give the base description, then "; trained for 2 label
		// attributes:", then one line per label model.
		StringBuilder builder = new StringBuilder(super.getDescription()).append("; trained for ")
				.append(labelModelMap.size()).append(" label attributes:");
		for (PredictionModelMetaData pmmd : labelModelMap.values()) {
			builder = builder.append("\n").append(pmmd.getDescription());
		}
		return builder.toString();
	}

	@Override
	public ModelMetaData clone() {
		MultiLabelModelMetaData clone = (MultiLabelModelMetaData) super.clone();

		// Each entry is cloned into a new map so the copy's per-label meta data can change without
		// affecting this object.
		if (labelModelMap != null) {
			LinkedHashMap<String, PredictionModelMetaData> newMap = new LinkedHashMap<>();
			for (Map.Entry<String, PredictionModelMetaData> entry : labelModelMap.entrySet()) {
				newMap.put(entry.getKey(), entry.getValue().clone());
			}
			clone.labelModelMap = newMap;
		}
		return clone;
	}

}
