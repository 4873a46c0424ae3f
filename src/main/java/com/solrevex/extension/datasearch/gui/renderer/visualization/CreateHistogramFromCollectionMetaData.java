/*
 * Builds a small, undecorated histogram of one attribute's numeric values across an example set
 * and wraps it in a Swing panel. Each public method delegates to createHistogramChart. That method
 * takes its data from createHistogramDataset and restyles fonts through setDefaultChartFonts. It
 * then removes backgrounds, gridlines and outlines and gives every bar the same tooltip text.
 * Every call builds a new chart, and the class holds no state besides its two constants.
 */
package com.solrevex.extension.datasearch.gui.renderer.visualization;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.AttributeGuiTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;

public class CreateHistogramFromCollectionMetaData {

	/**
	 * Caps the number of bins and also sets the length of the tooltip list, so every bar the
	 * dataset can produce has a tooltip entry.
	 */
	private static final int MAX_BINS_HISTOGRAM = 10;
	/**
	 * White with alpha 0, so the plot area shows whatever lies behind the panel.
	 */
	private static final Color COLOR_INVISIBLE = new Color(255,255,255,0);
	
	/**
	 * Passes an empty string as the tooltip, so every bar gets blank tooltip text.
	 */
	public JPanel convertJFreeChartToJPanel(ExampleSet exampleSet, Attribute attribute) {
		JPanel jPanel = new JPanel();
		jPanel.setLayout(new BorderLayout());
		
		JFreeChart chart = this.createHistogramChart(exampleSet,attribute,"");
		ChartPanel chartPanel = new ChartPanel(chart);			
	    jPanel.add(chartPanel, BorderLayout.CENTER);
	    jPanel.validate();
		
		return jPanel;
	}
	
	public JPanel convertJFreeChartToJPanel(ExampleSet exampleSet, Attribute attribute, String tooltip) {
		JPanel jPanel = new JPanel();
		jPanel.setLayout(new BorderLayout());
		
		JFreeChart chart = this.createHistogramChart(exampleSet,attribute,tooltip);
		ChartPanel chartPanel = new ChartPanel(chart);			
	    jPanel.add(chartPanel, BorderLayout.CENTER);
	    jPanel.validate();
		
		return jPanel;
	}
	
	/**
	 * Title, axis labels and legend are off, and of the three flags only tooltips are enabled.
	 */
	private JFreeChart createHistogramChart(ExampleSet exampleSet, Attribute attribute, String tooltip) {
		JFreeChart chart = ChartFactory.createHistogram(
	            null, null, null, 
				createHistogramDataset(exampleSet,attribute),
				PlotOrientation.VERTICAL,
	            false, true, false);
		
		// set chart fonts to SansSerif
		setDefaultChartFonts(chart);
		// make chart background invisible
		chart.setBackgroundPaint(null);
		chart.setBackgroundImageAlpha(0f);
		
		// These settings must come after setDefaultChartFonts. Applying a theme resets plot
		// backgrounds, gridline paints and the bar renderer's painter and shadow, so settings
		// placed before that call would be overwritten.
		XYPlot plot = (XYPlot) chart.getPlot();
	    plot.setRangeGridlinesVisible(false);
	    plot.setDomainGridlinesVisible(false);
	    plot.setOutlineVisible(false);
	    plot.setRangeZeroBaselineVisible(false);
	    plot.setDomainZeroBaselineVisible(false);
	    plot.setBackgroundPaint(COLOR_INVISIBLE);
	    plot.setBackgroundImageAlpha(0f);
		
	    XYBarRenderer  renderer = (XYBarRenderer) plot.getRenderer();
	    // color of the numerical value type
	    renderer.setSeriesPaint(0, AttributeGuiTools.getColorForValueType(2));
	    renderer.setBarPainter(new StandardXYBarPainter());
	    renderer.setDrawBarOutline(true);
	    renderer.setShadowVisible(false);
	    
	    // set tool tip for each bar
	    Vector<String> tooltips = new Vector<String>();
	    // CustomXYToolTipGenerator looks up text by series and item index. Ten copies cover every
	    // bin, because the bin count never exceeds MAX_BINS_HISTOGRAM.
	    for(int i = 0; i < MAX_BINS_HISTOGRAM ; i++) {
	    	tooltips.add(tooltip);
	    }
	    CustomXYToolTipGenerator tooltipGenerator = new CustomXYToolTipGenerator();
	    tooltipGenerator.addToolTipSeries(tooltips);
	    renderer.setDefaultToolTipGenerator(tooltipGenerator);
	   	renderer.setSeriesToolTipGenerator(0, tooltipGenerator);
	   	renderer.setSeriesToolTipGenerator(1, tooltipGenerator);
	    
	    return chart;
	}
	
