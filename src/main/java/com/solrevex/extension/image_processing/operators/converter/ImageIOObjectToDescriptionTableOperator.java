/*
 * Describes an image as a table. The image goes out unchanged on "ori". A description table is
 * built by ImageUtility.imageIOObjectToDescriptionTable and goes out on "exa". The constructor's
 * metadata rule declares that table's columns from ImageUtility's parallel name and type lists.
 * When macros are enabled, setMacros reads the first row and stores columns 1 to 5 in process
 * macros. The macro names come from five string parameters, whose defaults are those same column
 * names, so the column order and the parameter order must stay aligned.
 */
package com.solrevex.extension.image_processing.operators.converter;

import com.solrevex.MacroHandler;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.List;

public class ImageIOObjectToDescriptionTableOperator extends Operator {
    // Input
    public InputPort imageInput = getInputPorts().createPort("image", ImageIOObject.class);

    // Outputs
    public OutputPort exaOutput = getOutputPorts().createPort("exa");

    public OutputPort oriOutput = getOutputPorts().createPort("ori");

    /**
     * Parameters to set macros
     */
    public final static String PARAMETER_DEFINE_MACROS = "enable_macros";

    /**
     * These five names map, in order, to table columns 1 to 5 in setMacros; column 0 is never
     * stored.
     */
    public final static String PARAMETER_TYPE_NAME = "macro_for_type";

    public final static String PARAMETER_WIDTH_NAME = "macro_for_width";

    public final static String PARAMETER_HEIGHT_NAME = "macro_for_height";

    public final static String PARAMETER_CHANNEL_NAME = "macro_for_channels";

    public final static String PARAMETER_SUBIMAGES_NAME = "macro_for_sub_images";

    /**
     * Create a new instance of the operator
     *
     * @param description
     */
    public ImageIOObjectToDescriptionTableOperator(OperatorDescription description) {
        super(description);

        // One input -> one and same output
        getTransformer().addPassThroughRule(imageInput, oriOutput);
        // Column i takes its name and type from index i of the two lists. The loop runs over the
        // names, so the type list must have at least as many entries.
        getTransformer().addRule(() -> {
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);

            for (int i = 0; i < ImageUtility.imageDescriptionColumnNames.size(); ++i) {

                ColumnInfoBuilder columnInfoBuilder =
                        new ColumnInfoBuilder(ColumnType.forId(ImageUtility.imageDescriptionColumnTypes.get(i)));


                builder.add(ImageUtility.imageDescriptionColumnNames.get(i), columnInfoBuilder.build());
            }

            exaOutput.deliverMD(builder.build());
        });
    }

    @Override
    public void doWork() throws UserError {
        // Read input image
        ImageIOObject inputImage = imageInput.getData(ImageIOObject.class);

        // The image goes out before the table is built, so "ori" is delivered even if building the
        // table fails.
        oriOutput.deliver(inputImage);

        IOTable resultTable = ImageUtility.imageIOObjectToDescriptionTable(inputImage);

        // Deliver it
        exaOutput.deliver(resultTable);

        // Macros are set after "exa" is delivered and only when the flag is on.
        if (this.getParameterAsBoolean(PARAMETER_DEFINE_MACROS)) {
            setMacros(resultTable);
        }
    }

    /**
     * Set all the macros using the result table of the description table.
     *
     * @param resultTable
     * @throws UndefinedParameterError
     */
    public void setMacros(IOTable resultTable) throws UndefinedParameterError {
        // The reader begins positioned before the first row, so only that first row is read below.
        MixedRowReader reader = Readers.mixedRowReader(resultTable.getTable());

        // Need to do this due to internal functioning of reader
        reader.move();

        // Get the macro handler
        MacroHandler macroHandler = getProcess().getMacroHandler();

        // Set macros using the description filter table
        macroHandler.addMacro(getParameterAsString(PARAMETER_TYPE_NAME), (String) reader.getObject(1));
        // Numeric cells are turned into text by String.valueOf on a double, so a width of 640
        // becomes the macro value "640.0".
        macroHandler.addMacro(getParameterAsString(PARAMETER_WIDTH_NAME), String.valueOf(reader.getNumeric(2)));
        macroHandler.addMacro(getParameterAsString(PARAMETER_HEIGHT_NAME), String.valueOf(reader.getNumeric(3)));
        macroHandler.addMacro(getParameterAsString(PARAMETER_CHANNEL_NAME), String.valueOf(reader.getNumeric(4)));
        macroHandler.addMacro(getParameterAsString(PARAMETER_SUBIMAGES_NAME), String.valueOf(reader.getNumeric(5)));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType activate = new ParameterTypeBoolean(PARAMETER_DEFINE_MACROS,
                "If set to true the results are also stored in macros",
                true,
                false);
        types.add(activate);

        // Starts at 1 because column 0 gets no macro, so each parameter's default name is the
        // column that setMacros reads for it.
        int i = 1;
        for (String s : new String[]{PARAMETER_TYPE_NAME, PARAMETER_WIDTH_NAME, PARAMETER_HEIGHT_NAME, PARAMETER_CHANNEL_NAME, PARAMETER_SUBIMAGES_NAME}) {
            // The default value is the column name, so with defaults each macro is named after the
            // column it holds.
            ParameterType t = new ParameterTypeString(s, s, ImageUtility.imageDescriptionColumnNames.get(i), false);
            // Only show this parameters when set to true
            t.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_MACROS, true, true));
            types.add(t);
            ++i;
        }
        return types;
    }
}
