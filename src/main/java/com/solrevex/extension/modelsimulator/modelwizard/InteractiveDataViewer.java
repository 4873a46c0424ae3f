/*
 * Wraps the label-picking table in a panel with a one-line summary header. setExampleSet writes
 * the row and column counts into the header, hands the data to the table and hides the table's
 * first column. updateLabel forwards the label name to the table only for highlighting and
 * repaints it. setDefineTargetStep passes the task step down so that clicks on a column reach it.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A data preview table that highlights the label within a dataset.
 */
public class InteractiveDataViewer extends JPanel {

    private static final long serialVersionUID = 7611476543410797825L;

    private JLabel generalInfo = new JLabel();
    private InteractiveDataViewerTable dataTable;

    private JScrollPane tableScrollPane;

    InteractiveDataViewer() {
        super(new BorderLayout());

        // Create the statistical display info
        generalInfo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        dataTable = new InteractiveDataViewerTable();

        setOpaque(true);

        // add the header bar at the top that contains the overview
        JPanel headerBar = new JPanel(new GridBagLayout());
        headerBar.setOpaque(true);
        headerBar.setBorder(BorderFactory.createEmptyBorder(7, 5, 0, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        headerBar.add(generalInfo, gbc);

        // An empty label with full horizontal weight takes up the spare width, which keeps the
        // info text pinned to the left.
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        headerBar.add(new JLabel(), gbc);
        add(headerBar, BorderLayout.NORTH);

        // Increase the row height of the table
        dataTable.setRowHeight(32);
        tableScrollPane = new ExtendedJScrollPane(dataTable);
        tableScrollPane.setOpaque(true);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 12, 0, 12));
        add(tableScrollPane, BorderLayout.CENTER);
    }

    void setDefineTargetStep(DefineTaskStep defineTaskStep) {
        dataTable.setDefineTaskStep(defineTaskStep);
    }

    /**
     * Only changes which column is highlighted; the label role in the data is set by the task step
     * itself.
     */
    void updateLabel(String labelName) {
        dataTable.setLabelName(labelName);

        // repaint so the label highlighting is updated
        dataTable.repaint();
    }

    public void setExampleSet(ExampleSet exampleSet) {

        // update general info
        StringBuilder infoText = new StringBuilder();
        infoText.append("Data: ");
        // For example, 1 example and 5 attributes give "Data: 1 row, 5 columns"; only a count of
        // exactly 1 uses the singular.
        int noRows = exampleSet.size();
        infoText.append(noRows);
        infoText.append(noRows == 1 ? " row, " : " rows, ");
        int noColumns = exampleSet.getAttributes().allSize();
        infoText.append(noColumns);
        infoText.append(noColumns == 1 ? " column" : " columns");

        generalInfo.setText(infoText.toString());

        // update the data
        dataTable.setExampleSet(exampleSet);
        // Removing the column from the column model only hides it from view; the model keeps it,
        // so the table's view-to-model index mapping still finds each column's attribute.
        dataTable.unpack();

        // remove the row column
        dataTable.getColumnModel().removeColumn(dataTable.getColumnModel().getColumn(0));

        // Both the table and its scroll pane are revalidated so the layout picks up the new set of
        // columns.
        dataTable.revalidate();
        tableScrollPane.revalidate();
    }

}
