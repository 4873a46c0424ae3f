/*
 * Shows a wizard step that first computes statistics for every attribute of the process model's
 * example set in a background SwingWorker, showing a progress card, and then switches to a table
 * card where the user toggles which columns are model inputs. updateProcessModel starts each run:
 * the worker fills the shared table model, and done() sorts the rows by status, deselects red rows
 * and refreshes the selection count. Each selection change recounts the selected rows and calls
 * ModelWizardPanel.checkButtons, which reads isSelectionValid. The mouse handlers and the cell
 * renderer share the highlighted-row fields, and the getters at the end read the final selection.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class SelectInputsStep extends JPanel {
    private static final long serialVersionUID = 3795214935031036243L;

    /**
     * Paints a 16-pixel filled circle inset by 4 pixels in a 24x24 box, so the dot sits centred;
     * the buttons use it as a colour swatch.
     */
    private class BubbleIcon implements Icon {
        private Color color;

        BubbleIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHints(ChartTools.RENDERING_HINTS);
            g2.setColor(color);
            g2.fillOval(x + 4, y + 4, 16, 16);
        }

        @Override
        public int getIconWidth() {
            return 24;
        }

        @Override
        public int getIconHeight() {
            return 24;
        }
    }

    private static final String CALCULATION_VIEW = "calculation";
    private static final String SELECTION_VIEW = "selecting";

    private static final Icon SELECT_ICON = SwingTools.createIcon("24/check.png");
    private static final Icon DESELECT_ALL_ICON = SwingTools.createIcon("24/delete.png");

    /**
     * Compares boxed doubles by numeric value for the sorter, so 0.15 sorts before 0.2;
     * Double.compare puts NaN after every number.
     */
    private class DoubleComparator implements Comparator<Double> {
        @Override
        public int compare(Double o1, Double o2) {
            return Double.compare(o1, o2);
        }

    }

    private AttributeSelectionTableModel tableModel = new AttributeSelectionTableModel();
    private JTable table;
    private ExtendedJScrollPane tablePane;
    private CardLayout cardLayout;
    private ModelWizardPanel modelWizardPanel;
    private JLabel selectionInfo;
    private JLabel progressText;
    /**
     * View index of the row under the mouse, or -1 when no row is hovered.
     */
    private int rowHighlight = -1;
    /**
     * Row the renderer last painted as highlighted; mouseMoved compares against it to skip
     * repaints while the cursor stays on the same row.
     */
    private int lastColoredHighlightedRow = -1;
    /**
     * True only while the mouse is inside the table, so hover highlighting is tracked only then.
     */
    private boolean checkHighlight = false;
    /**
     * True only when at least one row is selected and the last statistics run did not fail;
     * checkButtons reads it through isSelectionValid().
     */
    private boolean isSelectionValid = false;

    private TableRowSorter<TableModel> sorter;

    SelectInputsStep(ModelWizardPanel modelWizardPanel) {
        this.modelWizardPanel = modelWizardPanel;
        initGUI();
    }

    /**
     * Builds both cards of the CardLayout, a centred progress message and the selection view with
     * buttons, count label and sortable table, and starts on the progress card.
     */
    private void initGUI() {
        selectionInfo = new JLabel();
        progressText = new JLabel("Preparing Data...");

        // initialize table and card layout
        table = new JTable();
        cardLayout = new CardLayout();
        setLayout(cardLayout);

        // initialize progress text view
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new GridBagLayout());
        GridBagConstraints progressC = new GridBagConstraints();
        progressC.fill = GridBagConstraints.BOTH;
        progressC.weightx = 0.0;
        progressC.weighty = 0.0;
        progressC.anchor = GridBagConstraints.CENTER;
        progressC.insets = new Insets(2, 10, 2, 10);
        // The glue above and below both take weighty 1.0 while the label takes 0.0, so the label
        // stays vertically centred.
        progressC.weighty = 1.0;
        progressC.gridwidth = GridBagConstraints.REMAINDER;
        progressPanel.add(Box.createVerticalGlue(), progressC);
        progressC.weighty = 0.0;
        progressPanel.add(progressText, progressC);
        progressC.weighty = 1.0;
        progressPanel.add(Box.createVerticalGlue(), progressC);
        add(progressPanel, CALCULATION_VIEW);

        // main panel
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        // intro text panel
        JPanel introTextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        introTextPanel.add(new JLabel("Select the columns you want to use as input for the model."));
        introTextPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));
        contentPanel.add(introTextPanel, BorderLayout.NORTH);

        // initialize select table
        table.setModel(tableModel);

        // Set the custom cell renderer for all columns
        AttributeSelectionCellRenderer renderer = new AttributeSelectionCellRenderer(tableModel, this);
        // Columns 0 to 7 all share one renderer, so the table model must expose at least eight
        // columns.
        table.getColumnModel().getColumn(0).setCellRenderer(renderer);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(2).setCellRenderer(renderer);
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);
        table.getColumnModel().getColumn(4).setCellRenderer(renderer);
        table.getColumnModel().getColumn(5).setCellRenderer(renderer);
        table.getColumnModel().getColumn(6).setCellRenderer(renderer);
        table.getColumnModel().getColumn(7).setCellRenderer(renderer);
        table.setRowHeight(60);
        table.setShowGrid(false);
        table.setShowHorizontalLines(true);
        // Extra width goes to the last column only; the other columns keep the preferred widths
        // set below.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(700);
        table.getColumnModel().getColumn(4).setPreferredWidth(75);
        table.getColumnModel().getColumn(5).setPreferredWidth(75);
        table.getColumnModel().getColumn(6).setPreferredWidth(75);
        table.getColumnModel().getColumn(7).setPreferredWidth(75);

        // clickable rows
        table.addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {
                // Repaints only when the hovered row differs from the one last painted
                // highlighted, instead of on every pixel of movement.
                if (checkHighlight) {
                    rowHighlight = table.rowAtPoint(e.getPoint());
                    if (rowHighlight != lastColoredHighlightedRow)
                        repaint();
                } else {
                    rowHighlight = -1;
                }
            }

            // Dragging clears the hover highlight; no repaint is triggered here.
            public void mouseDragged(MouseEvent e) {
                rowHighlight = -1;
            }
        });

        table.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {

            }

            public void mousePressed(MouseEvent e) {
            }

            // Toggling happens on release. rowAtPoint gives a view index, or -1 outside any row,
            // which must be converted to a model index because the sorter reorders rows.
            public void mouseReleased(MouseEvent evt) {
                // Get the clicked row index
                int r = table.rowAtPoint(evt.getPoint());
                int row = r < 0 ? -1 : table.convertRowIndexToModel(r);
                if (row >= 0 && row < tableModel.getRowCount()) {
                    // Toggle the boolean value in the model
                    tableModel.setSelected(row, !tableModel.isSelected(row));

                    // Notify the table model to update the cell
                    try {
                        // An IndexOutOfBoundsException from this notification is ignored, so the
                        // count label is still refreshed after the toggle.
                        tableModel.fireTableCellUpdated(row, 0);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    updateSelectionInfo();

                    // Logs the row's new selection state as the string "true" or "false".
                    UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_ROW_SELECTED, tableModel.isSelected(row) + "");

                }
            }

            public void mouseEntered(MouseEvent e) {
                checkHighlight = true;
                repaint();
            }

            public void mouseExited(MouseEvent e) {
                checkHighlight = false;
                rowHighlight = -1;
                repaint();
            }

        });

        // set table sorter
        sorter = new TableRowSorter<>(tableModel);

        // Only one sort key is kept, so clicking another header replaces the previous sort instead
        // of adding to it.
        sorter.setMaxSortKeys(1);
        // Column 2 cannot be sorted by clicking its header.
        sorter.setSortable(2, false);

        class StatusComparator implements Comparator<AttributeSelectionTableModel.Status> {

            @Override
            public int compare(AttributeSelectionTableModel.Status o1, AttributeSelectionTableModel.Status o2) {
                // Reverses the enum order, so an ascending sort lists the highest ordinal first;
                // for example ordinals 0, 1, 2 come out as 2, 1, 0. Subtraction cannot overflow
                // because ordinals are small and non-negative.
                return o2.ordinal() - o1.ordinal();
            }
        }

        sorter.setComparator(1, new StatusComparator());
        DoubleComparator doubleComparator = new DoubleComparator();
        sorter.setComparator(4, doubleComparator);
        sorter.setComparator(5, doubleComparator);
        sorter.setComparator(6, doubleComparator);
        sorter.setComparator(7, doubleComparator);
        table.setRowSorter(sorter);

        // initialize main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints mainC = new GridBagConstraints();
        mainC.fill = GridBagConstraints.BOTH;
        mainC.weightx = 0.0;
        mainC.weighty = 0.0;
        mainC.anchor = GridBagConstraints.WEST;
        mainC.gridwidth = GridBagConstraints.REMAINDER;
        // mainC is reused for every row. The button and info rows keep weights of 0, so only the
        // table, added with weights 1.0, takes the spare space.
        mainC.insets = new Insets(0, 10, 10, 10);

        // add buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton deselectRedButton = new JButton("Deselect Red", new BubbleIcon(ChartTools.RED_COLOR));
        deselectRedButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        deselectRedButton.addActionListener((action) -> {
            deselectAllRedAttributes();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_DESELECT_RED);
        });
        buttonPanel.add(deselectRedButton);

        JButton deselectYellowButton = new JButton("Deselect Yellow", new BubbleIcon(ChartTools.YELLOW_COLOR));
        deselectYellowButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        deselectYellowButton.addActionListener((action) -> {
            deselectAllYellowAttributes();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_DESELECT_YELLOW);
        });
        buttonPanel.add(deselectYellowButton);

        JButton selectAllButton = new JButton("Select All", SELECT_ICON);
        selectAllButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        selectAllButton.addActionListener((action) -> {
            // Loops over model rows, then fires a full data change so every row repaints.
            // updateSelectionInfo re-validates the selection and lets the wizard re-enable its
            // buttons.
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                tableModel.setSelected(row, true);
            }
            tableModel.fireTableDataChanged();
            updateSelectionInfo();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_SELECT_ALL);
        });
        buttonPanel.add(selectAllButton);

        JButton deselectAllButton = new JButton("Deselect All", DESELECT_ALL_ICON);
        deselectAllButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        deselectAllButton.addActionListener((action) -> {
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                tableModel.setSelected(row, false);
            }
            tableModel.fireTableDataChanged();
            updateSelectionInfo();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_INPUTS_DESELECT_ALL);
        });
        buttonPanel.add(deselectAllButton);

        mainPanel.add(buttonPanel, mainC);

        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        infoPanel.add(selectionInfo);
        mainPanel.add(infoPanel, mainC);

        // add table
        tablePane = new ExtendedJScrollPane(table);
        tablePane.setBorder(null);
        mainC.weighty = 1.0;
        mainC.weightx = 1.0;
        mainPanel.add(tablePane, mainC);

        contentPanel.add(mainPanel, BorderLayout.CENTER);
        add(contentPanel, SELECTION_VIEW);

        cardLayout.show(this, CALCULATION_VIEW);
    }

    /**
     * Only ever deselects. A row is deselected when its label correlation is at most 0.0001 or at
     * least 0.4: 0.5 is deselected, 0.2 is kept. NaN, for example with no label, leaves the row
     * unchanged. Each view index r is mapped to a model index, and because the sorter has no
     * filter every model row is visited once.
     */
    private void deselectAllYellowAttributes() {
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            int row = table.convertRowIndexToModel(r);
            double labelCorrelation =
                    tableModel.getLabelCorrelation(row);
            if (!Double.isNaN(labelCorrelation)) {
                if (labelCorrelation <= 0.0001) {
                    tableModel.setSelected(row, false);
                } else if (labelCorrelation >= 0.4) {
                    tableModel.setSelected(row, false);
                }
            }

        }
        tableModel.fireTableDataChanged();
        updateSelectionInfo();
    }

    /**
     * Only ever deselects, using three checks where any one suffices: id-ness at or above that
     * row's own threshold, missing share at least 0.7, or stability at least 0.9. For example, a
     * row with missing-ness 0.75 and low id-ness is deselected by the second check.
     */
    private void deselectAllRedAttributes() {
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            int row = table.convertRowIndexToModel(r);
            double idNess =
                    tableModel.getIDNess(row);
            double idNessThreshold =
                    tableModel.getIDNessThreshold(row);
            double missingNess = tableModel.getMissingNess(row);
            double stability = tableModel.getStability(row);
            if (idNess >= idNessThreshold) {
                tableModel.setSelected(row, false);
            } else if (missingNess >= .7) {
                tableModel.setSelected(row, false);
            } else if (stability >= .9) {
                tableModel.setSelected(row, false);
            }

        }
        tableModel.fireTableDataChanged();
        updateSelectionInfo();
    }

    /**
     * Compares a view row index with the hovered row; since rowAtPoint gives -1 outside rows and
     * real indices start at 0, nothing matches when no row is hovered.
     */
    public boolean isRowHighlighted(int row) {
        return row == rowHighlight;
    }

    /**
     * Records the row the caller last painted as highlighted, which mouseMoved uses to avoid
     * redundant repaints.
     */
    public void setLastHighlightedRow(int row) {
        lastColoredHighlightedRow = row;
    }

    /**
     * Counts selected rows across the whole model and shows "Selected: n / Total: m". Zero
     * selected turns the label to the warning colour and marks the step invalid. Both branches
     * call checkButtons so the wizard re-reads isSelectionValid.
     */
    private void updateSelectionInfo() {
        int totalNumber = tableModel.getRowCount();
        int numberOfAttributes = 0;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (tableModel.isSelected(row)) {
                numberOfAttributes += 1;
            }
        }

        selectionInfo.setText("Selected: " + Tools.formatIntegerIfPossible(numberOfAttributes, 0, true) +
                "  /  Total: " + Tools.formatIntegerIfPossible(totalNumber, 0, true));
        if (numberOfAttributes <= 0) {
            selectionInfo.setForeground(ChartTools.WARNING_COLOR);
            isSelectionValid = false;
            modelWizardPanel.checkButtons();
        } else {
            selectionInfo.setForeground(ChartTools.NEUTRAL2_COLOR);
            isSelectionValid = true;
            modelWizardPanel.checkButtons();
        }
    }

    boolean isSelectionValid() {
        return isSelectionValid;
    }

    /**
     * Switches to the progress card and empties the table before starting the worker. The progress
     * bar gets a 100-step subprocess that the worker's progress values drive through the listener
     * below.
     */
    void updateProcessModel(ModelWizardProcessModel processModel, MultiStepProgressBar progressBar, int targetStep) {
        cardLayout.show(this, CALCULATION_VIEW);
        tableModel.clear();
        table.revalidate();

        progressBar.setCurrentStep(ModelWizardPanel.WizardStep.STEP3_PREP_TARGET.toString(), false);
        progressBar.startSubprocess(100, targetStep);

        SwingWorker<Void, String> qualityMeasurementCalculationThread = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                publish("Calculating Statistics...");
                setProgress(0);
                ExampleSet exampleSet = processModel.getExampleSet();

                // Twice the attribute count: one step per attribute for statistics and one per
                // table row. The label is skipped in the second pass, so with 5 attributes
                // including the label the total is 10, progress runs 10, 20, ... 50, then 60 ...
                // 90, and the final setProgress(100) closes the gap.
                int totalNumberOfSteps = processModel.getExampleSet().getAttributes().allSize() * 2;

                Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();

                int stepCounter = 1;
                // create statistics
                while (attributeIterator.hasNext()) {
                    exampleSet.recalculateAttributeStatistics(attributeIterator.next());
                    // 100 * stepCounter / totalNumberOfSteps is integer division before
                    // Math.round, so it truncates (with 3 steps, step 1 gives 33). stepCounter
                    // never exceeds the total, so the value stays within 0 to 100 as setProgress
                    // requires.
                    setProgress(Math.round(100 * stepCounter / totalNumberOfSteps));
                    stepCounter++;
                }

                String labelName = processModel.getLabelName();
                Attribute label = null;
                // label stays null when the process model has no label name; it is passed on to
                // addAttribute as is.
                if (labelName != null) {
                    label = exampleSet.getAttributes().get(labelName);
                }

                publish("Calculating Quality Measures...");


                // add statistics
                attributeIterator = exampleSet.getAttributes().allAttributes();

                while (attributeIterator.hasNext()) {
                    Attribute attribute = attributeIterator.next();

                    // skip label
                    if (attribute.getName().equals(processModel.getLabelName())) {
                        continue;
                    }

                    // Rows are added to the shared table model from the worker thread, not the
                    // event thread.
                    tableModel.addAttribute(attribute, exampleSet, label, processModel);
                    setProgress(Math.round(100 * stepCounter / totalNumberOfSteps));
                    stepCounter++;
                }
                setProgress(100);
                publish("Done!");
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows any exception from doInBackground, wrapped, or an interruption.
                // The step then stays on the progress card with a failure message and is marked
                // invalid so the wizard can block progress.
                try {
                    get();
                } catch (Exception e) {
                    progressText.setText("Calculating statistics failed.");
                    isSelectionValid = false;
                    modelWizardPanel.checkButtons();
                    return;
                }
                progressBar.setCurrentStep(targetStep);
                table.revalidate();

                // Scrolls back to the top so a new run does not keep the previous scroll position.
                tablePane.getVerticalScrollBar().setValue(0);
                List<RowSorter.SortKey> sortKeys = new ArrayList<>();
                // Sorts by the status column through the reversed StatusComparator, so the
                // highest-ordinal status is listed first.
                sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
                sorter.setSortKeys(sortKeys);
                sorter.sort();


                // Red rows start deselected after every load; the count is then refreshed so the
                // label and the wizard buttons match.
                deselectAllRedAttributes();
                updateSelectionInfo();

                // Shows the table only after sorting and pre-deselection, so the user never sees
                // the unsorted rows.
                cardLayout.show(SelectInputsStep.this, SELECTION_VIEW);
            }

            @Override
            protected void process(List<String> chunks) {
                // publish calls may be merged into one chunk list, so only the newest message is
                // shown.
                progressText.setText(chunks.get(chunks.size() - 1));
            }
        };

        // SwingWorker fires its "progress" property changes on the event thread, so the progress
        // bar is updated there.
        qualityMeasurementCalculationThread.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                progressBar.setSubprocessStep((Integer) evt.getNewValue());
            }
        });

        qualityMeasurementCalculationThread.execute();
    }

    /**
     * Maps each row's attribute name to its selection flag. The label never becomes a row, so it
     * is absent, and a repeated name keeps the last row's value.
     */
    Map<String, Boolean> getAttributeSelection() {
        Map<String, Boolean> attributeSelection = new HashMap<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Attribute attribute = tableModel.getAttribute(row);
            attributeSelection.put(attribute.getName(), tableModel.isSelected(row));
        }
        return attributeSelection;
    }


    /** The names of the selected date columns. */
    Collection<String> getSelectedDateAttributes() {
        List<String> dateAttributes = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (tableModel.isSelected(row) && tableModel.getAttribute(row).isDateTime()) {
                dateAttributes.add(tableModel.getAttribute(row).getName());
            }
        }
        return dateAttributes;
    }

    /** The names of the selected nominal columns that read as text. */
    List<String> getSelectedTextAttributes() {
        // Text columns must be selected, nominal, and have a text-ness strictly above the table
        // model's threshold; a value exactly at the threshold is excluded.
        List<String> textAttributes = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Attribute attribute = tableModel.getAttribute(row);
            if (tableModel.isSelected(row) && attribute.isNominal()
                    && tableModel.getTextNess(row) > AttributeSelectionTableModel.TEXT_NESS_THRESHOLD) {
                textAttributes.add(attribute.getName());
            }
        }
        return textAttributes;
    }
}
