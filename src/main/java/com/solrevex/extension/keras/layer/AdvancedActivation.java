/*
 * Adds one Keras advanced activation layer, as a line of Python code, to a layer list. The
 * layer_type parameter picks a code template. If the input port is connected, the layer goes onto
 * the incoming list; otherwise a new list is started and the template also sets input_shape.
 * Generator.replaceInScript fills the var_ placeholders from the parameters loaded from an XML
 * resource. The list is delivered to every output the port extender manages.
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
 * The AdvancedActivation layer contains advanced activation functions. It can optionally take the input from another
 * LayerList object and will return a LayerList object.
 *
 */

public class AdvancedActivation extends Operator {

	private static final Logger LOGGER = Logger.getLogger(AdvancedActivation.class.getName());

	/**
	 * Carries the layer list built by earlier layer operators.
	 */
	private InputPort input = getInputPorts().createPort("layers");
	/**
	 * Output ports are created on demand, and each receives the same layer list.
	 */
	private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());
	private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/AdvancedActivationLayer.xml";
	private String pythonCode = "";

	public AdvancedActivation(OperatorDescription description) throws UndefinedParameterError {
		super(description);

		// Checks at design time that anything connected here delivers a LayerListIOObject.
		input.addPrecondition(new SimplePrecondition(input, new MetaData(LayerListIOObject.class), false));
		outputPortExtender.start();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> layerParameters = new ArrayList<>();
		try {
			// On a JAXBException the parameter list stays empty.
			layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return layerParameters;
	}

	@Override
	public void doWork() throws OperatorException {

		// Only LeakyReLU, PReLU, ELU and ThresholdedReLU are matched; for any other value,
		// pythonCode keeps its previous content.
		if (getParameterAsString("layer_type").equals("LeakyReLU")) {

			// Only the first layer of a list declares input_shape; later layers follow from the
			// layer before them.
			if (input.isConnected()) {
				this.pythonCode = "LeakyReLU(alpha=var_alpha_leakyrelu)";
			} else {
				this.pythonCode = "LeakyReLU(input_shape=var_input_shape, alpha=var_alpha_leakyrelu)";
			}
		} else if (getParameterAsString("layer_type").equals("PReLU")) {
			if (input.isConnected()) {
				this.pythonCode = "PReLU(alpha_initializer=var_alpha_initializer, alpha_regularizer=var_alpha_regularizer, alpha_constraint=var_alpha_constraint, shared_axes=var_shared_axes)";
			} else {
				this.pythonCode = "PReLU(input_shape=var_input_shape, alpha_initializer=var_alpha_initializer, alpha_regularizer=var_alpha_regularizer, alpha_constraint=var_alpha_constraint, shared_axes=var_shared_axes)";
			}
		} else if (getParameterAsString("layer_type").equals("ELU")) {
			if (input.isConnected()) {
				this.pythonCode = "ELU(alpha=var_alpha_elu)";
			} else {
				this.pythonCode = "ELU(input_shape=var_input_shape, alpha=var_alpha_elu)";
			}
		} else if (getParameterAsString("layer_type").equals("ThresholdedReLU")) {
			if (input.isConnected()) {
				this.pythonCode = "ThresholdedReLU(theta=var_theta)";
			} else {
				this.pythonCode = "ThresholdedReLU(input_shape=var_input_shape, theta=var_theta)";
			}
		}

		if (input.isConnected()) {

			// The incoming list object is extended in place and passed on, not copied.
			LayerListIOObject layerList = input.getData(LayerListIOObject.class);

			// getParameterTypes reads the XML resource again on each call.
			layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
			outputPortExtender.deliverToAll(layerList, true);

		} else {
			LayerListIOObject layerList = new LayerListIOObject();
			String code = Generator.replaceInScript(this, pythonCode, getParameterTypes());
			layerList.addLayer(code);
			outputPortExtender.deliverToAll(layerList, true);
		}

		// The superclass doWork runs only after the list has been delivered.
		super.doWork();
	}
}
