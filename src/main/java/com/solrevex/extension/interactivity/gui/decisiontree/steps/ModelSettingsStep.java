/*
 * Builds and runs the training-settings page of a decision tree wizard: a left column for split
 * search and measure settings, and a right column showing a split report. The constructor
 * registers the panel with its controller, and initGUI must run before any other method that
 * touches widgets, because it copies the configuration into the working fields and then builds
 * every component. Item listeners and the getter/setter lambdas passed to WizardTools keep those
 * fields in step with the widgets, and package-private getters expose the edited values. Report
 * generation disables its button and runs controller.createSplitReport in a ProgressThread;
 * splitReportFinished or resetSplitReport enables the button again.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.models.KSTreeBonferroniMethod;
import com.altair.ks_engine.models.KSTreeClusterMethod;
import com.altair.ks_engine.models.KSTreeMeasure;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.components.SplitReportPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.FontTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Training Settings Step for a Decision Tree Model
 */
public class ModelSettingsStep extends JPanel implements InteractiveWizardFrontendStep {

	/**
	 * Returned by getKey and passed as the step part of every createGUILabelForStep lookup in this
	 * panel.
	 */
	public static final String KEY = "model_settings";

	private static final Font OPEN_SANS_SEMIBOLD = FontTools.getFont("Open Sans Semibold", Font.BOLD, 15);
	/**
	 * Applied as the minimum size of each of the three split search radio buttons.
	 */
	private static final Dimension MIN_SIZE_RADIO_BUTTONS = new Dimension(150, 20);

	private final ModelSettingsStepController controller;

	/**
	 * These widgets stay null until initGUI builds them, so updateComponents, splitReportFinished,
	 * resetSplitReport and createSplitReport all require initGUI to have run first.
	 */
	private JRadioButton clusterRadioButton;
	private JRadioButton forwardExhaustiveRadioButton;
	private JRadioButton exhaustiveRadioButton;
	private JFormattedTextField bisectionSampleField;
	private JComboBox<String> measureComboBox;
	private JFormattedTextField contFilterField;
	private JFormattedTextField discFilterField;
	private JFormattedTextField bonfAdjField;
	private JComboBox<String> bonferroniMethodComboBox;
	private JButton createReportButton;
	private SplitReportPanel splitReportPanel;

	/**
	 * Groups of components that are enabled or shown together; the first three are filled by the
	 * WizardTools input factories, and the Bonferroni set also gets the method combo box added
	 * directly.
	 */
	private final Collection<JComponent> bisectionComponents = new HashSet<>();
	private final Collection<JComponent> measureComponentsContinuousFilterThreshold = new HashSet<>();
	private final Collection<JComponent> measureComponentsDiscreteFilterThreshold = new HashSet<>();
	private final Collection<JComponent> measureComponentsBonferroni = new HashSet<>();
	/**
	 * Working copies of the settings, loaded in initGUI and changed by the listeners and input
	 * lambdas; the two filter thresholds are whole percent, not fractions.
	 */
	private KSTreeClusterMethod splitSearchMethod;
	private int bisectionSamples;
	private KSTreeMeasure measure;
	private int contFilterThreshold;
	private int discFilterThreshold;
	private double bonferroniAdjustment;
	private KSTreeBonferroniMethod bonferroniMethod;

