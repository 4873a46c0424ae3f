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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

/**
 * Appends a single Keras Embedding layer to a LayerListIOObject. There is no layer_type choice, so
 * the template is fixed.
 */
public class Embedding extends Operator {
	private static final Logger LOGGER = Logger.getLogger(Embedding.class.getName());
	
	// Input and output port definition
	private InputPort input = getInputPorts().createPort("layers");
	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	// parameter definitions of the layer
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/EmbeddingLayer.xml";

	// python code of the layer
	private String pythonCode = "Embedding(var_input_dim, var_output_dim, embeddings_initializer=var_embeddings_initializer, "
			+ "embeddings_regularizer=var_embeddings_regularizer, embeddings_constraint=var_embeddings_constraint, "
			+ "mask_zero=var_mask_zero, input_length=var_input_length)";

	public Embedding(OperatorDescription description) {
		super(description);

		// LayerListIOObject as precondition
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		
		// parameter types are generated from the layer's XML definition :: refer to Generator.java
		List<ParameterType> layerParameters = new ArrayList<>();
		try {
			// On a JAXBException only the trace is printed and no parameters are returned.
			layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return layerParameters;
	}

	/***
	 * Logic of the operator
	 * - can change according to the layer 
	 * Follows python syntax - Keras implementation
	 */
	@Override
	public void doWork() throws OperatorException {
		// The same template is used whether or not the input is connected. The Embedding template
		// never contains input_shape; its input size comes from var_input_dim and
		// var_input_length.
		if (input.isConnected()) {
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			outputPortExtender.deliverToAll(layerList, true);

		} else {
			// creating a new LayerListIOObject and add a layer to it
			LayerListIOObject layerList = new LayerListIOObject();
			// A fresh list holds just this Embedding layer.
			String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);
		}
		super.doWork();
	}
}
