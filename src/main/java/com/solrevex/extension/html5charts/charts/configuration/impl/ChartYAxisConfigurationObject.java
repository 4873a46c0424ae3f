package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;

/**
 * Implementation of {@link ChartYAxisConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartYAxisConfigurationObject extends ChartRegularAxisConfigurationObject implements ChartYAxisConfiguration {

}
