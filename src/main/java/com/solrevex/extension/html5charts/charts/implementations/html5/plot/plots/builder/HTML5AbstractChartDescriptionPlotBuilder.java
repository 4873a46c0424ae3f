package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.exceptions.ChartCreationAbortedException;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.plot.ChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class for chart description plot builders
 *
 */
public abstract class HTML5AbstractChartDescriptionPlotBuilder implements ChartDescriptionPlotBuilder<JsonGenerator> {

    /**
     * Protected so that subclasses can list it among their own scripts. The click script below is
     * private and added for every plot.
     */
    protected static final String HOVER_HIGHLIGHT_PLOT_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js";

    private static final String EVENT_CLICK_PLOT_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/plugins/event-click.js";

    public Collection<HTML5AdditionalScripts> getAdditionalScripts() {
        // The result is a set, so the order in which scripts come back is not fixed.
        Set<HTML5AdditionalScripts> additionalScripts = new HashSet<>();

        //scripts that all plots need
        additionalScripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(EVENT_CLICK_PLOT_JS_RESOURCE)));

        //scripts that are plot specific
        additionalScripts.addAll(getAdditionalJavaScripts());

        return additionalScripts;
    }

    /**
     * Abstract method to get all the additional java scripts needed for this specific plot builder
     *
     * @return the set of additional scripts needed
     */
    protected abstract Collection<HTML5AdditionalScripts> getAdditionalJavaScripts();

    /**
     * Check the progress monitor to see if the operation has been aborted or if the increasing the progress bar is necessary
     *
     * @param progressMonitor            the progress monitor
     * @param iteration                  the current iteration
     * @param stepSize                   the step size by which to increase the progress monitor
     * @param onlyIncrementEveryXIterations defines how often the progress bar will be increased
     * @throws ChartCreationAbortedException when the user has cancelled the operation
     */
    protected void checkProgressMonitor(ChartProgressMonitor progressMonitor, int iteration, int stepSize, int onlyIncrementEveryXIterations) throws ChartCreationAbortedException {
        // A null monitor turns off both the abort check and progress updates.
        if (progressMonitor != null) {
            // Abort is polled only on iterations divisible by 100, including iteration 0, to limit
            // calls to the monitor.
            if (iteration % 100 == 0 && progressMonitor.isAborted()) {
                throw new ChartCreationAbortedException();
            }
            // The interval must not be 0, or the modulo throws ArithmeticException.
            if (iteration % onlyIncrementEveryXIterations == 0) {
                // Step sizes of 0 or below still advance progress by one.
                if (stepSize <= 1) {
                    progressMonitor.incrementProgress();
                } else {
                    progressMonitor.incrementProgressBy(stepSize);
                }
            }
        }
    }

    /**
     * Method to get the plot type the Highcharts library expects this chart builder to produce
     *
     * @return the plot type String
     */
    protected abstract String getHighChartsType();
}
