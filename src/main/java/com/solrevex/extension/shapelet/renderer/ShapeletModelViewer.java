/*
 * Shows one shapelet of a ShapeletModel at a time as an XY line chart, with a combo box above it
 * for choosing among the model's keys. The constructor takes the first key, puts that shapelet's
 * points into the shared dataset and builds both panels. The combo box listener later swaps the
 * single series in that same dataset. Points come from getDataArrayFromShapelet, which uses each
 * value's position as x and the value itself as y. The chart is bound to the dataset, so removing
 * and adding a series updates the display without rebuilding the chart.
 */
package com.solrevex.extension.shapelet.renderer;

import com.solrevex.extension.shapelet.ioobject.ShapeletModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.DefaultXYDataset;

public class ShapeletModelViewer extends JPanel {

    private static final long serialVersionUID = 6931680636851943354L;
    ChartPanel chartPanel;
    JPanel selectionPanel;
    ShapeletModel model;
    /**
     * Key of the only series in dataset. The listener uses it to skip reselecting the same item
     * and to find the series to remove.
     */
    String currentSelectedShapeletKey = null;
    DefaultXYDataset dataset = null;

    public ShapeletModelViewer(ShapeletModel shapeletModel) {

        this.model = shapeletModel;
        // init layout
        this.setLayout(new BorderLayout(0, 5));

        // init selection panel
        selectionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Create selection panel components
        Set<String> shapeletModelKeys = model.keys();
        String[] keysAsArray = new String[model.size()];
        int i = 0;
        for (String key : shapeletModelKeys) {
            keysAsArray[i++] = key;
        }
        // When the array is already large enough, toArray rewrites its entries in the set's
        // iteration order.
        keysAsArray = shapeletModelKeys.toArray(keysAsArray);
        // The first key in iteration order is shown initially. An empty model leaves a zero-length
        // array, so this index throws ArrayIndexOutOfBoundsException.
        currentSelectedShapeletKey = keysAsArray[0];
        dataset = new DefaultXYDataset();
        // The series is named by its key, which lets removeSeries find it later.
        dataset.addSeries(currentSelectedShapeletKey, getDataArrayFromShapelet(currentSelectedShapeletKey, model));
        selectionPanel.add(createShapeletSelectionBox(keysAsArray));

        JFreeChart lineChart = ChartFactory.createXYLineChart("Shapelet Models", "index", "value", dataset);
        chartPanel = new ChartPanel(lineChart);
        this.add(chartPanel, BorderLayout.CENTER);    // with chart panel

        this.add(selectionPanel, BorderLayout.NORTH);   // adding selectionPanel to the top

        this.setVisible(true);
    }


    private Component createShapeletSelectionBox(String[] keysAsArray) {
        final JComboBox<String> shapeletSelectionBox = new JComboBox<>();
        shapeletSelectionBox.setModel(new DefaultComboBoxModel<>(keysAsArray));
        shapeletSelectionBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A combo box also fires an action event when the same item is chosen again. This
                // check prevents removing and re-adding an identical series.
                if (!shapeletSelectionBox.getSelectedItem().equals(currentSelectedShapeletKey)) {
                    // Removal is by key, so it must happen before currentSelectedShapeletKey is
                    // overwritten.
                    dataset.removeSeries(currentSelectedShapeletKey);
                    currentSelectedShapeletKey = (String) shapeletSelectionBox.getSelectedItem();
                    dataset.addSeries(currentSelectedShapeletKey, getDataArrayFromShapelet(currentSelectedShapeletKey, model));
                }
            }
        });
        return shapeletSelectionBox;
    }

    private double[][] getDataArrayFromShapelet(String currentSelectedShapeletKey, ShapeletModel shapeletModel) {
        List<Double> currentShapeletArray = shapeletModel.getValues(currentSelectedShapeletKey);
        int shapeletLength = currentShapeletArray.size();
        // Row 0 holds the x values and row 1 the y values, which is the layout
        // DefaultXYDataset.addSeries expects. For example, values [2.5, 3.0] give {{0, 1}, {2.5,
        // 3.0}}.
        double[][] data = new double[2][shapeletLength];
        for (int i = 0; i < shapeletLength; i++) {
            data[0][i] = i;
            // The first data Item "0" means the index of data
            // The second data item "1" means the value of data
            data[1][i] = currentShapeletArray.get(i);
        }
        return data;
    }
}
