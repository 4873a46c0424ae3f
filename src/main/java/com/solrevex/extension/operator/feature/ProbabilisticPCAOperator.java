/*
 * Adds probabilistic principal components computed by smile's PPCA to an example set, optionally
 * replacing its regular attributes. The constructor wires an input port, a transformed output and
 * an "original" output that passes the input through, plus a metadata rule that predicts the new
 * ppc_ attributes. doWork delivers a copy on the original port, snapshots the current attributes
 * and fits PPCA on their values. It then projects every example and writes the scores into new
 * ppc_1 to ppc_n attributes. The component count is min(attribute count, parameter) in both the
 * metadata rule and doWork.
 */
package com.solrevex.extension.operator.feature;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.CapabilityCheck;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.MDReal;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.Tools;

import java.util.List;

import smile.projection.PPCA;

/**
 * This is the SolreVex Operator. It contains the GUI through its parameters.
 *
 */
public class ProbabilisticPCAOperator extends Operator implements CapabilityProvider {
	private InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private OutputPort originalOutput = getOutputPorts().createPort("original");

	public static final String PARAMETER_NUMBER_OF_COMPONENTS = "number_of_components";
	public static final String PARAMETER_REMOVE_OLD_ATTRIBUTES = "remove_old_attributes";

	public ProbabilisticPCAOperator(OperatorDescription description) {
		super(description);

		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput, 2));

		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.EQUAL) {
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
				// This mirrors doWork's count: with 5 regular attributes and the parameter at 3,
				// ppc_1 to ppc_3 are announced; with 2 attributes, only ppc_1 and ppc_2 are.
				int numberOfComponents = Math.min(metaData.getNumberOfRegularAttributes(), getParameterAsInt(PARAMETER_NUMBER_OF_COMPONENTS));
				if(getParameterAsBoolean(PARAMETER_REMOVE_OLD_ATTRIBUTES)) {
					// Only regular attributes are cleared, so special ones such as the label stay
					// in the predicted metadata.
					metaData.clearRegular();
				}
				for(int i = 1; i <= numberOfComponents; i++) {
					AttributeMetaData ppcAMD = new AttributeMetaData("ppc_" + i, Ontology.REAL);
					ppcAMD.setMean(new MDReal(0d));
					metaData.addAttribute(ppcAMD);
				}
				return metaData;
			}
		});
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		CapabilityCheck check = new CapabilityCheck(this, Tools.booleanValue(ParameterService.getParameterValue(SolreVex.PROPERTY_SOLREVEX_GENERAL_CAPABILITIES_WARN), true));
		check.checkLearnerCapabilities(this, exampleSet);

		SmileHelper.handleSmileThreads(this, false);

		// The copy is delivered before the attributes are changed below.
		originalOutput.deliver(exampleSet.copy());

		Attributes attributes = exampleSet.getAttributes();

		// get current attributes
		Attribute[] oldAttributes = new Attribute[attributes.size()];
		int i = 0;
		// The snapshot is taken before the ppc_ attributes are added, so the removal step later
		// deletes only the input attributes.
		for(Attribute attribute : attributes) {
			oldAttributes[i] = attribute;
			i++;
		}

		int numberOfComponents = Math.min(attributes.size(), getParameterAsInt(PARAMETER_NUMBER_OF_COMPONENTS));


		// create pca object
		double[][] data = SmileHelper.exampleSetToDoubleArray(exampleSet, attributes);
		// data holds one row per example over the input attributes only, because it was built
		// before any ppc_ attribute is added; the same matrix is projected below.
		PPCA ppca = new PPCA(data, numberOfComponents);

		// create and add attributes
		Attribute[] ppcaAttributes = new Attribute[numberOfComponents];
		for(i = 0; i < numberOfComponents; i++) {
			ppcaAttributes[i] = AttributeFactory.createAttribute("ppc_" + (i + 1), Ontology.REAL);
			// Adds a column to the underlying example table and registers it as regular, so the
			// loop below can set values through it.
			exampleSet.getExampleTable().addAttribute(ppcaAttributes[i]);
			attributes.addRegular(ppcaAttributes[i]);
		}

		// apply model
		double[][] ppcaData = ppca.project(data);

		int exampleCounter = 0;
		// Row exampleCounter of ppcaData is written to the example at the same position, which
		// relies on the example set iterating in the order the matrix was built; ppcaData[r][c]
		// goes to ppc_(c+1).
		for (Example example : exampleSet) {
			for (int attributeCounter = 0; attributeCounter < numberOfComponents; ++attributeCounter)
				example.setValue(ppcaAttributes[attributeCounter], ppcaData[exampleCounter][attributeCounter]);

			++exampleCounter;
		}		
		// remove old attributes if requested
		if(getParameterAsBoolean(PARAMETER_REMOVE_OLD_ATTRIBUTES)) {
			for(Attribute attribute : oldAttributes) {
				attributes.remove(attribute);
			}
		}

		// clean up
		SmileHelper.clearSmileThreads();

		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// At least 1 component is required, with 3 as the default; larger values are cut to the
		// number of attributes.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_COMPONENTS, "Number of probabilistic components to be calculated.", 1, Integer.MAX_VALUE, 3, false));
		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_OLD_ATTRIBUTES, "If selected, the old (regular) attributes are removed and only the new probabilistic principal component (ppc_) attributes remain in the ExampleSet.", true, false));

		return types;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Accepts only numerical attributes, with any kind of label or none; nominal attributes,
		// missing values and example weights are refused, and capabilities not listed fall through
		// to false.
		switch(capability) {
		case NUMERICAL_ATTRIBUTES:
		case POLYNOMINAL_LABEL:
		case BINOMINAL_LABEL:
		case NUMERICAL_LABEL:
		case NO_LABEL:
		case ONE_CLASS_LABEL:
			return true;

		case POLYNOMINAL_ATTRIBUTES:
		case BINOMINAL_ATTRIBUTES:
		case MISSING_VALUES:
		case WEIGHTED_EXAMPLES:
			return false;
		}

		return false;
	}
}
