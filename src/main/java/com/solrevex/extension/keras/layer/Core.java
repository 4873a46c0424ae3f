/*
 * Turns a core Keras layer choice (Dense, Activation, Dropout and similar) into Python call text
 * and adds it to a list of layer strings passed between operators. doWork picks a template from
 * the layer_type parameter and from whether the layers input is connected, with input_shape added
 * only when this layer starts a new list. Generator.replaceInScript fills the template's var_
 * tokens using the parameter types that getParameterTypes builds from the CoreLayer XML resource.
 * A NullPointerException while filling is rethrown as an OperatorException that carries the
 * template text.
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

public class Core extends Operator {
	private static final Logger LOGGER = Logger.getLogger(Core.class.getName());

	// Input and output port definition
	private InputPort input = getInputPorts().createPort("layers");
	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	/**
	 * Resource that Generator.addAlgoParameterTypes reads to produce this operator's parameter
	 * types, including the layer_type parameter read in doWork.
	 */
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/CoreLayer.xml";

	// python code of the selected layer
	private String pythonCode = "";

	public Core(OperatorDescription description) throws UndefinedParameterError {
		super(description);

		// LayerListIOObject as precondition
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	/**
	 * Rebuilt on each call. A JAXBException is only printed, so callers, including doWork through
	 * replaceInScript, then get an empty list.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		// parameter types are generated from the layer's XML definition :: refer to
		// Generator.java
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

		// assign the python codes according to the selected layer
		if (getParameterAsString("layer_type").equals("Dense")) {
			// Connected input means earlier layers already exist, so the template omits
			// input_shape. The unconnected branch adds input_shape=var_input_shape because this
			// layer opens a new list.
			if (input.isConnected()) {
				pythonCode = "Dense(var_no_units, activation=var_activation_function, use_bias=var_use_bias, "
						+ "kernel_initializer=var_kernel_initializer, bias_initializer=var_bias_initializer, "
						+ "kernel_regularizer=var_kernel_regularizer, bias_regularizer=var_bias_regularizer, "
						+ "activity_regularizer=var_activity_regularizer, kernel_constraint=var_kernel_constraint, "
						+ "bias_constraint=var_bias_constraint)";
			} else if (!input.isConnected()) {
				pythonCode = "Dense(var_no_units, input_shape=var_input_shape, activation=var_activation_function, "
						+ "use_bias=var_use_bias, kernel_initializer=var_kernel_initializer, "
						+ "bias_initializer=var_bias_initializer, kernel_regularizer=var_kernel_regularizer, "
						+ "bias_regularizer=var_bias_regularizer, activity_regularizer=var_activity_regularizer, "
						+ "kernel_constraint=var_kernel_constraint, bias_constraint=var_bias_constraint)";
			}
		} else if (getParameterAsString("layer_type").equals("Activation")) {
			if (input.isConnected()) {
				pythonCode = "Activation(var_activation_function)";
			} else if (!input.isConnected()) {
				pythonCode = "Activation(var_activation_function, input_shape=var_input_shape)";
			}
		} else if (getParameterAsString("layer_type").equals("Dropout")) {
			// Dropout has one template for both cases, so it never receives an input_shape token,
			// even when it starts a new list.
			pythonCode = "Dropout(var_rate, noise_shape=var_noise_shape, seed=var_seed)";
		} else if (getParameterAsString("layer_type").equals("Flatten")) {
			if (input.isConnected()) {
				pythonCode = "Flatten()";
			} else if (!input.isConnected()) {
				pythonCode = "Flatten(input_shape=var_input_shape)";
			}
		} else if (getParameterAsString("layer_type").equals("Reshape")) {
			if (input.isConnected()) {
				pythonCode = "Reshape(var_target_shape)";
			} else if (!input.isConnected()) {
				pythonCode = "Reshape(var_target_shape, input_shape=var_input_shape)";
			}
		} else if (getParameterAsString("layer_type").equals("Permute")) {
			if (input.isConnected()) {
				pythonCode = "Permute(var_dims)";
			} else if (!input.isConnected()) {
				pythonCode = "Permute(var_dims, input_shape=var_input_shape)";
			}
		} else if (getParameterAsString("layer_type").equals("RepeatVector")) {
			// RepeatVector, like Dropout, uses a single template regardless of the input
			// connection.
			pythonCode = "RepeatVector(var_n)";
		} else if (getParameterAsString("layer_type").equals("Lambda")) {
			if (input.isConnected()) {
				// Lambda keeps output_shape, mask and arguments in both variants; only input_shape
				// depends on the connection.
				pythonCode = "Lambda(var_function, output_shape=var_output_shape, mask=var_mask, " + "arguments=var_arguments)";
			} else if (!input.isConnected()) {
				pythonCode = "Lambda(var_function, input_shape=var_input_shape, output_shape=var_output_shape, "
						+ "mask=var_mask, arguments=var_arguments)";
			}
		} else if (getParameterAsString("layer_type").equals("ActivityRegularization")) {
			if (input.isConnected()) {
				pythonCode = "ActivityRegularization(l1=var_l1, l2=var_l2)";
			} else if (!input.isConnected()) {
				pythonCode = "ActivityRegularization(input_shape=var_input_shape, l1=var_l1, l2=var_l2)";
			}
		} else if (getParameterAsString("layer_type").equals("Masking")) {
			if (input.isConnected()) {
				pythonCode = "Masking(mask_value=var_mask_value)";
			} else if (!input.isConnected()) {
				pythonCode = "Masking(input_shape=var_input_shape, mask_value=var_mask_value)";
			}
		}

		// If no branch above matched, pythonCode still holds the text from this instance's
		// previous run, or its initial value.
		if (input.isConnected()) {
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);
			// A NullPointerException from filling the template is turned into an OperatorException
			// whose message shows the unfilled template, so the failure reaches the caller as an
			// operator error.
			try {
				layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			} catch (NullPointerException e) {
				// Example: layer_type Flatten with the port connected gives the message "Could not
				// fill in the layer template: Flatten()".
				throw new OperatorException("Could not fill in the layer template: " + pythonCode, e);
			}
			// The list from the input, now holding one more layer, is sent to every extender port.
			outputPortExtender.deliverToAll(layerList, true);

		} else {
			// With no input a fresh list holds only this layer, with the same handling of a
			// NullPointerException.
			LayerListIOObject layerList = new LayerListIOObject();
			try {
				layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			} catch (NullPointerException e) {
				throw new OperatorException("Could not fill in the layer template: " + pythonCode, e);
			}
			outputPortExtender.deliverToAll(layerList, true);
		}
		// The superclass work runs after delivery, in both branches.
		super.doWork();
	}
}
