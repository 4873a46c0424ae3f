package com.solrevex.extension.datasearch.gui.renderer.data;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.json.MetaDataTable;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The data renderer for the data search. We add some information
 * about the meta data of the data search there.
 */
public class DataSearchExampleSetDataRenderer extends AbstractDataTableTableRenderer {

    /** The name of this renderer. */
    public static final String RENDERER_NAME = "Data Search View";

    /**
     * The subset selector.
     */
    private AttributeSubsetSelector subsetSelector = null;

    /**
     * Default constructor.
     */
    public DataSearchExampleSetDataRenderer() {
        super();
    }

    /**
     * The name of the renderer.
     * @return The name.
     */
    @Override
    public String getName() {
        return RENDERER_NAME;
    }

    /**
     * We override the basic method of the renderer and call our visualization method.
     * @param renderable The renderable data.
     * @param ioContainer The data.
     * @return The new visual component.
     */
    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {

        ExampleSet exampleSet = ((ExampleSet) renderable);

        // The same object is cast twice, as a plain example set for the viewer and as a
        // DataSearchExampleSet for its meta data, so any other renderable fails here with a
        // ClassCastException.
        DataSearchExampleSet dataSearchExampleSet = (DataSearchExampleSet) renderable;
        DataViewer dataViewer = new DataViewer(exampleSet, true);

        return createDataSearchVisualization(dataSearchExampleSet, dataViewer, ioContainer);
    }

    /**
     * Here we create our new visual component.
     * @param dataSearchExampleSet The result of the data search.
     * @param dataViewer The basic visualisation of the data.
     * @return The new visualization and the meta data of the result.
     */
    public JPanel createDataSearchVisualization(DataSearchExampleSet dataSearchExampleSet, DataViewer dataViewer,
                                             IOContainer ioContainer) {

        MetaDataTable metaData = dataSearchExampleSet.getMetaData();

        // Create the outer panel.
        JPanel outerPanel = new JPanel();
        outerPanel.setOpaque(false);
        outerPanel.setLayout(new GridBagLayout());

        // Show the data with their original visualization.
        GridBagConstraints gbc = new GridBagConstraints();
        // Add the data viewer to the outer panel.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // The outer rows weigh 0.65, 0.02 and 0.33, which sum to 1. Of 100 extra pixels, the
        // viewer gets 65, the separator 2 and the meta data 33.
        gbc.weighty = 0.65;
        outerPanel.add(dataViewer, gbc);

        // Add a separator between the data viewer and the meta data.
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.02;
        outerPanel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);

        // Create the panel for meta information.
        JPanel metaDataPanel = new JPanel();
        metaDataPanel.setBackground(SwingTools.FAINTER_BLUE);
        metaDataPanel.setLayout(new GridBagLayout());

        // Add the headline.

