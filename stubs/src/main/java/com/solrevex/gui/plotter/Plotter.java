// Stand-in for the SolreVex Studio core: a plot of a data table, shown as a component.
package com.solrevex.gui.plotter;

import java.awt.Component;

import com.solrevex.datatable.DataTable;
import com.solrevex.report.Reportable;

public interface Plotter extends Reportable {

	String getPlotterName();

	void setDataTable(DataTable dataTable);

	/** The component that shows the plot. */
	Component getPlotter();
}
