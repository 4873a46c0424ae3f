/*
 * Renames every column of a table to the values found in one chosen row, then removes that row
 * from the result. The row is given by a 1-based parameter. doWork turns each cell of that row
 * into a string, rejects duplicate names, renames the columns and drops the row, then delivers the
 * result beside the untouched input. At setup only the row number is checked against the known
 * table height. Because the names come from data, the metadata passes through unchanged with an
 * information note.
 */
package com.solrevex.extension.blending.attributes.rename;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.SmallReaders;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDNumber;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.belt.BeltTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This operator renames the attributes according to a selected row (value).
 */
public class RenameByRow extends Operator {

    private final InputPort tableInput = getInputPorts().createPort("example set input");

    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");

    private final OutputPort originalOutput = getOutputPorts().createPort("original");

    /**
     * Counted from 1. apply subtracts one to get a row index.
     */
    public static final String PARAMETER_ROW_NUMBER = "row_number";

    /**
     * Default constructor for blendingAttributes
     *
     * @param description the description of this operator
     */
    public RenameByRow(OperatorDescription description) {
        super(description);

        tableInput.addPrecondition(new TablePrecondition(tableInput));

        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));

        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {
            @Override
            public TableMetaData modifyTableMetaData(TableMetaData metaData) {
                return RenameByRow.this.modifyMetaData(metaData);
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        IOTable ioTable = tableInput.getData(IOTable.class);
        Table result = apply(ioTable.getTable());
        originalOutput.deliver(ioTable);
        IOTable newIOTable = new IOTable(result);
        // A fresh IOTable starts without annotations, so the input's are copied onto the result.
        newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
        tableOutput.deliver(newIOTable);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The lower bound of 1 keeps the value positive. The upper limit, the table height, is
        // checked in validateMetaData at setup and in apply at run time.
        ParameterType type = new ParameterTypeInt(PARAMETER_ROW_NUMBER, "Indicates which row should be used as attribute names. Counting starts with 1.",
                1, Integer.MAX_VALUE, 1);
        type.setExpert(false);
        types.add(type);

        return types;
    }

    /**
     * New names depend on data values, so apart from the row check the metadata is returned
     * unchanged with an information note.
     */
    private TableMetaData modifyMetaData(TableMetaData metaData) {
        validateMetaData(metaData);
        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.INFORMATION, getPortOwner(), "rename_by_example_values.no_meta_data"));
        return metaData;
    }

    private void validateMetaData(TableMetaData metaData) {
        // An undefined row number is silently ignored here and left for the run-time check in
        // apply.
        try {
            int rowNumber = getParameterAsInt(PARAMETER_ROW_NUMBER);
            int mdRows = metaData.height().getNumber();
            MDNumber.Relation mdRowRelation = metaData.height().getRelation();

            // Flags only a known height that is smaller than the row number. With relation
            // AT_LEAST more rows may arrive, so the problem is a warning; any other known relation
            // makes it an error. The quick fix proposes the metadata height as the row number.
            if (rowNumber > mdRows && mdRowRelation != MDNumber.Relation.UNKNOWN) {
                ProcessSetupError.Severity severity = mdRowRelation == MDNumber.Relation.AT_LEAST ? ProcessSetupError.Severity.WARNING : ProcessSetupError.Severity.ERROR;
                tableInput.addError(new SimpleMetaDataError(severity, tableInput,
                        Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_ROW_NUMBER, "" + metaData.height().getNumber())),
                        "exampleset.parameters.need_more_examples", rowNumber, PARAMETER_ROW_NUMBER, rowNumber));
            }
        } catch (UndefinedParameterError e) {
        }
    }

    private Table apply(final Table table) throws OperatorException {
        // For example, parameter value 1 gives index 0.
        final int rowNumber = getParameterAsInt(PARAMETER_ROW_NUMBER) - 1;    // reduce row number by one because we start with 0
        // Valid indices run from 0 to height - 1, so an empty table always ends in the error
        // below, which reports the 1-based value.
        if (rowNumber >= 0 && rowNumber <= table.height() - 1) {
            MixedRowReader rowReader = SmallReaders.unbufferedMixedRowReader(table);
            // Placed one before the target so that the following move() lands on it. For index 0
            // the position is -1.
            rowReader.setPosition(rowNumber - 1);
            rowReader.move();   // move to the correct row

            Map<String, String> renamingMap = new HashMap<>(table.width());
            Set<String> uniqueNames = new HashSet<>(table.width());

            // read values from row and use them as new attribute names
            for (int i = 0, width = table.width(); i < width; i++) {
                ColumnType<?> type = table.column(i).type();
                String newName;
                // Object-readable columns use toString, with "?" for a null value. All other
                // columns are read as numbers and formatted by numericToString.
                if (type.hasCapability(Column.Capability.OBJECT_READABLE)) {
                    newName = Objects.toString(rowReader.getObject(i), "?");
                } else {
                    newName = numericToString(rowReader.getNumeric(i), type);
                }
                // Two cells that give the same text stop the operator with duplicate_attribute.
                // This includes two missing values, which both become "?".
                if (!uniqueNames.add(newName)) {
                    throw new UserError(this, "duplicate_attribute", newName);
                }
                // Keyed by each column's current label, so every column gets a new name.
                renamingMap.put(table.label(i), newName);
            }
            Table newTable = table.rename(renamingMap);

            // Holds every row index except the used one. For example, height 4 and index 1 give
            // [0, 2, 3]. The first loop copies the indices below the row, and the second shifts
            // the rest down by one slot.
            int[] remainingIndices = new int[table.height() - 1];
            for (int i = 0; i < rowNumber; i++) {
                remainingIndices[i] = i;
            }
            for (int i = rowNumber + 1, height = table.height(); i < height; i++) {
                remainingIndices[i - 1] = i;
            }

            // remove used row
            newTable = newTable.rows(remainingIndices, BeltTools.getContext(this));

            return newTable;
        } else {
            throw new UserError(this, 207, (rowNumber + 1), PARAMETER_ROW_NUMBER, "the value must be between 1 and the number of available examples");
        }
    }


    /**
     * Integer columns are formatted with NumberTools.formatIntegerIfPossible, except infinities,
     * which go through Double.toString. Other numeric columns use Double.toString, so 2.5 becomes
     * "2.5" and 2.0 becomes "2.0". NaN becomes "?", matching the marker used for missing objects.
     */
    private String numericToString(double value, ColumnType<?> type) {
        if (type.id() == Column.TypeId.INTEGER_53_BIT) {
            if (Double.isInfinite(value)) {
                return Double.toString(value);
            }
            return NumberTools.formatIntegerIfPossible(value);
        } else {
            return Double.isNaN(value) ? "?" : Double.toString(value);
        }
    }
}
