/*
 * Offers a quick fix that swaps an operator for the in-database operator class that OperatorMap
 * maps it to. apply checks that a conversion is possible, then schedules the work on the Swing
 * event thread. createReplacementOperator builds the new operator and copies over those specified
 * parameters whose keys it also has. replaceOperators then removes the old operator, adds the new
 * one to the same execution unit, reconnects ports with matching names, and moves selection,
 * position and annotations in the GUI. The two steps share replacementOperator, so replacing does
 * nothing unless creation has succeeded.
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

import javax.swing.SwingUtilities;

/**
 * Quick fix that replaces a not InDatabase operator in the process with its InDatabase counterpart.
 *
 */
public class ReplaceWithIndatabaseOperator extends AbstractQuickFix {
	private Operator operator;
	/**
	 * Stays null until createReplacementOperator succeeds; replaceOperators returns early while it
	 * is null.
	 */
	private Operator replacementOperator;
	
	public ReplaceWithIndatabaseOperator(Operator op) {
		// The display name of the offered in-database operator is passed as the argument for the
		// quick fix's message key.
		super(5, false, "replace_non_indb_operator", getOfferedIndatabaseOperatorName(op));
		this.operator = op;
		this.replacementOperator = null;
	}

	private static Object getOfferedIndatabaseOperatorName(Operator op) {
		Class<? extends Operator> offered = OperatorMap.getIndatabaseOperatorFor(op);
		OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(offered);
		// Falls back to the class's simple name when no operator description is registered for it.
		return (descriptions.length > 0) ? descriptions[0].getName() : offered.getSimpleName() ;
	}

	protected Operator getReplacedOperator() {
		return operator;
	}

	protected Operator getReplacementOperator() {
		return replacementOperator;
	}

	/**
	 * Creates the corresponding InDatabase operator and applies the parameters of the original
	 * operator that also exist for the InDatabase operator
	 */
	protected void createReplacementOperator() {
		ExecutionUnit process = operator.getExecutionUnit();
		// An operator that is not inside an execution unit gets no replacement.
		if (process == null) {
			return;
		}
		
		Map<String, String> parameterStrs = new HashMap<>();
		// Should we also handle what they inserted into general textfield?
		Parameters parameters = operator.getParameters();
		for (String key : parameters.getKeys()) {
			// Only explicitly specified values are copied, so the new operator's own defaults are
			// not overwritten; a key that cannot be read is skipped.
			if (parameters.isSpecified(key)) {
				try {
					parameterStrs.put(key, parameters.getParameter(key));
				} catch (UndefinedParameterError e) {
				}
			}
		}



		Class<? extends Operator> indbOpClass = OperatorMap.getIndatabaseOperatorFor(operator);
		try {
			replacementOperator = OperatorService.createOperator(indbOpClass);
			for (Map.Entry<String, String> parameter : parameterStrs.entrySet()) {
				String parameterName = parameter.getKey();
				// Values are copied as strings, and only for keys the new operator declares.
				if (replacementOperator.getParameters().getKeys().contains(parameterName)) {
					replacementOperator.setParameter(parameterName, parameter.getValue());
				}
			}
		} catch (OperatorCreationException e) {
			// On failure, replacementOperator keeps its previous value, which is null on the first
			// run, so replaceOperators stops at its null check.
			operator.logError(e.toString());
		}
	}

	/**
	 * Replaces the original operator with the InDatabase-replacement in process and GUI
	 */
	protected void replaceOperators() {
		if (replacementOperator == null) {
			return;
		}
		ExecutionUnit process = operator.getExecutionUnit();
		if (process == null) {
			return;
		}
		
		// inputs
		
		Map<String, OutputPort> inputs = new LinkedHashMap<>();
		
		// Connections are recorded by port name before removal, because reconnection later works
		// only from these saved names; LinkedHashMap preserves the original port order.
		for (InputPort inputPort : operator.getInputPorts().getAllPorts()) {
			if (inputPort.isConnected()) {
				inputs.put(inputPort.getName(), inputPort.getSource());
			}
		}
		
		
		// outputs
		
		Map<String, InputPort> outputs = new LinkedHashMap<>();
		
		for (OutputPort outputPort : operator.getOutputPorts().getAllPorts()) {
			if (outputPort.isConnected()) {
				outputs.put(outputPort.getName(), outputPort.getDestination());
			}
		}
		
		operator.remove();
		Operator indbOp =replacementOperator;
		process.addOperator(indbOp);
		
		// from previous operators to operator
		
		for (Map.Entry<String, OutputPort> input : inputs.entrySet()) {
			// A connection is restored only where the new operator has a port with the same name;
			// the rest are dropped.
			if (Arrays.asList(indbOp.getInputPorts().getPortNames()).contains(input.getKey())) {
				input.getValue().connectTo(indbOp.getInputPorts().getPortByName(input.getKey()));
			}
		}
		
		// from operator to next ones
		
		for (Map.Entry<String, InputPort> output : outputs.entrySet()) {
			if (Arrays.asList(indbOp.getOutputPorts().getPortNames()).contains(output.getKey())) {
				indbOp.getOutputPorts().getPortByName(output.getKey()).connectTo(output.getValue());
			}
		}
		

		ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
		// Selection is moved only if the old operator was selected, and the property panel is then
		// pointed at the new operator.
		if (renderModel.getSelectedOperators().contains(operator)) {
			renderModel.removeOperatorFromSelection(operator);
			renderModel.addOperatorToSelection(indbOp);
			
			List<Operator> newOperatorList = new ArrayList<>();
			newOperatorList.add(indbOp);
			SolreVexGUI.getMainFrame().getPropertyPanel().setSelection(newOperatorList);
		}
		Actions actions = SolreVexGUI.getMainFrame().getActions();
		if (actions.getSelectedOperators().contains(operator)) {
			actions.getSelectedOperators().remove(operator);
			actions.getSelectedOperators().add(indbOp);
		}
		// The new operator takes the old operator's rectangle, so it appears where the old one
		// was.
		renderModel.setOperatorRect(indbOp, renderModel.getOperatorRect(operator));

		if (renderModel.getOperatorAnnotations(operator) != null) {
			// Iterates over a copy so that re-attaching and adding annotations cannot disturb the
			// list being read.
			List<WorkflowAnnotation> originalAnnotations = new ArrayList<>(renderModel.getOperatorAnnotations(operator).getAnnotationsDrawOrder());
			for (WorkflowAnnotation annotation : originalAnnotations) {
				if (annotation instanceof OperatorAnnotation) {
					((OperatorAnnotation) annotation).setAttachedTo(indbOp);
					renderModel.addOperatorAnnotation((OperatorAnnotation) annotation);
				}
			}
		}
		
	}
	
	protected void applyInGUIThread() {
		// Creation must come first, because replaceOperators reads the replacementOperator that it
		// sets.
		createReplacementOperator();
		replaceOperators();
	}

	@Override
	public void apply() {
		// The check runs before anything is scheduled; when conversion is impossible, an error
		// naming the operator's class is logged on the operator.
		if (!OperatorMap.canConvertToIndatabase(this.operator)) {
			this.operator.logError(I18N.getErrorMessage("process.error.replacequickfix.cant_apply_quickfix", operator.getClass().getCanonicalName()));
			return;
		}
		// the replacement is done in the GUI thread
		SwingUtilities.invokeLater(() -> applyInGUIThread());
	}
}
