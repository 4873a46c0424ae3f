package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table shown to edit a cost-matrix
 */
public class CostMatrixTable extends JPanel implements TableModel {

	private static final long serialVersionUID = -8069222258291869783L;

	/**
	 * This panel is its own table model. Edits are written straight into this matrix, which
	 * belongs to the caller.
	 */
	private CostMatrix costMatrix;
	private boolean editable;

	/**
	 * Creates an editable table with a border
	 *
	 * @param costMatrix
	 * 		the matrix model
	 */
	public CostMatrixTable(CostMatrix costMatrix) {
		this(costMatrix, true, null, true);
	}

	/**
	 * Creates a table with its own cost-matrix model
	 *
	 * @param costMatrix
	 * 		the matrix model
	 * @param editable
	 * 		indicates if the table is editable
	 * @param bgColor
	 * 		the background color the table should have; can be {@code null} to use the default color
	 * @param addBorder
	 * 		if {@code true}, a border is added around the table; otherwise no border is added
	 */
	public CostMatrixTable(CostMatrix costMatrix, boolean editable, Color bgColor, boolean addBorder) {
		this.costMatrix = costMatrix;
		this.editable = editable;
		initGUI(bgColor, addBorder);
	}

	/**
	 * Initializes the GUI.
	 *
	 * @param bgColor
	 * 		the background color the table should have; can be {@code null} to use the default color
	 * @param addBorder
	 * 		if {@code true}, a border is added around the table; otherwise no border is added
	 */
	private void initGUI(final Color bgColor, final boolean addBorder) {
		setLayout(new BorderLayout());

		// Passing this as the model ties rows and columns to the class list of the matrix.
		ExtendedJTable table = new ExtendedJTable(this, false, false, true);
		ExtendedJScrollPane tablePane = new ExtendedJScrollPane(table);
		if (addBorder) {
			tablePane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ChartTools.NEUTRAL_LIGHT_COLOR));
		} else {
			tablePane.setBorder(null);
		}
		add(tablePane, BorderLayout.CENTER);

		if (bgColor != null) {
			setBackground(bgColor);
			table.setBackground(bgColor);
			tablePane.setBackground(bgColor);
			tablePane.getViewport().setBackground(bgColor);
		}
	}

	@Override
	public int getRowCount() {
		// There is one row per class, the predicted class.
		return costMatrix.getClasses().size();
	}

	@Override
	public int getColumnCount() {
		// One extra leading column holds the row labels; e.g. 3 classes give 3 rows and 4 columns.
		return costMatrix.getClasses().size() + 1;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return I18N.getGUILabel("model_explorer.costs.matrix");
		} else {
			// Column indices are shifted by one because column 0 is the label column.
			return I18N.getGUILabel("model_explorer.costs.true", costMatrix.getClasses().get(columnIndex - 1));
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return String.class;
		} else {
			return Double.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (editable) {
			// The label column is never editable, even in editable mode.
			return columnIndex != 0;
		} else {
			return false;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return I18N.getGUILabel("model_explorer.costs.value_at", costMatrix.getClasses().get(rowIndex));
		} else {
			String predictedClass = costMatrix.getClasses().get(rowIndex);
			String trueClass = costMatrix.getClasses().get(columnIndex - 1);
			// Rows are predicted classes and columns are true classes; the order matters for
			// getCost.
			return costMatrix.getCost(predictedClass, trueClass);
		}
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (!editable) {
			return;
		}
		// Values that are not Double, and writes to the label column, are silently ignored.
		if (value instanceof Double && columnIndex > 0) {
			String predictedClass = costMatrix.getClasses().get(rowIndex);
			String trueClass = costMatrix.getClasses().get(columnIndex - 1);

			// only allow setting valid costs
			costMatrix.setCost(predictedClass, trueClass, (Double) value);
		}
	}

	/**
	 * Listeners are discarded, so matrix changes made outside this table raise no model events;
	 * they only show up on the next repaint.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
		// may not be implemented by a model which does not depend on some listeners
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		// may not be implemented by a model which does not depend on some listeners
	}
}
