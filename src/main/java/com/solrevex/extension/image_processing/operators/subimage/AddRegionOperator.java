/*
 * Takes one image and forwards it unchanged on the ori port when that port is connected. It sends
 * a clone that carries one extra circular or rectangular region on the img port. The shape
 * parameter picks which geometry parameters are read, while the class id, confidence, description,
 * color and thickness apply to either shape. getParameterTypes declares all of these and hides the
 * geometry fields that do not belong to the chosen shape.
 */
package com.solrevex.extension.image_processing.operators.subimage;

import com.solrevex.extension.image_processing.ioobject.image.CircularRegion;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.extension.image_processing.ioobject.image.Region;
import com.solrevex.extension.image_processing.operators.util.ColorHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

/**
 * A {@linkplain Operator} to draw a circle or rectangle on the given image.
 */
public class AddRegionOperator extends Operator {

	public static final String PARAMETER_SHAPE_TYPE = "shape";
	public static final String RECTANGLE = "rectangle";
	public static final String CIRCLE = "circle";
	/**
	 * Values offered by the shape parameter. doWork compares against these exact strings, so a new
	 * shape needs both an entry here and a branch there.
	 */
	public static final String[] PARAMETER_SHAPE_OPTION = { RECTANGLE, CIRCLE };
	public static final String PARAMETER_LINE_COLOR = "line_color";
	public static final String PARAMETER_LINE_THICKNESS = "line_thickness";
	/**
	 * Color names come from ColorHelper's map keys when the class loads. Their order is the
	 * HashMap iteration order, which is not specified, so the choices may not appear in
	 * ColorHelper's declaration order.
	 */
	public static final String[] PARAMETER_COLOR_OPTIONS = ColorHelper.getColorMap().keySet()
			.toArray(new String[0]);

	public static final String PARAMETER_TOP_LEFT_X = "top_left_x";
	public static final String PARAMETER_TOP_LEFT_Y = "top_left_y";
	public static final String PARAMETER_WIDTH = "width";
	public static final String PARAMETER_HEIGHT = "height";

	public static final String PARAMETER_RADIUS = "radius";
	public static final String PARAMETER_CENTER_Y = "center_y";
	public static final String PARAMETER_CENTER_X = "center_x";
	public static final String PARAMETER_CLASSID = "class_id";
	public static final String PARAMETER_DESCRIPTION = "description";
	public static final String PARAMETER_CONFIDENCE = "confidence";

	public InputPort imgInput = getInputPorts().createPort("img", ImageIOObject.class);
	public OutputPort imgOutput = getOutputPorts().createPort("img");
	public OutputPort oriOutput = getOutputPorts().createPort("ori");

	public AddRegionOperator(OperatorDescription description) {
		super(description);

		// Both outputs declare the input's metadata, since each carries either the input image or
		// a clone of it.
		getTransformer().addPassThroughRule(imgInput, oriOutput);
		getTransformer().addPassThroughRule(imgInput, imgOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ImageIOObject imageIOObject = imgInput.getData(ImageIOObject.class);

		// The input is delivered before cloning, and the new region is added to the clone rather
		// than to the object sent on ori.
		if (oriOutput.isConnected()) {
			oriOutput.deliver(imageIOObject);
		}
		ImageIOObject outputImage = imageIOObject.clone(true);
		Region region;
		if (getParameterAsString(PARAMETER_SHAPE_TYPE).equals(RECTANGLE)) {
			// The corner coordinates are declared as integer parameters but read as doubles to
			// build an OpenCV Point.
			double topLeftX = getParameterAsDouble(PARAMETER_TOP_LEFT_X);
			double topLeftY = getParameterAsDouble(PARAMETER_TOP_LEFT_Y);

			Point topLeft = new Point(topLeftX, topLeftY);

			int width = getParameterAsInt(PARAMETER_WIDTH);
			int height = getParameterAsInt(PARAMETER_HEIGHT);

			// Rect is built from two corners. With the defaults, top-left (10,10) and width and
			// height 10 give a far corner of (20,20), so the result is a 10 by 10 rectangle at
			// (10,10).
			Rect rectangle = new Rect(topLeft, new Point(topLeft.x + width, topLeft.y + height));

			region = new RectangularRegion(rectangle);

			outputImage.getRegions().add(region);
		} else if (getParameterAsString(PARAMETER_SHAPE_TYPE).equals(CIRCLE)) {
			double centerX = getParameterAsDouble(PARAMETER_CENTER_X);
			double centerY = getParameterAsDouble(PARAMETER_CENTER_Y);

			int radius = getParameterAsInt(PARAMETER_RADIUS);

			// With the default parameters the circle is centered at (25,25) with radius 10.
			region = new CircularRegion(new Point(centerX, centerY), radius);
			outputImage.getRegions().add(region);
		} else {
			// Only reached if the shape parameter holds a value other than rectangle or circle.
			throw new OperatorException("Cannot find shape type: " + getParameterAsString(PARAMETER_SHAPE_TYPE));
		}
		// The shared attributes are set once here for either shape, on the same region object that
		// was passed to add above.
		region.setClassId(getParameterAsInt(PARAMETER_CLASSID));
		region.setConfidence(getParameterAsDouble(PARAMETER_CONFIDENCE));
		region.setDescription(getParameterAsString(PARAMETER_DESCRIPTION));
		

		// The chosen name is looked up in a freshly built color map, which has entries only for
		// the three names defined in ColorHelper.
		region.setColor(ColorHelper.getColorMap().get(getParameterAsString(PARAMETER_LINE_COLOR)));
		region.setLineThickness(getParameterAsInt(PARAMETER_LINE_THICKNESS));

		imgOutput.deliver(outputImage);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameters = super.getParameterTypes();

		ParameterTypeStringCategory type = new ParameterTypeStringCategory(PARAMETER_SHAPE_TYPE,
				"The shape you wish to draw on the image.", PARAMETER_SHAPE_OPTION, RECTANGLE);

		parameters.add(type);

		ParameterTypeInt leftx = new ParameterTypeInt(PARAMETER_TOP_LEFT_X, "The top left X coordinate of the rectangle.", 0,
				Integer.MAX_VALUE, 10);

		// The rectangle fields are shown only while the shape parameter equals rectangle. The
		// circle fields below use the same condition with circle.
		leftx.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { RECTANGLE }));
		parameters.add(leftx);

