package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.Process;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.ports.DeliveringPortIdentifier;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data set of Turbo Prep: where its data comes from (a repository entry, or a port of the open process), the
 * steps applied to it since, and the data and statistics after them. The original data is kept, so that the path
 * can go back to any step of its history; its process retrieves the data and runs the steps.
 */
public class DataPath {

	private String dataName;
	private String originalName;
	private final RepositoryLocation repositoryLocation;
	private final OutputPort lastPort;
	private final DeliveringPortIdentifier lastPortIdentifier;
	private final ExampleSet originalExampleSet;
	private ExampleSet currentExampleSet;
	private PreparationStatistics statistics;
	private final List<DataPathOperator> transformations = new ArrayList<>();

	/** The data of a repository entry. */
	public DataPath(String name, ExampleSet exampleSet, RepositoryLocation repositoryLocation) {
		this(name, exampleSet, repositoryLocation, null, null);
	}

	/** The data that a port of the open process delivered. */
	public DataPath(String name, ExampleSet exampleSet, OutputPort lastPort, DeliveringPortIdentifier identifier) {
		this(name, exampleSet, null, lastPort, identifier);
	}

	private DataPath(String name, ExampleSet exampleSet, RepositoryLocation repositoryLocation, OutputPort lastPort,
			DeliveringPortIdentifier identifier) {
		this.dataName = name;
		this.originalName = name;
		this.repositoryLocation = repositoryLocation;
		this.lastPort = lastPort;
		this.lastPortIdentifier = identifier;
		this.originalExampleSet = exampleSet;
		this.currentExampleSet = exampleSet;
		this.statistics = new PreparationStatistics(exampleSet);
	}

	/** A copy with the same source, history and data. */
	public DataPath(DataPath other) {
		this(other.dataName, other.originalExampleSet, other.repositoryLocation, other.lastPort,
				other.lastPortIdentifier);
		this.originalName = other.originalName;
		this.transformations.addAll(other.transformations);
		this.currentExampleSet = other.currentExampleSet;
		this.statistics = new PreparationStatistics(other.statistics);
	}

	public String getDataName() {
		return dataName;
	}

	/** The name without the number that tells copies apart. */
	public String getOriginalName() {
		return originalName;
	}

	void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/** Renames the data set and shows it under the new name. */
	public void rename(String newName, DataSetsPanel dataSetsPanel) {
		this.dataName = newName;
		this.originalName = newName;
		dataSetsPanel.updateDataPath(this);
	}

	public ExampleSet getCurrentExampleSet() {
		return currentExampleSet;
	}

