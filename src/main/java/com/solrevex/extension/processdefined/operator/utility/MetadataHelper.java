/*
 * Passes an input object through unchanged while a nested process decides the output metadata. At
 * design time the "md" extender ports feed the nested process's inner sources, the nested process
 * transforms metadata, and the last rule copies whatever reaches the inner "output" sink to the
 * outer output. When only_if_metadata_missing is true and the input already has metadata, the
 * nested transform is skipped and the input's metadata is forwarded instead. At run time the
 * nested process is not executed.
 */
package com.solrevex.extension.processdefined.operator.utility;

import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.util.List;

/**
 * A metadata helper operator for the case when you just need to adjust the metadata. The data of the
 * input port is passed through unchanged, while the output metadata is taken from the nested process.
 *
 */
public class MetadataHelper extends OperatorChain {

	public static final String PARAMETER_ONLY_IF_MISSING = "only_if_metadata_missing";

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort outputPort = getOutputPorts().createPort("output");

	/**
	 * These extender ports are separate from "input"; only they reach the nested process's inner
	 * sources, so the nested process never sees the "input" port's metadata.
	 */
	private final PortPairExtender inputExtender = new PortPairExtender("md", getInputPorts(), getSubprocess(0).getInnerSources());
	private final InputPort innerResultPort = getSubprocess(0).getInnerSinks().createPort("output");

	public MetadataHelper(OperatorDescription description) {
		super(description, new String[] {"Nested Process"});
		inputExtender.start();
		// Rules run in the order added: the pass-through must fill the inner sources before the
		// subprocess rule transforms, and the output rule must come last so it reads the inner
		// sink after that transform.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)) {
			@Override
			public void transformMD() {
				if (!getParameterAsBoolean(PARAMETER_ONLY_IF_MISSING) || inputPort.getRawMetaData() == null) {
					super.transformMD();
				}
			}
		});
		getTransformer().addRule(() -> {
			if (getParameterAsBoolean(PARAMETER_ONLY_IF_MISSING) && inputPort.getRawMetaData() != null) {
				outputPort.deliverMD(inputPort.getRawMetaData());
			} else {
				outputPort.deliverMD(innerResultPort.getRawMetaData());
			}
		});
	}

	@Override
	public void doWork() {
		// Only the raw data of "input" is forwarded; the nested process has no effect on the
		// delivered data, only on metadata.
		outputPort.deliver(inputPort.getRawData());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeBoolean param = new ParameterTypeBoolean(
				PARAMETER_ONLY_IF_MISSING,
				"Only use metadata from subprocess if the metadata of the input port is missing",
				false
		);
		types.add(param);
		return types;
	}
}
