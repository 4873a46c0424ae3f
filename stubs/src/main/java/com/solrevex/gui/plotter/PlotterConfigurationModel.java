// Stand-in for the SolreVex Studio core: the settings of a plotter panel: the data table, the plotters offered (by name) and the one shown.
package com.solrevex.gui.plotter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.solrevex.datatable.DataTable;
import com.solrevex.operator.visualization.SOMModelPlotter;

public class PlotterConfigurationModel {

	/** The selection of plotters of models. */
	public static final String MODEL_PLOTTER_SELECTION = "model_plotters";

	private final DataTable dataTable;
	private LinkedHashMap<String, Class<? extends Plotter>> availablePlotters = new LinkedHashMap<>();
	private Plotter plotter;
	private final List<Runnable> listeners = new ArrayList<>();

	public PlotterConfigurationModel(String plotterSelection, DataTable dataTable) {
		this.dataTable = dataTable;
		availablePlotters.put("SOM", SOMModelPlotter.class);
	}

	public DataTable getDataTable() {
		return dataTable;
	}

	public PlotterConfigurationModel getPlotterSettings() {
		return this;
	}

	public void setAvailablePlotters(LinkedHashMap<String, Class<? extends Plotter>> availablePlotters) {
		this.availablePlotters = availablePlotters;
	}

	/** Shows the offered plotter of that name, made for these settings. */
	public void setPlotter(String name) {
		Class<? extends Plotter> type = availablePlotters.get(name);
		if (type == null) {
			throw new IllegalArgumentException("No plotter named " + name);
		}
		try {
			setPlotter(type.getConstructor(PlotterConfigurationModel.class).newInstance(this));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the plotter " + name, e);
		}
	}

	public void setPlotter(Plotter plotter) {
		this.plotter = plotter;
		listeners.forEach(Runnable::run);
	}

	public Plotter getPlotter() {
		return plotter;
	}

	/** Told when the plotter shown changes. */
	public void addPlotterChangedListener(Runnable listener) {
		listeners.add(listener);
	}
}
