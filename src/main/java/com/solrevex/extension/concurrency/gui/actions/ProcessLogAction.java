/*
 * Opens the log viewer on the log of one background execution. It reuses one log model per display
 * string, so later clicks for the same name refresh the existing model instead of creating
 * another. The cached model is selected if it is still registered, and registered again if it is
 * not.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.extension.concurrency.gui.helper.LogBackgroundProcessModel;
import com.solrevex.extension.concurrency.gui.helper.ProcessListRenderer;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.logging.LogModelRegistry;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Action for checking the logs of an individual background process. Opens the internal process log
 * viewer.
 * 
 */
public class ProcessLogAction extends ResourceAction {

	/**
	 * Static map shared by all instances and never pruned here. Two executions with the same
	 * display string share one model.
	 */
	private static Map<String, LogBackgroundProcessModel> logModels = new HashMap<>();

	private ProcessBackgroundExecution process;
	private static final long serialVersionUID = 1L;

	public ProcessLogAction(ProcessBackgroundExecution process) {
		super(true, "background_executions.popup.show_log");
		this.process = process;
	}

	/**
	 * Opens the internal log viewer and displays the log of the process.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String modelName = ProcessListRenderer.createProcessDisplayString(process, false);
		// The cached model is refreshed first. It is then either selected in the viewer, if the
		// registry still holds it, or put back into the registry.
		if (logModels.containsKey(modelName)) {
			LogBackgroundProcessModel logModel = logModels.get(modelName);
			logModel.updateEntries(null);
			if (LogModelRegistry.INSTANCE.getRegisteredObjects().contains(logModel)) {
				SolreVexGUI.getMainFrame().getLogViewer().getLogSelectionModel().setSelectedLogModel(logModel);
			} else {
				LogModelRegistry.INSTANCE.register(logModel);
			}
		} else {
			LogBackgroundProcessModel logModel = new LogBackgroundProcessModel(process);
			logModel.updateEntries(null);
			LogModelRegistry.INSTANCE.register(logModel);
			logModels.put(modelName, logModel);
		}
		// Both branches end by opening the log viewer dock.
		DockingTools.openDockable("log_viewer", "background_executions");
	}
}
