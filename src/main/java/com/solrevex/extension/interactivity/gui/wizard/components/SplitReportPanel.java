/*
 * Builds a Swing panel that reports on each non-target column of a data table against a split
 * report, and switches between three card views: empty, calculating and the report table.
 * updateTable cancels any earlier calculation, clears the shared model and starts a background
 * worker that adds the columns to the model under a lock on it. Its done() step then rebuilds the
 * table columns, installs sorter comparators and sort keys, and shows the table. In interaction
 * mode, clicks and buttons toggle the per-row selection; each change recounts the selection, sets
 * isSelectionValid and runs the selectionUpdated callback. Hover state held in this panel is
 * shared with the cell renderer through method references, so the row under the mouse is painted
 * highlighted.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The split report panel.
 *
 */
public class SplitReportPanel extends JPanel {

	/**
	 * Uses Double.compare, so NaN sorts after every other value and -0.0 before 0.0; a null value
	 * would fail on unboxing.
	 */
	private static class DoubleComparator implements Comparator<Double> {

		@Override
		public int compare(Double o1, Double o2) {
			return Double.compare(o1, o2);
		}

	}

	/**
	 * Reverses the enum order, so an ascending sort lists the highest ordinal first: comparing
	 * ordinal 0 with ordinal 2 gives 2 - 0 = 2, which places ordinal 0 after ordinal 2. The
	 * subtraction cannot overflow because ordinals are small and non-negative.
	 */
	private static class StatusComparator implements Comparator<SplitReportTableModel.Status> {

		@Override
		public int compare(final SplitReportTableModel.Status o1, final SplitReportTableModel.Status o2) {
			return o2.ordinal() - o1.ordinal();
		}

	}

	private static final Icon SELECT_ICON = SwingTools.createIcon("24/check.png");
	private static final Icon DESELECT_ALL_ICON = SwingTools.createIcon("24/delete.png");

	/**
	 * Card names used both when adding the three views and when showing them; they must stay
	 * distinct.
	 */
	private static final String EMPTY_VIEW = "empty";
	private static final String CALCULATION_VIEW = "calculation";
	private static final String SELECTION_VIEW = "selecting";

	private JButton deselectRedButton;
	private JButton deselectYellowButton;
	private JLabel selectionInfo;

	private CardLayout cardLayout;
	private TableRowSorter<TableModel> sorter;
	private JTable table;
	private ExtendedJScrollPane tablePane;
	private final SplitReportTableModel tableModel;
	private final Runnable selectionUpdated;
	/**
	 * View row under the mouse, or -1 for none; the renderer reads it through isRowHighlighted.
	 */
	private int rowHighlight = -1;
	/**
	 * Row the renderer last painted as highlighted; mouseMoved compares against it to skip a
	 * repaint when the hovered row has not changed.
	 */
	private int lastColoredHighlightedRow = -1;
	/**
	 * True only while the mouse is inside the table, so movement outside cannot set a highlight.
	 */
	private boolean checkHighlight = false;
	/**
	 * True only after updateSelectionInfo counted at least one selected row; every reset sets it
	 * back to false.
	 */
	private boolean isSelectionValid = false;
	private final boolean allowInteraction;
	/**
	 * The calculation of the latest report; an earlier one still running is cancelled when the
	 * table is cleared, so that its rows cannot mix into the new report.
	 */
	private volatile MultiSwingWorker<Void, String> calculation;

	/**
	 * Creates a split report panel
	 */
	public SplitReportPanel(Runnable selectionUpdated, final boolean allowInteraction) {
		this.selectionUpdated = selectionUpdated;
		this.allowInteraction = allowInteraction;
		// The model must exist before initGUI, which attaches it to the table and the sorter.
		tableModel = new SplitReportTableModel(allowInteraction);
		initGUI(allowInteraction);
	}

	/**
	 * 
	 * @param row
	 * @return true if row is to be highlighted
	 */
	public boolean isRowHighlighted(final int row) {
		return row == rowHighlight;
	}

	public void setLastHighlightedRow(int row) {
		lastColoredHighlightedRow = row;
	}

	public boolean isSelectionValid() {
		return isSelectionValid;
	}

	/**
	 * Cancels the calculation still running, if any, so that its rows cannot mix into the next
	 * report, and clears the table.
	 */
	private void cancelCalculationAndClear() {
		// cancel(false) does not interrupt the worker. Because the worker checks isCancelled
		// inside the same lock before each addColumn, no column can be added after the clear below
		// takes the lock; a column already being added finishes first and is then cleared.
		if (calculation != null) {
			calculation.cancel(false);
		}
		synchronized (tableModel) {
			tableModel.clear();
		}
	}

