/*
 * Builds and maintains a side panel that lists the transformations of one preparation group and
 * keeps them in step with the current column selection. Subclasses supply the group's name, view,
 * icon, entry list and optional leading action buttons. initGUI builds the layout and registers
 * this panel on every listed transformation; it must run before setAllEnabled or
 * updateSelectedColumns, which use the components it creates. After that, updateSelectedColumns
 * refreshes the selection count and each transformation's parameters, enabled state and tooltip,
 * while setTransformation and inactivateAllTransformations change which entries are marked active.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.TitleComponent;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.container.Pair;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special JPanel containing the transformations.
 *
 */
public abstract class AbstractTransformationControlPanel extends JPanel {

    private static final long serialVersionUID = -6882638137120222869L;

    /**
     * Pixel height of the gap inserted before each group start, except when nothing has been added
     * yet.
     */
    private static final int GROUP_SPACE_HEIGHT = 15;

    /**
     * Stays null until the package-private setter is called; this class only stores it for
     * callers.
     */
    private AbstractTransformationDataPanel transformationDataPanel;
    /**
     * Created in initGUI; dereferenced by setAllEnabled and updateSelectedColumns.
     */
    private JLabel selectionLabel;
    private JPanel allTransformationsPanel;


    /**
     * Every component gets gridwidth REMAINDER, so each sits on its own row. Fixed rows keep
     * weighty 0; only the scroll pane gets weighty 1, so it takes all leftover height.
     */
    protected void initGUI(String title) {
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 10, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;

        // add title
        TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, getBackground());
        titleLabel.setTitle(title);

        add(titleLabel, c);

        add(Box.createVerticalStrut(17), c);

        // info label
        this.selectionLabel = new JLabel(getSelectedColumnsString(0));
        // Starts as the zero-column text until updateSelectedColumns supplies the real count.
        this.selectionLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
        this.selectionLabel.setFont(this.selectionLabel.getFont().deriveFont(16f));
        JPanel selectionLabelCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        selectionLabelCenterPanel.add(this.selectionLabel);
        add(selectionLabelCenterPanel, c);
        add(Box.createVerticalStrut(19), c);

        // Insets reset so the scroll pane gets no bottom gap.
        c.insets = new Insets(0, 0, 0, 0);
        this.allTransformationsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints trafoC = new GridBagConstraints();
        trafoC.fill = GridBagConstraints.BOTH;
        trafoC.weightx = 1;
        trafoC.weighty = 0;
        trafoC.anchor = GridBagConstraints.NORTHWEST;
        trafoC.insets = new Insets(0, 0, 5, 0);
        trafoC.gridwidth = GridBagConstraints.REMAINDER;

        // Tracks whether anything has been added yet. Pre-transformation buttons clear it, so a
        // group that follows them still gets a gap, but a group at the very top never does.
        boolean first = true;
        for (Action action : getPreTransformationActions()) {
            WebButton actionButton = new WebButton(action);
            actionButton.setShowBorder(true);
            actionButton.setHighlighted(false);
            allTransformationsPanel.add(actionButton, trafoC);
            first = false;
        }

        // add each transformation
        for (TransformationListEntry trafo : getTransformationList()) {
            // register this control panel with the transformation
            trafo.getTransformation().setTransformationControlPanel(this);
            // add space before group (if it is not the first)
            if (!first && trafo.isFirstInGroup()) {
                allTransformationsPanel.add(Box.createVerticalStrut(GROUP_SPACE_HEIGHT), trafoC);
            }
            allTransformationsPanel.add(trafo.getTransformation(), trafoC);
            first = false;
        }

        // Trailing glue with weighty 1 absorbs spare height, keeping the rows packed at the top
        // rather than stretched.
        trafoC.weighty = 1.0;
        allTransformationsPanel.add(Box.createVerticalGlue(), trafoC);

        ExtendedJScrollPane allTransformationsPane = new ExtendedJScrollPane(allTransformationsPanel);

