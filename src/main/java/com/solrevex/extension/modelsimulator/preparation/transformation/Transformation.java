package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Transformation represents a particular transformation step that can be
 * applied to the data. All transformations share similar mechanisms for
 * controlling their behavior, but provide differing functionalities.
 */
public abstract class Transformation extends JPanel {

	private static final long serialVersionUID = -2881521582467521284L;

	private AbstractTransformationControlPanel transformationControlPanel;

	private final String name;
	private final String toolTipText;

	/**
	 * Creates a new transformation with the given name. <br>
	 * The {@link #getName()} and {@link #getRegularToolTip()} functions
	 * determine what is shown for this transformation while the
	 * {@link #addParameterComponents} function defines which UI components are
	 * shown when the transformation is activated. <br>
	 * <br>
	 *
	 * Subclasses need to override the {@link #addParameterComponents},
	 * {@link #checkIfApplicable}, {@link #getExplanationIfNotApplicable} and
	 * {@link #getOperator} functions, but can optionally override
	 * {@link #requestFocusOnActivation}.
	 *
	 */
	public Transformation(String name, String toolTipText) {
		// initGUI runs inside this constructor, before any subclass fields are initialized, so it
		// must not call methods that subclasses override.
		this.name = name;
		this.toolTipText = toolTipText;
		initGUI();
	}

	/**
	 * Creates a new transformation with the given i18n key.
	 */
	protected Transformation(String i18nLabelKey) {
		// The label comes from the key and the tool tip from the key plus ".tip"; e.g.
		// "turbo_prep.transformation.sort" also reads "turbo_prep.transformation.sort.tip".
		this(I18N.getGUILabel(i18nLabelKey), I18N.getGUILabel(i18nLabelKey + ".tip"));
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		this.selectionBorder = new RoundedCornerBorder(ChartTools.NEUTRAL2_COLOR, getBackground(), 1, 16);

		// Clicking the name button toggles between the collapsed and the expanded state.
		this.nameButton = new WebButton(new ToggleAction(name));
		nameButton.setShowBorder(true);
		nameButton.setHighlighted(false);
		nameButton.setHighlightStyle(WebButton.HighlightStyle.HEADER);
		nameButton.setUseShadow(false);
		add(nameButton, BorderLayout.NORTH);

		parameterPanel = new JPanel(new GridBagLayout());
		parameterPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		// This one constraints object is reused for every parameter component; REMAINDER puts each
		// component on its own row, and weightx 1 with fill BOTH stretches it to the full width.
		parameterC = new GridBagConstraints();
		parameterC.fill = GridBagConstraints.BOTH;
		parameterC.weightx = 1;
		parameterC.weighty = 0;
		parameterC.anchor = GridBagConstraints.NORTHWEST;
		parameterC.gridwidth = GridBagConstraints.REMAINDER;
		parameterC.insets = new Insets(5, 0, 0, 0);
		add(parameterPanel, BorderLayout.CENTER);

		this.applyButton = new WebButton(new ApplyAction(I18N.getGUILabel("turbo_prep.transformation.action.apply")));

		JPanel applyCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		applyCenterPanel.add(this.applyButton);
		add(applyCenterPanel, BorderLayout.SOUTH);

		// The starting look matches the inactive state of setActiveState(false), without logging
		// or revalidation.
		applyButton.setHighlighted(true);
		applyButton.setVisible(false);
		applyButton.setEnabled(true);
		parameterPanel.setVisible(false);
		setBorder(null);
	}

	public String getName() {
		return name;
	}

	/**
	 * returns the tool tip that is shown when this transformation is not selected.
	 */
	String getRegularToolTip() {
		return toolTipText;
	}

	/**
	 * Sets the given tool tip for the name button. The tool tip provides a quick
	 * overview of the selected columns and gives reasons for which this
	 * transformation is not applicable.
	 *
	 * @param nameToolTip
	 */
	void setNameToolTip(String nameToolTip) {
		nameButton.setToolTipText(nameToolTip);
	}

	void setTransformationControlPanel(AbstractTransformationControlPanel transformationControlPanel) {
		this.transformationControlPanel = transformationControlPanel;
	}

	/**
	 * Both getters need setTransformationControlPanel to have been called first.
	 */
	private ExampleSet getCurrentExampleSet() {
		return this.transformationControlPanel.getTransformationDataPanel().getCurrentExampleSet();
	}

	private PreparationStatistics getCurrentStatistics() {
		return this.transformationControlPanel.getTransformationDataPanel().getCurrentStatistics();
	}

	public void setApplyButtonEnabled(boolean enabled) {
		applyButton.setEnabled(enabled);
	}

	/**
	 * Enables or disables the name button (and thus the transformation). <br>
	 * Disabled transformations cannot be activated.
	 *
	 */
	void setEnabledState(boolean enabledState) {
		// A transformation is collapsed before it is disabled, so a disabled transformation is
		// never left expanded.
		if (!enabledState) {
			setActiveState(false);
		}
		nameButton.setEnabled(enabledState);
	}

	private void toggleActiveState() {
		// Only one transformation may be expanded at a time, so all others are collapsed before
		// this one opens; without a control panel only this one toggles.
		if (!active && transformationControlPanel != null) {
			// this transformation is about to be activated: deactivate all others
			transformationControlPanel.inactivateAllTransformations();
		}
		setActiveState(!active);
	}

