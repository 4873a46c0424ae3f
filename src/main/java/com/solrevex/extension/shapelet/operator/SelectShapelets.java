/*
 * Picks a subset of the shapelets in a shapelet model by ranking attribute weights whose names
 * embed shapelet keys. Selection keeps either the first k distinct keys in weight order (TOP_K,
 * BOTTOM_K) or the keys whose weight passes a threshold comparison. Both inputs are passed through
 * unchanged on their own ports. The selected copies go out as a new model. A metadata rule
 * predicts the output size from k or from the upstream candidate count.
 */
package com.solrevex.extension.shapelet.operator;

import com.solrevex.example.AttributeWeights;
import com.solrevex.extension.shapelet.ioobject.Shapelet;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectShapelets extends Operator {

	/**
	 * Weights are expected to be named after attributes holding a key of the form "Shapelet(ID:
	 * ... Length: n)" that exists in this model.
	 */
	private InputPort shapeletModelInputPort = getInputPorts().createPort("shapelet model", ShapeletModel.class);
	private InputPort weightsInputPort = getInputPorts().createPort("weights", AttributeWeights.class);
	private OutputPort selectedShapeletsOutputPort = getOutputPorts().createPort("selected shapelet model");
	private OutputPort originalShapeletsOutputPort = getOutputPorts().createPort("original shapelet model");
	private OutputPort originalWeightsOutputPort = getOutputPorts().createPort("original weights");

	/**
	 * The constant names are the category strings of the selection_type parameter, and doWork
	 * parses them back with valueOf, so renaming a constant changes the accepted parameter values.
	 */
	public enum SelectionType {
		TOP_K, BOTTOM_K, GREATER, GREATER_EQUALS, LESS, LESS_EQUALS
	};

	public static final String PARAMETER_SELECTION_TYPE = "selection_type";
	public static final String PARAMETER_K = "k";
	public static final String PARAMETER_THRESHOLD = "threshold";
	public static final String PARAMETER_USE_ABSOLUTE_WEIGHTS = "use_absolute_weights";

	public SelectShapelets(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(shapeletModelInputPort, originalShapeletsOutputPort);
		getTransformer().addPassThroughRule(weightsInputPort, originalWeightsOutputPort);
		getTransformer().addRule(
				new GenerateNewMDRule(selectedShapeletsOutputPort, new MetaData(ShapeletModel.class)) {

					@Override
					public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
						// If a parameter is undefined, only a warning is logged, and the metadata
						// is returned without the count being set.
						try {
							SelectionType type = SelectionType
									.valueOf(getParameterAsString(PARAMETER_SELECTION_TYPE));
							int newNumber = 0;
							// Threshold types keep the upstream candidate count as an upper bound,
							// or 0 if nothing is connected; TOP_K and BOTTOM_K overwrite it with k
							// even when fewer shapelets may exist.
							if (shapeletModelInputPort.isConnected()) {
								newNumber = (Integer) shapeletModelInputPort.getMetaData()
										.getMetaData("number of shapelet candidates");
							}
							if (type == SelectionType.TOP_K || type == SelectionType.BOTTOM_K) {
								newNumber = getParameterAsInt(PARAMETER_K);
							}
							unmodifiedMetaData.putMetaData("number of shapelet candidates",
									newNumber);
						} catch (UndefinedParameterError e) {
							getLogger().warning(e.getMessage());
						}
						return unmodifiedMetaData;
					}
				});
	}

	@Override
	public void doWork() throws OperatorException {
		ShapeletModel inputShapeletModel = shapeletModelInputPort.getData(ShapeletModel.class);
		AttributeWeights weights = weightsInputPort.getData(AttributeWeights.class);
		originalShapeletsOutputPort.deliver(inputShapeletModel);
		originalWeightsOutputPort.deliver(weights);
		int numberOfShapeletsInInputModel = inputShapeletModel.size();

		SelectionType selectionType = SelectionType.valueOf(getParameterAsString(PARAMETER_SELECTION_TYPE));
		boolean useAbsoluteWeights = getParameterAsBoolean(PARAMETER_USE_ABSOLUTE_WEIGHTS);

		// The names are copied into an array so that sortByWeight can order them and the loop
		// below can walk them by rank.
		String[] weightsNames = new String[weights.size()];
		int i = 0;
		for (String name : weights.getAttributeNames()) {
			weightsNames[i] = name;
			i++;
		}
		// TOP_K, GREATER and GREATER_EQUALS sort with -1; BOTTOM_K, LESS and LESS_EQUALS use 1,
		// the opposite order, so the weights that satisfy the rule always come first.
		int direction = -1;
		if (selectionType == SelectionType.BOTTOM_K ||
			selectionType == SelectionType.LESS || 
			selectionType == SelectionType.LESS_EQUALS ) {
			direction = 1;
		}
		// 1 makes the sort compare absolute weights, matching the Math.abs applied before the
		// threshold check below.
		int weightType = 0;
		if (useAbsoluteWeights) {
			weightType = 1;
		}
		weights.sortByWeight(weightsNames, direction, weightType);

		int k = getParameterAsInt(PARAMETER_K);
		double threshold = getParameterAsDouble(PARAMETER_THRESHOLD);

		// select shapelets in the order of their weights; a shapelet key that
		// appears in several weights is only selected once
		ShapeletModel outputShapeletModel = new ShapeletModel();
		// The loop stops at the first failing weight, because the sort places every passing weight
		// ahead of it. It also stops once as many shapelets as the input model holds are selected,
		// or when the weights run out. For example, with TOP_K and k=3, the counts 0, 1 and 2
		// pass, and the fourth distinct key ends the loop.
		boolean addShapelet = true;
		i = 0;
		int numberOfSelectedShapelets = 0;
		while (addShapelet && numberOfSelectedShapelets < numberOfShapeletsInInputModel
				&& i < weightsNames.length) {
			String name = weightsNames[i];
			String shapeletKey = getShapeletKeyFromAttributeName(name);
			// A key already selected is skipped without being checked, so duplicates neither count
			// toward k nor stop the loop.
			if (!outputShapeletModel.hasKey(shapeletKey)) {
				double weight = weights.getWeight(name);
				if (useAbsoluteWeights) {
					weight = Math.abs(weight);
				}
				addShapelet = checkForShapelet(weight, selectionType, k, threshold, numberOfSelectedShapelets);
				if (addShapelet) {
					Shapelet shapelet = inputShapeletModel.getShapelet(shapeletKey);
					// A weight naming a key that the input model lacks is a user error, not a
					// silent skip.
					if (shapelet == null) {
						throw new UserError(this,
								"shapelet_extension.shapelet.shapelet_not_in_shapelet_model",
								new Object[] { shapeletKey });
					}
					// The copy is added, not the instance that the input model still holds and has
					// already delivered on the original port.
					outputShapeletModel.addShapelet(shapelet.copy());
					numberOfSelectedShapelets += 1;
				} else {
					// Failing on the very first distinct key means nothing would be selected, so
					// this raises an error. The message names k for the count types and the
					// threshold otherwise.
					if (numberOfSelectedShapelets == 0) {
						if (selectionType == SelectionType.TOP_K || selectionType == SelectionType.BOTTOM_K) {
							throw new UserError(this, 
									"shapelet_extension.shapelet.no_shapelet_selected",
									new Object[] { selectionType, PARAMETER_K, k });
						} else {
							throw new UserError(this, 
									"shapelet_extension.shapelet.no_shapelet_selected",
									new Object[] { selectionType, PARAMETER_THRESHOLD, threshold });
						}
					}
				}
			}
			i++;
		}

		selectedShapeletsOutputPort.deliver(outputShapeletModel);
	}

	/**
	 * The pattern is reluctant, so the key runs from "Shapelet(ID: " to the next " Length: n)",
	 * which a ")" in the attribute name does not end. A name holding two keys reports the second.
	 */
	private String getShapeletKeyFromAttributeName(String name) throws UserError {
		// The pattern is compiled on every call, which happens once per weight visited.
		String shapeletRegex = "Shapelet\\(ID: .*? Length: \\d+\\)";
		Pattern pattern = Pattern.compile(shapeletRegex);
		Matcher matcher = pattern.matcher(name);
		// A weight name without any key stops the operator with a user error.
		if (!matcher.find()) {
			throw new UserError(this, "shapelet_extension.shapelet.shapelet_key_not_in_weight_name",
					new Object[] { name });
		}
		String shapeletKey = matcher.group();
		// The second find continues after the first match, so a name holding two keys is rejected,
		// and both keys are reported.
		if (matcher.find()) {
			throw new UserError(this,
					"shapelet_extension.shapelet.more_than_one_shapelet_key_in_weight_name",
					new Object[] { name, shapeletKey, matcher.group() });
		}
		return shapeletKey;
	}

	private boolean checkForShapelet(double weight, SelectionType selectionType, int k, double threshold,
			int numberOfSelectedShapelets) {
		// The count types ignore the weight, and the threshold types ignore k and the count.
		switch (selectionType) {
		case TOP_K:
			return numberOfSelectedShapelets < k;
		case BOTTOM_K:
			return numberOfSelectedShapelets < k;
		case GREATER:
			return weight > threshold;
		case GREATER_EQUALS:
			return weight >= threshold;
		case LESS:
			return weight < threshold;
		case LESS_EQUALS:
			return weight <= threshold;
		default:
			return false;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		SelectionType[] st = SelectionType.values();
		String[] selectionTypes = new String[st.length];
		int i = 0;
		for (SelectionType type : st) {
			selectionTypes[i] = type.name();
			i++;
		}

		// Default index 0 is the first enum constant, TOP_K.
		types.add(new ParameterTypeCategory(PARAMETER_SELECTION_TYPE,
				"The type to select the important Shapelets from the Shapelet model.", selectionTypes, 0, false));

		// k has a minimum of 1 and defaults to 10, and it is shown only for TOP_K and BOTTOM_K.
		ParameterType type = new ParameterTypeInt(PARAMETER_K, "Indicates how many Shapelets are selected.", 1,
				Integer.MAX_VALUE, 10, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_SELECTION_TYPE, false, "TOP_K", "BOTTOM_K"));
		types.add(type);

		// The threshold defaults to 0.9 and is shown only for the four comparison types.
		type = new ParameterTypeDouble(PARAMETER_THRESHOLD,
				"Indicates what the threshold in Attribute weight is for Shapelets to be selected",
				-Double.MAX_VALUE, Double.MAX_VALUE, 0.9, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_SELECTION_TYPE, false,
				"GREATER", "GREATER_EQUALS", "LESS", "LESS_EQUALS"));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_USE_ABSOLUTE_WEIGHTS,
				"Indicates if the absolute value of the Attribute weights shall be used", false, true));
		return types;
	}
}
