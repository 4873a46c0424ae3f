/*
 * Appends one Keras BatchNormalization layer, written as a Python call string, to the layer list
 * received on its input port. There is no layer_type choice and no branch for an unconnected
 * input. The incoming list is read unconditionally, and the template never carries input_shape.
 * The template is passed with the parameter types from the XML resource to
 * Generator.replaceInScript, and the result goes to each output port of the extender.
 */
package com.solrevex.extension.keras.layer;

import com.solrevex.extension.keras.ioobject.LayerListIOObject;
import com.solrevex.extension.keras.operator.Generator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

public class Normalization extends Operator {

    private static final Logger LOGGER = Logger.getLogger(Normalization.class.getName());

    /**
     * The expected type is given when the port is created; the constructor adds no precondition of
     * its own.
     */
    private InputPort input = getInputPorts().createPort("layers", LayerListIOObject.class);

    private OutputPortExtender outputPortExtender = new OutputPortExtender("layers", getOutputPorts());

    // Get the layer parameters based on the xml values
    private static final String PARAMETERS_XML_PATH = "/com/solrevex/resources/keras/layer/resources/NormalizationLayer.xml";
    // Initialise the PythonCode variable
    private String pythonCode;

    public Normalization(OperatorDescription description) {
        super(description);
        outputPortExtender.start();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> layerParameters = new ArrayList<>();
        try {
            // If the XML cannot be read, the stack trace is printed and an empty parameter list is
            // returned.
            layerParameters = Generator.addAlgoParameterTypes(this, PARAMETERS_XML_PATH);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return layerParameters;
    }

    @Override
    public void doWork() throws OperatorException {
        // The list is fetched first; getData is called without any check that the port is
        // connected.
        LayerListIOObject layerList = input.getData(LayerListIOObject.class);

        // Every argument is a var_ token, and none is quoted. The whole template goes to
        // replaceInScript along with getParameterTypes(), which rereads the XML on each run.
        pythonCode = "BatchNormalization(axis=var_axis, momentum=var_momentum, epsilon=var_epsilon, center=var_center, " +
                "scale=var_scale, beta_initializer=var_beta_initializer, gamma_initializer=var_gamma_initializer, " +
                "moving_mean_initializer=var_moving_mean_initializer, moving_variance_initializer=var_moving_variance_initializer, " +
                "beta_regularizer=var_beta_regularizer, gamma_regularizer=var_gamma_regularizer, " +
                "beta_constraint=var_beta_constraint, gamma_constraint=var_gamma_constraint" +
                ")";

        layerList.addLayer(Generator.replaceInScript(this, pythonCode, getParameterTypes()));
        // The same list object that arrived is the one handed to the extender's ports.
        outputPortExtender.deliverToAll(layerList, true);
        super.doWork();
    }
}
