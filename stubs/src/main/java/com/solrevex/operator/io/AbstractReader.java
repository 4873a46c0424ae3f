// Stand-in for the SolreVex Studio core: an operator that reads one object and delivers it at its "output" port.
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractReader<T extends IOObject> extends Operator {

	private final OutputPort outputPort = getOutputPorts().createPort("output");
	private final Class<? extends IOObject> generatedClass;

	public AbstractReader(OperatorDescription description, Class<? extends IOObject> generatedClass) {
		super(description);
		this.generatedClass = generatedClass;
		getTransformer().addRule(() -> {
			try {
				outputPort.deliverMD(getGeneratedMetaData());
			} catch (OperatorException e) {
				outputPort.deliverMD(new MetaData(generatedClass));
			}
		});
	}

	/** The meta data of what read() will deliver; by default only its class. */
	public MetaData getGeneratedMetaData() throws OperatorException {
		return new MetaData(generatedClass);
	}

	/** Whether the generated meta data may be kept between checks; the stand-in asks every time. */
	protected boolean isMetaDataCacheable() {
		return false;
	}

	/** The next meta data is read anew (the stand-in keeps none between checks). */
	public void forceReloadMetadata() {
		// nothing is cached
	}

	public abstract T read() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(read());
	}
}
