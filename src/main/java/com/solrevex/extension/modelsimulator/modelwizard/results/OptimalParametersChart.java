package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartYAxisConfigurationObject;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.ChartDisplayPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.apache.commons.math3.util.Precision;

/**
 * Class visualizing the optimal data of the optimization results as an html5 chart.
 * 
 */
class OptimalParametersChart extends JPanel {

	private static final long serialVersionUID = -2234200408621019999L;
	private EventListenerList eventListener = new EventListenerList();
	/**
	 * Every chart panel is given this distributor, so all of them share one listener list, and a
	 * single fireSettingChangedEvent call reaches each registered panel.
	 */
	private ChartConfigurationEventDistributor distributor = () -> eventListener;
	private ExampleSet chartDataExampleSet;
	private ChartData chartData;

	/**
	 * Creates a new parameter chart for the all analysis results and colors them with the result data
	 *
	 * @param allPerformances
	 *            the example set of all analyses
	 * @param performanceAttribute
	 *            the attribute of the performance value in the given example set
	 * @param logXAxis
	 *            if the x-axis should be logarithmic
	 * @param logYAxis
	 *            if the y-axis should be logarithmic
	 * @param logZAxis
	 *            if the z-axis should be logarithmic
	 */
	OptimalParametersChart(ExampleSet allPerformances, Attribute performanceAttribute, boolean logXAxis, boolean logYAxis,
			boolean logZAxis) {
		initGUI(allPerformances, performanceAttribute, logXAxis, logYAxis, logZAxis);
	}

	/**
	 * Creates the GUI for the provided data
	 */
	private void initGUI(ExampleSet allPerformances, Attribute performanceAtt, boolean logXAxis, boolean logYAxis,
			boolean logZAxis) {
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		// The chart data must be built before the panel is created and the event is fired, because
		// the providers return the chartData field whenever the chart asks for data.
		createParametersChartData(allPerformances, performanceAtt);
		add(getChartPanel(allPerformances, logXAxis, logYAxis, logZAxis), BorderLayout.CENTER);

		// init chart
		distributor.fireSettingChangedEvent();
	}

	/**
	 * Generates the appropriate chart panel based on how many attributes the provideded example set contains
	 */
	private JPanel getChartPanel(ExampleSet allPerformances, boolean logXAxis, boolean logYAxis, boolean logZAxis) {
		// This stays null when the example set has fewer than two or more than four attributes.
		JPanel chartPanel = null;
		// Attributes are taken in iteration order. The leading ones become the parameters and the
		// last one becomes the performance column, whatever attribute was passed to
		// createParametersChartData.
		Iterator<Attribute> attributeIterator = allPerformances.getAttributes().iterator();
		// create special chart for single parameter
		if (allPerformances.getAttributes().size() == 2) {
			Attribute firstParameterAtt = attributeIterator.next();
			Attribute performanceAtt = attributeIterator.next();
			chartPanel = generateBarChartPanel(logXAxis, firstParameterAtt, performanceAtt);
		} else if (allPerformances.getAttributes().size() == 3) {
			// normal 2d chart panel when having two parameters
			Attribute firstParameterAtt = attributeIterator.next();
			Attribute secondParameterAtt = attributeIterator.next();
			Attribute performanceAtt = attributeIterator.next();
			chartPanel = generate2DChartPanel(logXAxis, logYAxis, firstParameterAtt, secondParameterAtt, performanceAtt);
		} else if (allPerformances.getAttributes().size() == 4) {
			// 3d chart panel when having three parameters
			Attribute firstParameterAtt = attributeIterator.next();
			Attribute secondParameterAtt = attributeIterator.next();
			Attribute thirdParameterAtt = attributeIterator.next();
			Attribute performanceAtt = attributeIterator.next();
			chartPanel = generate3DChartPanel(logXAxis, logYAxis, logZAxis, firstParameterAtt, secondParameterAtt,
					thirdParameterAtt, performanceAtt);
		}
		return chartPanel;
	}

	/**
	 * Updates the chart
	 */
	void updateChart() {
		// This fires the shared event again, so every panel re-reads the current chartData and its
		// configuration.
		distributor.fireSettingChangedEvent();
	}