	/**
	 * Resets the panel to empty state.
	 */
	public void resetToEmpty() {
		cancelCalculationAndClear();
		isSelectionValid = false;
		cardLayout.show(this, EMPTY_VIEW);
		table.revalidate();
	}

	/**
	 * Resets the panel to calculating state.
	 */
	public void resetToCalculating() {
		cancelCalculationAndClear();
		isSelectionValid = false;
		cardLayout.show(this, CALCULATION_VIEW);
		table.revalidate();
	}

	/**
	 * Creates the data for the table.
	 *
	 * @param data
	 *            the original data this report is built on
	 * @param splitReport
	 *            the split report
	 * @param targetName
	 *            the target name
	 */
	public void updateTable(final Table data, final KSSplitReport splitReport, final String targetName) {
		// Cancelling and clearing first keeps rows of an older report out of this one.
		cancelCalculationAndClear();
		cardLayout.show(this, CALCULATION_VIEW);
		table.revalidate();
		MultiSwingWorker<Void, String> qualityMeasurementCalculationThread = new MultiSwingWorker<Void, String>() {

			@Override
			protected Void doInBackground() {
				// This runs off the event thread; the target column is skipped, and a column that
				// fails is logged and left out while the rest are still added. Once cancelled, the
				// calculation adds no further column.
				for (String colName : data.labels()) {
					// The target column is compared by name, so a data column sharing the target's
					// name is skipped as well.
					if (targetName.equals(colName)) {
						continue;
					}
					try {
						synchronized (tableModel) {
							if (isCancelled()) {
								return null;
							}
							tableModel.addColumn(colName, data, targetName, splitReport);
						}
					} catch (Exception e2) {
						LogService.getRoot().log(Level.SEVERE,
								String.format("Failed to add column %s to split report", colName), e2);
					}
				}
				return null;
			}

			@Override
			protected void done() {
				// done() runs on the event thread, so the table, sorter and card changes happen
				// there; any failure falls back to the empty view. A cancelled calculation leaves
				// the table to the newer one.
				if (isCancelled()) {
					return;
				}
				try {
					// Columns and renderers are recreated because the model's column set may have
					// changed during the calculation.
					tableStructureUpdated();
					tablePane.getVerticalScrollBar().setValue(0);

					sorter.setModel(tableModel);

					//column indices are shifted by one when not in interaction mode
					final List<RowSorter.SortKey> sortKeys = new ArrayList<>();
					// Without interaction the model has no column 0, so every later index drops by
					// one; for example, the status column moves from 4 to 3.
					int offset = allowInteraction ? 0 : 1;
					// Reports with splits sort by the first data column; otherwise they sort by
					// status, where StatusComparator puts the highest ordinal first.
					if (splitReport.hasSplits()) {
						sortKeys.add(new RowSorter.SortKey(1 - offset, SortOrder.ASCENDING));
					} else {
						sortKeys.add(new RowSorter.SortKey(4 - offset, SortOrder.ASCENDING));
					}
					DoubleComparator doubleComparator = new DoubleComparator();
					// Natural order requires that column's values to be mutually Comparable; if
					// they are not, sorting throws, and the catch below falls back to the empty
					// view.
					sorter.setComparator(1 - offset, Comparator.naturalOrder());
					
					sorter.setComparator(2 - offset, doubleComparator);
					sorter.setComparator(4 - offset, new StatusComparator());
					// The column at 5 - offset is excluded from sorting, while every column from 6
					// - offset onward is compared as a double.
					sorter.setSortable(5 - offset, false);
					for (int i = 6 - offset; i < table.getColumnModel().getColumnCount(); i++) {
						sorter.setComparator(i, doubleComparator); 
					}
					
					
					
					sorter.setSortKeys(sortKeys);
					sorter.sort();

					// Red rows are deselected first, so the button visibility and the selection
					// count that follow reflect that preselection. The buttons exist only in
					// interaction mode, which is why this block is guarded.
					if (allowInteraction) {
						deselectAllRedAttributes();
						checkEnablementStates();
						updateSelectionInfo();
					}
					cardLayout.show(SplitReportPanel.this, SELECTION_VIEW);
				} catch (Exception e2) {
					LogService.getRoot().log(Level.SEVERE, "Failed to create split report", e2);
					resetToEmpty();
				}
			}

		};
		// The worker is stored before it starts, so a later reset or update can reach it and
		// cancel it.
		calculation = qualityMeasurementCalculationThread;
		qualityMeasurementCalculationThread.execute();

	}

