/*
 * Splits an image into one table per channel and returns the unchanged image on a second port.
 * Each table is built by ImageUtility.matToTable and annotated with its 1-based channel number. A
 * multi-channel image yields a collection of tables, while a single-channel image yields the bare
 * table.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.belt.BeltTools;

/**
 * Converts the image into a table.
 * Each channel is converted into its own table, annotated with the channel it represents.
 * If the image has more than one channel the resulting tables are wrapped in a collection.
 */
public class ImageToTable extends Operator {

    InputPort imgInput = getInputPorts().createPort("img", ImageIOObject.class);
    OutputPort exaOutput = getOutputPorts().createPort("exa");
    OutputPort oriOutput = getOutputPorts().createPort("ori");

    public ImageToTable(OperatorDescription description) {
        super(description);

        // The untouched input image is forwarded on "ori", so its metadata passes straight
        // through.
        getTransformer().addPassThroughRule(imgInput, oriOutput);
        getTransformer().addGenerationRule(exaOutput, IOTable.class);
    }

    @Override
    public void doWork() throws UserError {
        ImageIOObject image = imgInput.getData(ImageIOObject.class);

        IOObjectCollection ioObjectCollection = new IOObjectCollection();

        int channels = image.getImageMatrix().channels();

        // Each pass converts one channel. For example, a three-channel image gives three tables
        // annotated "1", "2" and "3".
        for(int channel = 0; channel < channels; channel++) {
            final Table t = ImageUtility.matToTable(image.getImageMatrix(), channel, BeltTools.getContext(this));
            IOTable ioTable = new IOTable(t);
            // The annotation is 1-based, while the channel index given to matToTable is 0-based.
            ioTable.getAnnotations().put("Channel", String.valueOf(channel+1));

            ioObjectCollection.add(ioTable);
        }

        // The original is delivered before the tables, whatever the channel count.
        oriOutput.deliver(image);

        // Only images with more than one channel produce a collection. With exactly one channel,
        // the single table is taken out of the collection and delivered alone.
        if(channels>1) {
            exaOutput.deliver(ioObjectCollection);
        }
        else {
            exaOutput.deliver(ioObjectCollection.getElement(0, false));
        }

    }
}
