/*
 * Implements the Highcharts-based HTML5 chart provider: it checks a chart configuration against
 * the data, then turns it into one or more chart descriptions through
 * HTML5ChartDescriptionRootPlotBuilder. It also supplies the page creator, its plot registry, a
 * suggested default configuration and a sized progress monitor. Every lookup of a plot type goes
 * through the registry that each instance creates in its constructor. When the first plot
 * configuration has a non-combinable type, the configuration expands into several draw
 * configurations, each rendered as its own chart, and the progress monitor is sized to match that
 * expansion.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5;

import com.solrevex.extension.html5charts.charts.HTML5ChartProvider;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5ChartDescriptionRootPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5HighChartsPlotRegistry;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.plot.PlotRegistry;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartCreationProgress;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.extension.html5charts.charts.util.ProgressMonitor;
import com.solrevex.extension.html5charts.gui.chart.HTML5PageCreator;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Built-in provider for HTML5 charts based on the HighCharts (www.highcharts.com).
 *
 *
 */
public class HTML5HighChartsProvider implements HTML5ChartProvider {

	/**
	 * The type
	 */
	private static final String TYPE = "HTML5_CHARTS";

	/**
	 * The maximum of different aggregation values in a group by column
	 */
	private static final int MAX_DISTINCT_AGGREGATION_VALUES = 100000;

	/**
	 * The registry
	 */
	private PlotRegistry registry;

	/**
	 * Constructor that initializes the {@link PlotRegistry}
	 */
	public HTML5HighChartsProvider() {
		// Each provider instance gets its own registry; getPlotRegistry returns this same object
		// for the life of the instance.
		registry = new HTML5HighChartsPlotRegistry();
	}

	@Override
	public HTML5ChartDescriptionContainer createChartDescriptionContainer(final ChartConfiguration chartConfig,
			final ChartData data, final ProgressMonitor progressMonitor) throws ChartGenerationException {

		// Verification runs before any building, so bad configurations fail with a
		// ChartConfigurationException and no partial descriptions are created.
		verifyChartConfiguration(chartConfig, data);

		try {
			// Only ChartCreationProgress monitors are passed on; any other ProgressMonitor becomes
			// null, so no progress is reported and complete is skipped.
			ChartCreationProgress monitor = progressMonitor instanceof ChartCreationProgress
					? (ChartCreationProgress) progressMonitor : null;

			HTML5ChartDescriptionContainer.HTML5ChartDescriptionContainerBuilder descriptionContainerBuilder = new HTML5ChartDescriptionContainer.HTML5ChartDescriptionContainerBuilder();

			HTML5ChartDescriptionRootPlotBuilder html5ChartRootBuilder = new HTML5ChartDescriptionRootPlotBuilder();
			// Only the first plot configuration decides the path. With no plot configuration, or a
			// combinable type, the whole configuration becomes a single chart.
			ChartPlotConfiguration plotConfig = chartConfig.getPlotConfigurations().isEmpty() ? null
					: chartConfig.getPlotConfigurations().get(0);
			PlotProvider plotProvider = plotConfig != null ? getPlotRegistry().getPlotProvider(plotConfig.getPlotType())
					: null;
			if (plotProvider == null || plotProvider.isCombinable()) {
				html5ChartRootBuilder.initializeBuilder(chartConfig, data, monitor);
				descriptionContainerBuilder.addChartDescription(html5ChartRootBuilder.build(monitor),
						html5ChartRootBuilder.getAdditionalJavaScripts());

			} else {
				// The provider receives a deep copy instead of chartConfig itself. If making the
				// copy throws IOException, the catch below rethrows it as a
				// ChartGenerationException with key chart_config.copy_failure.
				for (ChartConfiguration drawConfig : plotProvider
						.convertToDrawConfigurations(ChartConfigUtilities.INSTANCE.createDeepCopy(chartConfig), data)) {
					// One builder is reused for every draw configuration: initializeBuilder must
					// come before each build, and the additional scripts are read right after that
					// build, so they belong to the same chart.
					html5ChartRootBuilder.initializeBuilder(drawConfig, data, monitor);
					descriptionContainerBuilder.addChartDescription(html5ChartRootBuilder.build(monitor),
							html5ChartRootBuilder.getAdditionalJavaScripts());
				}
			}

			if (monitor != null) {
				monitor.complete();
			}

			// Each addChartDescription call adds one chart, so the container holds one entry per
			// built description, in build order.
			return descriptionContainerBuilder.build();
		} catch (IOException e) {
			throw new ChartGenerationException("chart_config.copy_failure", e);
		}
	}

	@Override
	public PlotRegistry getPlotRegistry() {
		return registry;
	}

	@Override
	public HTML5PageCreator getPageCreator() {
		return HTML5HighChartsPageCreator.INSTANCE;
	}