	public PreparationStatistics getStatistics() {
		return statistics;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	public OutputPort getLastPort() {
		return lastPort;
	}

	public DeliveringPortIdentifier getLastPortIdentifier() {
		return lastPortIdentifier;
	}

	public List<DataPathOperator> getAllTransformations() {
		return transformations;
	}

	/** Whether the data came from the open process rather than from the repository. */
	public boolean isProcessBased() {
		return repositoryLocation == null;
	}

	/** Whether repository data was merged with data of the open process: no process of its own can hold it. */
	public boolean isCombinedWithProcessData() {
		if (isProcessBased()) {
			return false;
		}
		for (DataPathOperator operator : transformations) {
			if (operator instanceof MergeDataPathOperator) {
				DataPath second = ((MergeDataPathOperator) operator).getSecondDataPath();
				if (second.isProcessBased() || second.isCombinedWithProcessData()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Adds the steps that a view committed, with the data and statistics after them (computed where null). */
	public void addTransformations(List<DataPathOperator> newTransformations, ExampleSet result,
			PreparationStatistics newStatistics) {
		transformations.addAll(newTransformations);
		currentExampleSet = result;
		statistics = newStatistics != null ? newStatistics : new PreparationStatistics(result);
	}

	/** Goes back to the data after the first {@code index} steps; the later steps are dropped. */
	public void rollBack(int index) throws DataPathOperationException {
		ExampleSet data = replay(index);
		while (transformations.size() > index) {
			transformations.remove(transformations.size() - 1);
		}
		currentExampleSet = data;
		statistics = new PreparationStatistics(data);
	}

	/** A new data set with the first {@code index} steps of this one's history. */
	public DataPath copyFromHistory(int index) throws DataPathOperationException {
		DataPath copy = new DataPath(this);
		copy.rollBack(index);
		return copy;
	}

	private ExampleSet replay(int index) throws DataPathOperationException {
		ExampleSet data = originalExampleSet;
		for (int i = 0; i < index && i < transformations.size(); i++) {
			data = transformations.get(i).applyOperator(data);
		}
		return data;
	}

	/** A new process that retrieves the data from the repository and runs the steps; the result is delivered. */
	public ProcessResult createProcess() throws ProcessCreationException {
		if (isProcessBased() || isCombinedWithProcessData()) {
			throw new ProcessCreationException("The data of '" + dataName + "' does not come from the repository.");
		}
		Process process = new Process();
		ProcessResult result = new ProcessResult(process);
		try {
			OutputPort out = addToUnit(process.getRootOperator().getSubprocess(0), result);
			out.connectTo(process.getRootOperator().getProcessResult(1));
		} catch (DataPathOperationException e) {
			throw new ProcessCreationException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Adds the steps to the given process after the port that delivered the data (found by the identifier where
	 * the port is not given); what the port delivered before goes on to the steps' result.
	 */
	public ProcessResult addToProcess(Process process, OutputPort outputPort, DeliveringPortIdentifier identifier)
			throws ProcessCreationException {
		OutputPort source = outputPort != null ? outputPort
				: com.solrevex.operator.ports.DeliveringPortManager.resolve(process, identifier);
		if (source == null) {
			throw new ProcessCreationException("The port that delivered '" + dataName + "' is not in the process.");
		}
		ProcessResult result = new ProcessResult(process);
		InputPort formerDestination = source.getDestination();
		if (formerDestination != null) {
			source.disconnect();
		}
		Operator owner = source.getPorts().getOwner().getOperator();
		ExecutionUnit unit = owner.getExecutionUnit();
		try {
			OutputPort out = addSteps(unit, source, result);
			if (formerDestination != null) {
				out.connectTo(formerDestination);
			}
		} catch (DataPathOperationException e) {
			throw new ProcessCreationException(e.getMessage(), e);
		}
		return result;
	}

	/** Adds the retrieval of the data and the steps to the unit; returns the port of the result. */
	OutputPort addToUnit(ExecutionUnit unit, ProcessResult result) throws DataPathOperationException {
		if (isProcessBased()) {
			throw new DataPathOperationException("The data of '" + dataName + "' does not come from the repository.");
		}
		try {
			Operator retrieve = OperatorService.createOperator(RepositorySource.class);
			retrieve.setParameter(RepositorySource.PARAMETER_REPOSITORY_ENTRY, repositoryLocation.getAbsoluteLocation());
			retrieve.rename(dataName);
			unit.addOperator(retrieve);
			if (result.getEntryForAutoArrangement() == null) {
				result.setEntryForAutoArrangement(retrieve);
			}
			return addSteps(unit, retrieve.getOutputPorts().getPortByIndex(0), result);
		} catch (OperatorCreationException e) {
			throw new DataPathOperationException(e.getMessage(), e);
		}
	}

	private OutputPort addSteps(ExecutionUnit unit, OutputPort source, ProcessResult result)
			throws DataPathOperationException {
		OutputPort port = source;
		for (DataPathOperator operator : transformations) {
			port = operator.addToProcess(unit, port, result);
		}
		return port;
	}

	/** Logs the settings of every step, under the given use (model, export, process ...). */
	public void logAllUsageStats(String use) {
		for (DataPathOperator operator : transformations) {
			operator.logSettings(UsageStatistics.TP_TRANSFORMATION_ACTION_APPLY_PARAMETER, use + "." + operator.getName());
		}
	}

	/**
	 * Gives the attributes, in place, the types that both sides of a merge compare: every nominal column becomes
	 * polynominal, every numerical one real and every date or time one date_time, so that columns of the same kind
	 * in two data sets have the same type.
	 */
	public static void performTypeUnification(ExampleSet exampleSet) {
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			Attribute attribute = role.getAttribute();
			int type = attribute.isNominal() ? Ontology.POLYNOMINAL
					: attribute.isNumerical() ? Ontology.REAL : attribute.isDateTime() ? Ontology.DATE_TIME : attribute.getValueType();
			if (type != attribute.getValueType()) {
				Attribute unified = AttributeFactory.createAttribute(attribute.getName(), type);
				exampleSet.getExampleTable().addAttribute(unified);
				for (Example example : exampleSet) {
					double value = example.getValue(attribute);
					example.setValue(unified, !attribute.isNominal() || Double.isNaN(value) ? value
							: unified.getMapping().mapString(attribute.getMapping().mapIndex((int) value)));
				}
				role.setAttribute(unified);
			}
		}
	}

	@Override
	public String toString() {
		return dataName;
	}
}
