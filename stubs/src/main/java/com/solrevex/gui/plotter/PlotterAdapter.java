// Stand-in for the SolreVex Studio core: base of plotters drawn on a panel, with the point shapes they draw.
package com.solrevex.gui.plotter;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

import com.solrevex.datatable.DataTable;

public abstract class PlotterAdapter extends JPanel implements Plotter {

	private static final long serialVersionUID = 1L;

	/** The shape of a point drawn around its centre. */
	public static class PointStyle {

		private final double size;

		public PointStyle(double size) {
			this.size = size;
		}

		public Shape createShape(double x, double y) {
			return new Ellipse2D.Double(x - size / 2, y - size / 2, size, size);
		}
	}

	public static final PointStyle ELLIPSOID_POINT_STYLE = new PointStyle(7);

	protected final PlotterConfigurationModel settings;

	protected DataTable dataTable;

	public PlotterAdapter(PlotterConfigurationModel settings) {
		this.settings = settings;
		this.dataTable = settings == null ? null : settings.getDataTable();
	}

	@Override
	public String getPlotterName() {
		return getClass().getSimpleName();
	}

	@Override
	public void setDataTable(DataTable dataTable) {
		this.dataTable = dataTable;
		repaint();
	}

	@Override
	public Component getPlotter() {
		return this;
	}
}
