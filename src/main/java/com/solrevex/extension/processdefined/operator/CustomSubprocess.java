package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * Subprocess Operator for custom operators with dynamic numbers of inputs and outputs. Is used to avoid deleting
 * operator chain ports that are connected, therefore damaging the Operator.
 *
 */
public class CustomSubprocess extends OperatorChain {

	/**
	 * Field initializers run in textual order after super(), so this unit must be created before
	 * the two extenders below, which are built from its inner ports.
	 */
	private ExecutionUnit executionUnit = addSubprocess(0);
	/**
	 * Pairs each outer input port with an inner source; outputExtender below pairs inner sinks
	 * with outer output ports.
	 */
	private PortPairExtender inputExtender = new PortPairExtender("in", getInputPorts(), executionUnit.getInnerSources());
	private PortPairExtender outputExtender = new PortPairExtender("out", executionUnit.getInnerSinks(), getOutputPorts());

	/**
	 * Creates a new Object. Used by SolreVex.
	 *
	 * @param description
	 * 		the operator description, not {@code null}
	 */
	public CustomSubprocess(final OperatorDescription description) {
		super(description);
		inputExtender.start();
		outputExtender.start();
		// Passes outer input meta data to the inner sources by position. Each is cloned before the
		// history entry is added, so the upstream port's meta data is not altered. A null is still
		// delivered so stale meta data is cleared. Pairs beyond the last inner source are ignored.
		getTransformer().addRule(() -> {
			Iterator<OutputPort> outputPortIterator = executionUnit.getInnerSources().getAllPorts().iterator();
			for (PortPairExtender.PortPair pair : inputExtender.getManagedPairs()) {
				if (outputPortIterator.hasNext()) {
					MetaData inData = pair.getInputPort().getMetaData();
					if (inData != null) {
						inData = inData.clone();
						OutputPort outputPort = outputPortIterator.next();
						inData.addToHistory(outputPort);
						outputPort.deliverMD(inData);
					} else {
						outputPortIterator.next().deliverMD(null);
					}
				}
			}
		});

		// Must run between the input and output rules so the inner sinks hold fresh meta data when
		// the last rule reads them.
		getTransformer().addRule(() -> {
			for (Operator op : executionUnit.getAllInnerOperators()) {
				op.clear(1);
			}
			executionUnit.transformMetaData();
		});

		// Mirrors the input rule from inner sinks to outer outputs by position; sinks beyond the
		// last managed pair are ignored.
		getTransformer().addRule(() -> {
			Iterator<PortPairExtender.PortPair> pairIterator = outputExtender.getManagedPairs().iterator();
			for (final InputPort inputPort : executionUnit.getInnerSinks().getAllPorts()) {
				if (pairIterator.hasNext()) {
					MetaData inData = inputPort.getMetaData();
					if (inData != null) {
						inData = inData.clone();
						OutputPort outputPort = pairIterator.next().getOutputPort();
						inData.addToHistory(outputPort);
						outputPort.deliverMD(inData);
					} else {
						pairIterator.next().getOutputPort().deliverMD(null);
					}
				}
			}
		});
	}

	/**
	 * Returns the number of inputs of the Operator. The extra port is subtracted again, as return
	 * descriptions only count existing ports.
	 *
	 * @return the number of managed inputs minus the extra input
	 */
	public int getNumberOfInputs() {
		// With 3 managed pairs this returns 2; with only the extra pair it returns 0.
		return inputExtender.getManagedPairs().size() - 1;
	}

	/**
	 * Returns the number of outputs of the Operator. The extra port is subtracted again, as return
	 * descriptions only count existing ports.
	 *
	 * @return the number of managed outputs minus the extra output
	 */
	public int getNumberOfOutputs() {
		return outputExtender.getManagedPairs().size() - 1;
	}

