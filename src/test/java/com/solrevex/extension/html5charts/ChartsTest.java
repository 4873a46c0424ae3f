/*
 * Registers the chart provider and four data adapters itself when the registry has none, builds a
 * 24-row example set shared with ChartPanelsTest, and drives the chart engine without the GUI. The
 * tests cover every plot type's suggested configuration, descriptions and page; the JSON round
 * trip of configurations; the error keys of bad configurations; grouped, histogram, heatmap and
 * empty plots on a second data set; adapters for weights, a matrix and a kernel model; missing
 * dates; and a reportable that renders through its browser. Chart descriptions are parsed with
 * Jackson and checked by JSON pointer. groupedSet is overwritten by each groupedData call and by
 * the treemap test.
 */
package com.solrevex.extension.html5charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.renderer.VisualizationReportable;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapUtil;
import com.solrevex.extension.html5charts.charts.HTML5ChartProvider;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.adapter.impl.aw.ChartDataForAttributeWeights;
import com.solrevex.extension.html5charts.charts.adapter.impl.es.ChartDataForExampleSet;
import com.solrevex.extension.html5charts.charts.adapter.impl.km.ChartDataForKernelModel;
import com.solrevex.extension.html5charts.charts.adapter.impl.nm.ChartDataForNumericalMatrix;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.impl.AbstractChartDataSimple;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimpleDatetime;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.HTML5HighChartsProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5Scatter3DPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ScatterPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5TreemapPlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.operator.learner.functions.kernel.KernelModel;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

/** The chart engine from behind the refused init: every plot type on a small example set. */
public class ChartsTest {

	/** kept, as the adapter holds its rows and columns weakly */
	static ExampleSet exampleSet;
	/**
	 * Adapted once from exampleSet in start and reused by every test here and in ChartPanelsTest.
	 */
	static ChartData data;

	@BeforeAll
	static void start() throws Exception {
		// A second call, e.g. from ChartPanelsTest after this class has run, returns without
		// starting or building anything.
		if (data != null) {
			return;
		}
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		registerBehindTheCheck();
		exampleSet = exampleSet();
		data = ChartDataAdapterFactory.INSTANCE.forObject(exampleSet);
	}

	/** What the refused initPlugin would have registered (once per test run). */
	public static synchronized void registerBehindTheCheck() {
		// getChartProvider throws UnsupportedOperationException while no provider is registered;
		// only then are the provider and adapters added, so later calls register nothing. The
		// method is synchronized so two callers cannot both see the empty registry.
		try {
			HTML5ChartRegistry.INSTANCE.getChartProvider();
		} catch (UnsupportedOperationException e) {
			HTML5ChartRegistry.INSTANCE.registerChartProvider(new HTML5HighChartsProvider());
			ChartDataAdapterFactory.INSTANCE.registerAdapter(ExampleSet.class, ChartDataForExampleSet::new);
			ChartDataAdapterFactory.INSTANCE.registerAdapter(AttributeWeights.class, ChartDataForAttributeWeights::new);
			ChartDataAdapterFactory.INSTANCE.registerAdapter(NumericalMatrix.class, ChartDataForNumericalMatrix::new);
			ChartDataAdapterFactory.INSTANCE.registerAdapter(KernelModel.class, ChartDataForKernelModel::new);
		}
	}

	/** 24 rows: four numbers, a group, a label, a name per row and the two ends of a flow. */
	static ExampleSet exampleSet() {
		List<Attribute> attributes = new ArrayList<>();
		for (String name : new String[] { "x", "y", "z", "w" }) {
			attributes.add(AttributeFactory.createAttribute(name, Ontology.REAL));
		}
		Attribute group = AttributeFactory.createAttribute("group", Ontology.NOMINAL);
		Attribute label = AttributeFactory.createAttribute("label", Ontology.NOMINAL);
		Attribute name = AttributeFactory.createAttribute("name", Ontology.NOMINAL);
		Attribute from = AttributeFactory.createAttribute("from", Ontology.NOMINAL);
		Attribute to = AttributeFactory.createAttribute("to", Ontology.NOMINAL);
		attributes.addAll(List.of(group, label, name, from, to));
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (int i = 0; i < 24; i++) {
			// Nominal values are stored as their mapping indices. Row 10, for example, is x 10, y
			// 70 % 11 = 4, z sin 10, w 10 % 5 + 1 = 1, group g1, label yes, name n10, from c4 and
			// to d1 (50 % 7 = 1).
			builder.addRow(new double[] { i, (i * 7) % 11, Math.sin(i), i % 5 + 1, group.getMapping().mapString("g" + i % 3),
					label.getMapping().mapString(i % 2 == 0 ? "yes" : "no"), name.getMapping().mapString("n" + i),
					from.getMapping().mapString("c" + i % 6), to.getMapping().mapString("d" + i * 5 % 7) });
		}
		return builder.build();
	}

