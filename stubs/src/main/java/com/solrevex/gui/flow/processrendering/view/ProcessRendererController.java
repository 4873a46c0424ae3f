// Stand-in for the SolreVex Studio core: the controller of the process view; the view draws nothing, so fitting and arranging do nothing.
package com.solrevex.gui.flow.processrendering.view;

import java.util.List;

import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;

public class ProcessRendererController {

	public ProcessRendererController(ProcessRendererView view, ProcessRendererModel model) {
	}

	public void autoFit() {
	}

	public void autoArrange(List<ExecutionUnit> processes) {
	}
}
