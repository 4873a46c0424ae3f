/*
 * Generates Keras LocallyConnected1D or LocallyConnected2D call text and appends it to a list of
 * layer strings passed between operators. doWork selects one of four templates from the layer_type
 * parameter and the input connection, adding input_shape only when the input is unconnected and
 * this layer starts the list. Generator.replaceInScript fills the var_ tokens using the parameter
 * types that getParameterTypes builds from the LocallyConnected XML resource. The resulting list
 * goes to every output port of the extender.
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

public class LocallyConnected extends Operator {
	private static final Logger LOGGER = Logger.getLogger(LocallyConnected.class.getName());

	// Input and output port definition
	private InputPort input = getInputPorts().createPort("layers");
	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	/**
	 * Read by Generator.addAlgoParameterTypes. The layer_type values compared in doWork are
	 * expected to be among the parameters defined there.
	 */
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/LocallyConnectedLayer.xml";

	// python code of the selected layer
	private String pythonCode = "";

	/**
	 * The ports already exist when this body runs, because field initializers run right after
	 * super(description). The constructor only adds the LayerListIOObject precondition and starts
	 * the extender.
	 */
	public LocallyConnected(OperatorDescription description) throws UndefinedParameterError {
		super(description);

		// LayerListIOObject as precondition
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	/**
	 * Called both by the framework and by doWork, and rebuilt from the XML each time. After a
	 * JAXBException it returns an empty list, with only the stack trace printed.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		// parameter types are generated from the layer's XML definition :: refer to Generator.java
		List<ParameterType> layerParameters = new ArrayList<>();
		try {
			layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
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
		// Only two layer types are handled. For any other value pythonCode is left as it was,
		// either the previous run's text or its initial value.
		if (getParameterAsString("layer_type").equals("LocallyConnected1D")) {
			// Unlike the Conv templates, both variants here use the shared var_strides and
			// var_activation tokens rather than per-dimension names. Only the kernel size token
			// differs between 1D and 2D.
			if (input.isConnected()) {
				pythonCode = "LocallyConnected1D(var_filters, var_kernel_size_1d, strides=var_strides, "
						+ "padding='var_padding', data_format=var_data_format, activation=var_activation, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				// Unconnected input: this layer is the first in a new list, so
				// input_shape=var_input_shape is inserted right after the kernel size.
				pythonCode = "LocallyConnected1D(var_filters, var_kernel_size_1d, "
						+ "input_shape=var_input_shape, strides=var_strides, padding='var_padding', "
						+ "data_format=var_data_format, activation=var_activation, use_bias=var_use_bias, "
						+ "kernel_initializer=var_kernel_initializer, bias_initializer=var_bias_initializer, "
						+ "kernel_regularizer=var_kernel_regularizer, bias_regularizer=var_bias_regularizer, "
						+ "activity_regularizer=var_activity_regularizer, kernel_constraint=var_kernel_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			}
		} else if (getParameterAsString("layer_type").equals("LocallyConnected2D")) {
			// Same connected/unconnected split as the 1D case, with var_kernel_size_2d as the only
			// token that changes.
			if (input.isConnected()) {
				pythonCode = "LocallyConnected2D(var_filters, var_kernel_size_2d, strides=var_strides, "
						+ "padding='var_padding', data_format=var_data_format, activation=var_activation, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "LocallyConnected2D(var_filters, var_kernel_size_2d, "
						+ "input_shape=var_input_shape, strides=var_strides, padding='var_padding', "
						+ "data_format=var_data_format, activation=var_activation, use_bias=var_use_bias, "
						+ "kernel_initializer=var_kernel_initializer, bias_initializer=var_bias_initializer, "
						+ "kernel_regularizer=var_kernel_regularizer, bias_regularizer=var_bias_regularizer, "
						+ "activity_regularizer=var_activity_regularizer, kernel_constraint=var_kernel_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			}
		}

		// Example: layer_type LocallyConnected1D with the port connected appends the filled
		// template without input_shape to the received list. That same list object is then
		// delivered.
		if (input.isConnected()) {
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			outputPortExtender.deliverToAll(layerList, true);

		} else {

			// creating a new LayerListIOObject and add a layer to it
			LayerListIOObject layerList = new LayerListIOObject();
			// With no upstream list, the filled text becomes the sole entry of a new
			// LayerListIOObject.
			String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);
		}

		// Runs after the list has been delivered on all extender ports.
		super.doWork();
	}
}
