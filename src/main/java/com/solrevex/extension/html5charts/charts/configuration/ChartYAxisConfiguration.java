package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartYAxisConfigurationObject;

/**
 * Configuration for a y axis.
 * 
 */
@JsonDeserialize(as = ChartYAxisConfigurationObject.class)
public interface ChartYAxisConfiguration extends ChartRegularAxisConfiguration {}
