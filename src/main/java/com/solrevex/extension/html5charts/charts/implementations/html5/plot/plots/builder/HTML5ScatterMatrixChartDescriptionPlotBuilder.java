package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5HistogramPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ScatterMatrixProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ScatterPlotProvider;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * The builder of a scatter matrix. A matrix is not drawn as one plot: its provider turns the matrix configuration into
 * one configuration per cell, made here, and each cell is drawn by the scatter or histogram builder. The diagonal
 * shows the summary of its column (a histogram, or nothing for "-"), every other cell the scatter of its row column
 * over its column, colored by the optional color column. The matrix size (200 to 500 pixels) is shared by the cells.
 */
public class HTML5ScatterMatrixChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	private String summaryType;
	private int cellSize;
	private int columnCount;
	private String colorColumnName;
	private boolean nominalColor;

	@Override
	public void initializeBuilder(ChartConfiguration chartConfiguration, ChartPlotConfiguration plotConfiguration,
								  ChartData chartData) throws ChartConfigurationException {
		Object summary = plotConfiguration.getTypeSpecificConfiguration().getValue(HTML5ScatterMatrixProvider.KEY_SUMMARY);
		summaryType = summary != null ? summary.toString() : HTML5ScatterMatrixProvider.TYPE_HISTOGRAM;
		Object size = plotConfiguration.getTypeSpecificConfiguration().getValue(HTML5ScatterMatrixProvider.KEY_SIZE);
		int matrixSize = size != null ? Integer.parseInt(size.toString()) : 300;
		columnCount = Math.max(1, plotConfiguration.getColumns().size());
		cellSize = matrixSize / columnCount;
		colorColumnName = plotConfiguration.getAdditionalColumns().get(HTML5ScatterMatrixProvider.PLOT_COLUMN_COLOR);
		ChartDataColumn colorColumn = colorColumnName != null ? chartData.getColumn(colorColumnName) : null;
		if (colorColumn == null) {
			colorColumnName = null;
		}
		nominalColor = colorColumn != null && colorColumn.isNominal();
	}

	/**
	 * @return the configuration of the diagonal cell of the given column
	 */
	public ChartConfiguration createConfigForMatrixCenter(ChartConfiguration config, ChartPlotConfiguration plotConfig,
														  String columnName, int column, int row) {
		prepareCell(config, plotConfig, column, row, columnName, columnName);
		config.getXAxisConfiguration().setColumn(null);
		if (HTML5ScatterMatrixProvider.TYPE_HISTOGRAM.equals(summaryType)) {
			plotConfig.setPlotType(HTML5HistogramPlotProvider.TYPE);
			plotConfig.setColumns(Collections.singletonList(columnName));
			plotConfig.getAdditionalColumns().clear();
			if (nominalColor) {
				plotConfig.getAdditionalColumns().put(HTML5HistogramPlotProvider.PLOT_COLUMN_GROUP, colorColumnName);
			}
		} else {
			config.setPlotConfigurations(new ArrayList<>());
		}
		return config;
	}

	/**
	 * @return the configuration of the cell showing the row column over the column
	 */
	public ChartConfiguration createConfigForScatterElements(ChartConfiguration config, ChartPlotConfiguration plotConfig,
															 String columnName, String rowName, int column, int row) {
		prepareCell(config, plotConfig, column, row, columnName, rowName);
		config.getXAxisConfiguration().setColumn(columnName);
		plotConfig.setPlotType(HTML5ScatterPlotProvider.TYPE);
		plotConfig.setColumns(Collections.singletonList(rowName));
		plotConfig.getAdditionalColumns().clear();
		if (colorColumnName != null) {
			plotConfig.getAdditionalColumns().put(HTML5ScatterPlotProvider.PLOT_COLUMN_COLOR, colorColumnName);
		}
		return config;
	}

	/**
	 * Sizes the cell and names its axes on the matrix edges only (x below the last row, y left of the first column);
	 * the legend shows once, in the first cell.
	 */
	private void prepareCell(ChartConfiguration config, ChartPlotConfiguration plotConfig, int column, int row,
							 String columnName, String rowName) {
		config.getGeneralConfiguration().setWidth(cellSize);
		config.getGeneralConfiguration().setHeight(cellSize);
		config.getTitleConfiguration().setEnabled(false);
		config.getLegendConfiguration().setEnabled(column == 0 && row == 0 && colorColumnName != null);
		config.getXAxisConfiguration().getStyleConfiguration().setTitle(row == columnCount - 1 ? columnName : "");
		config.getYAxisConfigurations().forEach(axis -> axis.getStyleConfiguration().setTitle(column == 0 ? rowName : ""));
		plotConfig.getTypeSpecificConfiguration().getConfiguration().remove(HTML5ScatterMatrixProvider.KEY_SUMMARY);
		plotConfig.getTypeSpecificConfiguration().getConfiguration().remove(HTML5ScatterMatrixProvider.KEY_SIZE);
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		throw new UnsupportedOperationException("A scatter matrix is drawn through the configurations of its cells.");
	}

	@Override
	public void writePlot(JsonGenerator writer, int plotNumber, ChartProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException("A scatter matrix is drawn through the configurations of its cells.");
	}

	@Override
	public void writePlotOptions(JsonGenerator writer) {
		throw new UnsupportedOperationException("A scatter matrix is drawn through the configurations of its cells.");
	}

	@Override
	public RegularAxisType getXAxisType() {
		return RegularAxisType.LINEAR;
	}

	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.LINEAR;
	}

	@Override
	public String getXAxisDescription() {
		return "";
	}

	@Override
	public String getYAxisDescription() {
		return "";
	}

	@Override
	protected Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		return Collections.emptyList();
	}

	@Override
	protected String getHighChartsType() {
		return HTML5ScatterPlotProvider.TYPE;
	}
}