	@Test
	void initIsRefusedByTheSignatureCheck() throws Exception {
		// Launcher.start returns the extensions; orElseThrow fails the test when html5charts is
		// not among them.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("html5charts")).findFirst().orElseThrow().isRefused());
	}

	@Test
	void everyPlotTypeGivesDescriptionsAndAPage() throws Exception {
		HTML5ChartProvider provider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		List<String> types = PlotConfigUtilities.INSTANCE.getAllPlotTypes();
		// The count of registered plot types; a new or removed type changes it.
		assertEquals(33, types.size());
		for (String type : types) {
			PlotProvider plotProvider = provider.getPlotRegistry().getPlotProvider(type);
			ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
			plotProvider.fillChartConfigurationWithSuggestedDefaults(config, data);
			assertEquals(type, config.getPlotConfigurations().get(0).getPlotType());
			HTML5ChartDescriptionContainer container = provider.createChartDescriptionContainer(config, data, null);
			// A meta provider gives one chart per pair of its columns, e.g. 3 columns give 9;
			// every other provider gives exactly one chart.
			int expected = plotProvider.isMetaProvider() ? (int) Math.pow(config.getPlotConfigurations().get(0).getColumns().size(), 2) : 1;
			assertEquals(expected, container.getNumberOfCharts(), type);
			for (int i = 0; i < expected; i++) {
				assertTrue(container.getChartDescription(i).startsWith("{"), type);
			}
			String page = provider.getPageCreator().createChartPageHTML5(container);
			assertTrue(page.contains("Highcharts.chart('html5chart0', {"), type);
			// the libraries and the project's plugins are inlined
			assertTrue(page.contains("jQuery v3.3.1") && page.contains("Highcharts JS v8.2.2") && page.contains("solrevex_chart_events"), type);
		}
	}

	@Test
	void configurationJsonBothWays() throws Exception {
		ChartConfiguration config = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(data, true,
				PlotConfigUtilities.INSTANCE.getAllPlotTypes());
		config.getTitleConfiguration().setTitle("Rows");
		config.getPlotConfigurations().get(0).getTypeSpecificConfiguration().setValue("jitter_amount", 2);
		String json = ChartConfigUtilities.INSTANCE.createJsonFromConfiguration(config, false);
		// Equality after the round trip means every field set above, title and jitter amount
		// included, survives the JSON.
		assertEquals(config, ChartConfigUtilities.INSTANCE.createConfigurationFromJson(json));
		// a newer writer's fields are passed over
		ChartConfiguration read = ChartConfigUtilities.INSTANCE.createConfigurationFromJson("{\"mapConfiguration\":{\"mapKey\":\"custom/world\"},"
				+ "\"plotConfigurations\":[{\"columns\":[\"y\"],\"plotType\":\"column\",\"yaxisId\":\"y1\","
				+ "\"styleConfiguration\":{\"interactive\":true,\"lineWidth\":3.0}}],\"yaxisConfigurations\":[{\"id\":\"y1\"}],"
				+ "\"xaxisConfiguration\":{\"id\":\"x1\",\"column\":\"name\"}}");
		assertEquals("column", read.getPlotConfigurations().get(0).getPlotType());
		assertEquals("y1", read.getPlotConfigurations().get(0).getYAxisId());
		assertEquals(3.0, read.getPlotConfigurations().get(0).getStyleConfiguration().getLineWidth());
		assertEquals("name", read.getXAxisConfiguration().getColumn());
		// The read configuration passes verification and gives one chart of the shared data.
		assertEquals(1, HTML5ChartRegistry.INSTANCE.getChartProvider().createChartDescriptionContainer(read, data, null).getNumberOfCharts());
	}

