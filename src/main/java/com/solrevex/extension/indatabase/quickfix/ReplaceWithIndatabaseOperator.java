package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Simple quickfix which replaces a non-in-database operator with a corresponding in-database operator
 */
public class ReplaceWithIndatabaseOperator extends AbstractQuickFix {

    /**
     * The operator this fix was built for; applying the fix removes it from its process.
     */
    private Operator operator;
    /**
     * Stays null until createReplacementOperator succeeds; replaceOperators does nothing while it
     * is null.
     */
    private Operator replacementOperator;

    public ReplaceWithIndatabaseOperator(Operator op) {
        // The label shows the offered operator's display name, so the map must already know an
        // in-database class for op when the fix is constructed.
        super(5, false, "replace_non_indb_operator", getOfferedIndatabaseOperatorName(op));
        operator = op;
        replacementOperator = null;
    }

    /**
     * Returns the name of the Operator suggested to replace the given operator
     *
     * @param op the original operator
     * @return name of the substitute Operator
     */
    private static Object getOfferedIndatabaseOperatorName(Operator op) {
        Class<? extends Operator> offered = OperatorMap.getIndatabaseOperatorFor(op);

        // if there are multiple OperatorDescriptions matching this operator class, just take the first one
        OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(offered);
        // Falls back to the simple class name when no description is registered for the offered
        // class.
        return descriptions.length > 0 ? descriptions[0].getName() : offered.getSimpleName();
    }

    /**
     * Returns the operator which is (to-be) replaced by a new operator.
     *
     * @return the original operator
     */
    @SuppressWarnings("deprecation")
    protected Operator getReplacedOperator() {
        return operator;
    }

    /**
     * Returns the new operator which substitutes the original operator.
     *
     * @return the new operator
     */
    @SuppressWarnings("deprecation")
    protected Operator getReplacementOperator() {
        return replacementOperator;
    }

    /**
     * Creates the substitutive in-database operator.
     */
    @SuppressWarnings("deprecation")
    protected void createReplacementOperator() {
        // An operator that is not inside a process gets no replacement, so replacementOperator
        // stays null.
        ExecutionUnit process = operator.getExecutionUnit();
        if (process != null) {
            // record all user-defined parameters
            Map<String, String> parameterStrs = new HashMap<>();
            Parameters parameters = operator.getParameters();
            for (String key : parameters.getKeys()) {
                // Only explicitly set parameters are carried over, so every other parameter keeps
                // the new operator's own default.
                if (parameters.isSpecified(key)) {
                    try {
                        parameterStrs.put(key, parameters.getParameter(key));
                    } catch (UndefinedParameterError e) {
                        // we check before if the given parameter is specified, so we will always have an actual parameter string
                    }
                }
            }
            // create the substitutive in-database operator
            Class<? extends Operator> indbOpClass = OperatorMap.getIndatabaseOperatorFor(operator);
            try {
                replacementOperator = OperatorService.createOperator(indbOpClass);
                // now pass in the original parameters, but only those the new operator knows
                for (Map.Entry<String, String> parameter : parameterStrs.entrySet()) {
                    String parameterName = parameter.getKey();
                    // Parameter names the new operator does not define are dropped without notice.
                    if (replacementOperator.getParameters().getKeys().contains(parameterName)) {
                        replacementOperator.setParameter(parameterName, parameter.getValue());
                    }
                }
            } catch (OperatorCreationException e) {
                // Creation failure is only logged; replacementOperator stays null and the later
                // swap is skipped.
                operator.logError(e.toString());
            }
        }
    }

