package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.ProcessCreationException;
import com.solrevex.extension.modelsimulator.preparation.ProcessResult;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererController;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.io.process.ProcessOriginProcessXMLFilter;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.DeliveringPortIdentifier;
import com.solrevex.operator.ports.DeliveringPortManager;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.Pair;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * This class is used as the action listener to open the selected data as a process.
 * <p>
 */
public class OpenProcessAction extends AbstractAction {

	private static final long serialVersionUID = -6501267901638836700L;

	/**
	 * Constructor for the process opening action
	 */
	public OpenProcessAction() {
		super(I18N.getGUILabel("model_explorer.action.process"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.process.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		final DataPath dataPath = dataSetsPanel.getSelectedDataPath();

		// no data selected: abort
		if (dataPath == null) {
			return;
		}

		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_PROCESS);

		// The mode tag tells usage statistics whether the data is appended to the open process or
		// turned into a new process.
		String mode = dataPath.isProcessBased() ? "process_inject" : "process";
		dataPath.logAllUsageStats(mode);

		final ProcessResult processResult;
		if (dataPath.isProcessBased()) {
			 //check operators
			com.solrevex.Process process = SolreVexGUI.getMainFrame().getProcess();
			DeliveringPortIdentifier id = dataPath.getLastPortIdentifier();
			// A port identifier is only checked when the data path has one. If it no longer
			// resolves in the open process, the user is told and nothing is changed.
			if (id != null) {
				OutputPort outputPort = DeliveringPortManager.resolve(process, id);
				if (outputPort == null) {
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.process.no_operator_or_port.message", id.getOperatorName(), id.getPortName()),
							I18N.getGUIMessage("gui.dialog.model_explorer.process.no_operator_or_port.title"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// The last port is checked separately, by looking up its owning operator's name in the
			// open process. A renamed or deleted operator aborts here before anything is appended.
			OutputPort outputPort = dataPath.getLastPort();
			if (outputPort != null) {
				String operatorName = outputPort.getPorts().getOwner().getOperator().getName();
				Operator operator = process.getOperator(operatorName);
				if (operator == null) {
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.process.no_operator.message", operatorName),
							I18N.getGUIMessage("gui.dialog.model_explorer.process.no_operator.title"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// append to process
			try {
				// Either outputPort or id may be null at this point, because each check above runs
				// only when its value is present.
				processResult = dataPath.addToProcess(process, outputPort, id);
			} catch (ProcessCreationException e1) {
				LogService.getRoot().log(Level.SEVERE, "Cannot create process.", e1);
				JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
						e1.getMessage(),
						I18N.getGUIMessage("gui.dialog.model_explorer.process.creation_fail.title"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// switch to design
			PerspectiveManager.showPerspective("design");
		} else {
			// check whether user is allowed to close the process
			if (SolreVexGUI.getMainFrame().close()) {
				// create process
				try {
					processResult = dataPath.createProcess();
				} catch (ProcessCreationException e1) {
					LogService.getRoot().log(Level.SEVERE, "Cannot create process.", e1);
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							e1.getMessage(),
							I18N.getGUIMessage("gui.dialog.model_explorer.process.creation_fail.title"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				// mark the process origin as exported from the data preparation
				ProcessOriginProcessXMLFilter.setProcessOriginState(processResult.getProcess(), ProcessOriginProcessXMLFilter.ProcessOriginState.EXPORTED_TURBOPREP);

				// set process to main frame and claim it is unedited
				SolreVexGUI.getMainFrame().setProcess(processResult.getProcess(), true);
			} else {
				// A null result means the user kept the current process. No process was created,
				// so there is nothing to lay out below.
				processResult = null;
			}
		}

		if (processResult != null) {
			// make sure process is auto fitted and auto arranged
			final ProcessPanel processPanel = SolreVexGUI.getMainFrame().getProcessPanel();
			final ProcessRendererView processRendererView = processPanel.getProcessRenderer();
			ProcessRendererController controller = new ProcessRendererController(processRendererView, processRendererView.getModel());
			// the arrange function needs to know the first operator that is added to this (sub)process. that way, the components that come
			// before can be placed.
			// after the arrange is done, we need to add all annotations!
			controller.autoFit();
			// Every subprocess reachable from the entry operator is collected, so that autoArrange
			// lays out nested chains as well as the top level.
			List<ExecutionUnit> allSubprocesses = new LinkedList<>();
			addSubprocesses(allSubprocesses, processResult.getEntryForAutoArrangement());
			controller.autoArrange(allSubprocesses);
			processResult.addAllAnnotations();
		}
	}

	/**
	 * Collects subprocesses depth first. A chain's own subprocesses are added before those of its
	 * inner operators. For example, a chain with 2 subprocesses that contains one inner chain with
	 * 1 subprocess yields 3 entries. A non-chain operator, or null, adds nothing.
	 */
	private void addSubprocesses(List<ExecutionUnit> allSubprocesses, Operator operator) {
		// look for all operator chains
		if (operator instanceof OperatorChain) {
			OperatorChain chain = (OperatorChain) operator;
			// add all subprocess insides
			for (int i = 0; i< chain.getNumberOfSubprocesses(); i++) {
				if (!allSubprocesses.contains(chain.getSubprocess(i))) {
					allSubprocesses.add(chain.getSubprocess(i));
				}
			}
			// and also iterate deeper
			for (Operator child : chain.getAllInnerOperators()) {
				addSubprocesses(allSubprocesses, child);
			}
		}
	}

	/**
	 * Updates the state of this action based on the given data path
	 * @param path the currently selected data path
	 */
	public void updateActionState(DataPath path) {
		// default state: no data selected
		this.setEnabled(false);
		// A null path leaves the action disabled with its previous name and tooltip.
		if (path != null) {
			this.setEnabled(true);

			if (path.isProcessBased()) {
				this.putValue(NAME, I18N.getGUILabel("model_explorer.action.process.to_process").toUpperCase());
				this.putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.process.to_process.tip"));
			} else {
				this.putValue(NAME, I18N.getGUILabel("model_explorer.action.process.create").toUpperCase());
				this.putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.process.create.tip"));
			}

			// Combined data always ends up disabled, even though it was enabled above. The red
			// note is appended to whichever tooltip was just set. The whole text is wrapped in
			// HTML only after the two parts are concatenated.
			if (path.isCombinedWithProcessData()) {
				this.setEnabled(false);
				String text = this.getValue(SHORT_DESCRIPTION) + HTMLStringUtils.brTag() + HTMLStringUtils.encloseInSpan(I18N.getGUILabel("model_explorer.action.process.create.combined.tip"), Pair.of("color", "red"));
				this.putValue(SHORT_DESCRIPTION, HTMLStringUtils.encloseInHtml(text));
			}
		}
	}
}
