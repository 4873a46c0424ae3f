/*
 * Appends one Keras recurrent layer (SimpleRNN, GRU or LSTM), written as a Python call string, to
 * a layer list. doWork chooses the template by the layer_type parameter and by whether the input
 * port is connected. An unconnected port means the layer starts a network, so its template adds
 * input_shape=var_input_shape right after the unit count. The template goes, with the parameter
 * types read from the XML resource, to Generator.replaceInScript. The returned string is added to
 * the incoming list or to a new one, and the list is then delivered to each port of the output
 * extender.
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
 * This operator allows to create the recurrent layers of type SimpleRNN, GRU
 * (a type of RNN) and LSTM.
 * 
 */
public class Recurrent extends Operator {

	private static final Logger LOGGER = Logger.getLogger(Recurrent.class.getName());

	/**
	 * Created without a type; the constructor attaches the LayerListIOObject precondition.
	 */
	private InputPort input = getInputPorts().createPort("layers");

	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

	// Get the layer parameters based on the xml values
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/RecurrentLayer.xml";
	// Initialise the PythonCode variable
	private String pythonCode = "";

	public Recurrent(OperatorDescription description) throws UndefinedParameterError {
		super(description);
		// The precondition declares the expected LayerListIOObject, while doWork also handles the
		// port being unconnected.
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> layerParameters = new ArrayList<ParameterType>();
		try {
			// The XML is reread on each call, and doWork calls this again on every run. On a
			// JAXBException the stack trace is printed and an empty list comes back.
			layerParameters = com.solrevex.extension.keras.operator.Generator.addAlgoParameterTypes(this,
					PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return layerParameters;
	}

	@Override
	public void doWork() throws OperatorException {
		// Generating all the Varibles to be replaced
		if (getParameterAsString("layer_type").equals("SimpleRNN")) {
			if (input.isConnected()) {
				// SimpleRNN takes the unit count as its first positional argument and has no
				// recurrent_activation. The activation token is the only one inside single quotes;
				// the others are bare.
				pythonCode = "SimpleRNN(" +
						"var_no_units, " +
						"activation='var_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"kernel_regularizer=var_kernel_regularizer, " +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			} else {
				// Same as the connected template, with input_shape inserted as the second
				// argument; for example, a first layer starts "SimpleRNN(var_no_units,
				// input_shape=var_input_shape, activation='var_activation', ...".
				pythonCode = "SimpleRNN(" +
						"var_no_units, " +
						"input_shape=var_input_shape, " +
						"activation='var_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"kernel_regularizer=var_kernel_regularizer, " +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			}
		}

		else if (getParameterAsString("layer_type").equals("GRU")) {
			if (input.isConnected()) {
				// GRU adds recurrent_activation, also quoted, to the SimpleRNN argument set. The
				// rest of the arguments and their order are the same as for SimpleRNN.
				pythonCode = "GRU(" +
						"var_no_units, " +
						"activation='var_activation', " +
						"recurrent_activation='var_recurrent_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"kernel_regularizer=var_kernel_regularizer, " +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			} else {
				// First-layer GRU: input_shape follows var_no_units, and everything else matches
				// the connected template.
				pythonCode = "GRU(" +
						"var_no_units, " +
						"input_shape=var_input_shape, " +
						"activation='var_activation', " +
						"recurrent_activation='var_recurrent_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"kernel_regularizer=var_kernel_regularizer, " +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			}
		}

		else if (getParameterAsString("layer_type").equals("LSTM")) {
			if (input.isConnected()) {
				// LSTM uses the GRU argument set plus unit_forget_bias, placed after
				// bias_initializer.
				pythonCode = "LSTM(" +
						"var_no_units, " +
						"activation='var_activation', " +
						"recurrent_activation='var_recurrent_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"unit_forget_bias=var_unit_forget_bias, " +
						"kernel_regularizer=var_kernel_regularizer," +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			} else {
				// First-layer LSTM template. Keeping it in step with the connected one matters: an
				// argument added to only one of them would take effect only when the layer is
				// first, or only when it is not.
				pythonCode = "LSTM(" +
						"var_no_units, " +
						"input_shape=var_input_shape, " +
						"activation='var_activation', " +
						"recurrent_activation='var_recurrent_activation', " +
						"use_bias=var_use_bias, " +
						"kernel_initializer=var_kernel_initializer, " +
						"recurrent_initializer=var_recurrent_initializer, " +
						"bias_initializer=var_bias_initializer, " +
						"unit_forget_bias=var_unit_forget_bias, " +
						"kernel_regularizer=var_kernel_regularizer," +
						"recurrent_regularizer=var_recurrent_regularizer, " +
						"bias_regularizer=var_bias_regularizer, " +
						"activity_regularizer=var_activity_regularizer, " +
						"kernel_constraint=var_kernel_constraint, " +
						"recurrent_constraint=var_recurrent_constraint, " +
						"bias_constraint=var_bias_constraint, " +
						"dropout=var_dropout, " +
						"recurrent_dropout=var_recurrent_dropout, " +
						"stateful=var_stateful, " +
						"unroll=var_unroll, " +
						"implementation=var_implementation" +
						")";
			}
		}

	//Check if input is connected, append the layer below to the input layer list
	if (input.isConnected()){
		// This layer's string is added to the list received from upstream, and that same list is
		// passed on to the extender.
		LayerListIOObject layerList = input.getData(LayerListIOObject.class);
		layerList.addLayer(com.solrevex.extension.keras.operator.Generator.replaceInScript(this, pythonCode, getParameterTypes()));
		outputPortExtender.deliverToAll(layerList, true);
	}
	else{
		// With no upstream list, a new list is started holding just this layer, which is why the
		// chosen template carries input_shape.
		LayerListIOObject layerList = new LayerListIOObject();
		String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
		layerList.addLayer(code);
		outputPortExtender.deliverToAll(layerList, true);
	}
	// The base doWork runs only after the list has been delivered.
	super.doWork();
	}
}
