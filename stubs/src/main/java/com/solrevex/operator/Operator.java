// Stand-in for the SolreVex Studio core: the base of every operator: ports, parameters, meta data rules and execution.
package com.solrevex.operator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.solrevex.Process;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.impl.InputPortsImpl;
import com.solrevex.operator.ports.impl.OutputPortsImpl;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

public abstract class Operator implements ParameterHandler {

	private final OperatorDescription description;
	private String name;
	private boolean enabled = true;
	private int applyCount;
	private ExecutionUnit enclosingExecutionUnit;
	private Process process;
	private Parameters parameters;
	private final List<ProcessSetupError> errors = new ArrayList<>();
	private final MDTransformer transformer = new MDTransformer();
	private final OperatorProgress progress = new OperatorProgress(this);

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public Operator getOperator() {
			return Operator.this;
		}

		@Override
		public String getName() {
			return Operator.this.getName();
		}
	};

	private final InputPorts inputPorts = new InputPortsImpl(portOwner);
	private final OutputPorts outputPorts = new OutputPortsImpl(portOwner);

	public Operator(OperatorDescription description) {
		this.description = description;
		this.name = description == null ? getClass().getSimpleName() : description.getName();
	}

	/** Whether the operator learns a model; the studio shows learners apart. */
	public boolean isLearner() {
		return false;
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final void rename(String newName) {
		this.name = newName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	public int getApplyCount() {
		return applyCount;
	}

	// --- place in the process ---

	public ExecutionUnit getExecutionUnit() {
		return enclosingExecutionUnit;
	}

	void setExecutionUnit(ExecutionUnit executionUnit) {
		this.enclosingExecutionUnit = executionUnit;
	}

	/** Takes the operator out of its subprocess, its ports disconnected. */
	public void remove() {
		for (com.solrevex.operator.ports.OutputPort port : getOutputPorts().getAllPorts()) {
			if (port.isConnected()) {
				port.disconnect();
			}
		}
		for (com.solrevex.operator.ports.InputPort port : getInputPorts().getAllPorts()) {
			if (port.isConnected()) {
				port.getSource().disconnect();
			}
		}
		if (enclosingExecutionUnit != null) {
			enclosingExecutionUnit.removeOperator(this);
			enclosingExecutionUnit = null;
		}
	}

	/** Tells the operator's observers that it changed; nothing observes operators here. */
	protected void fireUpdate() {
	}

	protected void fireUpdate(Operator operator) {
	}

	/** The process this operator belongs to, if any. */
	public Process getProcess() {
		if (process != null) {
			return process;
		}
		return enclosingExecutionUnit == null ? null : enclosingExecutionUnit.getEnclosingOperator().getProcess();
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public OperatorChain getParent() {
		return enclosingExecutionUnit == null ? null : enclosingExecutionUnit.getEnclosingOperator();
	}

	public ProcessRootOperator getRoot() {
		Process p = getProcess();
		return p == null ? null : p.getRootOperator();
	}

	// --- execution ---

	/** Does the operator's work: reads the input ports and delivers to the output ports (none where not overridden). */
	public void doWork() throws OperatorException {}

	/** Runs the operator once, unless it is disabled. */
	public void execute() throws OperatorException {
		if (!enabled) {
			return;
		}
		checkForStop();
		progress.reset();
		applyCount++;
		Process process = getProcess();
		if (process != null) {
			process.setCurrentOperator(this);
		}
		running = true;
		long start = System.currentTimeMillis();
		try {
			doWork();
		} finally {
			running = false;
			executionTime = System.currentTimeMillis() - start;
		}
	}

	private volatile long executionTime = -1;

	private volatile boolean running;

	/** Whether the operator is doing its work now. */
	public boolean isRunning() {
		return running;
	}

	/** Whether the operator is shown as busy: while it runs. */
	public boolean isAnimating() {
		return isRunning();
	}

	public void checkForStop() throws ProcessStoppedException {
		Process p = getProcess();
		if (p != null && p.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	/** Checks preconditions of the inputs and runs the meta data rules. */
	public void transformMetaData() {
		errors.clear();
		inputPorts.checkPreconditions();
		transformer.transformMetaData();
		performAdditionalChecks();
	}

	/** Reports each mandatory parameter that is not set as a setup error; gives their number. */
	public int checkProperties() {
		int errors = 0;
		for (ParameterType type : getParameters().getParameterTypes()) {
			if (type.isMandatory() && type.isDependencyConditionFulfilled() && getParameters().getParameterOrNull(type.getKey()) == null) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", type.getKey()));
				errors++;
			}
		}
		return errors;
	}

	/** Further checks at design time, after the meta data rules (none where not overridden). */
	protected void performAdditionalChecks() {}

	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> all = new ArrayList<>(errors);
		inputPorts.getAllPorts().forEach(p -> all.addAll(p.getErrors()));
		return all;
	}

	private final java.util.Map<String, ValueString> values = new java.util.LinkedHashMap<>();

	/** Offers a value of this operator (read, e.g., for logging) under its key. */
	public void addValue(ValueString value) {
		values.put(value.getKey(), value);
	}

	private final java.util.Map<String, UserData<Object>> userData = new java.util.concurrent.ConcurrentHashMap<>();

	/** Data kept with the operator under the key (null removes it). */
	public void setUserData(String key, UserData<Object> data) {
		if (data == null) {
			userData.remove(key);
		} else {
			userData.put(key, data);
		}
	}

	public UserData<Object> getUserData(String key) {
		return userData.get(key);
	}

	/** Drops what the operator's ports hold (the flags as {@link com.solrevex.operator.ports.Port}'s). */
	public void clear(int clearFlags) {
		getInputPorts().clear(clearFlags);
		getOutputPorts().clear(clearFlags);
	}

	/** Whether the operator must run again; the stand-in keeps no results between runs, so always. */
	public boolean isDirty() {
		return true;
	}

	/** Lets a change at the ports mark the operator to run again; every operator runs on each run here. */
	protected void makeDirtyOnUpdate(com.solrevex.operator.ports.InputPorts inputPorts) {
		// nothing is kept between runs
	}

	/** Takes the operator out of its subprocess; only its connections to the given operators stay. */
	public void removeAndKeepConnections(List<Operator> keepConnectionsTo) {
		for (com.solrevex.operator.ports.InputPort port : getInputPorts().getAllPorts()) {
			if (port.getSource() != null && !keepConnectionsTo.contains(port.getSource().getPorts().getOwner().getOperator())) {
				port.disconnect();
			}
		}
		for (com.solrevex.operator.ports.OutputPort port : getOutputPorts().getAllPorts()) {
			if (port.getDestination() != null
					&& !keepConnectionsTo.contains(port.getDestination().getPorts().getOwner().getOperator())) {
				port.disconnect();
			}
		}
		if (getExecutionUnit() != null) {
			getExecutionUnit().removeOperator(this);
		}
	}

	public void freeMemory() {
		inputPorts.freeMemory();
		outputPorts.freeMemory();
	}

	public Logger getLogger() {
		return LogService.getRoot();
	}

	public void logNote(String message) {
		getLogger().info(getName() + ": " + message);
	}

	public void logWarning(String message) {
		getLogger().warning(getName() + ": " + message);
	}

	public void logError(String message) {
		getLogger().log(Level.SEVERE, getName() + ": " + message);
	}

	/** Logs the message at the java.util.logging level of that number. */
	public void log(String message, int level) {
		getLogger().log(Level.parse(String.valueOf(level)), getName() + ": " + message);
	}

	/** Logs the message as a note. */
	public void log(String message) {
		logNote(message);
	}

	// --- parameters ---

	/** The parameter types of this operator; subclasses add theirs to the list of the super class. */
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	@Override
	public Parameters getParameters() {
		if (parameters == null) {
			parameters = new Parameters(getParameterTypes());
		}
		return parameters;
	}

	public ParameterType getParameterType(String key) {
		return getParameters().getParameterType(key);
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	/** A new operator of the same description with this one's parameter values, under the given name. */
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		try {
			Operator clone = description.createOperatorInstance();
			clone.setName(name);
			getParameters().getValues().forEach(clone::setParameter);
			return clone;
		} catch (OperatorCreationException e) {
			throw new IllegalStateException("Cannot clone operator " + getName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
		changes.changed(this);
	}

	/** Observers are told when a parameter of the operator is set. */
	public void addObserver(com.solrevex.tools.Observer<Operator> observer, boolean onEDT) {
		changes.addObserver(observer, onEDT);
	}

	public void removeObserver(com.solrevex.tools.Observer<Operator> observer) {
		changes.removeObserver(observer);
	}

	private final transient Changes changes = new Changes();

	private static final class Changes extends com.solrevex.tools.AbstractObservable<Operator> {

		void changed(Operator operator) {
			fireUpdate(operator);
		}
	}

	public void setListParameter(String key, List<String[]> list) {
		setParameter(key, ParameterTypeList.transformList2String(list));
	}

	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		try {
			String value = getParameters().getParameter(key);
			// like the studio's, the running process's macros (%{name}) are replaced in the value
			Process process = getProcess();
			return process != null && value != null ? process.getMacroHandler().resolveMacros(value) : value;
		} catch (UndefinedParameterError e) {
			throw new UndefinedParameterError(key, this);
		}
	}

	@Override
	public boolean isParameterSet(String key) {
		try {
			return getParameter(key) != null;
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	@Override
	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			return ((ParameterTypeCategory) type).getIndex(value);
		}
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(value.trim());
			} catch (NumberFormatException e2) {
				throw new UndefinedParameterError(key, "Expected integer but found '" + value + "'.");
			}
		}
	}

	public long getParameterAsLong(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, "Expected long but found '" + value + "'.");
		}
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, "Expected real number but found '" + value + "'.");
		}
	}

	@Override
	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(String.valueOf(getParameter(key)).trim());
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public char getParameterAsChar(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null || value.isEmpty()) {
			throw new UndefinedParameterError(key, this);
		}
		return value.charAt(0);
	}

	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	/** A colour parameter's value (see {@link com.solrevex.parameter.ParameterTypeColor}). */
	public java.awt.Color getParameterAsColor(String key) throws UndefinedParameterError {
		return com.solrevex.parameter.ParameterTypeColor.string2Color(getParameter(key));
	}

	public File getParameterAsFile(String key) throws UserError {
		return getParameterAsFile(key, false);
	}

	public File getParameterAsFile(String key, boolean createMissingDirectories) throws UserError {
		String value = getParameter(key);
		if (value == null) {
			return null;
		}
		File file = new File(value);
		if (createMissingDirectories && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	@Override
	public String toString() {
		return getName();
	}

	/** The key of the operator's description, or its class name. */
	public String getOperatorClassName() {
		return description == null ? getClass().getSimpleName() : description.getKey();
	}

	/** The operator's log: messages go to its logger under its name. */
	public com.solrevex.tools.LoggingHandler getLog() {
		return new com.solrevex.tools.LoggingHandler() {

			@Override
			public void log(String message) {
				logNote(message);
			}

			@Override
			public void log(String message, int level) {
				getLogger().log(Level.parse(String.valueOf(level)), getName() + ": " + message);
			}
		};
	}

	// --- compatibility with older versions of the operator ---

	private OperatorVersion compatibilityLevel;

	/** The versions at which the operator's behaviour changed; the operator declares them. */
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	/**
	 * The version whose behaviour the operator keeps (a process's operator element sets it as "compatibility"); unless
	 * set, one above the newest it declares (or 0.0.1 if none): a new operator keeps no older behaviour.
	 */
	public OperatorVersion getCompatibilityLevel() {
		if (compatibilityLevel != null) {
			return compatibilityLevel;
		}
		OperatorVersion newest = new OperatorVersion(0, 0, 0);
		for (OperatorVersion version : getIncompatibleVersionChanges()) {
			if (version.compareTo(newest) > 0) {
				newest = version;
			}
		}
		return new OperatorVersion(newest.getMajorNumber(), newest.getMinorNumber(), newest.getPatchLevel() + 1);
	}

	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	/** No version of the operator changed its behaviour. */
	public static final OperatorVersion[] EMPTY_OPERATOR_VERSIONS_ARRAY = new OperatorVersion[0];

	/** The repository location a parameter names: absolute as given, else relative to the process's location. */
	public com.solrevex.repository.RepositoryLocation getParameterAsRepositoryLocation(String key) throws UserError {
		String value = getParameter(key);
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		if (value.startsWith("//")) {
			return new com.solrevex.repository.RepositoryLocation(value);
		}
		try {
			Process p = getProcess();
			if (p == null) {
				throw new com.solrevex.repository.MalformedRepositoryLocationException("No process to resolve '" + value + "' against.");
			}
			return p.resolveRepositoryLocation(value);
		} catch (com.solrevex.repository.MalformedRepositoryLocationException e) {
			throw new UserError(this, e, 319, value, e.getMessage());
		}
	}

	/** The location of a folder that a parameter names (see {@link #getParameterAsRepositoryLocation(String)}). */
	public com.solrevex.repository.RepositoryLocation getParameterAsRepositoryLocationFolder(String key) throws UserError {
		return getParameterAsRepositoryLocation(key);
	}

	/** The location of a data entry that a parameter names (see {@link #getParameterAsRepositoryLocation(String)}). */
	public com.solrevex.repository.RepositoryLocation getParameterAsRepositoryLocationData(String key,
			Class<? extends com.solrevex.repository.DataEntry> type) throws UserError {
		return getParameterAsRepositoryLocation(key);
	}

	/** The operator with its parameters and subprocesses as XML (all parameters set are written, defaults or not). */
	public String getXML(boolean hideDefault) {
		return Process.toXML(this, false);
	}

	private final boolean[] breakpoints = new boolean[2];

	public static final int BREAKPOINT_BEFORE = com.solrevex.BreakpointListener.BREAKPOINT_BEFORE;

	public static final int BREAKPOINT_AFTER = com.solrevex.BreakpointListener.BREAKPOINT_AFTER;

	/** A parameter of a tuple type, split into its values. */
	public String[] getParameterTupel(String key) throws UndefinedParameterError {
		return com.solrevex.parameter.ParameterTypeTupel.transformString2Tupel(getParameterAsString(key));
	}

	/** Whether a breakpoint is set before or after the operator. */
	public boolean hasBreakpoint() {
		return breakpoints[BREAKPOINT_BEFORE] || breakpoints[BREAKPOINT_AFTER];
	}

	/** Sets the breakpoint before (0) or after (1) the operator; the process runner here stops at none. */
	public void setBreakpoint(int position, boolean on) {
		breakpoints[position] = on;
	}

	public boolean hasBreakpoint(int position) {
		return breakpoints[position];
	}

	/** Called when a run of the process that holds this operator ends. */
	public void processFinished() throws OperatorException {}

	/** The handler of this operator's parameters (the operator itself). */
	public ParameterHandler getParameterHandler() {
		return this;
	}

	/**
	 * The value offered under the key, or null: those added by the operator, and "execution-time" (milliseconds of its
	 * last run; empty before the first).
	 */
	public ValueString getValue(String key) {
		if ("execution-time".equals(key) && !values.containsKey(key)) {
			return new ValueString(key, "The execution time of this operator.") {

				@Override
				public String getStringValue() {
					return executionTime < 0 ? "" : Long.toString(executionTime);
				}
			};
		}
		return values.get(key);
	}
}
