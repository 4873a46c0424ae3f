/*
 * Builds a panel with the model summary in a read-only monospaced area above the graph image, or a
 * label where there is no graph, and for reports sizes and paints itself into the given graphics.
 */
package com.solrevex.extension.keras.general;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.solrevex.extension.keras.ioobject.KerasModelIOObject;
import com.solrevex.report.Renderable;

/**
 * Shows a Keras model: its summary (text) above its graph (image, where the training could draw one). In reports it is
 * drawn as shown.
 */
public class KerasModelVisualiser extends JPanel implements Renderable {

	private static final long serialVersionUID = 1L;

	public KerasModelVisualiser(KerasModelIOObject model) {
		super(new BorderLayout());
		// A null summary is shown as empty text.
		JTextArea summary = new JTextArea(model.getModelSummary() == null ? "" : model.getModelSummary());
		summary.setEditable(false);
		summary.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(summary, BorderLayout.NORTH);
		Image graph = model.getGraph();
		add(graph == null ? new JLabel("No graph of the model.") : new JLabel(new ImageIcon(graph)), BorderLayout.CENTER);
	}

	@Override
	public void prepareRendering() {
		// A panel drawn without being on screen has no size, so it takes its preferred size and
		// lays out its children here.
		setSize(getPreferredSize());
		doLayout();
	}

	@Override
	public void finishRendering() {}

	@Override
	public int getRenderWidth(int preferredWidth) {
		return getPreferredSize().width;
	}

	@Override
	public int getRenderHeight(int preferredHeight) {
		return getPreferredSize().height;
	}

	@Override
	public void render(Graphics graphics, int width, int height) {
		setSize(width, height);
		validate();
		// Validate lays out the children at the requested size before printAll paints the panel
		// and them into the graphics.
		printAll(graphics);
	}
}
