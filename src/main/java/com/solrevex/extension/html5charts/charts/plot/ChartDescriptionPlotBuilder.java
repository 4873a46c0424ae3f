package com.solrevex.extension.html5charts.charts.plot;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;

import java.util.function.Consumer;

/**
 * A builder to help create a chart description for highcharts.
 */
public interface ChartDescriptionPlotBuilder<A> {
	
	/**
	 * Initialize the generation with the provided configurations. Should be called before using the
	 * generator. Is needed to know if additional iterations need to be performed to create the axis
	 * descriptions.
	 * @param chartConfiguration the configuration of the chart
	 * @param plotConfiguration the configuration of the plot to generate
	 * @param chartData the chart data
	 * @throws ChartConfigurationException 
	 */
	public void initializeBuilder(ChartConfiguration chartConfiguration, ChartPlotConfiguration plotConfiguration, ChartData chartData) throws ChartConfigurationException;
	
	/**
	 * The dataRowConsumer used for the data iteration. Must be used before writing the plot.
	 * @return the dataRowConsumer used for the data iteration
	 */
	public Consumer<ChartDataRow> getDataRowConsumer();
	
	/**
	 * Write a plot into the passed accumulator.
	 * @param writer the writer to append the plot description to
	 * @param plotNumber the unique number of the plot
	 * @param progressMonitor a progress monitor to monitor the generation
	 * @throws ChartGenerationException
	 */
	public void writePlot(A writer, int plotNumber, ChartProgressMonitor progressMonitor) throws ChartGenerationException;
	
	/**
	 * Whether writing an additional Y Axis is required to complete the chart.
	 * @return a boolean indicating whether an additional y axis needs to be written
	 */
	public default boolean isWritingAdditionalYAxis() {
		// The default is false and writeAdditionalYAxis writes nothing by default. An
		// implementation that returns true here must also override writeAdditionalYAxis, or
		// nothing is written for the extra axis.
		return false;
	}
	
	/**
	 * Write the plot options for the chart description.
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public void writePlotOptions(A writer) throws ChartGenerationException;
	
	/**
	 * Write the additional Y Axis description for the chart. Only needs to be implemented if additional
	 * Y axis are required. Whether they are required is defined by {@link ChartDescriptionPlotBuilder#isWritingAdditionalYAxis()}
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public default void writeAdditionalYAxis(A writer) throws ChartGenerationException {}
	
	/**
	 * Write the color axis description for the chart. Only needs to be implemented if a color axis is required.
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public default void writeColorAxis(A writer) throws ChartGenerationException {}

	/**
	 * Write the X axis modifications if needed. By default, no extra data is written.
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public default void writeXAxisModifications(A writer) throws ChartGenerationException {}
	
	/**
	 * Write the Y axis modifications if needed. By default, no extra data is written.
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public default void writeYAxisModifications(A writer) throws ChartGenerationException {}
	
	/**
	 * Write the Z axis modifications if needed. By default, no extra data is written.
	 * @param writer the JSON writer used for the chart description
	 * @throws ChartGenerationException
	 */
	public default void writeZAxisModifications(A writer) throws ChartGenerationException {}

	/**
	 * The type of the X Axis.
	 * Note that this is only called after the first {@link ChartDescriptionPlotBuilder#getDataRowConsumer()} is used to complete the data,
	 * so this method can use information from the data calculated in the first iteration
	 * @return the X Axis type
	 */
	public RegularAxisType getXAxisType();

	/**
	 * The type of the Y Axis.
	 * Note that this is only called after the first {@link ChartDescriptionPlotBuilder#getDataRowConsumer()} is used to complete the data,
	 * so this method can use information from the data calculated in the first iteration
	 * @return the Y Axis type
	 */
	public RegularAxisType getYAxisType();
	
	/**
	 * The type of the Z Axis.
	 * Note that this is only called after the first {@link ChartDescriptionPlotBuilder#getDataRowConsumer()} is used to complete the data,
	 * so this method can use information from the data calculated in the first iteration
	 * @return the Z Axis type
	 */
	public default RegularAxisType getZAxisType() {
		// LINEAR is the fallback for every builder that does not override this. Unlike the X and Y
		// axis types, implementations need not supply a Z axis type themselves.
		return RegularAxisType.LINEAR;
	}

	/**
	 * The description for the x axis. This might be unknown using the DataTable configuration, because column names
	 * might be so long that they need shortening. In that case, the generator needs more than one pass through the data
	 * to complete the information for this method to deliver the value required.
	 * @return the description of the X Axis, or "" if no description should be given.
	 */
	public String getXAxisDescription();
	
	/**
	 * The description for the y axis. This might be unknown using the DataTable configuration, because column names
	 * might be so long that they need shortening. In that case, the generator needs more than one pass through the data
	 * to complete the information for this method to deliver the value required.
	 * @return the description of the Y Axis, or "" if no description should be given.
	 */
	public String getYAxisDescription();
	
	/**
	 * The description for the z axis. This might be unknown using the DataTable configuration, because column names
	 * might be so long that they need shortening. In that case, the generator needs more than one pass through the data
	 * to complete the information for this method to deliver the value required.
	 * @return the description of the Z Axis, or null if no Z Axis is available
	 */
	public default String getZAxisDescription() {
		// The return conventions differ between axes. The X and Y descriptions use "" for an axis
		// without a caption, while null here means there is no Z axis at all. A builder whose plot
		// has a Z axis but wants no caption should return "" and not keep this null default.
		return null;
	}

}
