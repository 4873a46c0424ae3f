/*
 * Builds a white Swing panel that summarizes one set of automatic model results as HTML, with a
 * button that reopens them in the model wizard. initGUI runs once from the constructor. It fills a
 * read-only editor from the AutoModelResults getters, places it in a scroll pane at the top, and
 * puts the button row beneath. At click time the button's action turns the results location into a
 * repository folder, switches perspective and passes the folder to the wizard panel.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Custom component for showing a short description of the automatically generated results and
 * provides a way of interacting with the results again (open the results on the model wizard
 * panel). Does not display the whole model, see the wizard for this.
 *
 */
class AutoModelResultsComponent extends JPanel {

	private static final long serialVersionUID = -5082987025254267169L;

	/**
	 * The HTML is built once here, so later changes in the results object do not update the text.
	 */
	AutoModelResultsComponent(AutoModelResults autoModelResults) {
		initGUI(autoModelResults);
	}

	private void initGUI(final AutoModelResults autoModelResults) {
		this.setBackground(Color.WHITE);
		this.setLayout(new BorderLayout());

		// The placeholder text is fully replaced by setText further down.
		JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");
		editor.setEditable(false);
		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		// Merges the shared stylesheet rules into the kit's own sheet before the kit is installed,
		// so the generated h1, p and ul elements pick them up.
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		editor.setEditorKit(editorKit);
		editor.setBackground(Color.WHITE);
		editor.setContentType("text/html");

		StringBuilder builder = new StringBuilder("<html>");
		builder.append("<h1>").append(I18N.getGUILabel("model_explorer.result.title.label")).append("</h1>");
		// Each row is an italic label followed by its value. The location shown is the derived one
		// from getResultsLocation, not the constructor value.
		builder.append("<p><i>").append(I18N.getGUILabel("model_explorer.result.location.label")).append("</i> ")
				.append(autoModelResults.getResultsLocation()).append("</p>");
		builder.append("<p><i>").append(I18N.getGUILabel("model_explorer.result.processes.label")).append("</i> ")
				.append(autoModelResults.getAnalyticsProcesses().size()).append("</p>");
		builder.append("<p><i>").append(I18N.getGUILabel("model_explorer.result.type.label")).append("</i> ")
				.append(autoModelResults.getProcessModel().getTaskType()).append("</p>");
		builder.append("<p><i>").append(I18N.getGUILabel("model_explorer.result.data.label")).append("</i> ")
				.append(autoModelResults.getProcessModel().getRepositoryLocation()).append("</p>");
		// The model list sits inside the paragraph, one li per model type.
		builder.append("<p><i>").append(I18N.getGUILabel("model_explorer.result.models.label")).append("</i><ul>");
		for (ModelWizardProcessModel.ModelType modelType : autoModelResults.getProcessModel().getModelTypes()) {
			builder.append("<li>").append(modelType).append("</li>");
		}
		builder.append("</ul></p>");
		builder.append("</html>");
		editor.setText(builder.toString());
		ExtendedJScrollPane editorPane = new ExtendedJScrollPane(editor);
		editorPane.setBackground(Color.WHITE);
		editorPane.getViewport().setBackground(Color.WHITE);
		// Adds a 16-pixel inset on every side. The button panel below uses 0 at the top so the gap
		// between the two areas is not doubled.
		editorPane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		// NORTH keeps the summary at its preferred height, while the button row in CENTER takes
		// the remaining space.
		this.add(editorPane, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));

		Action openResultsAction = new AbstractAction() {

			private static final long serialVersionUID = -6045762190130843307L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// If the location cannot be parsed, this stays null, and the click does nothing
				// beyond the logged warning.
				RepositoryLocation resultsFolder = null;
				try {
					// Calls getResultsLocation again at click time, so the folder is re-derived
					// from the source. The FOLDER type is used because the value names a folder.
					resultsFolder = new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.FOLDER).buildFromAbsoluteLocation(autoModelResults.getResultsLocation());
				} catch (MalformedRepositoryLocationException ex) {
					LogService.getRoot().log(Level.WARNING, "Cannot created auto model results folder location", ex);
				}
				if (resultsFolder != null) {
					ModelWizardPanel modelWizardPanel = PluginInitModelSimulator.getModelWizardPanel();
					// If no wizard panel is available, the click is ignored without any message.
					if (modelWizardPanel != null) {
						// When the wizard is already on its results step, an information dialog is
						// shown and the wizard's current results are not replaced.
						if (ModelWizardPanel.WizardStep.STEP6_RESULTS.equals(modelWizardPanel.getCurrentStep())) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.message.model_explorer.already_showing_results.message"), I18N.getGUIMessage("gui.dialog.message.model_explorer.already_showing_results.title"), JOptionPane.INFORMATION_MESSAGE);
						} else {
							// Switches to the model wizard perspective first, then has the wizard
							// load the folder.
							PerspectiveManager.showPerspective("model_wizard");
							modelWizardPanel.openResults(resultsFolder);
						}

					}
				}

			}
		};
		// NAME and SHORT_DESCRIPTION are the standard Action keys for a button's text and tooltip.
		openResultsAction.putValue(Action.NAME, I18N.getGUILabel("model_explorer.result.open_full.label"));
		openResultsAction.putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.result.open_full.tip"));

		WebButton openResultsButton = new WebButton(openResultsAction);
		openResultsButton.setHighlighted(true);
		buttonPanel.add(openResultsButton);

		this.add(buttonPanel, BorderLayout.CENTER);
	}

}
