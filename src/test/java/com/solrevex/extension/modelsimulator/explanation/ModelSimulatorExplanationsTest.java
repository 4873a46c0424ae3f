package com.solrevex.extension.modelsimulator.explanation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.tools.Ontology;

/**
 * The explanations' view: with the refusing licence the restriction step; behind the gate each cell coloured by its
 * attribute's weight for its row, supporting in the positive colour, contradicting in the negative one.
 */
class ModelSimulatorExplanationsTest {

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void explanationsView() {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute label = AttributeFactory.createAttribute("label", Ontology.BINOMINAL);
		ExampleSet data = ExampleSets.from(x, label).withRole(label, Attributes.LABEL_NAME)
				.addRow(new double[] { 1.5, label.getMapping().mapString("yes") })
				.addRow(new double[] { 0.5, label.getMapping().mapString("no") }).build();
		ExplainPredictionsIOObject explanations = new ExplainPredictionsIOObject(data,
				List.of(List.of(new KeyAndValue("x", 0.7, false, true)), List.of(new KeyAndValue("x", -0.2, false, true))));
		assertInstanceOf(LicenseRestrictionStep.class, RendererService.createRenderer(explanations,
				ExplainPredictionsRenderer.RENDERER_NAME).getVisualizationComponent(explanations, null));

		ExplainPredictionsDataViewerTable table = new ExplainPredictionsDataViewerTable(
				List.of(Map.of("x", 0.7), Map.of("x", -0.2)));
		table.setExampleSet(data);
		int column = 0;
		while (!"x".equals(table.getColumnName(column))) {
			column++;
		}
		Color supporting = table.prepareRenderer(table.getCellRenderer(0, column), 0, column).getBackground();
		Color contradicting = table.prepareRenderer(table.getCellRenderer(1, column), 1, column).getBackground();
		assertEquals(ChartTools.POSITIVE_COLOR.getRGB() & 0xffffff, supporting.getRGB() & 0xffffff);
		assertEquals(ChartTools.NEGATIVE_COLOR.getRGB() & 0xffffff, contradicting.getRGB() & 0xffffff);
	}
}
