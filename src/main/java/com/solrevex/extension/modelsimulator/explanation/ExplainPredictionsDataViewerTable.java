package com.solrevex.extension.modelsimulator.explanation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.AttributeGuiTools;
import com.solrevex.gui.viewer.DataViewerTable;
import com.solrevex.gui.viewer.DataViewerTableModel;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Colours each regular cell by the weight of its attribute for that row: negative weights in one
 * colour, positive in the other, with opacity scaled to the row's largest absolute weight.
 */
public class ExplainPredictionsDataViewerTable extends DataViewerTable {
	
	private List<Map<String, Double>> importanceMapping;
	private double[] maxValues;
	private DataViewerTableModel dvTableModel;
	private static final long serialVersionUID = -1268992442104011700L;
	/**
	 * Holds one map per example, indexed by model row, from attribute name to weight.
	 */
	ExplainPredictionsDataViewerTable(List<Map<String, Double>> importanceMapping) {
		super();
		this.importanceMapping = importanceMapping;
		maxValues = new double[this.importanceMapping.size()];

		int i = 0;
		for (Map<String, Double> mapping : importanceMapping) {
			// Holds the largest absolute weight of the row, so the row's strongest attribute is
			// drawn fully opaque.
			double max = Double.NEGATIVE_INFINITY;
			for (double v : mapping.values()) {
				v = Math.abs(v);
				if(v > max) {
					max = v;
				}
			}
			maxValues[i] = max;
			i++;
		}
	}

	/**
	 * Set the exampleset
	 */
	@Override
	public void setExampleSet(ExampleSet exampleSet) {
		super.setExampleSet(exampleSet);

		// The table's own model is kept so the colour provider can resolve column attributes.
		dvTableModel = new DataViewerTableModel(exampleSet);
		this.setModel(dvTableModel);

		//specify how coloring works in the table
		setCellColorProvider((viewRow, viewColumn) -> {
			//get the index of the column
			int col = convertColumnIndexToModel(viewColumn);
			//get the index of the row
			int row = getModelIndex(viewRow);            

			//get the column attribute
			Attribute attribute = dvTableModel.getColumnAttribute(col);
			//if there is a column attribute
			Color returnCol;
			if (attribute != null) {
				AttributeRole role = exampleSet.getAttributes().getRole(attribute);

				if (role.isSpecial()) {
					//get the role label of that column
					String attributeRoleLabel = exampleSet.getAttributes().getRole(attribute).getSpecialName();
					//change corresponding cell colors of labels, ids, predictions, and confidences
					returnCol = AttributeGuiTools.getColorForAttributeRole(attributeRoleLabel);
				} else {
					try {
						Map<String, Double> mapping = importanceMapping.get(row);
						double value = mapping.get(attribute.getName());
						double maxValue = maxValues[row];
						if(value < 0) {
							Color negColor = ChartTools.NEGATIVE_COLOR;
							// The alpha is |value| / max × 255; for example, -0.3 with a row
							// maximum of 0.6 gives 128. If all weights are 0, 0/0 yields NaN,
							// which rounds to alpha 0.
							returnCol = new Color(negColor.getRed(), negColor.getGreen(), negColor.getBlue(), (int)Math.round(Math.abs(value)/maxValue*255));
						} else {
							Color posColor = ChartTools.POSITIVE_COLOR;
							returnCol = new Color(posColor.getRed(), posColor.getGreen(), posColor.getBlue(), (int)Math.round(Math.abs(value)/maxValue*255));
						}
					} catch (NullPointerException e) {
						//the data may be set before the matching weights are available
						LogService.getRoot().log(Level.FINE, "Explain predictions data viewer table: data was set before the table was initialized.", e);
						returnCol = Color.WHITE;
					}
				}
			} else {
				returnCol = Colors.WHITE;
			}
			return returnCol;

		});
	}

}
