/*
 * Does for the metadata view what the sample data renderer does for the data view: it adds a
 * warning banner when a database example set may be a breakpoint sample. The sample size is read
 * again on each call, so both the tab name and the banner follow the current setting.
 */
package com.solrevex.extension.indatabase.gui.renderer;

import com.solrevex.extension.indatabase.PluginInitInDatabaseProcessing;
import com.solrevex.extension.indatabase.data.SampleDbTableExampleSet;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.data.ExampleSetMetaDataRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

public class SampleDbExampleSetMetaDataRenderer extends ExampleSetMetaDataRenderer {

	@Override
	public String getName() {
		// Only a sample size of exactly 0 keeps the inherited name; any other value switches to
		// the sample-specific name, even when no banner is shown.
		int sampleSize = PluginInitInDatabaseProcessing.getBreakpointSampleSize();
		if (sampleSize == 0) {
			return super.getName();
		} else {
			return "DB Sample Meta Data";
		}

	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {

		Component superComponent = super.getVisualizationComponent(renderable, ioContainer);
		if (renderable instanceof SampleDbTableExampleSet) {
			int sampleSize = PluginInitInDatabaseProcessing.getBreakpointSampleSize();

			// The banner needs a positive sample size and a row count equal to it: a sample size
			// of 500 and a 500-row set gets the banner, a 499-row set does not.
			if ((sampleSize > 0) && (((SampleDbTableExampleSet) renderable).size() == sampleSize)) {
				JEditorPane resultText = new JEditorPane();
				resultText.setContentType("text/html");
				resultText.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.TAB_BORDER),
						BorderFactory.createEmptyBorder(6, 11, 6, 11)));
				resultText.setEditable(false);
				resultText.setBackground(Colors.WARNING_COLOR);

				// %d is filled with the configured sample size, not with the row count, although
				// the two are equal whenever this branch runs.
				String message = String.format(
						"<html>Preview based on a <b>sample of %d records</b>. You can configure the breakpoint sample size in the settings.</html>",
						sampleSize);
				resultText.setText(message);

				JPanel newPanel = new JPanel(new BorderLayout());

				// The banner goes NORTH and the inherited metadata view goes CENTER, so the banner
				// keeps its height and the view takes the rest.
				newPanel.add(new ExtendedJScrollPane(resultText), BorderLayout.NORTH);
				newPanel.add(superComponent, BorderLayout.CENTER);

				return newPanel;
			}

		}
		return superComponent;
	}
}
