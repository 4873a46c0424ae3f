/*
 * Runs an object-detection model over one image and reports the detections in two forms: a table
 * with one row per detection above the confidence threshold, and a copy of the input image
 * carrying at most max_boxes of those regions. The model is passed through unchanged so it can be
 * reused downstream. The seven column names and types are shared by the design-time metadata rule
 * and the run-time row writer, and their index order must match the writer.set calls 0 to 6.
 */
package com.solrevex.extension.image_processing.operators.modeling;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.extension.image_processing.ioobject.model.ImageIOModel;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.extension.image_processing.modeling.OpenCVObjectDetector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Detects k-highest objects within an image
 */
public class DetectObjectsOperator extends Operator {

    /**
     * At run time this must hold an OpenCVImageIOModel, because doWork casts it; any other
     * ImageIOModel subclass fails there with a ClassCastException.
     */
    InputPort modelInput = getInputPorts().createPort("mod", ImageIOModel.class);

    InputPort imageInput = getInputPorts().createPort("image", ImageIOObject.class);
    OutputPort imageOutput = getOutputPorts().createPort("image");
    OutputPort exaOutput = getOutputPorts().createPort("boxes");
    OutputPort modOutput = getOutputPorts().createPort("mod");


    public static final String PARAMETER_MAX_BOXES = "max_boxes";
    public static final String PARAMETER_CONFIDENCE_THRESHOLD = "confidence_threshold";
    public static final String PARMETER_BOUNDING_BOX_THICKNESS = "bounding_box_thickness";

    public static final String PARAMETER_MEAN_VALUE = "mean_value";
    public static final String PARAMETER_SCALE_VALUE = "scale";

    /**
     * Must stay the same length and order as columnTypes; index i of both lists describes column i
     * of the boxes table.
     */
    public static List<String> columnLabels = Arrays.asList("ClassId", "ClassName", "Confidence",
            "TopLeftPointX", "TopLeftPointY", "width", "height");

    public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL);


    public DetectObjectsOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(imageInput, imageOutput);
        getTransformer().addPassThroughRule(modelInput, modOutput);
        // Declares the boxes table schema at design time with zero rows, one column per label with
        // the type at the same index, so downstream operators see the columns before any detection
        // runs.
        getTransformer().addRule(() -> {

            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < columnLabels.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(columnTypes.get(i)));
                builder.add(columnLabels.get(i), columnInfoBuilder.build());
            }
            exaOutput.deliverMD(builder.build());
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ImageIOObject inputImage = imageInput.getData(ImageIOObject.class);
        ImageIOModel imageIOModel = modelInput.getData(ImageIOModel.class);

        modOutput.deliver(imageIOModel);
        // Scale and mean are read as doubles and handed to the detector together with the model;
        // how they change the pixels is decided inside OpenCVObjectDetector.
        List<RectangularRegion> results = OpenCVObjectDetector.detectObjects(
                inputImage,
                (OpenCVImageIOModel) imageIOModel,
                getParameterAsDouble(PARAMETER_SCALE_VALUE),
                getParameterAsDouble(PARAMETER_MEAN_VALUE)
        );
        // The Mat is cloned so the output image has its own pixel data and its own region list;
        // the regions below are added to this copy, not to the input image.
        ImageIOObject resultObject = new ImageIOObject(inputImage.getImageMatrix().clone());
        MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
        for (RectangularRegion subImage : results) {
            // Strict comparison: with the default threshold 0.1 a detection of exactly 0.1 is
            // dropped and one of 0.11 is kept.
            if (subImage.getConfidence() > getParameterAsDouble(PARAMETER_CONFIDENCE_THRESHOLD)) {
                // move opens a new row and must come before the set calls, which write into the
                // current row.
                writer.move();
                writer.set(0, subImage.getClassId());
                writer.set(1, subImage.getDescription());
                writer.set(2, subImage.getConfidence());
                writer.set(3, subImage.getRect().x);
                writer.set(4, subImage.getRect().y);
                writer.set(5, subImage.getRect().width);
                writer.set(6, subImage.getRect().height);
                resultObject.getRegions().add(subImage);
            }
        }
        // The table holds every detection above the threshold; the max_boxes limit below trims
        // only the regions attached to the image.
        exaOutput.deliver(new IOTable(writer.create()));
        // Uses the natural ordering of RectangularRegion, so which regions survive the cut below
        // depends on its compareTo.
        Collections.sort(resultObject.getRegions());
        int numberOfBoxesToRemain = this.getParameterAsInt(PARAMETER_MAX_BOXES);

        // Example with max_boxes 5: eight kept detections are cut to the first five after sorting,
        // while three stay three because 5 < 3 is false.
        if (numberOfBoxesToRemain < resultObject.getRegions().size()) {
            resultObject.setRegions(resultObject.getRegions().subList(0, numberOfBoxesToRemain));

        }
        imageOutput.deliver(resultObject);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The threshold ranges from 0 upward with default 0.1; max boxes starts at 1 with default
        // 5, so the cut always leaves at least one region when any detection passed.
        types.add(new ParameterTypeDouble(
                PARAMETER_CONFIDENCE_THRESHOLD,
                "Threshold",
                0,
                Double.MAX_VALUE, 0.1));
        types.add(new ParameterTypeInt(
                PARAMETER_MAX_BOXES,
                "Maximum Boxes to detect",
                1,
                Integer.MAX_VALUE,
                5));
        types.add(new ParameterTypeInt(
                PARMETER_BOUNDING_BOX_THICKNESS,
                "Bounding Box Thickness",
                1,
                Integer.MAX_VALUE,
                5));
        types.add(new ParameterTypeInt(
                PARAMETER_MEAN_VALUE,
                "mean value to substract",
                1,
                Integer.MAX_VALUE,
                120));
        types.add(new ParameterTypeDouble(
                PARAMETER_SCALE_VALUE,
                "All Pixel values are scaled with this value before application",
                0,
                Double.MAX_VALUE,
                0.00392));

        return types;
    }


}
