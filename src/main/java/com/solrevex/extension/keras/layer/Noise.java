/*
 * Builds one Keras noise layer as a Python call string and appends it to a layer list that is
 * passed along the chain. doWork first picks a GaussianDropout or GaussianNoise template from the
 * layer_type parameter. It adds an input_shape argument only when no list arrives on the input
 * port. It then hands that template, with the parameter types read from the XML resource, to
 * Generator.replaceInScript, and adds the returned string to the incoming list or to a new one.
 * The resulting list goes to each port of the output extender.
 */
package com.solrevex.extension.keras.layer;

import com.solrevex.extension.keras.ioobject.LayerListIOObject;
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
 * This operator allows to create Noise layers of type GaussianDropout and
 * GaussianNoise using the LayerListIOObject
 *
 */
public class Noise extends Operator {

	private static final Logger LOGGER = Logger.getLogger(Noise.class.getName());

	private InputPort input = getInputPorts().createPort("layers");

	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	//Input the parameters specific for Noise layer
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/NoiseLayer.xml";
	//Initializing the PythonCode variable
	private String pythonCode = "";

	public Noise(OperatorDescription description) throws UndefinedParameterError {
		super(description);
		// The precondition expects a LayerListIOObject on the port, yet doWork also runs with the
		// port unconnected, which is how the first layer of a network is made here.
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> layerParameters = new ArrayList<ParameterType>();
		try {
			// On a JAXBException the stack trace is printed and the empty list is returned, so the
			// operator then has no layer parameters.
			layerParameters = com.solrevex.extension.keras.operator.Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return layerParameters;
	}

	@Override
	public void doWork() throws OperatorException {
		//Generating all the Varibles to be replaced
		if (getParameterAsString("layer_type").equals("GaussianDropout")){
			if (input.isConnected()) {
				pythonCode = "GaussianDropout(var_rate)";
			}
			else {
				pythonCode = "GaussianDropout(var_rate, input_shape=var_input_shape)";
			}
		}
		else if(getParameterAsString("layer_type").equals("GaussianNoise")){
			if (input.isConnected()) {
				pythonCode = "GaussianNoise(var_stddev)";
			}
			else {
				pythonCode = "GaussianNoise(var_stddev, input_shape=var_input_shape)";
			}
		}

		//Check if input is connected, append the layer below to the input layer list
		if (input.isConnected()){
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			layerList.addLayer(com.solrevex.extension.keras.operator.Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			outputPortExtender.deliverToAll(layerList, true);
		}
		else{
			// With no upstream list, a new list is started that holds only this layer.
			LayerListIOObject layerList = new LayerListIOObject();
			String code = com.solrevex.extension.keras.operator.Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);
		}
		// The base doWork runs only after the list has been delivered.
		super.doWork();
	}
}
