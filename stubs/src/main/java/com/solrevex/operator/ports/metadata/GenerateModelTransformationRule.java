// Stand-in for the SolreVex Studio core: delivers the meta data of the model class that an operator makes from its input.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Model;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class GenerateModelTransformationRule extends GenerateNewMDRule {

	public GenerateModelTransformationRule(InputPort exampleSetInput, OutputPort modelOutput, Class<? extends Model> modelClass) {
		super(modelOutput, modelClass);
	}
}