		ParameterTypeInt lefty = new ParameterTypeInt(PARAMETER_TOP_LEFT_Y, "The top left Y coordinate of the rectangle.", 0,
				Integer.MAX_VALUE, 10);

		lefty.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { RECTANGLE }));
		parameters.add(lefty);

		ParameterTypeInt width = new ParameterTypeInt(PARAMETER_WIDTH, "The width of the rectangle.", 0,
				Integer.MAX_VALUE, 10);

		width.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { RECTANGLE }));
		parameters.add(width);

		ParameterTypeInt height = new ParameterTypeInt(PARAMETER_HEIGHT, "The height of the rectangle.", 0,
				Integer.MAX_VALUE, 10);

		height.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { RECTANGLE }));
		parameters.add(height);

		ParameterTypeInt centerx = new ParameterTypeInt(PARAMETER_CENTER_X, "The X coordinate of the center of the circle.", 0,
				Integer.MAX_VALUE, 25);

		centerx.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { CIRCLE }));
		parameters.add(centerx);

		ParameterTypeInt centery = new ParameterTypeInt(PARAMETER_CENTER_Y, "The Y coordinate of the center of the circle.", 0,
				Integer.MAX_VALUE, 25);

		centery.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { CIRCLE }));
		parameters.add(centery);

		ParameterTypeInt radius = new ParameterTypeInt(PARAMETER_RADIUS, "The radius of the circle.", 0, Integer.MAX_VALUE, 10);

		radius.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_SHAPE_TYPE, true, new String[] { CIRCLE }));
		parameters.add(radius);
		
		// The class id uses its own key as its description text, and it ranges from 0 upward with
		// a default of 0.
		ParameterType classId = new ParameterTypeInt(PARAMETER_CLASSID, PARAMETER_CLASSID, 0, Integer.MAX_VALUE, 0);
		parameters.add(classId);
		
		ParameterType description = new ParameterTypeString(PARAMETER_DESCRIPTION, "description of the added region" , "");
		parameters.add(description);
		
		// Confidence is limited to 0 through 1 and defaults to 1.
		ParameterType confidence = new ParameterTypeDouble(PARAMETER_CONFIDENCE, "confidence of the added region" , 0, 1, 1, true);
		parameters.add(confidence);


		parameters.add(new ParameterTypeStringCategory(PARAMETER_LINE_COLOR, "The color of the shape",
				PARAMETER_COLOR_OPTIONS, ColorHelper.RED));
		// Thickness must be at least 1 and defaults to 1.
		parameters.add(new ParameterTypeInt(PARAMETER_LINE_THICKNESS, "Thickness of the line of the shape", 1, Integer.MAX_VALUE, 1));
		return parameters;
	}

}
