/*
 * Adds an "id" column to a table and hands on both the unchanged input and the extended copy. The
 * offset and the choice between nominal and integer ids come from parameters. At setup, two
 * metadata rules mirror this. The original port passes the input metadata through as is. The
 * output port's rule asks IDTools to describe the same column, so the metadata shown at design
 * time matches what doWork builds.
 */
package com.solrevex.extension.blending.attributes.generation;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.tools.IDTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.belt.BeltErrorTools;

import java.util.List;

/**
 * Generates a new id and adds it as an attribute.
 */
public class GenerateID extends Operator {

    private final InputPort tableInput = getInputPorts().createPort("example set input");

    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");

    /**
     * Receives the input IOTable itself, so downstream operators can still use the data without
     * the id column.
     */
    private final OutputPort originalOutput = getOutputPorts().createPort("original");

    public static final String PARAMETER_CREATE_NOMINAL_IDS = "create_nominal_ids";
    /**
     * Read only through getOffset, which turns an undefined value into 0.
     */
    public static final String PARAMETER_OFFSET = "offset";

    /**
     * Default constructor for blendingAttributes
     *
     * @param description the description of this operator
     */
    public GenerateID(OperatorDescription description) {
        super(description);

        tableInput.addPrecondition(new TablePrecondition(tableInput));

        // The original port's metadata equals the input's because doWork delivers the very same
        // IOTable object there.
        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));

        // add ID pass through rule for the example set
        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {

            @Override
            public TableMetaData modifyTableMetaData(TableMetaData metaData) {
                // Passes the same column name, offset and nominal flag that doWork uses, so the
                // predicted column matches the one that is built. Problems found while describing
                // the column are reported as warnings on the input port instead of failing the
                // setup.
                return IDTools.addIDColumnInfo("id", metaData, getOffset(),
                        getParameterAsBoolean(PARAMETER_CREATE_NOMINAL_IDS), true,
                        BeltErrorTools.createPortErrorConsumer(tableInput, ProcessSetupError.Severity.WARNING));
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        IOTable ioTable = tableInput.getData(IOTable.class);
        // Builds a new table from the input table. The input IOTable is still delivered unchanged
        // on the next line.
        Table result = IDTools.addIDColumn("id", ioTable.getTable(), getOffset(), getParameterAsBoolean(PARAMETER_CREATE_NOMINAL_IDS), true, this);
        originalOutput.deliver(ioTable);
        IOTable newIOTable = new IOTable(result);
        // A fresh IOTable starts without the input's annotations, so they are copied over to keep
        // them on the result.
        newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
        tableOutput.deliver(newIOTable);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeBoolean(PARAMETER_CREATE_NOMINAL_IDS, "True if nominal ids " +
                "(instead of integer ids) should be created", false);
        type.setExpert(false);
        types.add(type);

        // Any int is accepted, negatives included, and the default is 0.
        ParameterType offsetType = new ParameterTypeInt(PARAMETER_OFFSET, "The offset which will be added to each id",
                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
        types.add(offsetType);

        return types;
    }

    /**
     * Falls back to 0 when the offset parameter is undefined. This way neither the metadata rule
     * nor doWork has to handle that case.
     */
    private int getOffset() {
        try {
            return getParameterAsInt(PARAMETER_OFFSET);
        } catch (UndefinedParameterError e) {
            return 0;
        }
    }

}