	/**
	 * Collects the attribute's non-NaN values into one series keyed by the attribute name, with
	 * the bin count equal to the number of values, capped at ten. For example, 25 values give 10
	 * bins and 4 values give 4 bins. An empty set, or a column where every value is missing, adds
	 * no series, so the chart shows no bars.
	 */
	private HistogramDataset createHistogramDataset(ExampleSet exampleSet, Attribute attribute) {
        HistogramDataset dataset = new HistogramDataset();
        
        // parse values from example set
        Double value = 0.0;
        // Sized for the worst case, while counter tracks how many slots hold real values.
        double[] array = new double[exampleSet.size()];
        
    	int counter = 0;
    	for(Example e : exampleSet) {
    		value = e.getDataRow().get(attribute);
    		if(!value.isNaN()) {
	    		array[counter++] = value;
    		}
    	}
    	
    	// create data set
    	if(counter > 0) {
    		// change array size if needed
    		if(counter < array.length) {
    			// The trim is required because unused slots hold 0.0, which would otherwise count
    			// as data. For example, 5 rows with 2 NaN give counter 3, an array of length 3 and
    			// 3 bins.
    			array = Arrays.copyOf(array, counter);
    		}
    		// one histogram series per attribute
			dataset.addSeries(attribute.getName(), array, Math.min(array.length, MAX_BINS_HISTOGRAM));
    	}
    	return dataset;
	}
	
	/**
	 * Takes a new default JFreeChart theme and switches its four fonts to SansSerif, keeping each
	 * font's style and size. It then applies the whole theme to this chart. createJFreeTheme
	 * returns a new instance, so no global theme is changed.
	 */
	private void setDefaultChartFonts(JFreeChart chart) {
		// get default theme
		ChartTheme currentTheme = StandardChartTheme.createJFreeTheme();
		// update fonts if the theme is a standard theme
		if (StandardChartTheme.class.isAssignableFrom(currentTheme.getClass())) {
		    StandardChartTheme t = (StandardChartTheme) currentTheme;
			// get current fonts used by theme
	        Font oldExtraLargeFont = t.getExtraLargeFont();
	        Font oldLargeFont = t.getLargeFont();
	        Font oldRegularFont = t.getRegularFont();
	        Font oldSmallFont = t.getSmallFont();
			// create new fonts with updated name
			Font newExtraLargeFont = new Font("SansSerif", oldExtraLargeFont.getStyle(), oldExtraLargeFont.getSize());
			Font newLargeFont = new Font("SansSerif", oldLargeFont.getStyle(), oldLargeFont.getSize());
			Font newRegularFont = new Font("SansSerif", oldRegularFont.getStyle(), oldRegularFont.getSize());
			Font newSmallFont = new Font("SansSerif", oldSmallFont.getStyle(), oldSmallFont.getSize());
			// update theme with same fonts, yet new font type
	        t.setExtraLargeFont(newExtraLargeFont);
	        t.setLargeFont(newLargeFont);
	        t.setRegularFont(newRegularFont);
	        t.setSmallFont(newSmallFont);
	        // apply updated theme to chart
	        t.apply(chart);
        }
	}
	
}
