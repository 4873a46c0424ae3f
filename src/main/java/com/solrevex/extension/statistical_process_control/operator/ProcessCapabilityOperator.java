/*
 * Computes process capability indices for one numeric column and appends them to the input table
 * as score columns. doWork passes the column, the window length and the upper and lower
 * specification limits to CapabilityCalculator, which returns a map from column name to numeric
 * buffer. Each map entry becomes a new column with the score role. The metadata rule declares four
 * columns, C_p, C_pk, C_p_Lower and C_p_Upper, which must match the calculator's map keys for
 * design-time metadata to agree with the delivered table.
 */
package com.solrevex.extension.statistical_process_control.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.statistical_process_control.process_capability.CapabilityCalculator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This operator can be used to calculate the index of a processes capability in different ways (Cp, Cpk, etc.).
 * It needs the attribute to be worked on, the window length used for analysis,
 * the upper and the lower specification limit as parameters as well as input data for the analysis
 */
public class ProcessCapabilityOperator extends Operator {


    public InputPort exaInput = getInputPorts().createPort("exa", IOTable.class);
    public OutputPort outputPort = getOutputPorts().createPort("exa");

    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
    public static final String PARAMETER_WINDOW_LENGTH = "window_length";
    public static final String PARAMETER_USL = "upper_specification_limit";
    public static final String PARAMETER_LSL = "lower_specification_limit";

    /**
     * Constructor of the operator to set up in and output as well as rules.
     *
     * @param description the description given by SolreVex
     */
    public ProcessCapabilityOperator(OperatorDescription description) {
        super(description);

        // Unlike the control chart operator, an IncompatibleMDClassException here is rethrown as
        // an unchecked exception instead of being ignored.
        getTransformer().addRule(() -> {
            try {
                TableMetaData md = exaInput.getMetaData(TableMetaData.class);
                TableMetaDataBuilder builder = new TableMetaDataBuilder(md);
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(Column.TypeId.REAL);

                builder.add("C_p", columnInfoBuilder.build());
                builder.add("C_pk", columnInfoBuilder.build());
                builder.add("C_p_Lower", columnInfoBuilder.build());
                builder.add("C_p_Upper", columnInfoBuilder.build());
                // Marking the columns as SCORE mirrors the role that doWork assigns, so the
                // metadata and the data carry the same roles.
                builder.addColumnMetaData("C_p", ColumnRole.SCORE);
                builder.addColumnMetaData("C_pk", ColumnRole.SCORE);
                builder.addColumnMetaData("C_p_Lower", ColumnRole.SCORE);
                builder.addColumnMetaData("C_p_Upper", ColumnRole.SCORE);

                outputPort.deliverMD(builder.build());
            } catch (IncompatibleMDClassException e) {
                // shouldn't happen
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void doWork() throws UserError {
        Table table = exaInput.getData(IOTable.class).getTable();
        Column c = table.column(getParameterAsString(PARAMETER_ATTRIBUTE_NAME));
        // The upper limit is passed before the lower one, matching the calculator's parameter
        // order even though getParameterTypes declares LSL first.
        Map<String, NumericBuffer> resultBuffers = CapabilityCalculator.calculateCapabilityIndex(
                c, this.getParameterAsInt(PARAMETER_WINDOW_LENGTH),
                getParameterAsDouble(PARAMETER_USL),
                getParameterAsDouble(PARAMETER_LSL));
        TableBuilder builder = Builders.newTableBuilder(table);
        // Column order follows the map's key iteration order, not the order declared in the
        // metadata rule.
        for (String name : resultBuffers.keySet()) {
            builder.add(name, resultBuffers.get(name).toColumn()).addMetaData(name, ColumnRole.SCORE);
        }
        // The table is built with a fresh SequentialContext rather than the operator's execution
        // context.
        outputPort.deliver(new IOTable(builder.build(new SequentialContext())));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME, "attribute to work on", exaInput, new int[]{Ontology.REAL}));
        types.add(new ParameterTypeInt(PARAMETER_WINDOW_LENGTH, "length of the analysis window", 1, Integer.MAX_VALUE, 10, false));
        // Both limits accept any finite double; this operator does not compare them with each
        // other.
        types.add(new ParameterTypeDouble(PARAMETER_LSL, "LSL", -Double.MAX_VALUE, Double.MAX_VALUE));
        types.add(new ParameterTypeDouble(PARAMETER_USL, "USL", -Double.MAX_VALUE, Double.MAX_VALUE));
        return types;
    }
}
