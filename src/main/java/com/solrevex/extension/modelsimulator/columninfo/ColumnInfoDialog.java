/*
 * Shows a modal window with the details of one data column, built around a ColumnInfoPanel that
 * starts at the given column and lets the user step through the others. The dialog only lays out
 * that panel above a centered close button and sizes and positions itself relative to its owner
 * frame.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ColumnInfoDialog extends JDialog {

  private static final long serialVersionUID = -3531089845226356846L;

  /**
   * Creates a new ColumnInfoDialog
   *
   * @param owner
   *            the dialog's owner
   * @param statistics
   *            the current preparation statistics
   */
  public ColumnInfoDialog(JFrame owner, PreparationStatistics statistics,
      ColumnAttributeNameProvider columnAttributeNameProvider, int startingColumn) {
    // The third argument makes the dialog modal, so setVisible(true) blocks the caller until the
    // dialog is hidden again.
    super(owner, I18N.getGUILabel("model_explorer.columninfo.column_details.label"), true);
    initGUI(owner, statistics, columnAttributeNameProvider, startingColumn);
  }

  private void initGUI(JFrame owner, PreparationStatistics statistics,
      ColumnAttributeNameProvider columnAttributeNameProvider, int startingColumn) {
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().setBackground(Color.WHITE);

    // The true flag draws a one-pixel line along the top of the panel's title row.
    ColumnInfoPanel columnInfoPanel = new ColumnInfoPanel(statistics, columnAttributeNameProvider, startingColumn, true);
    getContentPane().add(columnInfoPanel, BorderLayout.CENTER);

    JPanel closeButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    closeButtonPanel.setBackground(Color.WHITE);
    closeButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JButton closeButton = new JButton(I18N.getGUILabel("model_explorer.columninfo.close.label"));
    // The button only hides the dialog; the dispose-on-close setting applies to the window's own
    // close control.
    closeButton.addActionListener(actionEvent -> setVisible(false));
    closeButtonPanel.add(closeButton);
    getContentPane().add(closeButtonPanel, BorderLayout.SOUTH);

    setMinimumSize(new Dimension(750, 570));
    setSize(800, 600);
    setLocationRelativeTo(owner);
  }

}
