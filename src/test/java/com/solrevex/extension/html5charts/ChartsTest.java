package com.solrevex.extension.html5charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.html5charts.charts.HTML5ChartProvider;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.adapter.impl.es.ChartDataForExampleSet;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.HTML5HighChartsProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.tools.Ontology;

/** The chart engine from behind the refused init: every plot type on a small example set. */
class ChartsTest {

	/** kept, as the adapter holds its rows and columns weakly */
	static ExampleSet exampleSet;
	static ChartData data;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		registerBehindTheCheck();
		exampleSet = exampleSet();
		data = ChartDataAdapterFactory.INSTANCE.forObject(exampleSet);
	}

	/** What the refused initPlugin would have registered (once per test run). */
	static synchronized void registerBehindTheCheck() {
		try {
			HTML5ChartRegistry.INSTANCE.getChartProvider();
		} catch (UnsupportedOperationException e) {
			HTML5ChartRegistry.INSTANCE.registerChartProvider(new HTML5HighChartsProvider());
			ChartDataAdapterFactory.INSTANCE.registerAdapter(ExampleSet.class, ChartDataForExampleSet::new);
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
			builder.addRow(new double[] { i, (i * 7) % 11, Math.sin(i), i % 5 + 1, group.getMapping().mapString("g" + i % 3),
					label.getMapping().mapString(i % 2 == 0 ? "yes" : "no"), name.getMapping().mapString("n" + i),
					from.getMapping().mapString("c" + i % 6), to.getMapping().mapString("d" + i * 5 % 7) });
		}
		return builder.build();
	}

	@Test
	void initIsRefusedByTheSignatureCheck() throws Exception {
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("html5charts")).findFirst().orElseThrow().isRefused());
	}

	@Test
	void everyPlotTypeGivesDescriptionsAndAPage() throws Exception {
		HTML5ChartProvider provider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		List<String> types = PlotConfigUtilities.INSTANCE.getAllPlotTypes();
		assertEquals(33, types.size());
		for (String type : types) {
			PlotProvider plotProvider = provider.getPlotRegistry().getPlotProvider(type);
			ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
			plotProvider.fillChartConfigurationWithSuggestedDefaults(config, data);
			assertEquals(type, config.getPlotConfigurations().get(0).getPlotType());
			HTML5ChartDescriptionContainer container = provider.createChartDescriptionContainer(config, data, null);
			int expected = plotProvider.isMetaProvider() ? (int) Math.pow(config.getPlotConfigurations().get(0).getColumns().size(), 2) : 1;
			assertEquals(expected, container.getNumberOfCharts(), type);
			for (int i = 0; i < expected; i++) {
				assertTrue(container.getChartDescription(i).startsWith("{"), type);
			}
			String page = provider.getPageCreator().createChartPageHTML5(container);
			assertTrue(page.contains("Highcharts.chart('html5chart0', {"), type);
		}
	}
}