	/**
	 * Sets one of two states: <br>
	 * <br>
	 * 1.) <b>inactive</b>: A collapsed view showing only the name of the
	 * transformation type <br>
	 * 2.) <b>active</b>: The parameter panel is shown and the main
	 * {@link #applyButton} is only visible in this state. <br>
	 *
	 * Additionally, a border is shown around the whole transformation panel.
	 *
	 * @param active
	 *            whether this transformation is active or not
	 */
	public void setActiveState(boolean active) {
		this.active = active;
		if (this.active) {
			// An open action is logged every time the panel is expanded.
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_ACTION_OPEN, name);
			nameButton.setEnabled(true);
			nameButton.setShowBorder(false);
			nameButton.setHighlighted(true);
			nameButton.setUseShadow(false);

			applyButton.setVisible(true);
			parameterPanel.setVisible(true);

			setBorder(selectionBorder);
			// Runs after the panel is visible, because a component can only take focus once it is
			// showing.
			requestFocusOnActivation();
		} else {
			nameButton.setShowBorder(true);
			nameButton.setHighlighted(false);
			nameButton.setUseShadow(false);

			applyButton.setVisible(false);
			parameterPanel.setVisible(false);

			setBorder(null);
		}

		// Needed so the layout picks up the changed visibility of the parameter panel and the
		// apply button.
		revalidate();
	}

	public void updateParameterPanel(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics) {
		// Old components are removed first; otherwise every rebuild would add another copy.
		parameterPanel.removeAll();
		addParameterComponents(selectedColumns, currentExampleSet, statistics, parameterPanel, parameterC);
		revalidate();
	}

	/**
	 * Called when the transformation panel is activated (i.e., expanded). <br>
	 * By default the applyButton is given the focus. Thus, the user can immediately
	 * hit enter to apply the transformation (e.g., if the default parameters should
	 * be used).
	 * <p>
	 * Subclasses may overwrite this method if another focus behavior is desired.
	 */
	protected void requestFocusOnActivation() {
		applyButton.requestFocusInWindow();
		// With the apply button as the root pane default button, Enter applies the transformation.
		SwingUtilities.getRootPane(applyButton).setDefaultButton(applyButton);
	}

	/**
	 * Subclasses must implement this method and check whether this transformation
	 * can be applied for the given selected columns and current example set. <br>
	 * <br>
	 *
	 * If this method returns false, the user can be given an explanation as to why
	 * the transformation is not applicable by implementing the
	 * {@link #getExplanationIfNotApplicable(List, ExampleSet, PreparationStatistics)}
	 * method.
	 */
	public abstract boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics);

	/**
	 * Adds the UI components for the parameters of this transformation to the
	 * given parameterPanel. <br>
	 * <br>
	 *
	 * This could be, e.g., parameters that the user has to provide like the old and
	 * a new name.
	 */
	public abstract void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC);

	/**
	 * If successful, an operator is returned given the selected columns and current
	 * user defined parameters. Might throw an exception if this transformation is
	 * not applicable. Returns <code>null</code> to indicate that nothing should be
	 * done by the transformation.
	 *
	 * @throws OperatorCreationException
	 */
	public abstract SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns,
			ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException;

	/**
	 * Returns an explanation as to why this transformation is <b>not applicable given the
	 * currently selected columns</b>. <b>This method should always give a short
	 * explanation in natural language</b> such that a non-expert can understand why
	 * this transformation is not applicable.
	 */
	public abstract String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns,
			ExampleSet currentExampleSet, PreparationStatistics currentStatistics);

	/** Private classes **/

	private class ToggleAction extends AbstractAction {

		private static final long serialVersionUID = 560466842140871386L;

		ToggleAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			toggleActiveState();
		}

	}

	private class ApplyAction extends IconAction {

		private static final long serialVersionUID = 6281054351861632582L;

		ApplyAction(String name) {
			super(name, "check_icon_16.png", "check_highlight_icon_16.png", "check_disabled_icon_16.png",
					"check_white_icon_16.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_ACTION_APPLY, name);
			// The panel collapses before the operator is built, so it closes even when the
			// selection is null or building fails.
			setActiveState(false);
			{
				// Unset default button after applying.
				SwingUtilities.getRootPane(applyButton).setDefaultButton(null);
			}
			List<SelectedColumn> selectedColumns = transformationControlPanel.getTransformationDataPanel()
					.getCurrentlySelectedColumns();
			// A null selection leaves the data unchanged.
			if (selectedColumns == null) {
				// no selection available, nothing to apply
				return;
			}
			try {
				SimpleDataPathOperator operatorToApply = getOperator(selectedColumns, getCurrentExampleSet(),
						getCurrentStatistics());
				if (operatorToApply != null) {
					operatorToApply.logSettings(UsageStatistics.TP_TRANSFORMATION_ACTION_APPLY_PARAMETER, name);
					transformationControlPanel.getTransformationDataPanel().applyOperatorToExampleSet(operatorToApply);
				}
			} catch (Exception e1) {
				LogService.getRoot().log(Level.SEVERE, "Cannot create operator for transformation.", e1);
				JOptionPane.showMessageDialog(Transformation.this, e1.getMessage(),
						I18N.getGUIMessage("gui.dialog.turbo_prep.transformation_failed.title"),
						JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	private boolean active = false;

	private WebButton nameButton;
	protected WebButton applyButton;
	private JPanel parameterPanel;
	private GridBagConstraints parameterC;

	private RoundedCornerBorder selectionBorder;

}