    /**
     * Replaces the original operator with the in-database substitute one.
     */
    @SuppressWarnings("deprecation")
    protected void replaceOperators() {
        if (replacementOperator == null) {
            return;
        }

        // Connections are recorded before the old operator is removed, so they can be rebuilt
        // afterwards by matching port names.
        ExecutionUnit process = operator.getExecutionUnit();
        if (process != null) {
            // collect all incoming connections as input-port-name -> (source port collection, source port name)
            Map<String, Pair<Ports<?>, String>> inputs = new LinkedHashMap<>();
            for (InputPort inputPort : operator.getInputPorts().getAllPorts()) {
                if (inputPort.isConnected()) {
                    OutputPort out = inputPort.getSource();
                    // Keeping the port collection and the port name, not the port itself, lets the source
                    // port be looked up again once the process has changed.
                    inputs.put(inputPort.getName(), new Pair<>(out.getPorts(), out.getName()));
                }
            }
            // collect all outgoing connections as output-port-name -> (destination port collection, destination port name)
            Map<String, Pair<Ports<?>, String>> outputs = new LinkedHashMap<>();
            for (OutputPort outputPort : operator.getOutputPorts().getAllPorts()) {
                if (outputPort.isConnected()) {
                    InputPort in = outputPort.getDestination();
                    outputs.put(outputPort.getName(), new Pair<>(in.getPorts(), in.getName()));
                }
            }

            // remove old operator
            operator.remove();

            // add new operator
            Operator indbOp = replacementOperator;
            // After the new operator is added, a connection is restored only where it has a port
            // of the same name; any other connection is dropped.
            process.addOperator(indbOp);

            // connect inbound ports
            for (Map.Entry<String, Pair<Ports<?>, String>> input : inputs.entrySet()) {
                // check that the input port will actually exist
                if (Arrays.asList(indbOp.getInputPorts().getPortNames()).contains(input.getKey())) {
                    ((OutputPort)input.getValue().getFirst().getPortByName(input.getValue().getSecond()))
                            .connectTo(indbOp.getInputPorts().getPortByName(input.getKey()));
                }
            }
            // connect outbound ports
            for (Map.Entry<String, Pair<Ports<?>, String>> output : outputs.entrySet()) {
                // check that the output port will actually exist
                if (Arrays.asList(indbOp.getOutputPorts().getPortNames()).contains(output.getKey())) {
                    indbOp.getOutputPorts().getPortByName(output.getKey())
                            .connectTo((InputPort)output.getValue().getFirst().getPortByName(output.getValue().getSecond()));
                }
            }

            // transfer selection
            // is the old operator in selection? then change the selection (i.e. remove old, add new)
            ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
            // Both the renderer selection and the Actions selection list are updated, so neither
            // keeps pointing at the removed operator.
            if (renderModel.getSelectedOperators().contains(operator)) {
                renderModel.removeOperatorFromSelection(operator);
                renderModel.addOperatorToSelection(indbOp);
                // this is necessary for refreshing the parameter panel
                List<Operator> newOperatorList = new ArrayList<>();
                newOperatorList.add(indbOp);
                SolreVexGUI.getMainFrame().getPropertyPanel().setSelection(newOperatorList);
            }
            // the selection list of the Actions class has to be adapted as well
            Actions actions = SolreVexGUI.getMainFrame().getActions();
            if (actions.getSelectedOperators().contains(operator)) {
                actions.getSelectedOperators().remove(operator);
                actions.getSelectedOperators().add(indbOp);
            }

            // transfer Rects (location & size for visual rendering)
            renderModel.setOperatorRect(indbOp, renderModel.getOperatorRect(operator));

            // transfer annotations
            if (renderModel.getOperatorAnnotations(operator) != null) {

                // The list is copied first, so the loop does not iterate the collection that
                // addOperatorAnnotation may change.
                List<com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation> originalAnnotations =
                        new ArrayList<>(renderModel.getOperatorAnnotations(operator).getAnnotationsDrawOrder());
                for (com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation annotation : originalAnnotations) {
                    // Only operator annotations are moved; other workflow annotations are left
                    // behind.
                    if (annotation instanceof com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation) {
                        // re-attach and re-add annotation
                        ((com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation) annotation).setAttachedTo(indbOp);
                        renderModel.addOperatorAnnotation(
                                (com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation)annotation);
                    }
                }
            }
        }
    }

    /**
     * Must run on the Swing event thread, because it changes the process renderer model and the
     * GUI panels.
     */
    protected void applyInGUIThread() {
        // Order matters: the replacement is created with its parameters before the old operator is
        // taken out of the process.
        createReplacementOperator();
        replaceOperators();
    }

    @Override
    public void apply() {
        // check if application of this quickfix is appropriate
        if (!OperatorMap.canConvertToIndatabase(operator)) {
            operator.logError(I18N.getErrorMessage("process.error.replacequickfix.cant_apply_quickfix",
                    operator.getClass().getCanonicalName()));
            return;
        }

        // Runs later on the event dispatch thread, so apply returns before the replacement has
        // happened.
        SwingUtilities.invokeLater(this::applyInGUIThread);

    }
}
