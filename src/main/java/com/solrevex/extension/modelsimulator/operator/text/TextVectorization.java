/*
 * Selects nominal or string attributes from an incoming example set, builds a
 * TextVectorizationModel from them and the parameter values, and applies that model to the same
 * data at once. doWork reads the input, createPreprocessingModel filters the attributes through
 * the subset selector's condition, checks the optional document class attribute, sizes the
 * progress bar and constructs the model. The model gets this operator for progress and logging
 * only while apply runs. The transformed data, the untouched input and the model then go to the
 * three output ports. The constructor's metadata rules describe these outputs before execution.
 */
package com.solrevex.extension.modelsimulator.operator.text;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ConditionCreationException;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateModelTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilterCondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.belt.BeltConversionTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The product pattern is a regular expression, so any product id that starts with "solrevex-" is
 * accepted.
 */
@LicenseLevel(productId = "solrevex-.+", precedence = 30, i18nKey = "auto_model")
public class TextVectorization extends Operator {

	/**
	 * Each key string is both the name registered in getParameterTypes and the lookup key used in
	 * createPreprocessingModel, so both places must use the same constant.
	 */
	public static final String PARAMETER_ADD_SENTIMENT = "add sentiment";

	public static final String PARAMETER_ADD_LANGUAGE = "add language";

	public static final String PARAMETER_KEEP_ORIGINAL = "keep original";

	public static final String PARAMETER_STORE_TRAINING_DOCUMENTS = "store training documents";

	public static final String PARAMETER_STORE_SCORING_DOCUMENTS = "store scoring documents";

	/**
	 * An unset or empty value means no class attribute, and a null attribute is passed to the
	 * model.
	 */
	public static final String PARAMETER_LABEL_NAME = "document class attribute";

	public static final String PARAMETER_TOKENIZATION_REG_EXP = "token split";

	public static final String PARAMETER_APPLY_PRUNING = "apply pruning";

