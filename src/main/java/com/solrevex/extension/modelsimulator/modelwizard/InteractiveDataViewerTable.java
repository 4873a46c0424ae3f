package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.AttributeGuiTools;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.viewer.DataViewerTableModel;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Extension of a data viewer table that allows to select an attribute. Furthermore, it handles
 * coloring of the label column
 */
public class InteractiveDataViewerTable extends ExtendedJTable {

	private static final long serialVersionUID = 5736219926644137473L;
	private static final int MAXIMAL_CONTENT_LENGTH = 200;
	private DefineTaskStep defineTaskStep;
	private String labelName;


	/**
	 * Pass an example set to the data viewer table for display
	 */
	public void setExampleSet(ExampleSet exampleSet) {
		DataViewerTableModel dvTableModel = new DataViewerTableModel(exampleSet);
		setModel(dvTableModel);
		setCellColorProvider((row, column) -> {
			// The renderer passes a view column index. Converting it to the model index keeps the
			// label colour on the right attribute after columns are reordered.
			int col = convertColumnIndexToModel(column);
			Attribute colAttribute = dvTableModel.getColumnAttribute(col);
			if (colAttribute != null) {
				// labelName is read at paint time, so a later setLabelName shows on the next
				// repaint. While it is null, equals never matches and every column stays white.
				if (colAttribute.getName().equals(labelName)) {
					return AttributeGuiTools.getColorForAttributeRole(Attributes.LABEL_NAME);
				}
				return Colors.WHITE;
			} else {
				return Colors.WHITE;
			}
		});
		setGridColor(Colors.TABLE_CELL_BORDER);
		setCutOnLineBreak(true);
		setMaximalTextLength(MAXIMAL_CONTENT_LENGTH);
	}

	/**
	 * The constructor. Sets the auto resize mode so that all columns are resized together.
	 */
	InteractiveDataViewerTable() {
		super();
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	}

	/**
	 * Communicates which attribute has been selected as a label
	 */
	void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * API for the interaction with the parent panel
	 */
	void setDefineTaskStep(DefineTaskStep defineTaskStep) {
		this.defineTaskStep = defineTaskStep;
	}

	/**
	 * Handles the selection of an attribute
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		Point p = e.getPoint();
		int c = columnAtPoint(p);
		// columnAtPoint returns -1 when the click is outside every column, so such releases select
		// nothing.
		if (c >= 0 && c < getColumnCount()) {
			TableColumn column = columnModel.getColumn(c);
			// The header text is what gets passed on as the attribute name.
			String attributeName = (String) column.getHeaderValue();
			// Clicks are ignored until setDefineTaskStep has been called.
			if (defineTaskStep != null) {
				defineTaskStep.handleLabelSelection(attributeName);
			}
		}
	}
}
