// Stand-in for the SolreVex Studio core: an operator that changes the columns of a table chosen by a column filter.
package com.solrevex.operator.preprocessing.filter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.tools.TableSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class AbstractFilteredTableProcessing extends Operator {

	private final InputPort tableInput = getInputPorts().createPort("example set input");
	private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");
	private final TableSubsetSelector selector;

	public AbstractFilteredTableProcessing(OperatorDescription description) {
		super(description);
		selector = new TableSubsetSelector(this, tableInput, getFilterValueTypes());
		tableInput.addPrecondition(new TablePrecondition(tableInput));
		getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));
		getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {

			@Override
			public TableMetaData modifyTableMetaData(TableMetaData metaData) {
				try {
					Set<String> selected = new LinkedHashSet<>(selector.getMetaDataSubset(metaData, false).labels());
					return apply(metaData, selected);
				} catch (UndefinedParameterError e) {
					return metaData;
				}
			}
		});
	}

	/** Changes the selected columns of the table. */
	public abstract Table apply(Table table, List<String> selectedColumns) throws OperatorException;

	/** The meta data after apply. */
	public abstract TableMetaData apply(TableMetaData metaData, Set<String> selectedColumns) throws UndefinedParameterError;

	/** The column kinds the filter can select (names of TableSubsetSelector.VALUE_TYPES). */
	protected abstract String[] getFilterValueTypes();

	@Override
	public void doWork() throws OperatorException {
		IOTable ioTable = tableInput.getData(IOTable.class);
		Table table = ioTable.getTable();
		Table result = apply(table, selector.getSubsetLabels(table, false));
		originalOutput.deliver(ioTable);
		IOTable newIOTable = new IOTable(result);
		newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
		tableOutput.deliver(newIOTable);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(selector.getParameterTypes());
		return types;
	}
}
