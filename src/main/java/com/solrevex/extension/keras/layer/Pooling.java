/*
 * Appends one Keras pooling layer, written as a Python call string, to a layer list. doWork maps
 * the layer_type parameter to one of ten templates for max, average and global pooling in one to
 * three dimensions. It passes that template, with the parameter types from the XML resource, to
 * Generator.replaceInScript. The returned string is added to the list on the input port when it is
 * connected, or to a new list otherwise, and that list is delivered to each port of the output
 * extender. No template here has input_shape, so both paths produce the same layer text.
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

/**
 * This operator allows to create pooling layers using the LayerListIOObject
 *
 */

public class Pooling extends Operator {

	private static final Logger LOGGER = Logger.getLogger(Pooling.class.getName());

	private InputPort input = getInputPorts().createPort("layers");

	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	//Get the layer parameters based on the xml values
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/PoolingLayer.xml";
	//Initialise the PythonCode variable
	private String pythonCode = "";

	public Pooling(OperatorDescription description) throws UndefinedParameterError {
		super(description);
		// Declares that a LayerListIOObject is expected on the port; doWork still runs when the
		// port is unconnected and then starts a fresh list.
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> layerParameters = new ArrayList<ParameterType>();
		try {
			// If the XML cannot be read, the stack trace is printed and an empty parameter list is
			// returned, which is then also what doWork passes to replaceInScript.
			layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return layerParameters;
	}

	@Override
	public void doWork() throws OperatorException {
		//Generating all the Variables to be replaced
		if (getParameterAsString("layer_type").equals("MaxPooling1D")){
			pythonCode = "MaxPooling1D(pool_size=var_pool_size_1d, strides=var_strides_1d, padding='var_padding')";
		}
		else if(getParameterAsString("layer_type").equals("MaxPooling2D")){
			pythonCode = "MaxPooling2D(pool_size=var_pool_size_2d, strides=var_strides_2d, padding='var_padding', data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("MaxPooling3D")){
			pythonCode = "MaxPooling3D(pool_size=var_pool_size_3d, strides=var_strides_3d, padding='var_padding', data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("AveragePooling1D")){
			// The average templates mirror the max templates token for token; only the Keras class
			// name differs.
			pythonCode = "AveragePooling1D(pool_size=var_pool_size_1d, strides=var_strides_1d, padding='var_padding')";
		}
		else if(getParameterAsString("layer_type").equals("AveragePooling2D")){
			pythonCode = "AveragePooling2D(pool_size=var_pool_size_2d, strides=var_strides_2d, padding='var_padding', data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("AveragePooling3D")){
			pythonCode = "AveragePooling3D(pool_size=var_pool_size_3d, strides=var_strides_3d, padding='var_padding', data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("GlobalMaxPooling1D")){
			// The global 1D templates contain no var_ tokens at all, and the global 2D ones take
			// only data_format, so most pooling parameters go unused for those types.
			pythonCode = "GlobalMaxPooling1D()";
		}
		else if(getParameterAsString("layer_type").equals("GlobalAveragePooling1D")){
			pythonCode = "GlobalAveragePooling1D()";
		}
		else if(getParameterAsString("layer_type").equals("GlobalMaxPooling2D")){
			pythonCode = "GlobalMaxPooling2D(data_format=var_data_format)";
		}
		else if(getParameterAsString("layer_type").equals("GlobalAveragePooling2D")){
			pythonCode = "GlobalAveragePooling2D(data_format=var_data_format)";
		}

		//Check if input is connected, append the layer below to the input layer list
		if (input.isConnected()){
			// This layer's string is added to the list received from upstream, and that same list
			// is passed on.
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			outputPortExtender.deliverToAll(layerList, true);
		}
		else{
			// With no upstream list, a new one is started holding only this layer.
			LayerListIOObject layerList = new LayerListIOObject();
			String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);
		}
		// The base doWork runs only after delivery.
		super.doWork();
	}
}
