/*
 * Shows a self-organizing-map model through the platform's SOM model plotter. Both entry points
 * wrap the result's example set in a data table, build a model-plotter configuration with the SOM
 * plotter selected, and then hand the example set and the model to that plotter. The interactive
 * path returns the plotter panel, and the report path returns the plotter itself. When the
 * interactive path gets no example set, getRelevanceStrength supplies a fixed five-row table of
 * table names and schema and instance match counts instead.
 */
package com.solrevex.extension.datasearch.gui.renderer;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.gui.renderer.visualization.ISOMModelVisualizationResult;
import com.solrevex.gui.plotter.Plotter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;
import com.solrevex.gui.plotter.PlotterPanel;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.visualization.SOMModelPlotter;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Ontology;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The model visualization renderer for Self organizing maps (SOM). Requires an {@link ISOMModelVisualizationResult}
 * as input. Allows for the visualization of weights from the generated models.
 *
 *
 */
public class ISOMModelVisualizationRenderer extends AbstractRenderer {

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        // The cast assumes only ISOMModelVisualizationResult objects reach this renderer; any
        // other type throws ClassCastException.
        ISOMModelVisualizationResult isomModelVisualizationResult = (ISOMModelVisualizationResult) renderable;

        DataTable table = new DataTableExampleSetAdapter(isomModelVisualizationResult.getExampleSet(), null);
        PlotterConfigurationModel settings = new PlotterConfigurationModel(PlotterConfigurationModel.MODEL_PLOTTER_SELECTION, table);
        // The plotter is chosen by the name SOM and then cast to SOMModelPlotter, so that name
        // must keep resolving to that class.
        settings.setPlotter("SOM");
        SOMModelPlotter plotter = (SOMModelPlotter) settings.getPlotter();
        plotter.setExampleSet(isomModelVisualizationResult.getExampleSet());
        plotter.setModel(isomModelVisualizationResult.getModel());

        // The configured plotter itself is returned as the Reportable.
        return plotter;
    }

    @Override
    public String getName() {
        return "SOM Model Visualization";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
        final ISOMModelVisualizationResult isomModelVisualizationResult = (ISOMModelVisualizationResult) renderable;

        // The data table is built from the result's example set before the null check below, so
        // the fallback rows go only to the plotter and never into this table.
        DataTable table = new DataTableExampleSetAdapter(isomModelVisualizationResult.getExampleSet(), null);
        PlotterConfigurationModel settings = new PlotterConfigurationModel(PlotterConfigurationModel.MODEL_PLOTTER_SELECTION, table);
        settings.setPlotter("SOM");
        // The panel and the plotter fetched next come from the same settings object.
        PlotterPanel panel = new PlotterPanel(settings);
        Plotter plotter = settings.getPlotter();
        
        if (isomModelVisualizationResult != null && isomModelVisualizationResult.getExampleSet() != null) {
            ((SOMModelPlotter) plotter).setExampleSet(isomModelVisualizationResult.getExampleSet());
        } else {
            ((SOMModelPlotter) plotter).setExampleSet(getRelevanceStrength());
        }
        
        ((SOMModelPlotter) plotter).setModel(isomModelVisualizationResult.getModel());

        return panel;
    }

    /**
     * Builds the fallback example set: a nominal table column holding a new random UUID in each
     * row, so every row gets its own nominal value, plus integer schema-matches and
     * instance-matches columns. The five rows hold the pairs (1,10), (2,9), (1,8), (1,7) and
     * (2,7).
     */
    private ExampleSet getRelevanceStrength() {
        List<Attribute> listOfAttributes = new LinkedList<>();
        Attribute tableAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
        Attribute schemaMatchesAttribute = AttributeFactory.createAttribute("schema-matches", Ontology.INTEGER);
        Attribute instanceMatchesAttribute = AttributeFactory.createAttribute("instance-matches", Ontology.INTEGER);

        listOfAttributes.add(tableAttribute);
        listOfAttributes.add(schemaMatchesAttribute);
        listOfAttributes.add(instanceMatchesAttribute);

        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);
        // The array length follows the attribute list, and indexes 0 to 2 follow the order in
        // which the attributes were added.
        double[] doubleArray = new double[listOfAttributes.size()];

        // The nominal column stores the index that mapString returns for the string, not the
        // string itself.
        doubleArray[0] = tableAttribute.getMapping().mapString(UUID.randomUUID().toString());
        doubleArray[1] = 1;
        doubleArray[2] = 10;

        exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

        // A new array is allocated before each row is filled, so no row shares its array with the
        // row added before it.
        doubleArray = new double[listOfAttributes.size()];

        doubleArray[0] = tableAttribute.getMapping().mapString(UUID.randomUUID().toString());
        doubleArray[1] = 2;
        doubleArray[2] = 9;

        exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

        doubleArray = new double[listOfAttributes.size()];

        doubleArray[0] = tableAttribute.getMapping().mapString(UUID.randomUUID().toString());
        doubleArray[1] = 1;
        doubleArray[2] = 8;

        exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

        doubleArray = new double[listOfAttributes.size()];

        doubleArray[0] = tableAttribute.getMapping().mapString(UUID.randomUUID().toString());
        doubleArray[1] = 1;
        doubleArray[2] = 7;

        exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

        doubleArray = new double[listOfAttributes.size()];

        doubleArray[0] = tableAttribute.getMapping().mapString(UUID.randomUUID().toString());
        doubleArray[1] = 2;
        doubleArray[2] = 7;

        exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

        return exampleSetBuilder.build();
    }

}