	@Override
	public void verifyChartConfiguration(final ChartConfiguration configuration, final ChartData data)
			throws ChartConfigurationException {
		// The checks run in a fixed order and stop at the first failure, which is thrown with an
		// i18n key and its arguments: data present, x-axis column present, then for each plot
		// configuration the plot type, row limit, columns and aggregation settings.
		if (data == null) {
			throw new ChartConfigurationException("data_missing");
		}

		if (ChartConfigUtilities.INSTANCE.isXAxisColumnSet(configuration)
				&& data.getColumn(configuration.getXAxisConfiguration().getColumn()) == null) {
			throw new ChartConfigurationException("column_missing.x_axis",
					configuration.getXAxisConfiguration().getColumn());
		}

		for (ChartPlotConfiguration plotConfig : configuration.getPlotConfigurations()) {
			PlotProvider plotProvider = getPlotRegistry().getPlotProvider(plotConfig.getPlotType());
			if (plotProvider == null) {
				throw new ChartConfigurationException("plot.type_unknown", plotConfig.getPlotType());
			}
			ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();

			// Verify data size (in dependency to aggregation feature)
			boolean aggregationsActive = plotProvider.getAggregationSupport() != AggregationSupport.NONE
					&& aggregationConfig.isEnabled();
			// Aggregation counts as active only when the provider supports it and the
			// configuration enables it.
			long maxSupportedDataPoints = plotProvider.getMaxSupportedDataPoints(plotConfig);
			// A negative limit such as -1 means no row limit. Example: with a limit of 10000 and
			// 15000 rows, the error suggests aggregation only when aggregation is supported but
			// not enabled; otherwise it is plain too_many_rows.
			if (maxSupportedDataPoints > -1 && data.size() > maxSupportedDataPoints) {
				if (aggregationsActive || plotProvider.getAggregationSupport() == AggregationSupport.NONE) {
					throw new ChartConfigurationException("plot.too_many_rows",
							plotConfig.getPlotType(), maxSupportedDataPoints);
				} else {
					throw new ChartConfigurationException("plot.too_many_rows_use_aggregation",
							plotConfig.getPlotType(), maxSupportedDataPoints);
				}
			}

			int maxNumberOfColumns = plotProvider.getMaxNumberOfColumns(plotConfig);
			// A limit of 0 or less skips all column checks. A limit of exactly 1 only requires at
			// least one column, because the count cap applies only to limits above 1.
			if (maxNumberOfColumns > 0) {
				if (plotConfig.getColumns().isEmpty()) {
					throw new ChartConfigurationException("plot.no_columns", plotConfig.getPlotType());
				}
				if (maxNumberOfColumns > 1 && plotConfig.getColumns().size() > maxNumberOfColumns) {
					throw new ChartConfigurationException("plot.too_many_columns", plotConfig.getPlotType(),
							maxNumberOfColumns);
				}

				for (String colName : plotConfig.getColumns()) {
					ChartDataColumn column = data.getColumn(colName);
					if (column == null) {
						throw new ChartConfigurationException("plot.column_missing", plotConfig.getPlotType(), colName);
					}
					// Type checks are skipped while aggregation is active, because the aggregation
					// checks below handle the columns then. The aggregation hint is given only if
					// the provider supports aggregation and the configured function accepts
					// nominal values.
					if (!aggregationsActive && !plotProvider.isDataTypeSupported(column.getDataType())) {
						if (plotProvider.getAggregationSupport() != AggregationSupport.NONE
								&& aggregationConfig.getAggregationFunction().isSupportingNominal()) {
							throw new ChartConfigurationException("plot.column_wrong_type_use_aggregation",
									plotConfig.getPlotType(), column.getDataType(), colName);
						} else {
							throw new ChartConfigurationException("plot.column_wrong_type", plotConfig.getPlotType(),
									column.getDataType(), colName);
						}
					}
				}
			}

			if (aggregationsActive) {

				if (!aggregationConfig.getGroupByColumns().isEmpty()) {
					// First: Check group by columns

					List<String> colsToCheck = new ArrayList<>();
					// SINGLE_GROUP checks only the first group-by column and TWO_GROUPS checks at
					// most the first two; any other support value checks none.
					if (plotProvider.getAggregationSupport() == AggregationSupport.SINGLE_GROUP) {
						colsToCheck.add(aggregationConfig.getGroupByColumns().get(0));

					} else if (plotProvider.getAggregationSupport() == AggregationSupport.TWO_GROUPS) {
						colsToCheck.addAll(aggregationConfig.getGroupByColumns().stream().limit(2).collect(Collectors.toList()));
					}
					for (String groupByColName : colsToCheck) {
						ChartDataColumn groupColumn = data.getColumn(groupByColName);
						if (groupColumn == null) {
							throw new ChartConfigurationException("plot.aggregation.column_missing",
									plotConfig.getPlotType(), groupByColName);
						}

						// If a nominal column is used as grouping column, it should have a limited amount of distinct values
						// in order to limit complexity (of colors, legend entries).
						// Using the available statistics, we can check a rough upper bound of the number
						// of distinct values (e.g. without looking at all values).
						if (groupColumn.isNominal()
								&& groupColumn.getStatistics().getDistinctNominalValueCount() > MAX_DISTINCT_AGGREGATION_VALUES) {
							throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
									plotConfig.getPlotType(), groupByColName, MAX_DISTINCT_AGGREGATION_VALUES);
						}

						// Now: check the constraint of limited distinct values precisely (e.g. based on the data)
						Set<String> groupCountSet = new HashSet<>();
						// Scans every row and compares values by their string form. It throws as
						// soon as the set passes 100000 entries, so the set never holds more than
						// 100001 values.
						for (int i = 0; i < data.size(); i++) {
							groupCountSet.add(data.getRow(i).getValueAsString(groupColumn));

							// Early abort
							if (groupCountSet.size() > MAX_DISTINCT_AGGREGATION_VALUES) {
								throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
										plotConfig.getPlotType(), groupByColName, MAX_DISTINCT_AGGREGATION_VALUES);
							}
						}
					}
				}

				// Second: Check data columns
				for (String colName : plotConfig.getColumns()) {
					// A function that does not accept nominal values requires every plot column to
					// be numerical; the error message names the function through its i18n label.
					ChartDataColumn column = data.getColumn(colName);
					Aggregation aggregationFunction = aggregationConfig.getAggregationFunction();

					if (!aggregationFunction.isSupportingNominal() && !column.isNumerical()) {
						throw new ChartConfigurationException("plot.aggregation.column_not_numerical",
								plotConfig.getPlotType(), colName,
								HTML5ChartGenerationUtilities.INSTANCE.getI18nForAggregation(aggregationFunction,
										null, false));
					}
				}
			}

		}

	}

	@Override
	public boolean isSupportingTooltips() {
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ChartConfiguration createSuggestedDefaultConfiguration(final ChartData data, final boolean onlyCombinable,
			final List<String> availablePlotTypes) {
		// Null data is rejected with an unchecked IllegalArgumentException, not a
		// ChartConfigurationException.
		if (data == null) {
			throw new IllegalArgumentException("data must not be null!");
		}

		ChartConfiguration cco = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();

		// Let's use the title (based on the source), if available
		String source = data.getSource();
		// Only the last path segment of the source is kept, so a source of "/repo/folder/Sales"
		// gives the title "Sales". Without a source the data name is used, and if both are null
		// the title is disabled.
		if (source != null) {
			if (source.contains("/")) {
				source = source.substring(source.lastIndexOf("/") + 1);
			}
		} else {
			source = data.getName();
		}

		if (source != null) {
			cco.getTitleConfiguration().setTitle(source);
		} else {
			cco.getTitleConfiguration().setEnabled(false);
		}

		// Only suggest suitable plots (if any available)
		List<PlotProvider> suggestedProviders = PlotConfigUtilities.INSTANCE.getSuggestedDefaultPlotProvider(data, 1,
				onlyCombinable, availablePlotTypes);
		// At most one suggestion is asked for; with none, the returned configuration holds only
		// the title settings.
		if (!suggestedProviders.isEmpty()) {
			PlotProvider plotProvider = suggestedProviders.get(0);
			plotProvider.fillChartConfigurationWithSuggestedDefaults(cco, data);
		} else {
			LogService.getRoot().log(Level.INFO, "No suitable plot provider found.");
		}

		return cco;
	}

	@Override
	public ProgressMonitor createProgressMonitorForChartCreation(final ChartConfiguration chartConfig,
			final ChartData data) {

		ChartPlotConfiguration plotConfig = chartConfig.getPlotConfigurations().isEmpty() ? null
				: chartConfig.getPlotConfigurations().get(0);
		// The registry's provider is cast to HTML5PlotProvider to reach getDrawConfigCount, so
		// every provider registered here must be of that type.
		HTML5PlotProvider plotProvider = plotConfig != null
				? (HTML5PlotProvider) getPlotRegistry().getPlotProvider(plotConfig.getPlotType()) : null;

		// If the feature of multiple charts is used (non-combinable charts + multiple columns), some calculations
		// needs to be done twice per chart...
		int configCount;
		// The expanded draw-config count is used only for a single non-combinable plot
		// configuration, which mirrors the expansion in createChartDescriptionContainer; otherwise
		// the count is the number of plot configurations.
		if (chartConfig.getPlotConfigurations().size() == 1 && plotProvider != null && !plotProvider.isCombinable()) {
			configCount = plotProvider.getDrawConfigCount(chartConfig);
		} else {
			configCount = chartConfig.getPlotConfigurations().size();
		}

		// Every plot config (2 times in case of multiple charts) requires to iterate over all data...
		long progressStepsDuringChartCreation = (2L * configCount * data.size());
		// Each configuration passes over all rows twice, so the step count is 2 × configs × rows;
		// for example, 3 draw configurations and 1000 rows give 6000. The 2L makes this long
		// arithmetic, so large products do not overflow int.
		return new ChartCreationProgress(progressStepsDuringChartCreation);
	}

}
