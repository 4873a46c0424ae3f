/*
 * Base for operators that compose database steps instead of moving rows. At design time, a
 * transformation rule reads the step attached to the input metadata, builds the output step and
 * turns it into new table metadata. At run time, doWork collects the input steps, builds the
 * output step, wraps it in an example set and may explore it when a breakpoint is near. The
 * queryIsRunning flag is pushed back through upstream nested operators so that the whole chain is
 * shown as running during a query.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.data.SampleDbTableExampleSet;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.metadata.DbTableColumnMetaData;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProcessTools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * Operator that involves query generation
 */
public abstract class AbstractNestedOperator extends Operator implements NestedOperator {

	/**
	 * Replaces the selector's attribute_filter_type with a non-expert category defaulting to index
	 * 0, "all", and drops include_special_attributes.
	 */
	public static class DbColumnSubsetSelector extends AttributeSubsetSelector {

		public DbColumnSubsetSelector(final ParameterHandler operator, final InputPort inPort) {
			super(operator, inPort);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = ProcessTools.setSubsetSelectorPrimaryParameter(super.getParameterTypes(), true);

			ParameterType type = new ParameterTypeCategory("attribute_filter_type",
					"The condition specifies which attributes are selected or affected by this operator.",
					new String[] { "all", "single", "subset", "regular_expression", "value_type" }, 0);

			type.setExpert(false);
			// The replacement happens before the removal, and indexOfParameter throws when a key
			// is absent, so the inherited list must contain both keys.
			types.set(indexOfParameter(types, "attribute_filter_type"), type);
			types.remove(indexOfParameter(types, "include_special_attributes"));

			return types;
		}

		private int indexOfParameter(List<ParameterType> types, String parameter) {
			return IntStream.range(0, types.size())
					.filter(i -> types.get(i).getKey().equals(parameter))
					.findFirst()
					.orElseThrow(() -> new NoSuchElementException(
							String.format(
									"Initialization error. Could not find parameter %s in attribute selector parameters.",
									parameter)));
		}
	}

	/**
	 * Accepts only input whose object class is DbTableExampleSet or a subclass of it, and reports
	 * missing metadata when no step entry is attached.
	 */
	public static class NestedPrecondition extends TablePrecondition {

		public NestedPrecondition(InputPort inputPort) {
			super(inputPort);
		}

		@Override
		public void makeAdditionalChecks(TableMetaData emd) throws UndefinedParameterError {
			super.makeAdditionalChecks(emd);
			DbTableColumnMetaData dbcmd = DbMetaDataTools.readColumnMetaData(emd);
			if (dbcmd == null) {
				this.getInputPort().addError(new InputMissingMetaDataError(this.getInputPort(),
						DbTableExampleSet.class, null));
			}

		}

		@Override
		public boolean isCompatible(MetaData input, CompatibilityLevel level) {
			return super.isCompatible(input, level) && DbTableExampleSet.class.isAssignableFrom(input.getObjectClass());
		}

		@Override
		public MetaData getExpectedMetaData() {
			return new TableMetaData();
		}

		@Override
		public String getDescription() {
			return "<em>expects:</em> Database Query Result";
		}
	}

	private final InputPort exampleSetInput;
	private final OutputPort exampleSetOutput;

	/**
	 * With addDefaultPorts false both fields stay null, getInputPort() and getOutputPort() throw,
	 * and the subclass has to create its own ports.
	 */
	protected AbstractNestedOperator(final OperatorDescription description, final boolean addDefaultPorts) {
		super(description);

		if (addDefaultPorts) {
			exampleSetInput = createInputPortWithPrecondition("example set input");
			exampleSetOutput = getOutputPorts().createPort("example set output");
			addDefaultTransformationRule(exampleSetInput, exampleSetOutput);
		} else {
			exampleSetInput = null;
			exampleSetOutput = null;
		}

	}

	protected InputPort getInputPort() {
		if (exampleSetInput == null) {
			throw new IllegalStateException("getInputPort() called on uninitialized input port");
		}
		return exampleSetInput;
	}

	protected OutputPort getOutputPort() {
		if (exampleSetOutput == null) {
			throw new IllegalStateException("getOutputPort() called on uninitialized output port");
		}
		return exampleSetOutput;
	}

	protected InputPort createInputPortWithPrecondition(String name) {
		InputPort port = getInputPorts().createPort(name);
		port.addPrecondition(new NestedPrecondition(port));

		return port;
	}

