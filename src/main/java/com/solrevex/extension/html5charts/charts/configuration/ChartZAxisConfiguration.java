package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartZAxisConfigurationObject;

/**
 *
 * <p>Configuration for the Z axis of a chart.
 *
 */
@JsonDeserialize(as = ChartZAxisConfigurationObject.class)
public interface ChartZAxisConfiguration extends ChartRegularAxisConfiguration {

}