	@Test
	void badConfigurationsGiveTheirErrorKeys() throws Exception {
		HTML5ChartProvider provider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		config.setPlotConfigurations(new ArrayList<>(List.of(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration("line"))));
		// Each check stops at the first error it finds, so every step below fixes the previous
		// cause before the next one is tested; null data is caught before the missing columns.
		assertEquals("data_missing", key(() -> provider.verifyChartConfiguration(config, null)));
		assertEquals("plot.no_columns", key(() -> provider.verifyChartConfiguration(config, data)));
		config.getPlotConfigurations().get(0).setColumns(List.of("y", "nothing"));
		assertEquals("plot.column_missing", key(() -> provider.verifyChartConfiguration(config, data)));
		config.getPlotConfigurations().get(0).setColumns(List.of("y"));
		config.getXAxisConfiguration().setColumn("nothing");
		assertEquals("column_missing.x_axis", key(() -> provider.verifyChartConfiguration(config, data)));
		config.getXAxisConfiguration().setColumn(null);
		config.getPlotConfigurations().get(0).setPlotType("radar");
		assertEquals("plot.type_unknown", key(() -> provider.verifyChartConfiguration(config, data)));
	}

	/**
	 * Fails when check throws nothing or another type; otherwise returns the exception's key.
	 */
	private static String key(org.junit.jupiter.api.function.Executable check) {
		return assertThrows(ChartConfigurationException.class, check).getKey();
	}

	/** kept, as the adapter holds its rows and columns weakly */
	static ExampleSet groupedSet;

	/**
	 * 24 rows: a value column named with the key separator (5 in the first 12 rows, then the row number), a number
	 * met as 2, 0, 1, a date (the last two rows a day later), a group "a|b" or "c" by half, and a number and a group
	 * with no value.
	 */
	static ChartData groupedData() {
		List<Attribute> attributes = new ArrayList<>();
		for (String name : new String[] { "v|w", "g", "none" }) {
			attributes.add(AttributeFactory.createAttribute(name, Ontology.REAL));
		}
		attributes.add(AttributeFactory.createAttribute("day", Ontology.DATE_TIME));
		Attribute k = AttributeFactory.createAttribute("k", Ontology.NOMINAL);
		attributes.add(k);
		attributes.add(AttributeFactory.createAttribute("unknown", Ontology.NOMINAL));
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (int i = 0; i < 24; i++) {
			// Row values worked: i = 0 gives v|w 5 and g (0 + 2) % 3 = 2; i = 1 gives g 0; i = 2
			// gives g 1. Rows 22 and 23 get day 86,400,000 ms, one day after 0, and row 12 onward
			// get v|w = i.
			builder.addRow(new double[] { i < 12 ? 5 : i, (i + 2) % 3, Double.NaN, i < 22 ? 0 : 86_400_000d,
					k.getMapping().mapString(i < 12 ? "a|b" : "c"), Double.NaN });
		}
		groupedSet = builder.build();
		return ChartDataAdapterFactory.INSTANCE.forObject(groupedSet);
	}

	/** The first chart of one plot of the given type and columns, as JSON. */
	private static JsonNode chart(ChartData chartData, String type, List<String> columns, Consumer<ChartPlotConfiguration> setup)
			throws Exception {
		// setup runs after the columns are set and before the plot joins the configuration. A
		// scatter also needs an x-axis column, so v|w is used.
		ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		ChartPlotConfiguration plot = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(type);
		plot.setColumns(columns);
		setup.accept(plot);
		config.setPlotConfigurations(new ArrayList<>(List.of(plot)));
		if (type.equals("scatter")) {
			config.getXAxisConfiguration().setColumn("v|w");
		}
		return new ObjectMapper().readTree(HTML5ChartRegistry.INSTANCE.getChartProvider()
				.createChartDescriptionContainer(config, chartData, null).getChartDescription(0));
	}

