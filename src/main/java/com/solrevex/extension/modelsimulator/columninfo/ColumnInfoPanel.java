/*
 * Displays the statistics of one column at a time and lets the user step to neighbouring columns
 * with arrow buttons or the left and right arrow keys. The current index lives in currentColumn.
 * Both navigation actions keep it within the bounds given by the ColumnAttributeNameProvider and
 * then call updateInfo. updateInfo looks up the column name and refreshes the title, warning icon,
 * tooltip, distribution plot and summary. It then switches a card layout between a value-count
 * table for nominal columns and a statistics table for all others. Button enabling is recomputed
 * at the end of every update, and the owning dialog, once set, gets its title changed too.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.dataviewer.ColumnDistributionPlot;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.AMBiasTools;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ColumnInfoPanel extends JPanel {

  private static final long serialVersionUID = 1080921749950457841L;
  private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");
  /**
   * Right-side empty gap, in pixels, between the summary block and the distribution plot.
   */
  private static final int DIVIDER_SPACE = 50;
  private static final Icon PREV_ICON = SwingTools.createIcon("16/navigate_left.png");
  private static final Icon NEXT_ICON = SwingTools.createIcon("16/navigate_right.png");

  /**
   * Card names under which the two alternate tables are registered in statisticsPanel and later
   * chosen by updateInfo.
   */
  private static final String STATISTICS_VIEW = "statistics";
  private static final String NOMINAL_VALUES_VIEW = "nominal_values";

  private PreparationStatistics statistics;
  private ColumnAttributeNameProvider columnAttributeNameProvider;
  /**
   * Zero-based index into the columns of columnAttributeNameProvider; the actions never move it
   * below 0 or past getNumberOfAttributes() - 1, while the constructor takes startingColumn as
   * given.
   */
  private int currentColumn;

  private JLabel titleLabel;
  private Summary summaryTable;

  private ColumnDistributionPlot columnDistributionPlot;
  private ChartHeaderPanel distributionsHeaderPanel;
  private ValueTable numericalStatisticsTable;
  private ValueTable nominalValuesTable;
  private ChartHeaderPanel nominalValuesHeaderPanel;
  private JPanel statisticsPanel;
  private CardLayout statisticsPanelLayout;

  private JButton prevButton;
  private JButton nextButton;

  /**
   * Null until setDialog is called; while null, updateInfo leaves any window title alone.
   */
  private JDialog dialog;

  /**
   * Steps back one column; at column 0 the index stays put but the view is still refreshed. The
   * button is kept so focus can go back to it after the update.
   */
  private class PreviousAction extends AbstractAction {

    private static final long serialVersionUID = -8467777103517157908L;
    private JButton button;

    PreviousAction(JButton button) {
      this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (currentColumn > 0) {
        currentColumn--;
      }
      updateInfo();
      button.requestFocusInWindow();
    }
  };

  /**
   * Steps forward one column, stopping at the last index; with 5 attributes the index never passes
   * 4.
   */
  private class NextAction extends AbstractAction {

    private static final long serialVersionUID = 6237784713210380373L;
    private JButton button;

    NextAction(JButton button) {
      this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (currentColumn < columnAttributeNameProvider.getNumberOfAttributes() - 1) {
        currentColumn++;
      }
      updateInfo();
      button.requestFocusInWindow();
    }
  };

  /**
   * Creates a new ColumnInfoPanel
   *
   * @param statistics
   *            the current preparation statistics
   * @param columnAttributeNameProvider
   *            the ColumnAttributeNameProvider this column info panel is using to navigate through
   * @param startingColumn
   *            the column to be viewed initially
   * @param createBorderLine
   *            whether to create a border line at the top of the title panel
   */
  public ColumnInfoPanel(PreparationStatistics statistics,
      ColumnAttributeNameProvider columnAttributeNameProvider, int startingColumn, boolean createBorderLine) {
    this.statistics = statistics;
    this.columnAttributeNameProvider = columnAttributeNameProvider;
    currentColumn = startingColumn;
    initGUI(createBorderLine);
  }

  private void initGUI(boolean createBorderLine) {
    setLayout(new BorderLayout());
    setBackground(Color.WHITE);

    JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    if (createBorderLine) {
      titlePanel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(1, 0, 0, 0, ChartTools.NEUTRAL3_COLOR),
          BorderFactory.createEmptyBorder(5, 0, 5, 5)));
    } else {
      titlePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
    }
    titlePanel.setBackground(Color.WHITE);

    prevButton = new JButton();
    PreviousAction previousAction = new PreviousAction(prevButton);
    prevButton.setAction(previousAction);
    prevButton.setText(null);
    prevButton.setIcon(PREV_ICON);
    prevButton.setBorderPainted(false);
    prevButton.setFocusPainted(false);
    prevButton.setContentAreaFilled(false);
    // Binding in WHEN_IN_FOCUSED_WINDOW lets the left arrow key fire the same action while focus
    // is anywhere in the window holding this panel, not only on the button.
    KeyStroke prevAccStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
    String prevKey = "previous";
    prevButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(prevAccStroke, prevKey);
    prevButton.getActionMap().put(prevKey, previousAction);
    titlePanel.add(prevButton);

    nextButton = new JButton();
    NextAction nextAction = new NextAction(nextButton);
    nextButton.setAction(nextAction);
    nextButton.setText(null);
    nextButton.setIcon(NEXT_ICON);
    nextButton.setBorderPainted(false);
    nextButton.setFocusPainted(false);
    nextButton.setContentAreaFilled(false);
    // Same binding scheme for the right arrow key and the next action.
    KeyStroke nextAccStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
    String nextKey = "next";
    nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(nextAccStroke, nextKey);
    nextButton.getActionMap().put(nextKey, nextAction);
    titlePanel.add(nextButton);

    titleLabel = new JLabel();
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 24f));
    titleLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
    titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
    titlePanel.add(titleLabel);
    add(titlePanel, BorderLayout.NORTH);

    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBackground(Color.WHITE);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 10));

    // One constraints object is reused: each add below reads its current fields, so the
    // assignments made before each add decide that component's placement.
    GridBagConstraints mainC = new GridBagConstraints();
    mainC.fill = GridBagConstraints.BOTH;
    mainC.weightx = 0;
    mainC.weighty = 0.5;
    mainC.anchor = GridBagConstraints.NORTHWEST;
    mainC.insets = new Insets(0, 0, 0, 0);

    summaryTable = new Summary();
    ChartHeaderPanel summaryHeaderPanel = new ChartHeaderPanel(
        I18N.getGUILabel("model_explorer.columninfo.summary.label"), summaryTable);
    summaryHeaderPanel.setHeaderColor(ChartTools.NEUTRAL2_COLOR);
    summaryHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, DIVIDER_SPACE));
    // RELATIVE places the summary as next to last in the first row with no horizontal weight, so
    // the distribution plot, which ends the row with weightx 1, takes all extra width.
    mainC.gridwidth = GridBagConstraints.RELATIVE;
    mainPanel.add(summaryHeaderPanel, mainC);

    columnDistributionPlot = new ColumnDistributionPlot(ColumnDistributionPlot.PlotType.LARGE, Color.WHITE);
    distributionsHeaderPanel = new ChartHeaderPanel(
        I18N.getGUILabel("model_explorer.columninfo.distribution.label"), columnDistributionPlot);
    distributionsHeaderPanel.setHeaderColor(ChartTools.NEUTRAL2_COLOR);
    mainC.weightx = 1;
    mainC.gridwidth = GridBagConstraints.REMAINDER;
    mainPanel.add(distributionsHeaderPanel, mainC);

    statisticsPanelLayout = new CardLayout();
    statisticsPanel = new JPanel(statisticsPanelLayout);
    statisticsPanel.setBackground(Color.WHITE);
    statisticsPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
    mainC.weightx = 1;
    // The card panel ends its own row and spans the full width; both rows carry weighty 0.5, so
    // extra height is split evenly between them.
    mainC.weighty = 0.5;
    mainC.gridwidth = GridBagConstraints.REMAINDER;
    mainPanel.add(statisticsPanel, mainC);

    numericalStatisticsTable = new StatisticsTable();
    ChartHeaderPanel numericalStatistisHeaderPanel = new ChartHeaderPanel(
        I18N.getGUILabel("model_explorer.columninfo.statistics.label"), numericalStatisticsTable);
    numericalStatistisHeaderPanel.setHeaderColor(ChartTools.NEUTRAL2_COLOR);
    // Two cards share one slot and only one is visible at a time, chosen by column type in
    // updateInfo.
    statisticsPanel.add(numericalStatistisHeaderPanel, STATISTICS_VIEW);

    nominalValuesTable = new NominalValueTable();
    nominalValuesHeaderPanel = new ChartHeaderPanel(
        I18N.getGUILabel("model_explorer.columninfo.values_and_counts.label"), nominalValuesTable);
    nominalValuesHeaderPanel.setHeaderColor(ChartTools.NEUTRAL2_COLOR);
    statisticsPanel.add(nominalValuesHeaderPanel, NOMINAL_VALUES_VIEW);

    add(mainPanel, BorderLayout.CENTER);

    // Filling in the starting column has to come after all components exist, since updateInfo
    // touches each of them. The dialog is still null here, so no title is set yet.
    updateInfo();
  }

  /**
   * Sets the dialog that owns this panel. Is used to adapt the dialog's title when information to viewed column changes.
   *
   * @param dialog
   *            the dialog that owns this panel
   */
  public void setDialog(JDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Builds the header above the value table: a singular label when the column has exactly one
   * distinct value, otherwise a label with the count passed through FormatTools.formatInt, e.g.
   * 1234 distinct values.
   */
  private String getDistinctNominalValuesHeader(PreparationStatistics statistics, String attributeName) {
    int distinct = statistics.getNominalValueCountHandler().getValueCounts(attributeName).size();
    if (distinct == 1) {
      return I18N.getGUILabel("model_explorer.columninfo.one_distinct_value.label");
    } else {
      return I18N.getGUILabel("model_explorer.columninfo.distinct_values.label",
          new Object[] { FormatTools.formatInt(distinct) });
    }
  }

  /**
   * Synchronizes the information displayed in this panel with the current statistics and column.
   */
  private void updateInfo() {
    String attributeName = columnAttributeNameProvider.getAttributeName(currentColumn);

    if (dialog != null) {
      dialog.setTitle(I18N.getGUILabel("model_explorer.columninfo.column_details_for.label", attributeName));
    }

    titleLabel.setText(attributeName);
    // Clearing the icon first keeps a warning from the previous column from sticking when the new
    // column has no bias finding.
    titleLabel.setIcon(null);

    BiasExplanation potentialBias = AMBiasTools.checkSingleStatistics(statistics, attributeName);
    if (potentialBias != null) {
      titleLabel.setIcon(WARNING_ICON);
    }
    // A fresh provider is installed on every update and captures this update's attributeName and
    // potentialBias, so the tooltip shows the HTML bias explanation when there is one and the bare
    // column name otherwise.
    ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {

      @Override
      public String getTip(Object id) {
        if (potentialBias != null) {
          return BiasTools.generateHTMLTooltip(attributeName, potentialBias);
        }
        return attributeName;
      }

      @Override
      public Object getIdUnder(Point point) {
        return titleLabel;
      }

      @Override
      public Component getCustomComponent(Object id) {
        return null;
      }

    };
    SwingTools.setupTooltip(tipProvider, null, titleLabel);

    columnDistributionPlot.updateChart(statistics, attributeName, ChartTools.HIGHLIGHT_LIGHT_COLOR);

    summaryTable.updateInfo(statistics, attributeName);
    // Nominal columns get the value-and-count card and a top-values heading over the plot. Every
    // other type gets the statistics card, which StatisticsTable fills for numerical and date
    // columns. The table on the hidden card is not refreshed.
    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(statistics.getKnownAttributes().get(attributeName), Ontology.NOMINAL)) {
      distributionsHeaderPanel.setHeaderText(I18N.getGUILabel("model_explorer.columninfo.top_values.label"));
      nominalValuesHeaderPanel.setHeaderText(getDistinctNominalValuesHeader(statistics, attributeName));
      nominalValuesTable.updateInfo(statistics, attributeName);
      statisticsPanelLayout.show(statisticsPanel, NOMINAL_VALUES_VIEW);
    } else {
      distributionsHeaderPanel.setHeaderText(I18N.getGUILabel("model_explorer.columninfo.distribution.label"));
      numericalStatisticsTable.updateInfo(statistics, attributeName);
      statisticsPanelLayout.show(statisticsPanel, STATISTICS_VIEW);
    }

    // Runs last so the button states match the index just shown.
    checkButtonStates();
  }

  /**
   * Enables each button only when a move in its direction is possible; with a single attribute
   * both are disabled.
   */
  private void checkButtonStates() {
    prevButton.setEnabled(currentColumn > 0);
    nextButton.setEnabled(currentColumn < columnAttributeNameProvider.getNumberOfAttributes() - 1);
  }
}
