package com.solrevex.extension.html5charts.gui.chart.event;

import java.util.EventListener;

/**
 * Listens to the events of a {@link com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor}.
 */
@FunctionalInterface
public interface ChartEventListener extends EventListener {

	void chartEventOccurred(ChartEvent event);
}
