/*
 * Builds and trains a ReplaceRareValuesModel for nominal attributes as a preprocessing operator.
 * createPreprocessingModel copies the replacement string, the unknown-value flag and one of two
 * thresholds from the parameters into a new model and then calls learn on the given example set.
 * use_relative_threshold decides which threshold is read: a fraction between 0 and 1, or an
 * integer count. getParameterTypes declares those parameters, each threshold depending on the
 * boolean.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.PreprocessingOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.Collection;
import java.util.List;

public class ReplaceRareValuesOperator extends PreprocessingOperator {
	public static final String PARAMETER_THRESHOLD_VALUE  = "threshold";
	public static final String PARAMETER_RELATIVE_THRESHOLD_VALUE  = "relative_threshold_value";
	public static final String PARAMETER_REPLACEMENT = "replacement_value";
	public static final String PARAMETER_REPLACE_IF_UNKNOWN = "replace_if_unknown";
	public static final String PARAMETER_RELATIVE = "use_relative_threshold";

	public ReplaceRareValuesOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Collection<AttributeMetaData> modifyAttributeMetaData(ExampleSetMetaData emd, AttributeMetaData amd)
			throws UndefinedParameterError {
		return null;
	}

	@Override
	public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException {

		// Create model
		ReplaceRareValuesModel mod = new ReplaceRareValuesModel(exampleSet);

		mod.setReplacement(this.getParameterAsString(this.PARAMETER_REPLACEMENT));
		mod.setReplaceIfUnknown(this.getParameterAsBoolean(this.PARAMETER_REPLACE_IF_UNKNOWN));
		// The relative branch reads a fraction compared against count divided by training size;
		// the other branch reads an integer count, widened to double by setThreshold.
		if (this.getParameterAsBoolean(PARAMETER_RELATIVE)) {
			mod.setRelativeThreshold(true);
			mod.setThreshold(this.getParameterAsDouble(this.PARAMETER_RELATIVE_THRESHOLD_VALUE));
		} else {
			mod.setThreshold(this.getParameterAsInt(this.PARAMETER_THRESHOLD_VALUE));
		}

		// learn runs after the setters and fills the counts and target attributes, which the model
		// needs before it can be applied.
		mod.learn(exampleSet);
		return mod;
	}

	@Override
	protected int[] getFilterValueTypes() {
		// Only nominal attributes are passed on to the model.
		final int[] filterTypes = {Ontology.NOMINAL};
		return filterTypes;
	}

	@Override
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return ReplaceRareValuesModel.class;
	}
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_RELATIVE,
				"Take a relative threshold instead of an absolute one.", false, false));

		// Range 0.0 to 1.0 with default 0.01, so by default a value must make up at least 1% of
		// the training rows to be kept.
		ParameterTypeDouble type2 = new ParameterTypeDouble(PARAMETER_RELATIVE_THRESHOLD_VALUE, "Relative value for replacement.",
				0.0d, 1.0d, 0.01d, false);
		// This parameter depends on use_relative_threshold being true; the absolute threshold
		// below uses the false case.
		type2.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_RELATIVE, true, true));
		types.add(type2);

		ParameterTypeInt type3 = new ParameterTypeInt(PARAMETER_THRESHOLD_VALUE,
				"Threshold below values get replaced.", 0, Integer.MAX_VALUE, 5, false);
		type3.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_RELATIVE, true, false));
		types.add(type3);
		types.add(new ParameterTypeString(PARAMETER_REPLACEMENT, "This will be used to replace rare values.", "Other", false));
		// Defaults to true here, and this value overrides the model's own field default when the
		// model is created.
		types.add(new ParameterTypeBoolean(PARAMETER_REPLACE_IF_UNKNOWN, "Replace values which were not present in training.", true, false));
		return types;
	}

}
