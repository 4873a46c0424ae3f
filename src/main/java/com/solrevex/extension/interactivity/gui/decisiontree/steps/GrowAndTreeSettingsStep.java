/*
 * Shows one wizard page for a decision tree, with two columns: automatic grow settings on the left
 * and tree-building settings on the right. initGUI copies the starting values out of the
 * controller's DecisionTreeConfiguration and its KSTreeModelSettings into plain fields. It then
 * builds both columns, and each input reads and writes one of those fields through a getter lambda
 * and a setter lambda. The package-private getters return the edited values, and the
 * stopping-criteria values are read live from growPanel. The auto-grow switch turns the max-depth
 * input and growPanel on or off through growToggled.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.models.KSTreeModelSettings;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.components.StoppingCriteriaPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.SwitchButton;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GrowAndTreeSettingsStep extends JPanel implements InteractiveWizardFrontendStep {

    public static final String KEY = "grow_and_tree_settings";
    /**
     * Fixed at construction; the constructor registers this step with it straight away, so
     * registration happens before initGUI runs.
     */
    private final GrowAndTreeSettingsStepController controller;
    /**
     * Seeded from the configuration's automatic max depth, not from the tree settings like the
     * fields below.
     */
    private int maxTreeDepth;

    private double pValue;

    private int minCardinalityForContinuous;
    private int maxBranches;

    private boolean breakApart;

    // nominal settings
    private int nominalMaxBins;
    private KSTreeModelSettings.MissingValueHandling nominalMissingValueHandling;

    // continuous settings
    private int continuousMaxIntervals;
    private KSTreeModelSettings.MissingValueHandling continuousMissingValueHandling;
    private KSTreeModelSettings.IntervalType continuousIntervalType;

    // ordinal settings
    private KSTreeModelSettings.OrderedDisplay ordinalOrderedDisplay;
    private KSTreeModelSettings.MissingValueHandling ordinalMissingValueHandling;


    private JFormattedTextField maxDepthField;
    private SwitchButton autoGrowButton;
    private StoppingCriteriaPanel growPanel;

    /**
     * Holds the components that follow the auto-grow switch. The only input handed this collection
     * is the max-depth field; every other input passes null. Being a HashSet, a component added
     * twice is stored once.
     */
    private final Collection<JComponent> componentsToDisable = new HashSet<>();

    public GrowAndTreeSettingsStep(GrowAndTreeSettingsStepController controller) {
        this.controller = controller;
        controller.registerForFrontendStep(this);
    }

    @Override
    public String getKey() {
        return KEY;
    }


    @Override
    public GrowAndTreeSettingsStepController getController() {
        return controller;
    }

    @Override
    public void initGUI() {
        // Each call overwrites every edited field with the configuration's current values, so
        // edits that were never read back are lost.
        DecisionTreeConfiguration config = controller.getConfiguration();
        KSTreeModelSettings treeSettings = config.getTreeSettings();

        maxTreeDepth = config.getGrowAutomaticMaxDepth();
        pValue = treeSettings.getPValue();
        minCardinalityForContinuous = treeSettings.getMinCardinalityForContinuous();
        maxBranches = treeSettings.getMaxBranches();
        breakApart = treeSettings.isBreakApart();
        nominalMaxBins = treeSettings.getNominalMaxBins();
        nominalMissingValueHandling = treeSettings.getNominalMissingValueHandling();
        continuousMaxIntervals = treeSettings.getContinuousMaxIntervals();
        continuousMissingValueHandling = treeSettings.getContinuousMissingValueHandling();
        continuousIntervalType = treeSettings.getContinuousIntervalType();
        ordinalOrderedDisplay = treeSettings.getOrdinalOrderedDisplay();
        ordinalMissingValueHandling = treeSettings.getOrdinalMissingValueHandling();

        // Must be built before initGUIInternally, because createAutoGrowPanel adds growPanel to
        // the layout and growToggled calls setEnabled on it.
        growPanel = new StoppingCriteriaPanel(config.isStoppingCriteriaAsPercentage(),
                config.getGrowAutomaticStopSizePercentage(), config.getMinWeightPercentage(), config.getGrowAutomaticStopSizeNumber(), config.getMinWeightNumber());

        initGUIInternally();
        // Must run after initGUIInternally, since autoGrowButton only exists once
        // createAutoGrowPanel has run.
        updateGrowEnabledStatus(config.isAutomaticGrowEnabled());
    }

    @Override
    public StepType getStepType() {
        // Marks this page as the last settings step of the wizard.
        return StepType.LAST_SETTING;
    }


    @Override
    public JPanel getMainPanel() {
        // The step itself is the Swing panel, so callers embed this instance directly.
        return this;
    }


    void updateGrowEnabledStatus(boolean growEnabled) {
        autoGrowButton.setSelected(growEnabled);
    }

    /**
     * Pushes the given depth into the visible text field and hands the two counts to growPanel;
     * the percentage values in growPanel are not passed here.
     */
    void updateGrowNumbers(int growMaxDepth, int growAutomaticStopSizeNumber, int minWeightNumber) {
        maxDepthField.setValue(growMaxDepth);
        growPanel.updateNumbers(growAutomaticStopSizeNumber, minWeightNumber);
    }

    /**
     * Read from the switch itself rather than a field, so the result always matches what the user
     * sees.
     */
    boolean isGrowEnabled() {
        return autoGrowButton.isSelected();
    }

    /**
     * The stopping-criteria getters below are read live from growPanel. Unlike the tree settings,
     * they have no field in this class.
     */
    boolean isStoppingCriteriaAsPercentage() {
        return growPanel.isPercentage();
    }

    double getGrowAutomaticStopSizePercentage() {
        return growPanel.getNonTerminalPercentage();
    }

    double getMinWeightPercentage() {
        return growPanel.getTerminalPercentage();
    }

    int getGrowAutomaticStopSizeNumber() {
        return growPanel.getNonTerminalNumber();
    }

    int getMinWeightNumber() {
        return growPanel.getTerminalNumber();
    }

    /**
     * The tree-settings getters below return the last values the inputs' setter lambdas wrote, or
     * the values initGUI loaded if the user changed nothing.
     */
    int getMaxTreeDepth() {
        return maxTreeDepth;
    }

    double getPValue() {
        return pValue;
    }

    int getMinCardinalityForContinuous() {
        return minCardinalityForContinuous;
    }

    int getMaxBranches() {
        return maxBranches;
    }

    boolean isBreakApart() {
        return breakApart;
    }

    int getNominalMaxBins() {
        return nominalMaxBins;
    }

    KSTreeModelSettings.MissingValueHandling getNominalMissingValueHandling() {
        return nominalMissingValueHandling;
    }

    int getContinuousMaxIntervals() {
        return continuousMaxIntervals;
    }

    KSTreeModelSettings.MissingValueHandling getContinuousMissingValueHandling() {
        return continuousMissingValueHandling;
    }

    KSTreeModelSettings.IntervalType getContinuousIntervalType() {
        return continuousIntervalType;
    }

    KSTreeModelSettings.OrderedDisplay getOrdinalOrderedDisplay() {
        return ordinalOrderedDisplay;
    }

    KSTreeModelSettings.MissingValueHandling getOrdinalMissingValueHandling() {
        return ordinalMissingValueHandling;
    }


    private void initGUIInternally() {
        // The background is set before any child is built, because createAutoGrowPanel passes
        // getBackground() to the SwitchButton, which therefore gets white.
        setBackground(Color.WHITE);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 15, 0, 0);
        // Both columns sit in row 0 with equal weights and fill BOTH, so they share the width
        // evenly and stretch to the full height.
        add(createAutoGrowPanel(), gbc);
        gbc.gridx++;
        gbc.insets = new Insets(0, 0, 0, 25);
        add(createSettingsPanel(), gbc);
        // Sets the enabled state once at startup. The item listener only reacts to later changes,
        // so without this the inputs would start enabled even when auto grow is off.
        growToggled(autoGrowButton.isSelected());
    }

    /**
     * Lays out a three-column grid: a header across all three columns, then the switch and its
     * label, then growPanel across columns 0 and 1 beside the max-depth input in column 2, and
     * finally an empty filler.
     */
    private JPanel createAutoGrowPanel() {

        JPanel autoGrowPanel = new JPanel(new GridBagLayout());
        autoGrowPanel.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        JLabel headerLabel = new JLabel(String.format(
                "<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>",
                WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("step_header.auto_grow.label", getKey())));
        autoGrowPanel.add(headerLabel, gbc);
        gbc.gridy++;
        // Narrows later cells to one column with no stretching, so the switch keeps its preferred
        // size.
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(20, 10, 20, 5);
        autoGrowButton = new SwitchButton(getBackground());
        autoGrowButton.setSelected(controller.getConfiguration().isAutomaticGrowEnabled());
        // Every change of the switch, whether by click, by the label below or by setSelected, goes
        // through growToggled.
        autoGrowButton.addItemListener(e -> growToggled(autoGrowButton.isSelected()));
        autoGrowButton.setToolTipText(WizardTools.createGUILabelForStep("auto_grow.tip", getKey()));
        autoGrowPanel.add(autoGrowButton, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(20, 5, 20, 5);
        JLabel autoGrowLabel = new JLabel(WizardTools.createGUILabelForStep("auto_grow.label", getKey()));
        autoGrowLabel.setToolTipText(WizardTools.createGUILabelForStep("auto_grow.tip", getKey()));
        autoGrowLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Lets a click on the label toggle the switch. doClick goes through the switch's
                // normal click handling, so the item listener above fires just as for a direct
                // click.
                autoGrowButton.doClick();
            }
        });
        autoGrowPanel.add(autoGrowLabel, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(5, 25, 5, 5);
        autoGrowPanel.add(growPanel, gbc);

        gbc.gridx = 2;
        gbc.gridwidth = 1;
        // The 100-pixel left inset keeps the max-depth input clear of growPanel in the columns to
        // its left.
        gbc.insets = new Insets(5, 100, 5, 5);
        JPanel maxDepthPanel = new JPanel();
        // The field is kept in maxDepthField so updateGrowNumbers can set its value later. Passing
        // componentsToDisable makes this the only input tied to the auto-grow switch.
        maxDepthField = WizardTools.createIntegerInput(maxDepthPanel, componentsToDisable, 0, null, () -> maxTreeDepth,
                newVal -> maxTreeDepth = newVal, "auto_grow.max_tree_depth", "");
        autoGrowPanel.add(maxDepthPanel, gbc);


        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 5, 5);
        // An empty label with weight 1 in both directions takes up the spare space, which keeps
        // the rows above pinned to the top-left.
        autoGrowPanel.add(new JLabel(), gbc);

        return autoGrowPanel;
    }

    /**
     * Builds a two-column grid of groups: all variables, nominal, continuous and ordinal. Each
     * group has a full-width header and one or two rows of label-and-input pairs. Each input is
     * backed by a field through lambdas.
     */
    private JPanel createSettingsPanel() {
        JPanel settingsPanel = new JPanel(new GridBagLayout());
        settingsPanel.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // gbc is reused for every cell, so a header spans both columns and each input row sets
        // gridwidth back to 1 before adding its pair.
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 0, 5, 5);

        JLabel headerLabel = new JLabel(String.format(
                "<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>",
                WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("step_header.tree_settings.label", getKey())));
        settingsPanel.add(headerLabel, gbc);

        gbc.gridy++;

        gbc.insets = new Insets(15, 5, 15, 5);
        String key = "tree_settings.all_variables.header.label";
        JLabel headerAll = new JLabel(WizardTools.createGUILabel(key, getKey()));
        settingsPanel.add(headerAll, gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 25, 0, 0);
        JPanel pPanel = new JPanel();
        pPanel.setOpaque(false);

        // The 0.0 and 1.0 passed here cover the range a p-value can take; no collection is passed,
        // so auto grow never disables this input.
        WizardTools.createDoubleInput(pPanel, null, 0.0, 1.0, () -> pValue, newValue -> pValue = newValue, "tree_settings.all_variables.p_value", "");
        settingsPanel.add(pPanel, gbc);
        gbc.gridx++;
        // The 150-pixel left inset on each right-hand cell separates the second input of a row
        // from the first.
        gbc.insets = new Insets(5, 150, 0, 0);
        JPanel minCardinalityPanel = new JPanel();
        minCardinalityPanel.setOpaque(false);

        // The integer inputs in this panel pass 1 as the third argument, except max branches,
        // which passes 0. All of them pass null in the fourth position.
        WizardTools.createIntegerInput(minCardinalityPanel, null, 1, null, () -> minCardinalityForContinuous,
                newValue -> minCardinalityForContinuous = newValue, "tree_settings.all_variables.min_cardinality_continuous", "");
        settingsPanel.add(minCardinalityPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(5, 25, 0, 0);
        JPanel maxBranchesPanel = new JPanel();
        maxBranchesPanel.setOpaque(false);

        WizardTools.createIntegerInput(maxBranchesPanel, null, 0, null, () -> maxBranches,
                newValue -> maxBranches = newValue, "tree_settings.all_variables.max_branches", "");
        settingsPanel.add(maxBranchesPanel, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 150, 0, 0);
        JPanel boxPanel = new JPanel();
        boxPanel.setOpaque(false);
        // Backs a yes/no input with the breakApart field, so what the user chooses is returned by
        // isBreakApart.
        WizardTools.createBooleanInput(boxPanel, null, () -> breakApart, newValue -> breakApart = newValue,
                "tree_settings.all_variables.break_apart");
        settingsPanel.add(boxPanel, gbc);



        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        // The 45-pixel top inset on each group header adds a visible gap between the groups.
        gbc.insets = new Insets(45, 5, 15, 5);
        key = "tree_settings.nominal_variables.header.label";
        JLabel headerNominal = new JLabel(WizardTools.createGUILabel(key, getKey()));
        settingsPanel.add(headerNominal, gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 25, 0, 0);
        JPanel maxBinsPanel = new JPanel();
        maxBinsPanel.setOpaque(false);

        WizardTools.createIntegerInput(maxBinsPanel, null, 1, null, () -> nominalMaxBins,
                newValue -> nominalMaxBins = newValue, "tree_settings.nominal_variables.max_bins", "");
        settingsPanel.add(maxBinsPanel, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 150, 0, 0);
        JPanel nomMissingValuesPanel = new JPanel();
        nomMissingValuesPanel.setOpaque(false);
        // The options are all constants of MissingValueHandling, in declaration order. Each label
        // key is the prefix plus the constant's name in lower case; for example, a constant named
        // ABC_DEF would map to the key ending in missing_values.abc_def.
        WizardTools.createSelectionInput(nomMissingValuesPanel, null,
                () -> new Vector<>(Arrays.asList(KSTreeModelSettings.MissingValueHandling.values())),
                () -> nominalMissingValueHandling, newValue -> nominalMissingValueHandling = newValue, val -> WizardTools.createGUILabel("tree_settings.nominal_variables.missing_values." + val.name().toLowerCase(Locale.ENGLISH)), "tree_settings.nominal_variables.missing_values");
        settingsPanel.add(nomMissingValuesPanel, gbc);



        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(45, 5, 15, 5);
        String key2 = "tree_settings.continuous_variables.header.label";
        JLabel headerContinuous = new JLabel(WizardTools.createGUILabel(key2, getKey()));
        settingsPanel.add(headerContinuous, gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 25, 0, 0);
        JPanel maxIntervalsPanel = new JPanel();
        maxIntervalsPanel.setOpaque(false);

        WizardTools.createIntegerInput(maxIntervalsPanel, null, 1, null, () -> continuousMaxIntervals,
                newValue -> continuousMaxIntervals = newValue, "tree_settings.continuous_variables.max_intervals", "");
        settingsPanel.add(maxIntervalsPanel, gbc);


        gbc.gridx++;
        gbc.insets = new Insets(5, 150, 0, 0);
        JPanel contMissingValuesPanel = new JPanel();
        contMissingValuesPanel.setOpaque(false);
        WizardTools.createSelectionInput(contMissingValuesPanel, null,
                () -> new Vector<>(Arrays.asList(KSTreeModelSettings.MissingValueHandling.values())),
                () -> continuousMissingValueHandling, newValue -> continuousMissingValueHandling = newValue, val -> WizardTools.createGUILabel("tree_settings.continuous_variables.missing_values." + val.name().toLowerCase(Locale.ENGLISH)), "tree_settings.continuous_variables.missing_values");
        settingsPanel.add(contMissingValuesPanel, gbc);


        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(5, 25, 0, 0);
        // gridwidth is still 1 from the row above, so the interval-type input takes only the left
        // column and its row's right cell stays empty.
        JPanel contIntervalTypePanel = new JPanel();
        contIntervalTypePanel.setOpaque(false);
        WizardTools.createSelectionInput(contIntervalTypePanel, null,
                () -> new Vector<>(Arrays.asList(KSTreeModelSettings.IntervalType.values())),
                () -> continuousIntervalType, newValue -> continuousIntervalType = newValue, val -> WizardTools.createGUILabel("tree_settings.continuous_variables.interval_type." + val.name().toLowerCase(Locale.ENGLISH)), "tree_settings.continuous_variables.interval_type");
        settingsPanel.add(contIntervalTypePanel, gbc);



        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(45, 5, 15, 5);
        String key3 = "tree_settings.ordinal_variables.header.label";
        JLabel headerOrdinal = new JLabel(WizardTools.createGUILabel(key3, getKey()));
        settingsPanel.add(headerOrdinal, gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 25, 0, 0);
        JPanel ordDisplayPanel = new JPanel();
        ordDisplayPanel.setOpaque(false);
        WizardTools.createSelectionInput(ordDisplayPanel, null,
                () -> new Vector<>(Arrays.asList(KSTreeModelSettings.OrderedDisplay.values())),
                () -> ordinalOrderedDisplay, newValue -> ordinalOrderedDisplay = newValue, val -> WizardTools.createGUILabel("tree_settings.ordinal_variables.ordered_display." + val.name().toLowerCase(Locale.ENGLISH)), "tree_settings.ordinal_variables.ordered_display");
        settingsPanel.add(ordDisplayPanel, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 150, 0, 0);
        JPanel ordMissingValuesPanel = new JPanel();
        ordMissingValuesPanel.setOpaque(false);
        WizardTools.createSelectionInput(ordMissingValuesPanel, null,
                () -> new Vector<>(Arrays.asList(KSTreeModelSettings.MissingValueHandling.values())),
                () -> ordinalMissingValueHandling, newValue -> ordinalMissingValueHandling = newValue, val -> WizardTools.createGUILabel("tree_settings.ordinal_variables.missing_values." + val.name().toLowerCase(Locale.ENGLISH)), "tree_settings.ordinal_variables.missing_values");
        settingsPanel.add(ordMissingValuesPanel, gbc);


        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weighty = 1;
        // A vertical filler with weight 1 takes up leftover height so the groups stay packed at
        // the top; its insets carry over from the previous cell.
        gbc.fill = GridBagConstraints.VERTICAL;
        settingsPanel.add(new JLabel(), gbc);

        return settingsPanel;
    }

    /**
     * Enables or disables together the members of componentsToDisable and the whole
     * stopping-criteria panel. It leaves the switch itself and the tree-settings column untouched.
     */
    private void growToggled(boolean growEnabled) {
        componentsToDisable.forEach(c -> c.setEnabled(growEnabled));
        growPanel.setEnabled(growEnabled);
    }


}
