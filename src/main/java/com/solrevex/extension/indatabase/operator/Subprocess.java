/*
 * Runs a nested subprocess of in-database operators. Each outer input goes to the matching inner
 * source, and each inner sink goes to the matching outer output, for both data and metadata.
 * doWork first checks that it sits inside an in-database nest, then passes inputs in, runs the
 * inner operators, and passes results out, in that order.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

/**
 * Groups in-database steps in a subprocess of their own: its inputs go in, its results come out.
 */
public class Subprocess extends OperatorChain implements NestedOperator {

	private final PortPairExtender inputs = new PortPairExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());
	private final PortPairExtender outputs = new PortPairExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public Subprocess(OperatorDescription description) {
		super(description, "Subprocess");
		inputs.start();
		outputs.start();
		getTransformer().addRule(inputs.makePassThroughRule());
		// The metadata rules run in the order added (inputs in, inner subprocess, outputs out), so
		// the outputs see the inner result.
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputs.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		// The placement check comes before any data moves, so a misplaced subprocess fails before
		// running its inner operators.
		checkIsInIndatabaseNest(false);
		inputs.passDataThrough();
		super.doWork();
		outputs.passDataThrough();
	}
}