	@Test
	void groupedPlotsCountDistinctGroupsAndNameThemWhole() throws Exception {
		ChartData grouped = groupedData();
		// 22 rows on one date and 2 on another: more than 20 rows in a group, but two groups
		String secondDay = grouped.getRow(23).getValueAsString(grouped.getColumn("day"));
		// Each type's JSON must hold the later date, so grouping by day keeps both groups although
		// one has 22 rows.
		for (String type : List.of("boxplot", "bellcurve", "deviation")) {
			assertTrue(chart(grouped, type, List.of("v|w"), p -> p.getAdditionalColumns().put("group", "day")).toString().contains(secondDay), type);
		}
		// The categories keep "a|b" whole despite the separator and list the groups in the order
		// they are met.
		assertEquals("[\"a|b\",\"c\"]", chart(grouped, "boxplot", List.of("v|w"), p -> p.getAdditionalColumns().put("group", "k"))
				.at("/xAxis/categories").toString());
		JsonNode bellcurves = chart(grouped, "bellcurve", List.of("v|w"), p -> p.getAdditionalColumns().put("group", "k")).get("series");
		// Series come in pairs, base data first and its curve after it, so the curves at positions
		// 1 and 3 carry the group names.
		assertEquals(List.of("a|b", "c"), List.of(bellcurves.at("/1/name").asText(), bellcurves.at("/3/name").asText()));
		// Without a group, the curve is named after its column.
		assertEquals("v|w", chart(grouped, "bellcurve", List.of("v|w"), p -> {}).at("/series/1/name").asText());
		// two bellcurve plots in one chart: each curve refers to its own base series
		List<ChartPlotConfiguration> plots = new ArrayList<>();
		for (String column : List.of("v|w", "g")) {
			plots.add(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration("bellcurve"));
			plots.get(plots.size() - 1).setColumns(List.of(column));
		}
		ChartConfiguration two = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		two.setPlotConfigurations(plots);
		JsonNode curves = new ObjectMapper().readTree(HTML5ChartRegistry.INSTANCE.getChartProvider()
				.createChartDescriptionContainer(two, grouped, null).getChartDescription(0)).get("series");
		// The curves at 1 and 3 name the ids of the base series at 0 and 2, and those two ids
		// differ.
		assertEquals(List.of(curves.at("/0/id").asText(), curves.at("/2/id").asText()),
				List.of(curves.at("/1/baseSeries").asText(), curves.at("/3/baseSeries").asText()));
		assertNotEquals(curves.at("/0/id").asText(), curves.at("/2/id").asText());
	}

	@Test
	void histogramsCountEveryValue() throws Exception {
		ChartData grouped = groupedData();
		// the "a|b" rows all hold 5, while both groups span 5 to 23: one bin holding the 12
		JsonNode series = chart(grouped, "histogram", List.of("v|w"), p -> p.getAdditionalColumns().put("group", "k")).get("series");
		// Both groups share one value range, yet "a|b" keeps only its single filled bin.
		assertEquals("a|b", series.at("/0/name").asText());
		assertEquals(1, series.at("/0/data").size());
		assertEquals(12, series.at("/0/data/0/y").asInt());
		// no bins asked for: the default of the row count's square root
		JsonNode whole = chart(grouped, "histogram", List.of("v|w"), p -> p.getTypeSpecificConfiguration().setValue("histogram_bin_number", 0));
		assertEquals("v|w", whole.at("/series/0/name").asText());
		// With 24 rows, √24 ≈ 4.9, and the series holds 4 bins.
		assertEquals(4, whole.at("/series/0/data").size());
	}

	@Test
	void heatmapCellsSitOnTheirCategories() throws Exception {
		ChartData grouped = groupedData();
		// grouped by g, met as 2, 0, 1: the y categories are sorted, and so are the cells
		JsonNode byG = chart(grouped, "heatmap", List.of("v|w"), p -> {
			p.getAggregationConfiguration().setEnabled(true);
			p.getAggregationConfiguration().setGroupByColumns(List.of("g"));
		});
		JsonNode categories = byG.at("/yAxis/0/categories");
		// Grouping by g gives three groups (0, 1, 2), so three cells.
		assertEquals(3, byG.at("/series/0/data").size());
		for (JsonNode cell : byG.at("/series/0/data")) {
			// Each cell's yCat must equal the category at its own y index, which holds only when
			// cells and categories use the same sorted order.
			assertEquals(cell.get("yCat").asText(), categories.get(cell.get("y").asInt()).asText());
		}
		// no group: one x category (the aggregation), one cell per column and none beside it
		JsonNode whole = chart(grouped, "heatmap", List.of("v|w", "g"), p -> p.getAggregationConfiguration().setEnabled(true));
		// Two columns with no group give one x category and one cell per column, both at x 0.
		assertEquals(1, whole.at("/xAxis/categories").size());
		assertEquals(2, whole.at("/series/0/data").size());
		for (JsonNode cell : whole.at("/series/0/data")) {
			assertEquals(0, cell.get("x").asInt());
		}
	}

