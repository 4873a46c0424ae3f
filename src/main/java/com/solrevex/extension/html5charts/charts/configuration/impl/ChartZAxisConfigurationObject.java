package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartZAxisConfiguration;

/**
 * Implementation of {@link ChartZAxisConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartZAxisConfigurationObject extends ChartRegularAxisConfigurationObject implements ChartZAxisConfiguration {

}