	/**
	 * Only registers with the controller; the widgets are built later in initGUI.
	 */
	public ModelSettingsStep(final ModelSettingsStepController controller) {
		this.controller = controller;
		controller.registerForFrontendStep(this);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public InteractiveWizardStepController getController() {
		return controller;
	}

	@Override
	public void initGUI() {
		// The fields must be filled before initGUIInternally, because building the widgets reads
		// them, for example measure.getName() and bonferroniMethod.getName() to preselect the
		// combo boxes.
		DecisionTreeConfiguration config = controller.getConfiguration();
		splitSearchMethod = config.getSplitSearchMethod();
		bisectionSamples = config.getBisectionSamples();
		measure = config.getMeasure();
		// The configuration stores the filter thresholds as fractions, but the fields edit whole
		// percent. The value is rounded, so 0.257 becomes 26 and reads back as 0.26. Binary rounding
		// also applies: 0.29 * 100 evaluates to 28.999999999999996, which becomes 29.
		contFilterThreshold = (int) Math.round(config.getContinuousFilterThreshold() * 100);
		discFilterThreshold = (int) Math.round(config.getDiscreteFilterThreshold() * 100);
		bonferroniAdjustment = config.getBonferroniAdjustment();
		bonferroniMethod = config.getBonferroniMethod();

		initGUIInternally();
	}

	@Override
	public StepType getStepType() {
		return StepType.INTERMEDIATE_SETTING;
	}

	@Override
	public JPanel getMainPanel() {
		return this;
	}

	/**
	 * Pushes the current configuration into the widgets. Selecting a radio button or a different
	 * combo item fires the item listeners, so the working fields are also overwritten from the
	 * configuration.
	 */
	void updateComponents() {
		DecisionTreeConfiguration config = controller.getConfiguration();

		switch (config.getSplitSearchMethod()) {
			case CLUSTER:
				clusterRadioButton.setSelected(true);
				break;
			case FORWARD_EXHAUSTIVE:
				forwardExhaustiveRadioButton.setSelected(true);
				break;
			case EXHAUSTIVE:
				exhaustiveRadioButton.setSelected(true);
				break;
			// Any other method leaves the radio selection unchanged.
			default:
				break;
		}
		bisectionSampleField.setValue(config.getBisectionSamples());
		// The combo items are enum names, so the selection is made by name rather than by enum
		// value.
		measureComboBox.setSelectedItem(config.getMeasure().getName());
		contFilterField.setValue((int) Math.round(config.getContinuousFilterThreshold() * 100));
		discFilterField.setValue((int) Math.round(config.getDiscreteFilterThreshold() * 100));
		bonfAdjField.setValue(config.getBonferroniAdjustment());
		bonferroniMethodComboBox.setSelectedItem(config.getBonferroniMethod().getName());
		// The continuous threshold is enabled only for a continuous target and the discrete one
		// only otherwise; this is separate from measureChanged, which controls whether they are
		// visible.
		measureComponentsContinuousFilterThreshold.forEach(c -> c.setEnabled(controller.getConfiguration().isTargetContinuous()));
		measureComponentsDiscreteFilterThreshold.forEach(c -> c.setEnabled(!controller.getConfiguration().isTargetContinuous()));
	}

	int getBisectionSamples() {
		return bisectionSamples;
	}

	KSTreeClusterMethod getSplitSearchMethod() {
		return splitSearchMethod;
	}

	KSTreeMeasure getMeasure() {
		return measure;
	}

	/**
	 * Converts whole percent back to a fraction, so a stored 26 is returned as 0.26.
	 */
	double getContFilterThreshold() {
		return contFilterThreshold / 100.0;
	}

	double getDiscFilterThreshold() {
		return discFilterThreshold / 100.0;
	}

	double getBonferroniAdjustment() {
		return bonferroniAdjustment;
	}

	KSTreeBonferroniMethod getBonferroniMethod() {
		return bonferroniMethod;
	}

	Map<String, Boolean> getSelectedColumns() {
		return splitReportPanel.getSelectedColumns();
	}

	boolean hasSplitReportValidSelection() {
		return splitReportPanel.isSelectionValid();
	}

	/**
	 * Re-enables report generation and fills the table from the configuration's data table, split
	 * report and target column.
	 */
	void splitReportFinished() {
		createReportButton.setEnabled(true);
		splitReportPanel.updateTable(controller.getConfiguration().getDataTable(), controller.getConfiguration().getSplitReport(), controller.getConfiguration().getTargetColumn());
	}

	void resetSplitReport() {
		createReportButton.setEnabled(true);
		splitReportPanel.resetToEmpty();
	}

	/**
	 * A disabled button marks a report already in progress, so a second call returns without
	 * starting another ProgressThread. The button is enabled again only by splitReportFinished or
	 * resetSplitReport.
	 */
	void createSplitReport() {
		if (!createReportButton.isEnabled()) {
			return;
		}
		createReportButton.setEnabled(false);
		splitReportPanel.resetToCalculating();
		// The task shows an indeterminate indicator because it reports no amount of progress.
		ProgressThread pt = new ProgressThread("interactive_wizard.step.model_settings.measure.generate_report") {
			public void run() {
				controller.createSplitReport();
			}
		};

		pt.setIndeterminate(true);
		pt.start();
	}

	/** Panel Initialization **/
	private void initGUIInternally() {
		// Column 0 stacks the training header, split search panel, measure panel and a filler;
		// column 1 holds the report header above a report panel spanning three rows.
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

		JLabel headerTrainingLabel = new JLabel(String.format("<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>", WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("step_header.training.label", getKey())));
		headerTrainingLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(headerTrainingLabel, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(20, 10, 20, 5);
		JPanel splitSearchPanel = createSplitSearchPanel();
		add(splitSearchPanel, gbc);

		gbc.gridy++;
		JPanel measurePanel = createMeasurePanel();
		add(measurePanel, gbc);

		gbc.gridy++;
		// The empty label takes all spare vertical space in column 0, keeping the settings panels
		// at the top.
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
		add(new JLabel(), gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		// Spare width goes to the report column; the 200-pixel left inset keeps it apart from the
		// settings.
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 200, 5, 5);
		JLabel headerReportLabel = new JLabel(String.format("<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>", WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("step_header.report.label", getKey())));
		headerReportLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(headerReportLabel, gbc);

		gbc.gridy++;
		// Spanning three rows lets the report sit beside the split search, measure and filler
		// rows.
		gbc.gridheight = 3;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		JPanel reportPanel = createSplitReportPanel();
		add(reportPanel, gbc);

		// The order matters. updateComponents selects the configured radio button, whose listener
		// repeats the bisection enabling. measureChanged must be called explicitly because the
		// measure combo was preselected before its listener existed, so no event ever applied its
		// visibility rules.
		splitSearchMethodChanged();

		updateComponents();

		measureChanged();
	}

	/* split search UI components */
	private JPanel createSplitSearchPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 20, 5);

		JLabel header = new JLabel(WizardTools.createGUILabelForStep("split_search.header.label", getKey()));
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		panel.add(header, gbc);

		ButtonGroup splitMethodGroup = new ButtonGroup();
		clusterRadioButton = new JRadioButton(WizardTools.createGUILabelForStep("split_search.cluster.label", getKey()));
		splitMethodGroup.add(clusterRadioButton);
		clusterRadioButton.setToolTipText(WizardTools.createGUILabelForStep("split_search.cluster.tip", getKey()));
		clusterRadioButton.setOpaque(false);
		clusterRadioButton.setMinimumSize(MIN_SIZE_RADIO_BUTTONS);
		// Only SELECTED is handled; the DESELECTED event from the button losing its selection in
		// the group is ignored.
		clusterRadioButton.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				splitSearchMethod = KSTreeClusterMethod.CLUSTER;
				splitSearchMethodChanged();
			}
		});

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 5, 0, 5);
		// The strut shares the radio button's cell, so the row is at least 32 pixels tall.
		panel.add(Box.createVerticalStrut(32), gbc);
		panel.add(clusterRadioButton, gbc);

		forwardExhaustiveRadioButton = new JRadioButton(WizardTools.createGUILabelForStep("split_search.forward_exhaustive.label", getKey()));
		splitMethodGroup.add(forwardExhaustiveRadioButton);
		forwardExhaustiveRadioButton.setToolTipText(WizardTools.createGUILabelForStep("split_search.forward_exhaustive.tip", getKey()));
		forwardExhaustiveRadioButton.setOpaque(false);
		forwardExhaustiveRadioButton.setMinimumSize(MIN_SIZE_RADIO_BUTTONS);
		forwardExhaustiveRadioButton.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				splitSearchMethod = KSTreeClusterMethod.FORWARD_EXHAUSTIVE;
				splitSearchMethodChanged();
			}
		});

		gbc.gridy++;
		panel.add(forwardExhaustiveRadioButton, gbc);

		JPanel biPanel = new JPanel();
		biPanel.setOpaque(false);
		// Binds the field to bisectionSamples through getter and setter lambdas and registers its
		// components in bisectionComponents, so splitSearchMethodChanged can enable them only for
		// forward exhaustive search.
		bisectionSampleField = WizardTools.createIntegerInput(biPanel, bisectionComponents, 0, null, () -> bisectionSamples, newValue -> bisectionSamples = newValue, "step.model_settings.split_search.bisection_samples", "");

		// The bisection input goes in column 1 of the forward exhaustive row, indented from the
		// radio button.
		gbc.gridx = 1;
		gbc.insets = new Insets(5, 25, 0, 0);
		gbc.weightx = 1.0;
		panel.add(biPanel, gbc);

		exhaustiveRadioButton = new JRadioButton(WizardTools.createGUILabelForStep("split_search.exhaustive.label", getKey()));
		splitMethodGroup.add(exhaustiveRadioButton);
		exhaustiveRadioButton.setToolTipText(WizardTools.createGUILabelForStep("split_search.exhaustive.tip", getKey()));
		exhaustiveRadioButton.setOpaque(false);
		exhaustiveRadioButton.setMinimumSize(MIN_SIZE_RADIO_BUTTONS);
		exhaustiveRadioButton.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				splitSearchMethod = KSTreeClusterMethod.EXHAUSTIVE;
				splitSearchMethodChanged();
			}
		});

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 0;
		gbc.insets = new Insets(5, 5, 0, 5);
		panel.add(exhaustiveRadioButton, gbc);

		return panel;
	}

	/* measure UI components */
	private JPanel createMeasurePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(20, 5, 20, 5);

		JLabel header = new JLabel(WizardTools.createGUILabelForStep("measure.header.label", getKey()));
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		panel.add(header, gbc);

		// The model holds enum names, not enums. The renderer maps each name to a "measure."
		// label, and the listener converts the chosen name back with fromName.
		Vector<String> measureModel = new Vector<>(KSTreeMeasure.values().length);
		for (KSTreeMeasure m : KSTreeMeasure.values()) {
			measureModel.add(m.getName());
		}
		measureComboBox = new JComboBox<>(measureModel);
		measureComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setText(WizardTools.createGUILabelForStep("measure." + value, getKey()));
				return label;
			}
		});
		measureComboBox.setToolTipText(WizardTools.createGUILabelForStep("measure.selection.tip", getKey()));
		// This selection happens before the listener is added, so it fires no event and
		// measureChanged does not run here.
		measureComboBox.setSelectedItem(measure.getName());
		measureComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				measure = KSTreeMeasure.fromName(String.valueOf(e.getItem()));
				measureChanged();
			}
		});

		gbc.gridy++;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(measureComboBox, gbc);

		// The strut shares the combo box cell and holds the row at 32 pixels or more.
		panel.add(Box.createVerticalStrut(32), gbc);

		JPanel contFilterPanel = new JPanel();
		contFilterPanel.setOpaque(false);
		// Binds the field to contFilterThreshold in whole percent, with 0 and 100 passed as the
		// numeric arguments to match the 0–100% range.
		contFilterField = WizardTools.createIntegerInput(contFilterPanel, measureComponentsContinuousFilterThreshold, 0, 100, () -> contFilterThreshold, newValue -> contFilterThreshold = newValue, "step.model_settings.measure.settings.cont_filter_threshold", "");

		gbc.gridy++;
		gbc.insets = new Insets(5, 25, 0, 0);
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		panel.add(contFilterPanel, gbc);

		JPanel discFilterPanel = new JPanel();
		discFilterPanel.setOpaque(false);
		// Same as the continuous field but bound to discFilterThreshold and registered in the
		// discrete set, so enabling follows the target type.
		discFilterField = WizardTools.createIntegerInput(discFilterPanel, measureComponentsDiscreteFilterThreshold, 0, 100, () -> discFilterThreshold, newValue -> discFilterThreshold = newValue, "step.model_settings.measure.settings.disc_filter_threshold", "");

		gbc.gridy++;
		panel.add(discFilterPanel, gbc);

		JPanel bonfAdjPanel = new JPanel();
		bonfAdjPanel.setOpaque(false);
		// The Bonferroni adjustment is edited as a double and registered for Bonferroni-only
		// visibility.
		bonfAdjField = WizardTools.createDoubleInput(bonfAdjPanel, measureComponentsBonferroni, 0.0, null, () -> bonferroniAdjustment, newValue -> bonferroniAdjustment = newValue, "step.model_settings.measure.settings.bonferroni_adjustment", "");

		gbc.gridy++;
		panel.add(bonfAdjPanel, gbc);

		Vector<String> bonferroniMethodModel = new Vector<>(KSTreeBonferroniMethod.values().length);
		for (KSTreeBonferroniMethod method : KSTreeBonferroniMethod.values()) {
			bonferroniMethodModel.add(method.getName());
		}
		bonferroniMethodComboBox = new JComboBox<>(bonferroniMethodModel);
		// The factories do not add this combo box to the set themselves, so it must be added here
		// to be hidden together with the adjustment field.
		measureComponentsBonferroni.add(bonferroniMethodComboBox);
		bonferroniMethodComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setText(WizardTools.createGUILabelForStep("measure.settings.bonferroni_method." + value, getKey()));
				return label;
			}
		});
		bonferroniMethodComboBox.setToolTipText(WizardTools.createGUILabelForStep("measure.settings.bonferroni_method.tip", getKey()));
		bonferroniMethodComboBox.setSelectedItem(bonferroniMethod.getName());
		bonferroniMethodComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Only the working field changes; no other widget depends on the Bonferroni
				// method.
				bonferroniMethod = KSTreeBonferroniMethod.fromName(String.valueOf(e.getItem()));
			}
		});

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 25, 0, 5);
		panel.add(bonferroniMethodComboBox, gbc);

		panel.add(Box.createVerticalStrut(32), gbc);

		// Clicking goes through createSplitReport, whose enabled check blocks repeated clicks
		// while a report is running.
		createReportButton = new JButton(new ResourceAction("interactive_wizard.step.model_settings.measure.generate_report") {
			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				createSplitReport();
			}
		});
		createReportButton.putClientProperty("button_highlight", true);
		createReportButton.setForeground(Color.WHITE);
		createReportButton.setFont(OPEN_SANS_SEMIBOLD);

		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(25, 25, 0, 5);
		// The strut and the button share an east-anchored cell, giving the button row a minimum
		// height of 40 pixels.
		panel.add(Box.createVerticalStrut(40), gbc);
		panel.add(createReportButton, gbc);

		return panel;
	}

	/* report UI components */
	private JPanel createSplitReportPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		// Selection changes in the report table are passed to controller.selectionUpdated.
		splitReportPanel = new SplitReportPanel(controller::selectionUpdated, true);
		panel.add(splitReportPanel, gbc);

		return panel;
	}

	private void splitSearchMethodChanged() {
		// Reads the button state rather than splitSearchMethod. Before any button is selected
		// during setup, this disables the bisection input.
		bisectionComponents.forEach(c -> c.setEnabled(forwardExhaustiveRadioButton.isSelected()));
	}

	private void measureChanged() {
		// Both filter thresholds are hidden for ENTROPY_VARIANCE and GINI_VARIANCE and shown for
		// every other measure. For example, choosing GINI_VARIANCE hides both.
		measureComponentsContinuousFilterThreshold.forEach(c -> c.setVisible(measure != KSTreeMeasure.ENTROPY_VARIANCE && measure != KSTreeMeasure.GINI_VARIANCE));
		measureComponentsDiscreteFilterThreshold.forEach(c -> c.setVisible(measure != KSTreeMeasure.ENTROPY_VARIANCE && measure != KSTreeMeasure.GINI_VARIANCE));
		// The Bonferroni adjustment and method are shown only for the two Bonferroni-adjusted
		// p-value measures.
		measureComponentsBonferroni.forEach(c -> c.setVisible(measure == KSTreeMeasure.BONFERRONI_ADJUSTED_P_VALUE || measure == KSTreeMeasure.BONFERRONI_ADJUSTED_LOG_P_VALUE));
	}
}
