// Stand-in for the SolreVex Studio core: shows a result object by its text.
package com.solrevex.gui.renderer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public class DefaultTextRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Text View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		JTextArea text = new JTextArea(String.valueOf(renderable));
		text.setEditable(false);
		return new JScrollPane(text);
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
