/*
 * Shows a result held from an execution in the main window's result display, then switches to the
 * result perspective. The held object's type is checked at click time: a ResultObject goes to
 * showResult and a DataTable goes to addDataTable.
 */
package com.solrevex.extension.concurrency.gui.action;

import com.solrevex.datatable.DataTable;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ResultObject;

import java.awt.event.ActionEvent;

public class OpenExecutionResultAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private Object object;

	public OpenExecutionResultAction(Object object) {
		super("toolkit.open_execution_result");
		this.object = object;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (object instanceof ResultObject) {
			SolreVexGUI.getMainFrame().getResultDisplay().showResult((ResultObject) object);
		} else if (object instanceof DataTable) {
			SolreVexGUI.getMainFrame().getResultDisplay().addDataTable((DataTable) object);
		}
		// Runs for every object type, so an object that is neither kind still switches the
		// perspective with nothing new added.
		SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective("result");
	}
}