	@Test
	void plotsOfNoUsableValueAreDrawnEmpty() throws Exception {
		ChartData grouped = groupedData();
		// every group value missing: only the empty series object the chart opens
		assertEquals(1, chart(grouped, "deviation", List.of("v|w"), p -> p.getAdditionalColumns().put("group", "unknown")).get("series").size());
		// a LOESS line over no value: no points
		JsonNode scatter = chart(grouped, "scatter", List.of("none"),
				p -> p.getTypeSpecificConfiguration().setValue(HTML5ScatterPlotProvider.KEY_REGRESSION_LINE, HTML5ScatterPlotProvider.INTERPOLATION_LOESS));
		assertEquals(0, scatter.at("/series/1/data").size());
	}

	@Test
	void suggestedScatter3DAndLargeTreemapCanBeDrawn() throws Exception {
		HTML5ChartProvider provider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		provider.getPlotRegistry().getPlotProvider(HTML5Scatter3DPlotProvider.TYPE).fillChartConfigurationWithSuggestedDefaults(config, data);
		ChartPlotConfiguration plot = config.getPlotConfigurations().get(0);
		String y = plot.getAdditionalColumns().get(HTML5Scatter3DPlotProvider.PLOT_COLUMN_Y_AXIS);
		// The suggested y-axis column must exist and differ from both the plot's first column and
		// the x-axis column.
		assertTrue(y != null && !y.equals(plot.getColumns().get(0)) && !y.equals(config.getXAxisConfiguration().getColumn()), y);

		// 2001 rows of one number and no group: aggregated
		ExampleSetBuilder builder = ExampleSets.from(List.of(AttributeFactory.createAttribute("n", Ontology.REAL)));
		// Values 0 to 6 repeating over 2001 rows; groupedSet keeps the set referenced while many
		// is in use.
		for (int i = 0; i < 2001; i++) {
			builder.addRow(new double[] { i % 7 });
		}
		groupedSet = builder.build();
		ChartData many = ChartDataAdapterFactory.INSTANCE.forObject(groupedSet);
		ChartConfiguration treemap = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		provider.getPlotRegistry().getPlotProvider(HTML5TreemapPlotProvider.TYPE).fillChartConfigurationWithSuggestedDefaults(treemap, many);
		assertTrue(provider.createChartDescriptionContainer(treemap, many, null).getChartDescription(0).contains("\"type\":\"treemap\""));
	}

	@Test
	void weightsMatrixAndKernelModelGiveChartData() throws Exception {
		AttributeWeights weights = new AttributeWeights();
		weights.setWeight("a", 0.25);
		weights.setWeight("b", 0.75);
		// A symmetric 2 × 2 matrix over a and b, named Correlation.
		NumericalMatrix matrix = new NumericalMatrix("Correlation", new String[] { "a", "b" }, new double[][] { { 1, 0.5 }, { 0.5, 1 } }, true);
		KernelModel model = new SupportVectors(exampleSet);
		for (Object object : new Object[] { weights, matrix, model }) {
			ChartData objectData = ChartDataAdapterFactory.INSTANCE.forObject(object);
			ChartConfiguration config = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(objectData,
					false, PlotConfigUtilities.INSTANCE.getAllPlotTypes());
			assertTrue(HTML5ChartRegistry.INSTANCE.getChartProvider().createChartDescriptionContainer(config, objectData, null)
					.getChartDescription(0).startsWith("{"), object.getClass().getSimpleName());
		}
		ChartData weightData = ChartDataAdapterFactory.INSTANCE.forObject(weights);
		// The first row holds b, the larger of the two weights.
		assertEquals("b", weightData.getRow(0).getValueAsString(weightData.getAllColumns().get(0)));
		ChartData svData = ChartDataAdapterFactory.INSTANCE.forObject(model);
		// Columns are the two attribute constructions, the label and a support-vector flag, with
		// one row per support vector.
		assertEquals(List.of("x", "y", "label", "support vector"), svData.getAllColumns().stream().map(ChartDataColumn::getName).toList());
		assertEquals(3, svData.size());
		// Vector 1 has alpha 0, and its flag reads "no".
		assertEquals("no", svData.getRow(1).getValueAsString(svData.getColumn("support vector")));
		assertEquals("b", svData.getRow(2).getValueAsString(svData.getLabelColumn()));
		assertEquals(2, svData.getLabelColumn().getStatistics().getDistinctNominalValueCount());
		// Vector 2's y is -2 × 0.75 = -1.5.
		assertEquals(-1.5, svData.getRow(2).getValue(svData.getColumn("y")));
	}

