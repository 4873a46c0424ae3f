// Stand-in for the SolreVex Studio core: the view of a result: its registered renderers' components in tabs, or its text where none is registered.
package com.solrevex.gui.processeditor.results;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObject;

public final class ResultDisplayTools {

	private ResultDisplayTools() {}

	/** The view of the result; the name titles it where the host shows titles. */
	public static Component createVisualizationComponent(IOObject result, IOContainer container, String name) {
		List<Renderer> renderers = RendererService.getRenderers(result);
		if (renderers.isEmpty()) {
			String text = result instanceof ResultObject ? ((ResultObject) result).toResultString() : String.valueOf(result);
			return new JScrollPane(new JTextArea(text));
		}
		JTabbedPane views = new JTabbedPane(JTabbedPane.LEFT);
		for (Renderer renderer : renderers) {
			views.addTab(renderer.getName(), renderer.getVisualizationComponent(result, container));
		}
		return views;
	}
}
