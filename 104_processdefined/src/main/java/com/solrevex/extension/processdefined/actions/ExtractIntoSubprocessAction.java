package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.ProcessLayoutXMLFilter;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines an Action to replace a selected custom operator by a
 * {@link com.solrevex.operator.SimpleOperatorChain} containing its defining process.
 *
 */
public class ExtractIntoSubprocessAction extends ResourceAction {

	/** Generated unique serial ID */
	private static final long serialVersionUID = 807011844800438620L;

	private final transient Actions actions;

	/**
	 * Define a new Button for extracting a subprocess inside a custom operator
	 */
	public ExtractIntoSubprocessAction(Actions actions) {
		super(true, "process_defined_operators.extract_inner_process");

		setCondition(0, 1);
		setCondition(2, -1);

		this.actions = actions;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		List<Operator> selectedOperators = actions.getSelectedOperators();
		// The action works only on exactly one selected operator. Any other selection is ignored.
		if (selectedOperators == null || selectedOperators.size() != 1) {
			return;
		}

		Operator selectedOperator = selectedOperators.get(0);

		try {
			extractCustomOperator(selectedOperator);
		} catch (Exception ex) {
			SwingTools.showSimpleErrorMessage("extract_custom_subprocess.cannot_create_subprocess", ex);
		}

		ProcessRendererModel processRendererModel = SolreVexGUI.getMainFrame()
				.getProcessPanel()
				.getProcessRenderer()
				.getModel();
		// The selection is cleared even when extraction failed and an error was shown.
		processRendererModel.clearOperatorSelection();
	}

	/**
	 * Breaks a custom operator open by exchanging it with the content of the custom operator.
	 * Tries to preserve connections and operator location.
	 *
	 * @param selectedOperator
	 * 		the custom operator to be replaced by its defining process
	 */
	public static void extractCustomOperator(Operator selectedOperator) throws OperatorCreationException {
		// Other operators and hidden custom operators are left untouched without any message.
		if (!(selectedOperator instanceof OpenableCustomOperator) || ((OpenableCustomOperator)
				selectedOperator).isHidden()) {
			return;
		}

		// find location and connections of selected operator
		ExecutionUnit parent = selectedOperator.getExecutionUnit();
		if (parent == null) {
			return;
		}

		// store location, name, connections
		int operatorIndex = parent.getIndexOfOperator(selectedOperator);
		String name = selectedOperator.getName();
		// Name and rectangle are read while the operator is still in the process. They are applied
		// to the chain afterwards.
		Rectangle2D rect = ProcessLayoutXMLFilter.lookupOperatorRectangle(selectedOperator);

		// get the defining process of the custom operator
		com.solrevex.Process innerProcess = ((OpenableCustomOperator) selectedOperator).getOpenableInnerProcess();

		if (innerProcess == null) {
			throw new IllegalStateException("Cannot open defining process of custom operator");
		}

		// extract the inner process to a single operator subprocess
		Operator subProcessOperator = ExtractSubprocessUtils.INSTANCE.extract(innerProcess);

		// connect the existing in and output ports of selected operator with the copy of the custom operator
		// store connections
		Map<OutputPort, Integer> inputPorts = new HashMap<>();
		Map<InputPort, Integer> outputPorts = new HashMap<>();

		int index = 0;
		for (InputPort port : selectedOperator.getInputPorts().getAllPorts()) {
			if (port.isConnected()) {
				// Locking the outside port keeps it reserved until it is reconnected and unlocked
				// in the loop below. Each entry maps the outside port to the position of the
				// operator's own port, so the link lands on the same position of the new chain.
				inputPorts.put((OutputPort) port.lockDisconnectAndGet(), index);
			}
			// The index advances for unconnected ports too, so it always equals the port's
			// position. With port 0 free and port 1 connected, the stored index is 1.
			index++;
		}
		index = 0;
		for (OutputPort port : selectedOperator.getOutputPorts().getAllPorts()) {
			if (port.isConnected()) {
				outputPorts.put((InputPort) port.lockDisconnectAndGet(), index);
			}
			index++;
		}

		// remove operator and add subprocess in its place
		selectedOperator.remove();
		parent.addOperator(subProcessOperator, operatorIndex);

		// rename and reconnect
		subProcessOperator.rename(name);

		for (Map.Entry<OutputPort, Integer> entry : inputPorts.entrySet()) {
			// This needs the extracted chain to have a port at every stored position.
			subProcessOperator.getInputPorts().getPortByIndex(entry.getValue()).connectTo(entry.getKey());
			// Releases the lock taken by lockDisconnectAndGet above, and only after the new
			// connection exists.
			entry.getKey().unlock();
		}

		for (Map.Entry<InputPort, Integer> entry : outputPorts.entrySet()) {
			subProcessOperator.getOutputPorts().getPortByIndex(entry.getValue()).connectTo(entry.getKey());
			entry.getKey().unlock();
		}

		// place subprocess at the location of the replaced operator
		ProcessLayoutXMLFilter.setOperatorRectangle(subProcessOperator, rect);

	}
}
