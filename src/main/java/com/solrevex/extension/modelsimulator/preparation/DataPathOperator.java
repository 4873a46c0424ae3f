package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One step of a {@link DataPath}: it changes the data of the path and adds its operators to the process that the
 * path creates. The annotation is the note that the history and the process show for it.
 */
public abstract class DataPathOperator {

	private final String name;
	private final String annotation;
	private final List<String> attributesForStatisticsUpdate;
	private final List<UsageStatisticsEntry> usageStatistics;

	protected DataPathOperator(String name, String annotation, List<String> attributesForStatisticsUpdate,
			List<UsageStatisticsEntry> usageStatistics) {
		this.name = name;
		this.annotation = annotation;
		this.attributesForStatisticsUpdate = attributesForStatisticsUpdate != null ? attributesForStatisticsUpdate
				: new LinkedList<>();
		this.usageStatistics = usageStatistics != null ? usageStatistics : new LinkedList<>();
	}

	public String getName() {
		return name;
	}

	public String getAnnotation() {
		return annotation;
	}

	/** The attributes whose statistics change by this step. */
	public List<String> getAttributesForStatisticsUpdate() {
		return attributesForStatisticsUpdate;
	}

	public List<UsageStatisticsEntry> getUsageStatistics() {
		return usageStatistics;
	}

	/** Applies the step to the data and returns the changed data; the given data stays as it is. */
	public abstract ExampleSet applyOperator(ExampleSet exampleSet) throws DataPathOperationException;

	/**
	 * Adds the step's operators to the unit after the given port and returns the port that delivers its result.
	 * The operators that carry the step's note go into the result's annotations.
	 */
	public abstract OutputPort addToProcess(ExecutionUnit unit, OutputPort source, ProcessResult result)
			throws DataPathOperationException;

	/** Keeps the widths of the columns this step leaves (a step that renames a column moves its width). */
	public void updateColumnWidths(Map<String, Integer> columnWidths) {}

	/** Logs the step's settings under the given usage statistics action. */
	public void logSettings(UsageStatistics action, String transformationName) {
		for (UsageStatisticsEntry entry : usageStatistics) {
			UsageStatistics.logTurboPrepAction(action, transformationName + "." + entry.getKey() + "=" + entry.getValue());
		}
	}

	@Override
	public String toString() {
		return annotation;
	}

	/** The names of the selected columns. */
	public static List<String> getAttributesForStatisticsUpdateFromSelection(List<SelectedColumn> selectedColumns) {
		List<String> result = new LinkedList<>();
		for (SelectedColumn column : selectedColumns) {
			result.add(column.getAttributeName());
		}
		return result;
	}

	/** The names of all attributes of the data. */
	public static List<String> getAllAttributesForStatisticsUpdate(ExampleSet exampleSet) {
		List<String> result = new LinkedList<>();
		Iterator<com.solrevex.example.Attribute> attributes = exampleSet.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			result.add(attributes.next().getName());
		}
		return result;
	}

	/** A list with the one attribute name. */
	public static List<String> getSingleAttributeForStatistics(String attributeName) {
		List<String> result = new LinkedList<>();
		result.add(attributeName);
		return result;
	}

	/**
	 * The position (from 0, among all attributes) of the last selected column in the data: new columns go after
	 * the columns they come from.
	 */
	public static int getPositionForNewColumns(List<SelectedColumn> selectedColumns, ExampleSet exampleSet) {
		List<String> names = getAllAttributesForStatisticsUpdate(exampleSet);
		int position = -1;
		for (SelectedColumn column : selectedColumns) {
			position = Math.max(position, names.indexOf(column.getAttributeName()));
		}
		return position < 0 ? names.size() - 1 : position;
	}

	/**
	 * Puts the attributes of the data in the given order; attributes that the order does not name follow in their
	 * own order.
	 */
	public static void reorderAttributes(List<String> desiredOrder, ExampleSet exampleSet) {
		List<com.solrevex.example.AttributeRole> roles = new ArrayList<>();
		exampleSet.getAttributes().allAttributeRoles().forEachRemaining(roles::add);
		List<com.solrevex.example.AttributeRole> ordered = new ArrayList<>();
		for (String name : desiredOrder) {
			for (com.solrevex.example.AttributeRole role : roles) {
				if (role.getAttribute().getName().equals(name) && !ordered.contains(role)) {
					ordered.add(role);
				}
			}
		}
		for (com.solrevex.example.AttributeRole role : roles) {
			if (!ordered.contains(role)) {
				ordered.add(role);
			}
		}
		for (com.solrevex.example.AttributeRole role : roles) {
			exampleSet.getAttributes().remove(role);
		}
		for (com.solrevex.example.AttributeRole role : ordered) {
			exampleSet.getAttributes().add(role);
		}
	}

	/** Runs the process on the inputs and returns the data it delivers first. */
	protected ExampleSet run(Process process, ExampleSet... inputs) throws DataPathOperationException {
		List<com.solrevex.operator.IOObject> copies = new ArrayList<>();
		for (ExampleSet input : inputs) {
			copies.add(input.clone());
		}
		IOContainer output;
		try {
			output = process.run(new IOContainer(copies));
		} catch (OperatorException e) {
			throw new DataPathOperationException(e.getMessage(), e);
		}
		if (output.size() == 0 || !(output.getElementAt(0) instanceof ExampleSet)) {
			throw new DataPathOperationException("The step '" + annotation + "' delivers no data.");
		}
		return (ExampleSet) output.getElementAt(0);
	}

	/** Adds an operator to the unit and connects the port to its input of the given name (the first where null). */
	protected static void addAndConnect(ExecutionUnit unit, Operator operator, OutputPort source, String inputPort) {
		unit.addOperator(operator);
		if (source != null) {
			source.connectTo(inputPort != null ? operator.getInputPorts().getPortByName(inputPort)
					: operator.getInputPorts().getPortByIndex(0));
		}
	}
}