	@Test
	void aMissingDateOfSimpleDataStaysMissing() throws Exception {
		// One column holding one day in milliseconds and a NaN.
		ChartDataColumnSimpleDatetime day = new ChartDataColumnSimpleDatetime("day", new double[] { 86_400_000d, Double.NaN }, false);
		// An anonymous simple data set over that column, with null for the other two constructor
		// arguments.
		ChartData dates = new AbstractChartDataSimple(new ArrayList<>(List.of(day)), null, null) {

			@Override
			public String getName() {
				return "dates";
			}

			@Override
			public String getSource() {
				return null;
			}
		};
		// A present date is shown through Tools.formatDateTime, while the missing one stays NaN as
		// a number and reads "NaN" as text.
		assertEquals(Tools.formatDateTime(new Date(86_400_000L)), dates.getRow(0).getValueAsString(day));
		assertTrue(Double.isNaN(dates.getRow(1).getValue(day)));
		assertEquals("NaN", dates.getRow(1).getValueAsString(day));
	}

	@Test
	void reportableDrawsTheChartOnceThePageCountsItReady() throws Exception {
		ChartConfiguration config = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(data, false,
				PlotConfigUtilities.INSTANCE.getAllPlotTypes());
		VisualizationReportable reportable = new VisualizationReportable(new ChartConfigurationProvider() {

			@Override
			public ChartData getData() {
				return data;
			}

			@Override
			public ChartConfiguration getConfiguration() {
				return config;
			}
		});
		// The width and height asked for come back unchanged.
		assertEquals(400, reportable.getRenderWidth(400));
		assertEquals(300, reportable.getRenderHeight(300));
		// prepareRendering blocks until the chart is ready, so it runs on its own thread while the
		// test waits up to 10 s, every 20 ms, for a browser that has left about:blank.
		Thread preparing = new Thread(reportable::prepareRendering);
		preparing.start();
		long end = System.currentTimeMillis() + 10_000;
		while ((reportable.getBrowser() == null || "about:blank".equals(reportable.getBrowser().url()))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Frame page = reportable.getBrowser().mainFrame().orElseThrow();
		// The page starts with the ready counter at 0; 200 ms later the preparing thread must
		// still be waiting.
		assertTrue(page.html().contains("var solrevex_chart_ready = 0;"));
		Thread.sleep(200);
		assertTrue(preparing.isAlive(), "waits for the chart to be drawn");
		// the chart's load callback, as the page runs it
		page.<JsObject>executeJavaScript("window").putProperty("solrevex_chart_ready", 1);
		preparing.join(5_000);
		assertFalse(preparing.isAlive());

		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// After the render, the browser bitmap has the 400 × 300 size, and finishRendering drops
		// the browser.
		reportable.render(image.getGraphics(), 400, 300);
		BufferedImage bitmap = BitmapUtil.toBufferedImage(reportable.getBrowser().bitmap());
		assertEquals(List.of(400, 300), List.of(bitmap.getWidth(), bitmap.getHeight()));
		reportable.finishRendering();
		assertNull(reportable.getBrowser());
	}

	/** Three support vectors over x and y, labels a, a, b; the second with alpha 0. */
	private static final class SupportVectors extends KernelModel {

		private static final long serialVersionUID = 1L;

		SupportVectors(ExampleSet exampleSet) {
			super(exampleSet);
		}

		@Override
		public boolean isClassificationModel() {
			return true;
		}

		@Override
		public int getNumberOfSupportVectors() {
			return 3;
		}

		@Override
		public int getNumberOfAttributes() {
			return 2;
		}

		@Override
		public String[] getAttributeConstructions() {
			return new String[] { "x", "y" };
		}

		@Override
		public double getAttributeValue(int supportVector, int attribute) {
			// x is the vector index and y is -0.75 times it, e.g. vector 2 gives (2, -1.5).
			return attribute == 0 ? supportVector : -supportVector * 0.75;
		}

		@Override
		public String getClassificationLabel(int supportVector) {
			// Vectors 0 and 1 get "a", vector 2 gets "b", giving two distinct labels.
			return supportVector < 2 ? "a" : "b";
		}

		@Override
		public double getRegressionLabel(int supportVector) {
			// A classification model, so there is no regression label.
			return Double.NaN;
		}

		@Override
		public double getAlpha(int supportVector) {
			// Vector 1 alone gets alpha 0; the others get 0.5.
			return supportVector == 1 ? 0 : 0.5;
		}

		@Override
		public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) {
			// Predicting returns the input set unchanged.
			return exampleSet;
		}
	}
}