        allTransformationsPane.setBorder(null);
        c.weighty = 1.0;
        add(allTransformationsPane, c);
    }

    abstract public String getTransformationGroupName();

    abstract public MainView.Views getTransformationGroupView();

    abstract public Icon getTransformationGroupIcon();

    abstract public List<TransformationListEntry> getTransformationList();

    /**
     * Default supplies no buttons, as a new empty list on each call.
     */
    public List<Action> getPreTransformationActions() {
        return new LinkedList<>();
    }

    /**
     * Default means the group offers no remove transformation.
     */
    public TransformationListEntry getRemoveTransformation() {
        return null;
    }

    /**
     * Every entry equal to the argument becomes active and all others inactive. A null argument or
     * one not in the list leaves all entries inactive.
     */
    public void setTransformation(TransformationListEntry transformation) {
        for (TransformationListEntry trafo : getTransformationList()) {
            if (trafo.equals(transformation)) {
                trafo.getTransformation().setActiveState(true);
            } else {
                trafo.getTransformation().setActiveState(false);
            }
        }
    }

    void setTransformationDataPanel(AbstractTransformationDataPanel transformationDataPanel) {
        this.transformationDataPanel = transformationDataPanel;
    }

    public AbstractTransformationDataPanel getTransformationDataPanel() {
        return this.transformationDataPanel;
    }

    /**
     * Covers the selection label and everything inside the transformation panel, but not the title
     * component.
     */
    void setAllEnabled(boolean enabled) {
        this.selectionLabel.setEnabled(enabled);
        setAllEnabled(this.allTransformationsPanel, enabled);
    }

    /**
     * Depth-first recursion. Every Swing component is a Container, so it reaches all nested
     * descendants, not just direct children.
     */
    private void setAllEnabled(Container container, boolean enabled) {
        container.setEnabled(enabled);
        for (Component c : container.getComponents()) {
            c.setEnabled(enabled);

            if (c instanceof Container) {
                setAllEnabled((Container) c, enabled);
            }
        }
    }

    void inactivateAllTransformations() {
        for (TransformationListEntry trafo : getTransformationList()) {
            trafo.getTransformation().setActiveState(false);
        }
    }

    /**
     * For each entry, the parameter panel is refreshed before applicability is checked, with both
     * steps given the same selection, example set and statistics.
     */
    void updateSelectedColumns(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics) {

        // update selection length
        this.selectionLabel.setText(getSelectedColumnsString(selectedColumns.size()));

        // update every transformation, its enabled state and its tooltip
        for (TransformationListEntry trafo : getTransformationList()) {
            trafo.getTransformation().updateParameterPanel(selectedColumns, currentExampleSet, statistics);
            boolean applicable = trafo.getTransformation().checkIfApplicable(selectedColumns, currentExampleSet, statistics);
            trafo.getTransformation().setEnabledState(applicable);

            StringBuilder toolTip = new StringBuilder();
            toolTip.append("<html>");

            toolTip.append(trafo.getTransformation().getRegularToolTip());

            // An explanation is added only when the entry is not applicable and one is returned.
            // It goes after a line break, bold, in the warning color.
            if (!applicable) {
                String reasonWhyNot = trafo.getTransformation().getExplanationIfNotApplicable(selectedColumns, currentExampleSet, statistics);
                if (reasonWhyNot != null) {
                    toolTip.append(HTMLStringUtils.brTag())
                            .append(HTMLStringUtils.encloseInSpan(HTMLStringUtils.bold(reasonWhyNot),
                                    Pair.of("color", ChartTools.toHex(ChartTools.WARNING_COLOR))));
                }
            }

            // The html wrapper makes Swing render the break and span markup instead of showing it
            // as text.
            toolTip.append("</html>");

            trafo.getTransformation().setNameToolTip(toolTip.toString());
        }
    }

    /**
     * The count is bold and the selected label follows it. For example, size 0 uses the neutral
     * color and the plural "columns" key, size 1 uses the highlight color and the singular
     * "column" key, and size 3 uses the highlight color and the plural key.
     */
    private String getSelectedColumnsString(int size) {
        String htmlColorString = (size == 0) ? ChartTools.toHex(ChartTools.NEUTRAL3_COLOR) : ChartTools.toHex(
                                                                                                                 ChartTools.HIGHLIGHT_COLOR);
        String i18nBaseKey = "turbo_prep.transformation.control_panel.label.";
        String columnKey = (size == 1) ? "column" : "columns";

        String columnsString = I18N.getGUILabel(i18nBaseKey + columnKey);
        return HTMLStringUtils.encloseInHtml(
                HTMLStringUtils.encloseInTag("b", FormatTools.formatInt(size) + " " + columnsString,
                        Pair.of("color", htmlColorString)) + " " + I18N.getGUILabel(i18nBaseKey + "selected")
        );
    }
}
