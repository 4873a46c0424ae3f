package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.datatable.DataTable;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ResultObject;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action for opening result objects of background executions. Can be a {@link com.solrevex.operator.ResultObject} or a {@link com.solrevex.datatable.DataTable}
 *
 */
public class ResultOpenAction extends ResourceAction {

	private static final long serialVersionUID = 1L;
	private static final String MULTIPLE_RESULTS = "background_executions.open_execution_results";
	private static final String SINGLE_RESULT = "background_executions.open_execution_result";
	/**
	 * The list may mix types; items that are neither ResultObject nor DataTable are ignored.
	 */
	private List<?> object;

	public ResultOpenAction(List<?> values) {
		// values must not be null. An empty or one-element list uses the single-result key.
		super(values.size() > 1 ? MULTIPLE_RESULTS : SINGLE_RESULT);
		this.object = values;
	}

	/**
	 * Opens all results, if available: Switches to the result perspective and adds all results to the result collection in the view.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		boolean resultAvailable = false;
		for (Object object : this.object) {
			if (object instanceof ResultObject) {
				resultAvailable = true;
				SolreVexGUI.getMainFrame().getResultDisplay().showResult((ResultObject) object);
				// continue ensures an object that is both a ResultObject and a DataTable is shown
				// only once.
				continue;
			}
			if (object instanceof DataTable) {
				resultAvailable = true;
				SolreVexGUI.getMainFrame().getResultDisplay().addDataTable((DataTable) object);
			}
		}
		// The perspective changes only if something was shown; an empty list, or one with only
		// unknown types, does nothing.
		if (resultAvailable) {
			SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective("result");
		}
	}
}
