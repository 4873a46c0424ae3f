package com.solrevex.extension.datasearch.gui.plotter;

import com.solrevex.gui.plotter.PlotterAdapter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Plotter for model visualizations of self organizing map models.
 *
 *
 */
public abstract class ISOMPlotterAdapter extends PlotterAdapter {

    /**
     * Static, so shared by all plotter instances. Maps a pixel key such as "10,3" to the cell
     * value drawn there.
     */
    public static final Map<String, String> MAP_OF_DOT_LOCATIONS = new HashMap<>();

    public ISOMPlotterAdapter(PlotterConfigurationModel settings) {
        super(settings);
    }

    @Override
    public String getPlotterName() {
        return "ISOM";
    }

    protected void drawPoint(Graphics2D g, double x, double y, Color color, final Color borderColor, String cellValue, String schemaRelevanceStrength, String instanceRelevanceStrength) {
        drawPoint(g, PlotterAdapter.ELLIPSOID_POINT_STYLE, x, y, color, borderColor, cellValue, schemaRelevanceStrength, instanceRelevanceStrength);
    }

    protected void drawPoint(Graphics2D g, PointStyle pointStyle, double x, double y, Color color, final Color borderColor, String cellValue, String schemaRelevanceStrength, String instanceRelevanceStrength) {
        final Shape pointShape = pointStyle.createShape(x, y);
        g.setColor(color);
        g.fill(pointShape);
        g.setColor(borderColor);
        g.draw(pointShape);
        // Coordinates are truncated, so 10.7 and 3.2 give the key "10,3". Points within the same
        // pixel share one key.
        final int xValue = new Double(x).intValue();
        final int yValue = new Double(y).intValue();

        g.drawString(cellValue + " - strength(" + schemaRelevanceStrength + "," + instanceRelevanceStrength + ")", xValue, yValue);

        final String key = xValue + "," + yValue;

        // A position gets a listener only the first time it is seen, so repainting at a known
        // position adds no further listeners.
        if (!MAP_OF_DOT_LOCATIONS.containsKey(key)) {
            // remove the current cell value from the dot map (do not allow wandering of the same cell value around
            // using the simple approach of updating the key and value pair here)
            Iterator<Entry<String, String>> iterator = MAP_OF_DOT_LOCATIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                final Entry item = iterator.next();
                final String innerKey = (String) item.getKey();
                final String innerValue = (String) item.getValue();

                // Drops every earlier position of this cell value so that each value keeps at most
                // one position. cellValue must not be null here.
                if (cellValue.equals(innerValue)) {
                    iterator.remove();
                }
            }

            // add the new value into the map of cell dots
            MAP_OF_DOT_LOCATIONS.put(key, cellValue);

            // One listener is added per new position. Entries removed above keep the listeners
            // that were added for them.
            addMouseListener(getMouseListener(key));
        }

    }

    protected abstract MouseListener getMouseListener(String key);

}