	/**
	 * Creates the example set for the chart
	 * 
	 * @param data
	 * 		the data of the optimal parameters
	 * @param performanceAtt
	 * 		attribute for the performance
	 */
	private synchronized void createParametersChartData(ExampleSet data, Attribute performanceAtt) {
		// keep attributes
		List<Attribute> attributes = new LinkedList<>();
		// Only the name and value type of each attribute are carried over into the chart example
		// set.
		for (Attribute attribute : data.getAttributes()) {
			attributes.add(AttributeFactory.createAttribute(attribute.getName(), attribute.getValueType()));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		// add rows
		for (Example example : data) {
			List<Double> values = new LinkedList<>();
			for (Attribute attribute : data.getAttributes()) {
				// The performance column is matched by name, not by object. For example, 0.87345
				// times 100 is 87.345, which rounds to 87.3. If no attribute has that name, no
				// column is scaled.
				if (attribute.getName().equals(performanceAtt.getName())) {
					// convert to percentage
					values.add(Double.valueOf(Precision.round(example.getValue(attribute) * 100.0, 1)));
				} else {
					values.add(Double.valueOf(AnalyticsProcessResultHandlerPredict.getRoundedValue(example.getValue(attribute))));
				}
			}
			// Values are added in the same attribute order as the builder columns, since both
			// loops iterate data.getAttributes(). That order must stay the same in both places.
			double[] row = values.stream().mapToDouble(d -> d).toArray();
			builder.addRow(row);
		}
		chartDataExampleSet = builder.build();
		// This replaces the field the providers read. Panels only pick up the new data on the next
		// setting-changed event.
		chartData = ChartDataAdapterFactory.INSTANCE.forObject(chartDataExampleSet);
	}

	/**
	 * Generates a bar chart for a single parameter and the performance value
	 *
	 * @param firstParameterAtt
	 *            the attribute of the parameter
	 * @param logXAxis
	 *            if the x-axis should show a logarithmic scale
	 * @param performanceAtt
	 *            the attribute of the performance
	 */
	private JPanel generateBarChartPanel(boolean logXAxis, Attribute firstParameterAtt, Attribute performanceAtt) {
		// create chart config
		ChartConfiguration chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		// general configuration
		chartConfig.getGeneralConfiguration().setZoomType(ChartGeneralConfiguration.ZoomType.NONE);
		// With a single series, the legend adds nothing.
		chartConfig.getTooltipConfiguration().setShared(true);
		chartConfig.getLegendConfiguration().setEnabled(false);
		// x axis configuration
		chartConfig.getXAxisConfiguration().setColumn(firstParameterAtt.getName());
		chartConfig.getXAxisConfiguration().getStyleConfiguration().getTitleStyle().setBold(true);
		chartConfig.getXAxisConfiguration().setLogarithmic(logXAxis);
		// performance plot config;
		ChartPlotConfiguration parameterPlotConfig = new ChartPlotConfigurationObject();
		parameterPlotConfig.setColumns(Collections.singletonList(performanceAtt.getName()));
		parameterPlotConfig.setPlotType("column");
		parameterPlotConfig.getStyleConfiguration().setColors(new String[] { ChartTools.toHex(ChartTools.NORMAL_COLOR) });
		parameterPlotConfig.getTypeSpecificConfiguration().setValue("hidden-flag-export-disabled", true);
		// y axis config
		ChartYAxisConfiguration performanceYAxis = new ChartYAxisConfigurationObject();
		performanceYAxis.getStyleConfiguration().setVisible(true);
		performanceYAxis.getStyleConfiguration().getLabelConfiguration().setEnabled(true);
		performanceYAxis.getStyleConfiguration().getTitleStyle().setBold(true);
		// Performance values were scaled to percent when the data was built, so 87.3 is labelled
		// "87.3%".
		performanceYAxis.getStyleConfiguration().getLabelConfiguration().setFormat("{y}%");
		// The axis is pinned at 0 so that bar heights stay comparable.
		performanceYAxis.setMinValue(0d);
		// This replaces the default y-axis list with the single performance axis.
		chartConfig.setYAxisConfigurations(Collections.singletonList(performanceYAxis));
		// The plot is bound to its axis by id. That is why the axis object is created before the
		// plot is finished.
		parameterPlotConfig.setYAxisId(performanceYAxis.getId());
		chartConfig.setPlotConfigurations(Collections.singletonList(parameterPlotConfig));

		Component component;
		try {
			// The provider returns the chartData field at call time, not a value captured here.
			component = new ChartDisplayPanel(new ChartConfigurationProvider() {

				@Override
				public ChartData getData() {
					return chartData;
				}

				@Override
				public ChartConfiguration getConfiguration() {
					return chartConfig;
				}

			}, distributor) {

				private static final long serialVersionUID = -3447014195147540950L;

				@Override
				public Dimension getPreferredSize() {
					// Only the height is fixed at 400. The width still comes from the default
					// layout.
					return new Dimension(super.getPreferredSize().width, 400);
				}
			};
		} catch (Throwable e) {
			// Throwable is caught rather than Exception, so errors raised while building the chart
			// component also fall back to a plain label panel.
			LogService.getRoot().log(Level.WARNING, "Cannot create HTML5 charts: " + e.getMessage(), e);
			component = new JPanel(new GridBagLayout());
			component.setBackground(Color.WHITE);
			((JPanel) component).add(new JLabel(I18N.getGUILabel("model_explorer.optimal_parameters.chart_error.label")));
		}
		return (JPanel) component;
	}

	/**
	 * Generates a 2D scatter chart panel for two parameter values and the performance value
	 *
	 * @param firstParameterAtt
	 *            the attribute of the first parameter
	 * @param secondParameterAtt
	 *            the attribute of the second parameter
	 * @param logXAxis
	 *            if the x-axis should show a logarithmic scale
	 * @param logYAxis
	 *            if the y-axis should show a logarithmic scale
	 * @param performanceAtt
	 *            the attribute of the performance
	 */
	private JPanel generate2DChartPanel(boolean logXAxis, boolean logYAxis, Attribute firstParameterAtt,
			Attribute secondParameterAtt, Attribute performanceAtt) {
		ChartConfiguration chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		// general settings
		chartConfig.getGeneralConfiguration().setZoomType(ChartGeneralConfiguration.ZoomType.NONE);
		chartConfig.getTooltipConfiguration().setShared(true);
		// The legend is turned on here because point colour encodes performance, and the legend
		// title names the performance attribute.
		chartConfig.getLegendConfiguration().setEnabled(true);
		chartConfig.getLegendConfiguration().setTitle(
				"<span style=\"color: " + ChartTools.toHex(ChartTools.NEUTRAL3_COLOR) + "\">" + performanceAtt.getName() + "</span>");
		chartConfig.getLegendConfiguration().getStyle().setBold(true);
		// x axis configuration
		chartConfig.getXAxisConfiguration().setColumn(firstParameterAtt.getName());
		chartConfig.getXAxisConfiguration().getStyleConfiguration().getTitleStyle().setBold(true);
		chartConfig.getXAxisConfiguration().setLogarithmic(logXAxis);
		// y axis config
		chartConfig.getYAxisConfigurations().get(0).getStyleConfiguration().getTitleStyle().setBold(true);
		// This styles the first y-axis of the empty configuration instead of adding a new one, so
		// that configuration must contain at least one y-axis.
		chartConfig.getYAxisConfigurations().get(0).setLogarithmic(logYAxis);
		// plot config
		ChartPlotConfiguration parameterPlotConfig = new ChartPlotConfigurationObject();
		parameterPlotConfig.setPlotType("scatter");
		// y-values are coming from the second parameter
		parameterPlotConfig.setColumns(Collections.singletonList(secondParameterAtt.getName()));
		// configure size and color based on the performance attribute
		Map<String, String> additionalColumns = new HashMap<>();
		// Both bubble size and colour come from the performance column, so better results show as
		// larger, differently coloured points.
		additionalColumns.put("bubble_size", performanceAtt.getName());
		additionalColumns.put("color", performanceAtt.getName());
		parameterPlotConfig.setAdditionalColumns(additionalColumns);
		parameterPlotConfig.getStyleConfiguration().setColors(new String[] { ChartTools.toHex(ChartTools.NORMAL_COLOR) });
		// Markers are fully opaque, so overlapping points do not blend their colours.
		parameterPlotConfig.getStyleConfiguration().setMarkerFillOpacity(1d);
		parameterPlotConfig.getTypeSpecificConfiguration().setValue("hidden-flag-export-disabled", true);
		chartConfig.setPlotConfigurations(Collections.singletonList(parameterPlotConfig));

		Component component;
		try {
			component = new ChartDisplayPanel(new ChartConfigurationProvider() {

				@Override
				public ChartData getData() {
					return chartData;
				}

				@Override
				public ChartConfiguration getConfiguration() {
					return chartConfig;
				}

			}, distributor) {

				private static final long serialVersionUID = 1961055056280950808L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width, 400);
				}
			};
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING, "Cannot create HTML5 charts: " + e.getMessage(), e);
			component = new JPanel(new GridBagLayout());
			component.setBackground(Color.WHITE);
			((JPanel) component).add(new JLabel(I18N.getGUILabel("model_explorer.optimal_parameters.chart_error.label")));
		}
		return (JPanel) component;
	}

	/**
	 * Generates a 3D scatter chart panel for three parameter values and the performance value
	 *
	 * @param firstParameterAtt
	 *            the attribute of the first parameter
	 * @param secondParameterAtt
	 *            the attribute of the second parameter
	 * @param thirdParameterAtt
	 *            the attribute of the third parameter
	 * @param logXAxis
	 *            if the x-axis should show a logarithmic scale
	 * @param logYAxis
	 *            if the y-axis should show a logarithmic scale
	 * @param logZAxis
	 *            if the z-axis should show a logarithmic scale
	 * @param performanceAtt
	 *            the attribute of the performance
	 */
	private JPanel generate3DChartPanel(boolean logXAxis, boolean logYAxis, boolean logZAxis,
			Attribute firstParameterAtt, Attribute secondParameterAtt, Attribute thirdParameterAtt, Attribute performanceAtt) {
		// create chart config
		ChartConfiguration chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		// general settings
		chartConfig.getGeneralConfiguration().setZoomType(ChartGeneralConfiguration.ZoomType.NONE);
		chartConfig.getTooltipConfiguration().setShared(true);
		chartConfig.getLegendConfiguration().setEnabled(true);
		chartConfig.getLegendConfiguration().setTitle(
				"<span style=\"color: " + ChartTools.toHex(ChartTools.NEUTRAL3_COLOR) + "\">" + performanceAtt.getName() + "</span>");
		chartConfig.getLegendConfiguration().getStyle().setBold(true);
		// x axis configuration
		chartConfig.getXAxisConfiguration().setColumn(firstParameterAtt.getName());
		chartConfig.getXAxisConfiguration().getStyleConfiguration().getTitleStyle().setBold(true);
		chartConfig.getXAxisConfiguration().setLogarithmic(logXAxis);
		// y axis config
		chartConfig.getYAxisConfigurations().get(0).getStyleConfiguration().getTitleStyle().setBold(true);
		// The y-axis here works as in the 2D chart: the first existing y-axis is styled rather
		// than a new one added.
		chartConfig.getYAxisConfigurations().get(0).setLogarithmic(logYAxis);
		// z axis config
		chartConfig.getZAxisConfiguration().getStyleConfiguration().getTitleStyle().setBold(true);
		chartConfig.getZAxisConfiguration().setLogarithmic(logZAxis);
		// plot config
		ChartPlotConfiguration parameterPlotConfig = new ChartPlotConfigurationObject();
		parameterPlotConfig.setPlotType("scatter3d");
		// y-values come from second parameter
		parameterPlotConfig.setColumns(Collections.singletonList(secondParameterAtt.getName()));
		// configure z axis from the third parameter and color based on the performance attribute
		Map<String, String> additionalColumns = new HashMap<>();
		// The third parameter column is passed under the "3d_y_axis_column" key, and performance
		// again drives the colour.
		additionalColumns.put("3d_y_axis_column", thirdParameterAtt.getName());
		additionalColumns.put("color", performanceAtt.getName());
		parameterPlotConfig.setAdditionalColumns(additionalColumns);
		parameterPlotConfig.getStyleConfiguration().setColors(new String[] { ChartTools.toHex(ChartTools.NORMAL_COLOR) });
		parameterPlotConfig.getStyleConfiguration().setMarkerFillOpacity(1d);
		parameterPlotConfig.getTypeSpecificConfiguration().setValue("hidden-flag-export-disabled", true);
		chartConfig.setPlotConfigurations(Collections.singletonList(parameterPlotConfig));

		Component component;
		try {
			component = new ChartDisplayPanel(new ChartConfigurationProvider() {

				@Override
				public ChartData getData() {
					return chartData;
				}

				@Override
				public ChartConfiguration getConfiguration() {
					return chartConfig;
				}

			}, distributor) {

				private static final long serialVersionUID = 1961055056280950808L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width, 400);
				}
			};
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING, "Cannot create HTML5 charts: " + e.getMessage(), e);
			component = new JPanel(new GridBagLayout());
			component.setBackground(Color.WHITE);
			((JPanel) component).add(new JLabel(I18N.getGUILabel("model_explorer.optimal_parameters.chart_error.label")));
		}
		return (JPanel) component;
	}
}
