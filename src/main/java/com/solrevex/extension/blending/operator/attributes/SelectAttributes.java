/*
 * Reads a table from the input port and delivers it unchanged on "original", and delivers on the
 * main output only the columns that the subset selector's parameters pick. At design time, the two
 * metadata rules built in the constructor do the same for metadata. The selector also supplies
 * this operator's parameters, which are appended in getParameterTypes.
 */
package com.solrevex.extension.blending.operator.attributes;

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

import java.util.List;

/**
 * Operator which takes an example set and creates a filtered sub-example set with the help of a {@link
 * TableSubsetSelector}.
 */
public class SelectAttributes extends Operator {

    /**
     * Field initializers run in textual order, so this port already exists when the subset
     * selector below is built with it; moving the selector field above it would hand the selector
     * null.
     */
    private final InputPort tableInput = getInputPorts().createPort("example set input");
    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
    private final OutputPort originalOutput = getOutputPorts().createPort("original");

    /**
     * The subset selector
     */
    private final TableSubsetSelector subsetSelector = new TableSubsetSelector(this, tableInput);

    /**
     * Constructor
     *
     * @param description
     * 		The description of this operator
     */
    public SelectAttributes(final OperatorDescription description) {
        super(description);
        tableInput.addPrecondition(new TablePrecondition(tableInput));
        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));
        // This override makes the main output's metadata the selector's metadata subset. That
        // keeps design-time columns in line with what doWork delivers.
        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {
            @Override
            public TableMetaData modifyTableMetaData(TableMetaData metaData) {
                return subsetSelector.getMetaDataSubset(metaData, true);
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        final IOTable ioTable = tableInput.getData(IOTable.class);
        // The same flag is passed here as in the metadata rule, so the run-time column selection
        // matches the metadata shown before execution.
        final Table result = subsetSelector.getSubset(ioTable.getTable(), true);
        originalOutput.deliver(ioTable);
        IOTable newIOTable = new IOTable(result);
        // The result is a new IOTable, so input annotations are copied explicitly; without this
        // the filtered output would carry none.
        newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
        tableOutput.deliver(newIOTable);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        final List<ParameterType> types = super.getParameterTypes();
        // The list from super is extended in place, so base parameters come first and the
        // selector's parameters follow.
        types.addAll(subsetSelector.getParameterTypes());
        return types;
    }
}
