// Stand-in for the SolreVex Studio core: the area that draws the displayed process; here an empty panel that popups are placed over.
package com.solrevex.gui.flow.processrendering.view;

import javax.swing.JPanel;

public class ProcessRendererView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient com.solrevex.gui.flow.processrendering.model.ProcessRendererModel model = new com.solrevex.gui.flow.processrendering.model.ProcessRendererModel();

	public com.solrevex.gui.flow.processrendering.model.ProcessRendererModel getModel() {
		return model;
	}

	/** The index of the shown subprocess that holds the operator, or -1: this view shows no process. */
	public int getProcessIndexOfOperator(com.solrevex.operator.Operator operator) {
		return -1;
	}
}
