/*
 * Quick fix that replaces a standard operator with its in-database counterpart chosen by
 * OperatorMap, keeping as much of the old operator as fits. apply captures the specified
 * parameters and the connected ports by name, then removes the old operator and creates the new
 * one. It copies over only the parameters and ports the new operator also has, then moves GUI
 * selection, position and annotations to it. Subclasses call super.apply() and then refine the new
 * operator through getReplacementOperator.
 */
package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReplaceWithIndatabaseOperatorQuickFix extends AbstractQuickFix {
	private Operator operator;
	/**
	 * Stays null until apply creates the new operator, and remains null if apply returns early or
	 * creation fails.
	 */
	private Operator replacementOperator;

	public ReplaceWithIndatabaseOperatorQuickFix(Operator op) {
		super(5, false, "replace_non_indb_operator", new Object[]{getOfferedIndatabaseOperatorName(op)});
		this.operator = op;
		this.replacementOperator = null;
	}

	/**
	 * The quick-fix label uses the name of the first registered description of the offered class,
	 * or the class's simple name when none is registered.
	 */
	private static Object getOfferedIndatabaseOperatorName(Operator op) {
		Class<? extends Operator> offered = OperatorMap.getIndatabaseOperatorFor(op);
		OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(offered);
		return descriptions.length > 0 ? descriptions[0].getName() : offered.getSimpleName();
	}

	protected Operator getReplacedOperator() {
		return this.operator;
	}

	protected Operator getReplacementOperator() {
		return this.replacementOperator;
	}

	public void apply() {
		// Nothing is changed when no in-database counterpart exists; only an error is logged on
		// the operator.
		if (!OperatorMap.canConvertToIndatabase(operator)) {
			this.operator.logError(I18N.getErrorMessage("process.error.replacequickfix.cant_apply_quickfix", new Object[]{this.operator.getClass().getCanonicalName()}));
			return;
		}

		ExecutionUnit process = this.operator.getExecutionUnit();
		Map<String, String> parameterStrs = new HashMap<>();
		Parameters parameters = this.operator.getParameters();
		// Only explicitly specified parameters are kept, as strings, so the new operator's
		// defaults are not overwritten by the old one's.
		for(String key : parameters.getKeys()) {
			if (parameters.isSpecified(key)) {
				try {
					parameterStrs.put(key, parameters.getParameter(key));
				} catch (UndefinedParameterError e) {
					// parameters that cannot be read are not copied
				}
			}
		}
		// Connections are recorded by port name while the old operator is still in place;
		// LinkedHashMap keeps the ports' order for reconnecting.
		Map<String, OutputPort> inputs = new LinkedHashMap<>();
		for(InputPort inputPort : this.operator.getInputPorts().getAllPorts()) {
			if (inputPort.isConnected()) {
				inputs.put(inputPort.getName(), inputPort.getSource());
			}
		}
		Map<String, InputPort> outputs = new LinkedHashMap<>();
		for(OutputPort outputPort : this.operator.getOutputPorts().getAllPorts()) {
			if (outputPort.isConnected()) {
				outputs.put(outputPort.getName(), outputPort.getDestination());
			}
		}

		// Removal happens before the new operator is created, so if creation throws, the process
		// holds neither operator and only the error is logged.
		this.operator.remove();
		Class<? extends Operator> indbOpClass = OperatorMap.getIndatabaseOperatorFor(this.operator);

		try {
			Operator indbOp = OperatorService.createOperator(indbOpClass);
			this.replacementOperator = indbOp;
			for(Map.Entry<String, String> parameter : parameterStrs.entrySet()) {
				String parameterName = parameter.getKey();
				// Parameters the new operator does not declare are dropped without notice.
				if (indbOp.getParameters().getKeys().contains(parameterName)) {
					indbOp.setParameter(parameterName, parameter.getValue());
				}
			}
			process.addOperator(indbOp);
			for(Map.Entry<String, OutputPort> input : inputs.entrySet()) {
				// Ports are matched purely by name; a recorded connection whose port name the new
				// operator lacks is not restored.
				if (Arrays.asList(indbOp.getInputPorts().getPortNames()).contains(input.getKey())) {
					input.getValue().connectTo((InputPort)indbOp.getInputPorts().getPortByName(input.getKey()));
				}
			}
			for(Map.Entry<String, InputPort> output : outputs.entrySet()) {
				if (Arrays.asList(indbOp.getOutputPorts().getPortNames()).contains(output.getKey())) {
					((OutputPort)indbOp.getOutputPorts().getPortByName(output.getKey())).connectTo((InputPort)output.getValue());
				}
			}
			ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
			// Selection is handed over in the renderer, the property panel and the actions, so the
			// new operator is selected wherever the old one was.
			if (renderModel.getSelectedOperators().contains(this.operator)) {
				renderModel.removeOperatorFromSelection(this.operator);
				renderModel.addOperatorToSelection(indbOp);
				List<Operator> newOperatorList = new ArrayList<>();
				newOperatorList.add(indbOp);
				SolreVexGUI.getMainFrame().getPropertyPanel().setSelection(newOperatorList);
			}
			Actions actions = SolreVexGUI.getMainFrame().getActions();
			if (actions.getSelectedOperators().contains(this.operator)) {
				actions.getSelectedOperators().remove(this.operator);
				actions.getSelectedOperators().add(indbOp);
			}
			// The new operator takes the old one's rectangle, so it is drawn in the same place.
			renderModel.setOperatorRect(indbOp, renderModel.getOperatorRect(this.operator));
			if (null != renderModel.getOperatorAnnotations(this.operator)) {
				// A copy of the annotation list is walked so that re-attaching annotations inside
				// the loop does not alter the list being iterated.
				List<WorkflowAnnotation> originalAnnotations = new ArrayList<>(renderModel.getOperatorAnnotations(this.operator).getAnnotationsDrawOrder());
				for (WorkflowAnnotation annotation : originalAnnotations) {
					if (annotation instanceof OperatorAnnotation) {
						((OperatorAnnotation) annotation).setAttachedTo(indbOp);
						renderModel.addOperatorAnnotation((OperatorAnnotation) annotation);
					}
				}
			}

		} catch (OperatorCreationException e) {
			this.operator.logError(e.toString());
		}

	}
}