        gbc.gridy = 0;
        // The constraints object is reused for the inner panel. gridy restarts at 0, while gridx 0
        // and weightx 1.0 carry over. GridBagLayout copies the constraints on each add, so
        // components added earlier keep their own values.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        JLabel panelTitle = new JLabel("<html><b>Meta data: </b></html>");
        panelTitle.setBackground(SwingTools.FAINTER_BLUE);
        double weighty = 0.05;
        // This weight stays in gbc for every following label, so extra height in the meta data
        // panel is split evenly between the rows.
        gbc.weighty = weighty;
        // These insets also apply to every following label and are reset before the panel is
        // placed in the outer panel.
        gbc.insets = new Insets(5,5,0,0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        metaDataPanel.add(panelTitle, gbc);

        // Add the name of the table.
        String title = dataSearchExampleSet.getUserData("table-name").toString();
        // The table-name user data must be present, otherwise toString throws. An empty name is
        // shown as a dash.
        JLabel tableTitle = new JLabel("Title: " + (title.length() > 0 ? title : " -"));
        tableTitle.setBackground(SwingTools.FAINTER_BLUE);
        gbc.gridy += 1;
        weighty += 0.05;
        metaDataPanel.add(tableTitle, gbc);

        // Add the last modification date.
        String dateString = metaData.getLastModified();
        JLabel date = new JLabel("Last modified: " + (dateString != null ? dateString : " -"));
        date.setBackground(SwingTools.FAINTER_BLUE);
        gbc.gridy += 1;
        weighty += 0.05;
        metaDataPanel.add(date, gbc);

        // Add the coverage.
        // Root locale symbols so the formatted text can be parsed back by Double.parseDouble.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setRoundingMode(RoundingMode.HALF_UP);
        // With at most two fraction digits and HALF_UP rounding, a coverage of 0.12345 prints as
        // 0.12 and 0.125 as 0.13. Parsing the text back drops the formatting, so 1 is shown as
        // 1.0.
        JLabel coverage = new JLabel("Coverage: " + Double.parseDouble(df.format(metaData.getCoverage())));
        coverage.setBackground(SwingTools.FAINTER_BLUE);
        coverage.setToolTipText(I18N.getGUIMessage("gui.label.data_search.table_coverage.tip"));
        gbc.gridy += 1;
        weighty+= 0.05;
        metaDataPanel.add(coverage, gbc);

        // Add the ratio.
        JLabel ratio = new JLabel("Ratio: " + Double.parseDouble(df.format(metaData.getRatio())));
        ratio.setBackground(SwingTools.FAINTER_BLUE);
        ratio.setToolTipText(I18N.getGUIMessage("gui.label.data_search.table_ratio.tip"));
        gbc.gridy += 1;
        weighty += 0.05;
        metaDataPanel.add(ratio, gbc);

        // Add the whole meta data panel to the outer panel.
        gbc.gridx = 0;
        // Row 2 of the outer panel sits below the separator. gridy must be set again because it
        // was advanced while the inner panel was filled.
        gbc.gridy = 2;
        gbc.weighty = 0.33;
        gbc.insets = new Insets(0,0,0,0);
        outerPanel.add(metaDataPanel, gbc);

        return outerPanel;
    }

    /**
     * Creates the DataTable which will be rendered.
     *
     * @param renderable the object which will be rendered
     * @param isRendering whether this object is being rendered
     * @return the DataTable
     */
    @Override
    public DataTable getDataTable(Object renderable, IOContainer container, boolean isRendering) {
        ExampleSet exampleSet = (ExampleSet) renderable;

        // The selector exists only after getParameterTypes has run. Parameter errors while
        // selecting are swallowed, leaving the full example set.
        try {
            if (subsetSelector != null) {
                exampleSet = subsetSelector.getSubset(exampleSet, false);
            }
        } catch (UndefinedParameterError e) {

            // ignore
        } catch (UserError e) {
            // ignore
        }

        AttributeWeights weights = null;
        if (container != null) {
            try {
                // Throws MissingIOObjectException when the container holds no weights, and weights
                // then stays null.
                weights = container.get(AttributeWeights.class);

                // adapt container to ignore missing weights
                for (Attribute attribute : exampleSet.getAttributes()) {
                    // Weights are used all or nothing: a single attribute without a weight (NaN)
                    // drops them for the whole table.
                    double weight = weights.getWeight(attribute.getName());
                    if (Double.isNaN(weight)) {
                        weights = null;
                        break;
                    }
                }
            } catch (MissingIOObjectException e) {
                // ignore
            }
        }

        return new DataTableExampleSetAdapter(exampleSet, weights);
    }

    @Override
    public List<ParameterType> getParameterTypes(InputPort inputPort) {
        List<ParameterType> types = new LinkedList<>();
        // Each call replaces the selector that getDataTable uses, so the subset follows the most
        // recently built parameter types.
        subsetSelector = new AttributeSubsetSelector(this, inputPort);
        types.addAll(subsetSelector.getParameterTypes());

        // find corresponding row number
        int maxRow = Integer.MAX_VALUE;
        if (inputPort != null) {
            MetaData metaData = inputPort.getMetaData();
            if (metaData != null && metaData instanceof ExampleSetMetaData) {
                ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
                if (emd.getNumberOfExamples().isKnown()) {
                    maxRow = emd.getNumberOfExamples().getNumber();
                }
            }
        }

        // add row parameters for rendering only
        types.add(new ParameterTypeInt("min_row", "Indicates the first row number which should be rendered.", 1,
                Integer.MAX_VALUE, 1, false));

        // Rows are counted from 1. max_row defaults to the known number of examples, for example
        // 500 for a 500-row input.
        types.add(new ParameterTypeInt("max_row", "Indicates the last row number which should be rendered.", 1,
                Integer.MAX_VALUE, maxRow, false));

        return types;
    }
}
