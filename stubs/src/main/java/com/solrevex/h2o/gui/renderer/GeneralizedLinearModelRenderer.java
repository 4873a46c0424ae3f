// Stand-in for the SolreVex Studio core: the H2O generalized linear model's view; a table of its coefficients.
package com.solrevex.h2o.gui.renderer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import com.solrevex.example.Attribute;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.report.Reportable;

public class GeneralizedLinearModelRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Coefficients";
	}

	/** One row per coefficient: the attribute (or Intercept) and its value. */
	public TableModel getTableModel(Object renderable, IOContainer ioContainer, boolean isReporting) {
		LinearRegression.LinearModel model = (LinearRegression.LinearModel) renderable;
		DefaultTableModel table = new DefaultTableModel(new Object[] { "Attribute", "Coefficient" }, 0);
		double[] coefficients = model.getCoefficients();
		table.addRow(new Object[] { "Intercept", coefficients[0] });
		int j = 1;
		for (Attribute attribute : model.getTrainingHeader().getAttributes()) {
			table.addRow(new Object[] { attribute.getName(), coefficients[j++] });
		}
		return table;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		return new JScrollPane(new JTable(getTableModel(renderable, ioContainer, false)));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
