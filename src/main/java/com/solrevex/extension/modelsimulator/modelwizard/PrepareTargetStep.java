/*
 * A wizard step that shows either a classification panel or a regression panel for the chosen
 * label, switching between them in a CardLayout depending on whether the label is nominal.
 * updateProcessModel must run first, because it sets the classification flag that every getter
 * uses to decide which panel answers. While the flag is false, the getters defer to the regression
 * panel. The shared static listener logs a usage event whenever a class-of-interest item becomes
 * selected.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PrepareTargetStep extends JPanel {

	private static final long serialVersionUID = 1907464226826593988L;

	/**
	 * These card names tie each panel to CardLayout.show and must match the names given in
	 * mainPanel.add.
	 */
	private static final String REGRESSION_VIEW = "regression";

	private static final String CLASSIFICATION_VIEW = "classification";

	/**
	 * Reacting only to SELECTED means one selection change logs once, not also for the DESELECTED
	 * event of the item that was selected before.
	 */
	static final ItemListener USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER = (ItemEvent e) -> {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_CLASS_OF_INTEREST_CHANGED);
		}
	};

	private JLabel introTextLabel;
	private JPanel mainPanel;
	private CardLayout cardLayout;

	/**
	 * The flag starts false, so until a nominal label is seen, the getters answer from the
	 * regression panel.
	 */
	private boolean classification;

	private PrepareTargetStepRegression regressionPanel;
	private PrepareTargetStepClassification classificationPanel;



	PrepareTargetStep(ModelWizardPanel modelWizardPanel) {
		initGUI(modelWizardPanel);
	}

	private void initGUI(ModelWizardPanel modelWizardPanel) {

		introTextLabel = new JLabel();
		mainPanel = new JPanel();
		cardLayout = new CardLayout();

		setLayout(new BorderLayout());

		JPanel introTextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		introTextPanel.add(introTextLabel);
		introTextPanel.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
		add(introTextPanel, BorderLayout.NORTH);

		mainPanel.setLayout(cardLayout);

		regressionPanel = new PrepareTargetStepRegression(modelWizardPanel);
		mainPanel.add(regressionPanel, REGRESSION_VIEW);

		classificationPanel = new PrepareTargetStepClassification();
		mainPanel.add(classificationPanel, CLASSIFICATION_VIEW);

		ExtendedJScrollPane mainScrollPane = new ExtendedJScrollPane(mainPanel);
		mainScrollPane.setBorder(null);
		add(mainScrollPane, BorderLayout.CENTER);

		// display classification panel by default
		cardLayout.show(mainPanel, CLASSIFICATION_VIEW);

	}

	/**
	 * Expects the model's example set to be non-null. With a null model, or a label name not found
	 * in the set, only the intro text changes, and the flag and the visible card keep their
	 * earlier values.
	 */
	void updateProcessModel(ModelWizardProcessModel processModel) {

		if (processModel != null) {

			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			Attribute label = exampleSet.getAttributes().get(labelName);

			if (label != null) {

				// Only nominal labels count as classification; every other type takes the
				// regression path.
				classification = label.isNominal();

				if (classification) {
					if (classificationPanel != null) {
						classificationPanel.updateProcessModel(processModel, exampleSet, label);
					}

					introTextLabel.setText("The column '" + labelName + "' seems to be categorical (value distribution below).  Make additional changes below or just hit the 'Next' button.");

					cardLayout.show(mainPanel, CLASSIFICATION_VIEW);
				} else {

					if (regressionPanel != null) {
						regressionPanel.updateProcessModel(processModel, exampleSet, label);
					}

					introTextLabel.setText("The column '" + labelName + "' seems to be numerical (value distribution below).  Make additional changes below or just hit the 'Next' button.");

					cardLayout.show(mainPanel, REGRESSION_VIEW);
				}

			} else {
				introTextLabel.setText("It looks like you did not select a target column before. Go back to pick one!");
			}

		} else {
			introTextLabel.setText("It looks like you did not select a target column before. Go back to pick one!");
		}

	}

	/**
	 * A nominal target is always valid; otherwise the regression panel decides.
	 */
	boolean isTargetValid() {
		return classification || regressionPanel.isTargetValid();
	}

	boolean isDiscretizeLabel() {
		return !classification && regressionPanel.isDiscretizeLabel();
	}

	/**
	 * Returns BINNING for classification even though isDiscretizeLabel is then false, so callers
	 * should check isDiscretizeLabel first.
	 */
	ModelWizardProcessModel.DiscretizationType getDiscretizationType() {
		if (classification) {
			return ModelWizardProcessModel.DiscretizationType.BINNING;
		}
		return regressionPanel.getDiscretizationType();
	}

	/**
	 * Returns 0 for classification, which matches the absence of discretization.
	 */
	int getNumberOfDiscretizedClasses() {
		if (classification) {
			return 0;
		}
		return regressionPanel.getNumberOfDiscretizedClasses();
	}

	boolean isMapLabel() {
		return classification && classificationPanel.isMapLabel();
	}

	/**
	 * Returns null for a numerical target, so callers need isMapLabel or a null check.
	 */
	Map<String, String> getClassMapping() {

		if (classification) {
			return classificationPanel.getClassMapping();
		}

		return null;

	}

	boolean isDefiningPositiveClass() {
		if (classification) {
			return classificationPanel.isDefiningPositiveClass();
		}

		// For a numerical target, a positive class counts only when the label is also discretized,
		// because only then are there classes to choose from.
		return regressionPanel.isDiscretizeLabel() && regressionPanel.isDefiningPositiveClass();
	}

	/**
	 * On the regression side the value comes back whether or not discretization is on, so it
	 * should be read together with isDefiningPositiveClass.
	 */
	String getPositiveClass() {
		if (classification) {
			return classificationPanel.getPositiveClass();
		}
		return regressionPanel.getPositiveClass();
	}

	String getNegativeClass() {
		if (classification) {
			return classificationPanel.getNegativeClass();
		}
		return regressionPanel.getNegativeClass();
	}

	/** The costs of predicting one class for another; only a discretized numerical target has them. */
	CostMatrix getCostMatrix() {
		if (classification) {
			return null;
		}
		return regressionPanel.getCostMatrix();
	}
}