	@Override
	public void doWork() throws OperatorException {
		// Cleared first so data left in the inner sinks by an earlier run is not delivered again.
		clearAllInnerSinks();
		// Each run executes a fresh copy, so the stored unit is never changed by execution. Errors
		// then point at copied operators, which the catch below maps back to the originals.
		ExecutionUnit unit = cloneExecutionUnit(executionUnit, this, true);
		// Data is handed over by position; the raw data of an unconnected input may be null.
		Iterator<OutputPort> outputPortIterator = unit.getInnerSources().getAllPorts().iterator();
		for (PortPairExtender.PortPair pair : inputExtender.getManagedPairs()) {
			IOObject data = pair.getInputPort().getRawData();
			if (outputPortIterator.hasNext()) {
				outputPortIterator.next().deliver(data);
			}
		}

		try {
			unit.execute();
		} catch (UserError e) {
			// attribute errors of inner operators to this operator, unless this operator encloses the execution unit itself
			if (e.getOperator() != this && executionUnit.getEnclosingOperator() != this) {
				Operator offendingOperator = e.getOperator();
				String offendingName = offendingOperator.getName();
				// Walks the original and the copy in step, which relies on the copy keeping the
				// count and order of inner operators.
				Iterator<Operator> originalExecutionUnitIterator = executionUnit.getAllInnerOperators().iterator();
				for (Operator op : unit.getAllInnerOperators()) {
					Operator original = originalExecutionUnitIterator.next();
					if (op == offendingOperator) {
						if (!op.getName().equals(original.getName())) {
							// The copy may carry a different name, so the error is reported under
							// the original operator's name.
							getLogger().log(Level.INFO, () -> "Operator renaming during execution: " + original.getName() + " was executed as " + op.getName());
							offendingName = original.getName();
						}
						break;
					}
				}
				// record the name of the inner operator where the error occurred
				if (executionUnit.getEnclosingOperator() instanceof AbstractSubProcessDefinedOperator) {
					AbstractSubProcessDefinedOperator superOperator = (AbstractSubProcessDefinedOperator) executionUnit.getEnclosingOperator();
					superOperator.setErrorOrigin(e, offendingName);
				}
				// Set only after the origin has been recorded, so the error is shown against this
				// operator.
				e.setOperator(this);
			}
			throw e;
		}

		Iterator<PortPairExtender.PortPair> pairIterator = outputExtender.getManagedPairs().iterator();
		for (final InputPort inputPort : unit.getInnerSinks().getAllPorts()) {
			IOObject data = inputPort.getRawData();
			if (pairIterator.hasNext()) {
				pairIterator.next().getOutputPort().deliver(data);
			}
		}
	}

	/**
	 * Exchanges the ExecutionUnit with a new one.
	 *
	 * @param executionUnit
	 * 		ExecutionUnit to exchange with, not {@code null}
	 */
	void setSubprocess(ExecutionUnit executionUnit) {
		// Only the field changes. The extenders keep the ports they were built with, and
		// transformation and execution match ports by position.
		this.executionUnit = executionUnit;
	}

	/**
	 * Increases the number of inputs and outputs to at least the given numbers.
	 *
	 * @param input
	 * 		number of desired inputs
	 * @param output
	 * 		number of desired outputs
	 */
	void ensureNumberOfPorts(int input, int output) {
		// Only ever adds ports; it never removes existing ones, connected or not.
		inputExtender.ensureMinimumNumberOfPorts(input);
		outputExtender.ensureMinimumNumberOfPorts(output);
	}

	/**
	 * Clones the Subprocess chain. If the execution unit is enclosed by another operator, the clone gets its own copy
	 * of the execution unit with the same enclosing operator.
	 *
	 * @param name
	 * 		the new name, not null
	 * @param forParallelExecution
	 * 		whether the clone is used in parallel
	 * @return the clone, not {@code null}
	 * @see Operator#cloneOperator(String, boolean)
	 */
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		CustomSubprocess clone = (CustomSubprocess) super.cloneOperator(name, forParallelExecution);
		// for inheriting operators keep the enclosing operator of the original execution unit
		if (executionUnit.getEnclosingOperator() != this) {
			OperatorChain enclosingOperator = executionUnit.getEnclosingOperator();
			clone.executionUnit = cloneExecutionUnit(executionUnit, enclosingOperator, forParallelExecution);
		}
		return clone;
	}


	/**
	 * Clones an {@link ExecutionUnit} from an {@link OperatorChain complete
	 * chain}. The port names of all ports are correctly set also for the
	 * outputs. This is done in the first step. In the second step this method
	 * calls {@link ExecutionUnit#cloneExecutionUnitFrom(ExecutionUnit, boolean)} to clone
	 * the operators. For more details see the documentation of
	 * {@link ExecutionUnit#cloneExecutionUnitFrom(ExecutionUnit, boolean)}
	 *
	 * @param original
	 * 		the execution unit to be cloned
	 * @param parent
	 * 		the operator chain this execution unit belongs to (may be the operator itself but does
	 * 		not have to be the operator)
	 * @param forParallelExecution
	 * 		whether the clone is used in parallel
	 */
	private ExecutionUnit cloneExecutionUnit(ExecutionUnit original, OperatorChain parent, boolean forParallelExecution) {
		// Sinks and sources are recreated under the original names before the operators are
		// copied, so the copy exposes the same port names.
		ExecutionUnit newUnit = new ExecutionUnit(parent, getName());
		for (String portName : original.getInnerSinks().getPortNames()) {
			newUnit.getInnerSinks().createPort(portName);
		}
		for (String portName : original.getInnerSources().getPortNames()) {
			newUnit.getInnerSources().createPort(portName);
		}
		newUnit.cloneExecutionUnitFrom(original, forParallelExecution);
		return newUnit;
	}
}
