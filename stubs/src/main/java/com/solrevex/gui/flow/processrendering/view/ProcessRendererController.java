// Stand-in for the SolreVex Studio core: lays out the operators the process view draws; the stand-in's view draws none.
package com.solrevex.gui.flow.processrendering.view;

import java.util.List;

import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;

public class ProcessRendererController {

	public ProcessRendererController(ProcessRendererView view, ProcessRendererModel model) {
		// the stand-in's view draws no operators
	}

	/** Fits the view to the process; there is nothing drawn to fit here. */
	public void autoFit() {
		// nothing drawn
	}

	/** Places the operators of the subprocesses; operators have no places here. */
	public void autoArrange(List<ExecutionUnit> units) {
		// nothing drawn
	}
}
