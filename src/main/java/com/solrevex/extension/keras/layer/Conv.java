/*
 * Builds one Keras convolution-family layer call as Python text and appends it to a list of layer
 * strings that is passed from operator to operator. doWork chooses a template from the layer_type
 * parameter and from whether the layers input is connected. It then has Generator.replaceInScript
 * fill the var_ tokens, using the parameter types that getParameterTypes loads from the ConvLayer
 * XML resource. The filled text is added to the incoming list, or to a new list when nothing is
 * connected, and that list is delivered on every output port.
 */
package com.solrevex.extension.keras.layer;

import com.solrevex.extension.keras.ioobject.LayerListIOObject;
import com.solrevex.extension.keras.operator.Generator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

public class Conv extends Operator {
	private static final Logger LOGGER = Logger.getLogger(Conv.class.getName());

	// Input and output port definition
	private InputPort input = getInputPorts().createPort("layers");
	/**
	 * Outputs come from an extender rather than a single port, so the one list built in doWork can
	 * be handed to several downstream operators through deliverToAll.
	 */
	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	/**
	 * Classpath resource handed to Generator.addAlgoParameterTypes; the layer_type parameter that
	 * doWork reads is expected to be defined there together with the values its branches compare
	 * against.
	 */
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/ConvLayer.xml";

	// python code of the selected layer
	private String pythonCode = "";