	/**
	 * Returns the selected columns
	 *
	 * @return map of selected columns if the corresponding value is true
	 */
	public Map<String, Boolean> getSelectedColumns() {
		// Keyed by the name held in each model row; two rows with the same name would keep only
		// the last one's flag, and an empty model gives an empty map.
		final Map<String, Boolean> colSelection = new HashMap<>();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			colSelection.put(tableModel.getColumn(row), tableModel.isSelected(row));
		}
		return colSelection;
	}

	private void initGUI(final boolean allowInteraction) {
		selectionInfo = new JLabel();
		selectionInfo.setFont(selectionInfo.getFont().deriveFont(Font.BOLD));
		JLabel emptyLabel = new JLabel(WizardTools.createGUILabel("split_report.empty.label"));
		JLabel progressLabel = new JLabel(WizardTools.createGUILabel("split_report.progress.label"));
		table = new JTable();
		table.getTableHeader().setBackground(Color.WHITE);

		// setting up layouts
		cardLayout = new CardLayout();
		// The panel itself holds the card layout, which is why show() is always called with this
		// panel.
		setLayout(cardLayout);
		setBackground(Color.white);

		// empty panel
		JPanel emptyPanel = new JPanel();
		emptyPanel.setBackground(Color.white);
		emptyPanel.setLayout(new GridBagLayout());
		GridBagConstraints emptyC = new GridBagConstraints();
		emptyC.fill = GridBagConstraints.BOTH;
		emptyC.weightx = 0;
		emptyC.anchor = GridBagConstraints.WEST;
		emptyC.insets = new Insets(2, 10, 2, 10);
		emptyC.weighty = 0.5;
		emptyC.gridwidth = GridBagConstraints.REMAINDER;
		// Glue with weight 0.5 above and below a label of weight 0 centres that label vertically;
		// the progress panel uses the same arrangement.
		emptyPanel.add(Box.createVerticalGlue(), emptyC);
		emptyC.weighty = 0;
		emptyPanel.add(emptyLabel, emptyC);
		emptyC.weighty = 0.5;
		emptyPanel.add(Box.createVerticalGlue(), emptyC);
		add(emptyPanel, EMPTY_VIEW);

		// calculation panel
		JPanel progressPanel = new JPanel();
		progressPanel.setBackground(Color.white);
		progressPanel.setLayout(new GridBagLayout());
		GridBagConstraints progressC = new GridBagConstraints();
		progressC.fill = GridBagConstraints.BOTH;
		progressC.weightx = 0;
		progressC.anchor = GridBagConstraints.WEST;
		progressC.insets = new Insets(2, 10, 2, 10);
		progressC.weighty = 0.5;
		progressC.gridwidth = GridBagConstraints.REMAINDER;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		progressC.weighty = 0;
		progressPanel.add(progressLabel, progressC);
		progressC.weighty = 0.5;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		add(progressPanel, CALCULATION_VIEW);

		JPanel contentPanel = new JPanel();
		contentPanel.setBackground(Color.white);
		contentPanel.setLayout(new BorderLayout());
		table.setModel(tableModel);
		// The tall fixed row height gives room for the multi-line content that the renderer draws.
		table.setRowHeight(70);
		table.setShowGrid(false);
		table.setShowHorizontalLines(true);
		tableStructureUpdated();

		table.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// The repaint happens only when the hovered row differs from the one last painted,
				// which keeps mouse movement cheap.
				if (checkHighlight) {
					rowHighlight = table.rowAtPoint(e.getPoint());
					if (rowHighlight != lastColoredHighlightedRow) {
						repaint();
					}
				} else {
					rowHighlight = -1;
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Dragging clears the highlight without a repaint, so the old highlight remains
				// until the next repaint.
				rowHighlight = -1;
			}
		});
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(final MouseEvent evt) {
				// In view-only mode clicks never change the selection.
				if (!allowInteraction) {
					return;
				}
				final int r = table.rowAtPoint(evt.getPoint());
				// The view row is converted to a model row because the sorter reorders rows, and
				// selection is stored per model row.
				final int row = table.convertRowIndexToModel(r);
				if (row >= 0 && row < tableModel.getRowCount()) {
					tableModel.setSelected(row, !tableModel.isSelected(row));
					try {
						// Only column 0, the selection cell in interaction mode, is refreshed; an
						// index error from that event is swallowed so the selection change still
						// takes effect.
						tableModel.fireTableCellUpdated(row, 0);
					} catch (final IndexOutOfBoundsException ex) {
						// don't do anything here
					}
					table.repaint();
					updateSelectionInfo();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				checkHighlight = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				checkHighlight = false;
				rowHighlight = -1;
				repaint();
			}

		});
		sorter = new TableRowSorter<>(tableModel);
		// With at most one sort key, clicking a header replaces the previous sort rather than
		// adding a secondary one.
		sorter.setMaxSortKeys(1);
		table.setRowSorter(sorter);
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.white);
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints mainC = new GridBagConstraints();
		mainC.fill = GridBagConstraints.BOTH;
		mainC.weightx = 0;
		mainC.weighty = 0;
		mainC.anchor = GridBagConstraints.WEST;
		mainC.gridwidth = GridBagConstraints.REMAINDER;
		mainC.insets = new Insets(0, 10, 10, 10);

		JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		infoPanel.setBackground(Color.WHITE);
		infoPanel.add(selectionInfo);
		mainPanel.add(infoPanel, mainC);
		// Without interaction the two deselect button fields stay null, so checkEnablementStates
		// and the deselect methods must only run in interaction mode.
		if (allowInteraction) {
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setBackground(Color.WHITE);

			// deselect red
			deselectRedButton = new JButton(WizardTools.createGUILabel("split_report.deselect.red.label"),
					new BubbleIcon(
							WizardTools.RED_COLOR));
			deselectRedButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
			deselectRedButton.addActionListener(e -> {
				deselectAllRedAttributes();
			});
			buttonPanel.add(deselectRedButton);
			// deselect yellow
			deselectYellowButton = new JButton(WizardTools.createGUILabel("split_report.deselect.yellow.label"),
					new BubbleIcon(
							WizardTools.YELLOW_COLOR));
			deselectYellowButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
			deselectYellowButton.addActionListener(e -> {
				deselectAllYellowAttributes();
			});
			buttonPanel.add(deselectYellowButton);

			// Select all
			JButton selectAllButton = new JButton(WizardTools.createGUILabel("split_report.select.all.label"),
					SELECT_ICON);
			selectAllButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
			selectAllButton.addActionListener(e -> {
				// All flags are set first and a single data-changed event follows, so the table
				// repaints once instead of once per row.
				for (int row = 0; row < tableModel.getRowCount(); row++) {
					tableModel.setSelected(row, true);
				}
				tableModel.fireTableDataChanged();
				updateSelectionInfo();
			});
			buttonPanel.add(selectAllButton);

			// Deselect all
			JButton deselectAllButton = new JButton(WizardTools.createGUILabel("split_report.deselect.all.label"),
					DESELECT_ALL_ICON);
			deselectAllButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
			deselectAllButton.addActionListener(e -> {
				for (int row = 0; row < tableModel.getRowCount(); row++) {
					tableModel.setSelected(row, false);
				}
				tableModel.fireTableDataChanged();
				updateSelectionInfo();
			});
			buttonPanel.add(deselectAllButton);

			mainPanel.add(buttonPanel, mainC);
		}
		tablePane = new ExtendedJScrollPane(table);
		tablePane.setBackground(Color.WHITE);
		tablePane.getViewport().setBackground(Color.WHITE);
		tablePane.setBorder(null);

		// Giving the scroll pane all the extra weight lets the table fill the space left below the
		// info and button rows.
		mainC.weighty = 1;
		mainC.weightx = 1;
		mainPanel.add(tablePane, mainC);

		contentPanel.add(mainPanel, BorderLayout.CENTER);

		add(contentPanel, SELECTION_VIEW);

		// The panel starts on the empty view until a reset or updateTable switches it.
		cardLayout.show(this, EMPTY_VIEW);

	}

	/**
	 * Counts the selected rows and shows, for example, 3 of 10 as "selected: 3 / total: 10" with
	 * the localized labels. With zero selected the text turns to the warning colour and the
	 * selection becomes invalid; the callback runs after the flag is set in both cases.
	 */
	private void updateSelectionInfo() {
		int totalNumber = tableModel.getRowCount();
		int numberOfAttributes = 0;
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			if (tableModel.isSelected(row)) {
				numberOfAttributes++;
			}
		}

		selectionInfo.setText(String.format("%s: %s / %s: %s",
				WizardTools.createGUILabel("split_report.selection.selected.label"),
				NumberTools.formatIntegerIfPossible(numberOfAttributes, 0, true),
				WizardTools.createGUILabel("split_report.selection.total.label"),
				NumberTools.formatIntegerIfPossible(totalNumber, 0, true)));
		if (numberOfAttributes <= 0) {
			// no attribute selected
			selectionInfo.setForeground(WizardTools.WARNING_COLOR);
			isSelectionValid = false;
			selectionUpdated.run();
		} else {
			selectionInfo.setForeground(WizardTools.NEUTRAL3_COLOR);
			isSelectionValid = true;
			selectionUpdated.run();
		}
	}

	/**
	 * makes sure that the buttons for filter yellow and red are only available if needed
	 */
	private void checkEnablementStates() {
		// Both buttons are hidden first and shown again only if at least one row has that status,
		// so a report without such rows shows neither. Column 4 is the model's status column,
		// valid here because this runs only in interaction mode.
		deselectYellowButton.setVisible(false);
		deselectRedButton.setVisible(false);
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			final int row = table.convertRowIndexToModel(r);
			SplitReportTableModel.Status status = (SplitReportTableModel.Status) tableModel.getValueAt(row, 4);
			if (SplitReportTableModel.Status.YELLOW.equals(status)) {
				deselectYellowButton.setVisible(true);
			}
			if (SplitReportTableModel.Status.RED.equals(status)) {
				deselectRedButton.setVisible(true);
			}
		}
	}

	/**
	 * Deselect all yellow attributes
	 */
	private void deselectAllYellowAttributes() {
		// Deselects rows whose label correlation is 0.0001 or below, or 0.4 or above; for example,
		// 0.5 and 0.00005 are deselected, while 0.2 and NaN are kept. No row is ever selected
		// here.
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			final int row = table.convertRowIndexToModel(r);
			double labelCorrelation = tableModel.getLabelCorrelation(row);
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
	 * Deselect all red attributes
	 */
	private void deselectAllRedAttributes() {
		// The checks form one else-if chain, so the first matching rule decides each row. A row at
		// or above its own id-ness threshold is deselected only when its text-ness is below 0.8,
		// and the later rules are then never tried: id-ness over the threshold, text-ness 0.9 and
		// missingness 0.8 leave the row selected. A NaN correlation fails both correlation tests.
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			final int row = table.convertRowIndexToModel(r);
			double idNess = tableModel.getIDNess(row);
			double idNessThreshold = tableModel.getIDNessThreshold(row);
			double missingNess = tableModel.getMissingNess(row);
			double stability = tableModel.getStability(row);
			double textNess = tableModel.getTextNess(row);
			double correlation = tableModel.getLabelCorrelation(row);
			if(idNess >= idNessThreshold) {
				// id column, but do only deselect this row when text ness is < 0.8
				if(textNess < 0.8) {
					tableModel.setSelected(row, false);
				}
			} else if(missingNess >= 0.7) {
				tableModel.setSelected(row, false);
			} else if(stability >= 0.9) {
				tableModel.setSelected(row, false);
			} else if(correlation <= 1e-06) {
				tableModel.setSelected(row, false);
			} else if(correlation >= 0.95) {
				tableModel.setSelected(row, false);
			}
		}
		tableModel.fireTableDataChanged();
		updateSelectionInfo();
	}

	private void tableStructureUpdated() {
		// One renderer instance serves every column and receives the highlight accessors, so hover
		// state stays in this panel.
		table.createDefaultColumnsFromModel();
		SplitReportCellRenderer renderer = new SplitReportCellRenderer(tableModel, allowInteraction,
				this::isRowHighlighted, this::setLastHighlightedRow);
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			columns.nextElement().setCellRenderer(renderer);
		}
		int offset = allowInteraction ? 0 : 1;
		// With auto-resize off, columns keep their widths and the pane scrolls horizontally
		// instead of squeezing them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		//avoid very small column widths
		if(allowInteraction) {
			table.getColumnModel().getColumn(0).setMinWidth(45);	
		}
		
		table.getColumnModel().getColumn(3 - offset).setMinWidth(120);
		table.getColumnModel().getColumn(1 - offset).setMinWidth(45);
		table.getColumnModel().getColumn(2 - offset).setMinWidth(60);
		table.getColumnModel().getColumn(4 - offset).setMinWidth(45);
		table.getColumnModel().getColumn(5 - offset).setMinWidth(110);

		// Columns from 6 (5 without interaction) up to index 10 get at least 100 pixels, and every
		// column from index 11 on gets 110.
		for (int i = allowInteraction ? 6 : 5; i < Math.min(11, table.getColumnModel().getColumnCount()); i++) {
			table.getColumnModel().getColumn(i).setMinWidth(100);
		}

		for (int i = 11; i < table.getColumnModel().getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setMinWidth(110);
		}
		table.revalidate();

	}

}