	protected void addDefaultTransformationRule(final InputPort inputPort, final OutputPort outputPort) {
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				// No input metadata gives null at the output; metadata without a step entry is
				// passed on unchanged.
				TableMetaData tmd = inputPort.getMetaDataAsOrNull(TableMetaData.class);

				MetaData result = tmd;
				if (tmd != null) {
					// Retrieve the full MD of the input and generate new full MD
					DbTableColumnMetaData dbcmd = DbMetaDataTools.readColumnMetaData(tmd);
					if (dbcmd != null) {
						try {
							DbStep dbStep = buildDbStep(dbcmd.getDbStep());
							TableMetaData md = DbMetaDataTools.buildTableMetaData(getProvider(), dbStep);

							result = md;
						} catch (UndefinedParameterError | NestNotFoundException | ConnectionEntryNotFound e) {
							// Output meta data cannot be built, the input meta data is passed on
						} catch (OperatorOrSetupError e) {
							// Setup errors are attached to this operator and the input metadata is
							// passed on.
							e.addSetupError(AbstractNestedOperator.this);
						}
					}

					if (result != null) {
						result.addToHistory(outputPort);
					}
				}

				outputPort.deliverMD(result);
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {

		getProgress().setIndeterminate(true);
		List<DbStep> inputs = new ArrayList<>();
		for (InputPort p : getInputPorts().getAllPorts()) {
			// With default ports every port must deliver a database example set through getData.
			// Without them, empty ports are skipped, so the steps array can be shorter than the
			// port count. Either way the steps follow port order.
			if (exampleSetInput != null) {
				inputs.add(p.getData(DbTableExampleSet.class).getDbStep());
			} else {
				DbTableExampleSet e = p.getDataOrNull(DbTableExampleSet.class);
				if (e != null) {
					inputs.add(e.getDbStep());
				}
			}

		}

		try {
			DatabaseProvider provider = getProvider();

			DbTableExampleSet outputEs = new DbTableExampleSet(provider, buildDbStep(inputs.toArray(new DbStep[] {})));

			// Only the first output port receives the result.
			OutputPort firstOutputPort = getOutputPorts().getAllPorts().get(0);
			firstOutputPort.deliver(handleBreakpoints(firstOutputPort, outputEs));

		} catch (OperatorOrSetupError e) {
			e.throwOperatorException();
		}

	}

	/**
	 * Sample sets are returned unchanged. Other sets are explored through the parent nest when
	 * this operator has breakpoint 1, or when the operator owning the connected destination port
	 * has breakpoint 0.
	 */
	protected DbTableExampleSet handleBreakpoints(OutputPort outputPort, DbTableExampleSet outputEs)
			throws OperatorException {
		if (outputEs instanceof SampleDbTableExampleSet) {
			// This will already do breakpoint handling
			return outputEs;
		}

		boolean explore = false;
		if (hasBreakpoint(1)) {
			explore = true;
		} else if (outputPort.isConnected()) {

			// Check if the output port is connected to an operator which would be a breakpoint now
			InputPort destinationPort = outputPort.getDestination();
			Operator o = destinationPort.getPorts().getOwner().getOperator();
			if ((o != null) && (o.hasBreakpoint(0))) {
				explore = true;
			}
		}

		if (explore) {
			return outputEs.exploreTable(Nest.findParentNest(this));
		}

		return outputEs;
	}

	/**
	 * Needs to convert its input db steps into an output db step
	 *
	 * @return a DbStep object holding the SQL query of the operator
	 */
	public abstract DbStep buildDbStep(DbStep... inputs)
			throws UndefinedParameterError, NestNotFoundException, OperatorOrSetupError, ConnectionEntryNotFound;

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();

		checkIsInIndatabaseNest(true);
	}

	/**
	 * Set and cleared only by the propagate methods, and read by isAnimating.
	 */
	private boolean queryIsRunning = false;

	/**
	 * Visits the source operators of connected input ports in port order and keeps only nested
	 * ones. Each action recurses through them, so propagation stops at unconnected ports and at
	 * operators of other kinds.
	 */
	private void propagateCallBackwards(Consumer<AbstractNestedOperator> action) {
		getInputPorts().getAllPorts().stream().filter(Port::isConnected)
				.map(p -> p.getSource().getPorts().getOwner().getOperator()).filter(o -> o instanceof AbstractNestedOperator)
				.forEachOrdered(o -> action.accept((AbstractNestedOperator) o));
	}

	/**
	 * Marks this operator as running and tells the root operator it started before recursing
	 * upstream; without a process, only the notification is skipped.
	 */
	public void propagateQueryIsRunning() {
		this.queryIsRunning = true;
		getProgress().setIndeterminate(true);

		com.solrevex.Process p = getProcess();
		if (p != null) {
			p.getRootOperator().processStartedOperator(this);
		}

		propagateCallBackwards(AbstractNestedOperator::propagateQueryIsRunning);
	}


	/**
	 * Mirror of propagateQueryIsRunning: clears the flag, resets progress and reports the finish
	 * before recursing upstream.
	 */
	public void propagateQueryIsDone() {
		this.queryIsRunning = false;
		getProgress().reset();

		com.solrevex.Process p = getProcess();
		if (p != null) {
			p.getRootOperator().processFinishedOperator(this);
		}
		propagateCallBackwards(AbstractNestedOperator::propagateQueryIsDone);
	}

	@Override
	public boolean isAnimating() {
		// An operator stays animated while a downstream query runs, even after its own doWork has
		// returned.
		return super.isAnimating() || this.queryIsRunning;
	}

}
