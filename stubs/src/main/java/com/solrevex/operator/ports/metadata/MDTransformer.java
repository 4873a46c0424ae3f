// Stand-in for the SolreVex Studio core: the ordered meta data rules of an operator.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	public void addGenerationRule(OutputPort output, Class<? extends IOObject> clazz) {
		addRule(new GenerateNewMDRule(output, clazz));
	}

	public List<MDTransformationRule> getRules() {
		return Collections.unmodifiableList(rules);
	}

	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			rule.transformMD();
		}
	}
}
