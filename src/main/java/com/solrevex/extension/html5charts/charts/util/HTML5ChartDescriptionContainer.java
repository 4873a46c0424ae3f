package com.solrevex.extension.html5charts.charts.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A container object for the chart description and any additional script strings.
 *
 */
public class HTML5ChartDescriptionContainer {

    /**
     * A builder object for the container.
     *
     */
    public static class HTML5ChartDescriptionContainerBuilder{

        private List<Pair<String, Collection<HTML5AdditionalScripts>>> list;

        /**
         * Creates a new builder.
         */
        public HTML5ChartDescriptionContainerBuilder(){
            this.list = new ArrayList<>();
        }

        /**
         * Adds a tuple of chart description and js scripts to the container. The order in which the chart descriptions
         * are added is preserved.
         *
         * @param chartDescription The chart description.
         * @param additionalScripts The additional js scripts (can be empty).
         * @return The builder object.
         */
        public HTML5ChartDescriptionContainerBuilder addChartDescription(final String chartDescription, final Collection<HTML5AdditionalScripts> additionalScripts){
            // Neither argument is checked, so null descriptions or script collections are stored
            // as given.
            this.list.add(new Pair<>(chartDescription, additionalScripts));
            return this;
        }

        /**
         * Builds the {@link HTML5ChartDescriptionContainer} object.
         *
         * @return The built container containing all added chart and script entries.
         */
        public HTML5ChartDescriptionContainer build(){
            // The builder's list is copied. Descriptions added to the builder afterwards do not
            // show up in containers that were already built.
            return new HTML5ChartDescriptionContainer(new ArrayList<>(this.list));
        }
    }

    private List<Pair<String, Collection<HTML5AdditionalScripts>>> chartDescriptions;

    private HTML5ChartDescriptionContainer(final List<Pair<String, Collection<HTML5AdditionalScripts>>> chartDescriptions) {
        // The constructor is private and only reached through build, which always passes the
        // builder's non-null list.
        if(chartDescriptions == null){
            throw new IllegalArgumentException("chartDescriptions must not be null!");
        }
        this.chartDescriptions = chartDescriptions;
    }

    /**
     * Returns the chart description at the given index (if available).
     * @param index The index.
     * @return The chart description.
     */
    public String getChartDescription(final int index){
        // An index outside 0 to getNumberOfCharts() - 1 causes List.get to throw
        // IndexOutOfBoundsException.
        return chartDescriptions.get(index).getFirst();
    }

    /**
     * Returns the additional script blocks for the chart description at the given index (if available).
     * @param index The index.
     * @return The script block collection. Can be empty.
     */
    public Collection<HTML5AdditionalScripts> getAdditionalScripts(final int index){
        return chartDescriptions.get(index).getSecond();
    }

    /**
     * Returns the number of contained charts.
     * @return The number of charts.
     */
    public int getNumberOfCharts(){
        return this.chartDescriptions.size();
    }
}
