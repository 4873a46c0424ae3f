/*
 * Shows explained predictions as a table whose cells are tinted by each attribute's weight for
 * that row. When the active license precedence is below 30 it returns a license restriction step
 * instead. Otherwise it turns each example's weight list into a name-to-weight map, in order, and
 * passes the maps to ExplainPredictionsDataViewerTable before the example set is assigned. The
 * table goes inside a white scroll pane. The report form is just the object's toString text.
 */
package com.solrevex.extension.modelsimulator.explanation;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.viewer.DataViewerTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ExplainPredictionsRenderer extends AbstractRenderer{

	/**
	 * getName returns this identifier.
	 */
	public static final String RENDERER_NAME = "model_explanations"; 

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {

		// if the active license precedence is too low, return a license warning
		if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
			return new LicenseRestrictionStep();
		}

		DataViewerTable dataTable = getDataTable(renderable);

		JPanel mainPanel = new JPanel(new BorderLayout());
		ExtendedJScrollPane tableScrollPane = new ExtendedJScrollPane(dataTable);
		// white background all around the table
		tableScrollPane.setOpaque(true);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
		tableScrollPane.setBackground(Colors.WHITE);
		tableScrollPane.getViewport().setBackground(Colors.WHITE);
		mainPanel.add(tableScrollPane, BorderLayout.CENTER);
		dataTable.unpack();
		return mainPanel;
		
	}

	private DataViewerTable getDataTable(Object renderable) {
		// The renderable must be an ExplainPredictionsIOObject; any other object throws
		// ClassCastException.
		ExplainPredictionsIOObject explainPredictionsIOObject = (ExplainPredictionsIOObject) renderable;
		ExampleSet exampleSet = explainPredictionsIOObject.getData();
		
		//we store the attribute weights in a map for each example to color the table cells according to the weights
		List<List<KeyAndValue>> allSortedWeights = explainPredictionsIOObject.getWeights();
		// The capacity is only a size hint. The table reads map i for row i, so the weight lists
		// must be in example order.
		List<Map<String, Double>> importanceMapping = new ArrayList<>(exampleSet.size());

		for (List<KeyAndValue> weightsForExample : allSortedWeights) {
			Map<String, Double> mapping = new HashMap<>();
			for (KeyAndValue kv : weightsForExample) {
				// When a key repeats, the later weight overwrites the earlier one.
				mapping.put(kv.getKey(), kv.getValue());
			}
			importanceMapping.add(mapping);
		}

		// The maps are passed at construction so that the color provider installed by
		// setExampleSet can find them.
		DataViewerTable dataTable = new ExplainPredictionsDataViewerTable(importanceMapping);
		dataTable.setExampleSet(exampleSet);
		return dataTable;
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer container, int desiredWidth, int desiredHeight) {
		// The report is plain text built from the renderable's toString.
		return new DefaultReadable(renderable.toString());
	}

}