	/**
	 * Read only when apply pruning is true; otherwise the model receives 0 columns.
	 */
	public static final String PARAMETER_PRUNING_NUMBER = "max number of new columns";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");
	/**
	 * Bound to the input port and limited to nominal and string value types, so only such
	 * attributes can be offered and selected.
	 */
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput,
			Ontology.NOMINAL, Ontology.STRING);

	static {
		// Runs once when the class is loaded, before any instance exists.
		PluginInitModelSimulator.verifyInstallation();
	}

	public TextVectorization(OperatorDescription description) {
		super(description);

		getTransformer().addRule(
				new GenerateModelTransformationRule(exampleSetInput, modelOutput, TextVectorizationModel.class));
		// Adds the selector's precondition to the input port, so metadata checks also cover the
		// attribute selection.
		exampleSetInput.addPrecondition(attributeSelector.makePrecondition());
		getTransformer().addRule(new PassThroughRule(exampleSetInput, exampleSetOutput, false) {

			@Override
			public MetaData modifyMetaData(final MetaData md) {

				// The conversion yields null for metadata that is not example set metadata; that
				// metadata is passed on unchanged.
				ExampleSetMetaData emd = BeltConversionTools.asExampleSetMetaDataOrNull(md, getInputPort());
				if (emd != null) {
					// Marks the outgoing metadata with a subset relation to the input.
					emd.mergeSetRelation(SetRelation.SUBSET);
					return emd;
				}
				return md;
			}
		});
		// The original port mirrors the input metadata, matching doWork, which delivers the input
		// object itself.
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);

	}

	@Override
	public final void doWork() throws OperatorException {
		ExampleSet inputExampleSet = exampleSetInput.getData(ExampleSet.class);
		// Building the model already processes the whole input, because the model constructor runs
		// the processor's init.
		TextVectorizationModel preprocessingModel = createPreprocessingModel(inputExampleSet);
		// The operator is attached only for this apply call so the model can report progress and
		// log, then detached so the delivered model keeps no operator reference.
		preprocessingModel.setOperator(this);
		ExampleSet result = preprocessingModel.apply(inputExampleSet);
		preprocessingModel.setOperator(null);
		exampleSetOutput.deliver(result);
		originalOutput.deliver(inputExampleSet);
		modelOutput.deliver(preprocessingModel);
	}

	/**
	 * Returns a model built from the attributes the filter keeps, the validated class attribute
	 * and all parameter values; nothing in the example set is changed here.
	 */
	private TextVectorizationModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException {
		Set<Attribute> attributesToWorkOn = new HashSet<>();
		try {
			// get selection condition
			AttributeFilterCondition condition = AttributeSubsetSelector
					.createCondition(AttributeSubsetSelector.CONDITION_NAMES[getParameterAsInt(
							AttributeSubsetSelector.PARAMETER_FILTER_TYPE)], this);
			// iterate attributes and do beforeScanCheck. All attributes that
			// are kept are added to a set.
			Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				// Only attributes whose pre-scan check returns KEEP are used; every other scan
				// result leaves the attribute out, and no data scan follows.
				AttributeFilterCondition.ScanResult result = condition.beforeScanCheck(attribute);
				if (result.equals(AttributeFilterCondition.ScanResult.KEEP)) {
					attributesToWorkOn.add(attribute);
				}
			}
		} catch (ConditionCreationException e) {
			// unwrap since there could be types of UserError
			Throwable cause = e.getCause();
			// A wrapped UserError is thrown as it is so its own message reaches the user; any
			// other cause is wrapped in error 904 with the condition name and the exception
			// message.
			if (cause instanceof UserError) {
				throw (UserError) cause;
			} else {
				throw new UserError(this, e, 904, new Object[] {
						AttributeSubsetSelector.CONDITION_NAMES[getParameterAsInt(
								AttributeSubsetSelector.PARAMETER_FILTER_TYPE)],
						e.getMessage() });
			}
		}

		boolean applyPruning = getParameterAsBoolean(PARAMETER_APPLY_PRUNING);
		// Stays 0 when pruning is off, so the parameter value is ignored in that case.
		int desiredNumberOfColumns = 0;
		if (applyPruning) {
			desiredNumberOfColumns = getParameterAsInt(PARAMETER_PRUNING_NUMBER);
		}

		String attributeName = getParameterAsString(PARAMETER_LABEL_NAME);
		Attribute labelAttribute = null;
		if (attributeName != null && attributeName.length() > 0) {
			labelAttribute = exampleSet.getAttributes().get(attributeName);
			// A name that matches no attribute raises error 160 with that name.
			if (labelAttribute == null) {
				throw new UserError(this, 160, attributeName);
			}
			// The class attribute must be nominal; otherwise error 120 reports the name, the
			// actual type name and "nominal".
			if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(labelAttribute.getValueType(), Ontology.NOMINAL)) {
				throw new UserError(this, 120, attributeName,
						Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(labelAttribute.getValueType()), "nominal");
			}
		}

		// Total steps are selected attributes times rows times 2; for example 3 text attributes
		// over 100 rows give 600 steps.
		getProgress().setTotal(attributesToWorkOn.size() * exampleSet.size() * 2);

		// Arguments are positional and must keep the model constructor's order, since several
		// adjacent ones are booleans the compiler cannot tell apart.
		return new TextVectorizationModel(exampleSet, attributesToWorkOn, labelAttribute,
				getParameterAsBoolean(PARAMETER_ADD_SENTIMENT), getParameterAsBoolean(PARAMETER_ADD_LANGUAGE),
				getParameterAsBoolean(PARAMETER_KEEP_ORIGINAL), getParameterAsString(PARAMETER_TOKENIZATION_REG_EXP),
				applyPruning, desiredNumberOfColumns, getParameterAsBoolean(PARAMETER_STORE_TRAINING_DOCUMENTS),
				getParameterAsBoolean(PARAMETER_STORE_SCORING_DOCUMENTS), this);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Adds the attribute selector's parameters first, marked as primary.
		types.addAll(ProcessTools.setSubsetSelectorPrimaryParameter(attributeSelector.getParameterTypes(), true));

		// Sentiment, language and keep original all default to false, so by default only the
		// vector columns are added and the text columns are dropped.
		ParameterType type = new ParameterTypeBoolean(PARAMETER_ADD_SENTIMENT,
				"Indicates if a column with the most likely sentiment (positive, negative, neutral) " +
						"should be added for each of the processed text columns.",
				false);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_ADD_LANGUAGE,
				"Indicates if a column with the most likely content language should be added for each " +
						"of the processed text columns.",
				false);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KEEP_ORIGINAL,
				"Indicates if the original text attributes should be kept or removed.", false);
		type.setExpert(false);
		types.add(type);
		

		// Defaults to true, unlike storing scoring documents, which defaults to false.
		type = new ParameterTypeBoolean(PARAMETER_STORE_TRAINING_DOCUMENTS,
				"Indicates if the documents used for building the word vectors should be stored " +
						"as part of the model. This is useful for visualizations but will increase memory usage.",
				true);
		type.setExpert(false);
		types.add(type);
		

		type = new ParameterTypeBoolean(PARAMETER_STORE_SCORING_DOCUMENTS,
				"Indicates if the documents which are transformed during scoring should also " +
						"be stored as part of the model. This is useful for visualizations but will " +
						"increase memory usage especially in continous use.",
				false);
		type.setExpert(false);
		types.add(type);
		

		type = new ParameterTypeAttribute(PARAMETER_LABEL_NAME,
				"The name of the nominal attribute which should be used for deriving the document classes "
						+ "(typically the label attribute).",
				exampleSetInput, true, Ontology.NOMINAL);
		type.setExpert(false);
		types.add(type);
		

		// The default splits on runs of whitespace, the same value as
		// WordCounts.DEFAULT_SPLIT_REG_EXP.
		type = new ParameterTypeRegexp(PARAMETER_TOKENIZATION_REG_EXP,
				"This regular expression is used to split the tokens from each other.  Default is word boundaries.",
				"\\s+");
		type.setExpert(true);
		types.add(type);
		

		type = new ParameterTypeBoolean(PARAMETER_APPLY_PRUNING,
				"Indicates if pruning should be applied to the resulting columns.", true);
		type.setExpert(true);
		types.add(type);
		

		// Accepts 0 up to Integer.MAX_VALUE with a default of 1000.
		type = new ParameterTypeInt(PARAMETER_PRUNING_NUMBER,
				"The maximum number of columns after pruning generated for " + "each of the input text columns.", 0,
				Integer.MAX_VALUE, 1000);
		// Shown only while apply pruning is true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_PRUNING, false, true));
		type.setExpert(true);
		types.add(type);
		

		return types;
	}

}
