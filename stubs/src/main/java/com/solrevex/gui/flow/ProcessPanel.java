// Stand-in for the SolreVex Studio core: the panel of the main window that shows the displayed process.
package com.solrevex.gui.flow;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;

public class ProcessPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ProcessRendererView renderer = new ProcessRendererView();

	public ProcessPanel() {
		super(new BorderLayout());
		add(renderer, BorderLayout.CENTER);
	}

	public ProcessRendererView getProcessRenderer() {
		return renderer;
	}
}