	/**
	 * Field initializers have already created both ports by the time these lines run, because Java
	 * runs them right after super(description). The precondition then attaches the expected
	 * LayerListIOObject metadata to the input.
	 */
	public Conv(OperatorDescription description) throws UndefinedParameterError {
		super(description);

		// LayerListIOObject as precondition
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	/**
	 * Rebuilds the list from PARAMETERS_XML_PATH on every call. doWork calls it a second time to
	 * hand the same types to replaceInScript.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		// parameter types are generated from the layer's XML definition :: refer to
		// Generator.java
		List<ParameterType> layerParameters = new ArrayList<>();
		try {
			layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			// On a JAXBException only the stack trace is printed, and the empty list created above
			// is returned instead of an exception being thrown.
			e.printStackTrace();
		}
		return layerParameters;
	}

	/***
	 * Logic of the operator - can change according to the layer Follows python
	 * syntax - Keras implementation
	 */
	@Override
	public void doWork() throws OperatorException {
		
		// Each branch only assigns a template string. The var_ tokens in it are left for
		// Generator.replaceInScript, which receives this operator and its parameter types after
		// the chain.
		if(getParameterAsString("layer_type").equals("Conv1D"))  
		{
			// With a connected input the new layer is appended after the layers already in the
			// list, so this template leaves out input_shape. The else branch runs when the port is
			// unconnected, the layer starts a new list, and its template adds
			// input_shape=var_input_shape.
			if (input.isConnected()) {
				// var_padding is the only token wrapped in quotes inside the template, unlike the
				// other keyword values.
				pythonCode = "Conv1D(var_filters, var_kernel_size_1d, strides=var_strides_1d, padding='var_padding', "
						+ "dilation_rate=var_dilation_rate_1d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "Conv1D(var_filters, var_kernel_size_1d, input_shape=var_input_shape, "
						+ "strides=var_strides_1d, padding='var_padding', "
						+ "dilation_rate=var_dilation_rate_1d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			}
		}
		else if(getParameterAsString("layer_type").equals("Conv2D"))
		{
			// Same connected/unconnected split as Conv1D, but with the _2d kernel, stride and
			// dilation tokens and an added data_format token.
			if (input.isConnected()) {
				pythonCode = "Conv2D(var_filters, var_kernel_size_2d, strides=var_strides_2d, padding='var_padding', "
						+ "data_format=var_data_format, dilation_rate=var_dilation_rate_2d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "Conv2D(var_filters, var_kernel_size_2d, input_shape=var_input_shape, "
						+ "strides=var_strides_2d, padding='var_padding', "
						+ "data_format=var_data_format, dilation_rate=var_dilation_rate_2d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			}
		}
		else if(getParameterAsString("layer_type").equals("SeparableConv2D"))   
		{
			// SeparableConv2D swaps the kernel_* tokens for separate depthwise and pointwise
			// initializer, regularizer and constraint tokens. It also adds depth_multiplier and
			// has no dilation_rate.
			if (input.isConnected()) {
				pythonCode ="SeparableConv2D(var_filters, var_kernel_size_2d, strides=var_strides_2d, padding='var_padding', "
						+ "data_format=var_data_format, depth_multiplier=var_depth_multiplier, activation=var_activation_function, "
						+ "use_bias=var_use_bias, depthwise_initializer=var_depthwise_initializer, pointwise_initializer=var_pointwise_initializer, "
						+ "bias_initializer=var_bias_initializer, depthwise_regularizer=var_depthwise_regularizer, pointwise_regularizer=var_pointwise_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "depthwise_constraint=var_depthwise_constraint, pointwise_constraint=var_pointwise_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode ="SeparableConv2D(var_filters, var_kernel_size_2d, input_shape=var_input_shape, strides=var_strides_2d, padding='var_padding', "
						+ "data_format=var_data_format, depth_multiplier=var_depth_multiplier, activation=var_activation_function, "
						+ "use_bias=var_use_bias, depthwise_initializer=var_depthwise_initializer, pointwise_initializer=var_pointwise_initializer, "
						+ "bias_initializer=var_bias_initializer, depthwise_regularizer=var_depthwise_regularizer, pointwise_regularizer=var_pointwise_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "depthwise_constraint=var_depthwise_constraint, pointwise_constraint=var_pointwise_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			}
		}
		else if(getParameterAsString("layer_type").equals("Conv2DTranspose"))  
		{
			// Conv2DTranspose keeps the kernel and bias tokens of Conv2D but has no dilation_rate
			// token.
			if (input.isConnected()) {
				pythonCode = "Conv2DTranspose(var_filters, var_kernel_size_2d, strides=var_strides_2d, "
						+ "padding='var_padding', data_format=var_data_format, "
						+ "activation=var_activation_function, use_bias=var_use_bias, "
						+ "kernel_initializer=var_kernel_initializer, bias_initializer=var_bias_initializer, "
						+ "kernel_regularizer=var_kernel_regularizer, bias_regularizer=var_bias_regularizer, "
						+ "activity_regularizer=var_activity_regularizer, kernel_constraint=var_kernel_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "Conv2DTranspose(var_filters, var_kernel_size_2d, input_shape=var_input_shape, strides=var_strides_2d, padding='var_padding', "
						+ "data_format=var_data_format, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			}
		}
		else if(getParameterAsString("layer_type").equals("Conv3D"))  
		{
			// Conv3D takes its strides and dilation_rate from the _3d tokens and otherwise mirrors
			// Conv2D.
			if (input.isConnected()) {
				pythonCode = "Conv3D(var_filters, var_kernel_size_2d, strides=var_strides_3d, padding='var_padding', "
						+ "data_format=var_data_format, dilation_rate=var_dilation_rate_3d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "Conv3D(var_filters, var_kernel_size_2d, input_shape=var_input_shape, "
						+ "strides=var_strides_3d, padding='var_padding', "
						+ "data_format=var_data_format, dilation_rate=var_dilation_rate_3d, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			}
		}
		else if(getParameterAsString("layer_type").equals("Cropping1D"))  
		{
			// The Cropping, UpSampling and ZeroPadding templates have no input_shape variant. With
			// an unconnected input, the new list therefore starts with a layer that carries no
			// input_shape.
			pythonCode = "Cropping1D(cropping=var_cropping_1d)";
		}
		else if(getParameterAsString("layer_type").equals("Cropping2D"))   
		{
			pythonCode = "Cropping2D(cropping=var_cropping_2d, data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("Cropping3D"))  
		{
			pythonCode = "Cropping3D(cropping=var_cropping_3d, data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("UpSampling1D")) 
		{
			pythonCode = "UpSampling1D(size=var_size_1d)";
		}
		else if(getParameterAsString("layer_type").equals("UpSampling2D"))  
		{
			pythonCode ="UpSampling2D(size=var_size_2d, data_format=var_data_format)";
		}
		// A second if-chain starts here and tests the remaining types. Because layer_type holds a
		// single value, at most one branch across both chains assigns pythonCode. If none matches,
		// pythonCode keeps the text set by this instance's previous run, or its initial value.
		if(getParameterAsString("layer_type").equals("UpSampling3D"))  
		{
			pythonCode ="UpSampling3D(size=var_size_3d, data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("ZeroPadding1D"))  
		{
			// ZeroPadding picks its padding token by dimension (_1d, _2d, _3d); only the 2D and 3D
			// variants add data_format.
			pythonCode ="ZeroPadding1D(padding=var_padding_1d)";
		}
		else if(getParameterAsString("layer_type").equals("ZeroPadding2D")) 
		{
			pythonCode ="ZeroPadding2D(padding=var_padding_2d, data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("ZeroPadding3D"))  
		{
			pythonCode ="ZeroPadding3D(padding=var_padding_3d, data_format=var_data_format)";
		}
		
		// Example: layer_type Conv2D with the port connected selects the template without
		// input_shape. Its filled text is appended to the received list, and that same list object
		// is delivered.
		if (input.isConnected()) {
			// Requests the data as a LayerListIOObject, the same type the constructor's
			// precondition declares for this port.
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			// The list that received the new layer goes to every port of the extender.
			outputPortExtender.deliverToAll(layerList, true);

		} else {
			// creating a new LayerListIOObject and add a layer to it
			LayerListIOObject layerList = new LayerListIOObject();
			// With no input, the filled text becomes the only entry of a freshly created list,
			// which is then delivered the same way as in the connected case.
			String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);

		}
		// The superclass work runs only after the outputs have been delivered.
		super.doWork();
	}

}
