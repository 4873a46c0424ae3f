/*
 * Passes one in-database example set on to any number of outputs. At design time, the input's
 * metadata is copied to every managed output port. At run time, the same DbTableExampleSet goes to
 * each connected output after breakpoint handling. buildDbStep returns the input step unchanged,
 * so this operator adds nothing to the query.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;

/**
 * Hands its input on to each connected output, each a query of its own.
 */
public class Multiply extends AbstractNestedOperator {

	private final InputPort input = createInputPortWithPrecondition("input");
	private final OutputPortExtender outputs = new OutputPortExtender("output", getOutputPorts());

	public Multiply(OperatorDescription description) {
		super(description, false);
		outputs.start();
		getTransformer().addRule(() -> {
			for (OutputPort output : outputs.getManagedPorts()) {
				output.deliverMD(input.getMetaData());
			}
		});
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) {
		return inputs[0];
	}

	@Override
	public void doWork() throws OperatorException {
		DbTableExampleSet data = input.getData(DbTableExampleSet.class);
		for (OutputPort output : outputs.getManagedPorts()) {
			if (output.isConnected()) {
				output.deliver(handleBreakpoints(output, data));
			}
		}
	}
}
