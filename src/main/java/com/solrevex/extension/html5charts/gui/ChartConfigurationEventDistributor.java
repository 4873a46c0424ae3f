package com.solrevex.extension.html5charts.gui;

import com.solrevex.extension.html5charts.gui.chart.event.ChartEvent;
import com.solrevex.extension.html5charts.gui.chart.event.ChartEventListener;

import javax.swing.event.EventListenerList;

/**
 * Tells the chart panels sharing its listener list that the configuration changed. Callers give the list, e.g.
 * {@code () -> listenerList}; every event reaches each registered listener in the calling thread.
 */
@FunctionalInterface
public interface ChartConfigurationEventDistributor {

	/**
	 * @return the list holding the registered listeners
	 */
	EventListenerList getEventListenerList();

	default void registerEventListener(ChartEventListener listener) {
		getEventListenerList().add(ChartEventListener.class, listener);
	}

	default void removeEventListener(ChartEventListener listener) {
		getEventListenerList().remove(ChartEventListener.class, listener);
	}

	/**
	 * Tells that the panels are set up and the chart can be drawn for the first time.
	 */
	default void fireInitDoneEvent() {
		fireEvent(new ChartEvent(ChartEvent.EventType.INIT_DONE));
	}

	/**
	 * Tells that the configuration changed as a whole (e.g. plots were added or their types changed).
	 *
	 * @param plotIndices
	 *         the plots that changed; none for all
	 */
	default void fireConfigurationChangedEvent(int... plotIndices) {
		fireEvent(new ChartEvent(ChartEvent.EventType.CONFIGURATION_CHANGED, plotIndices));
	}

	/**
	 * Tells that a chart-wide setting (title, legend, axes, ...) changed.
	 */
	default void fireSettingChangedEvent() {
		fireEvent(new ChartEvent(ChartEvent.EventType.SETTING_CHANGED));
	}

	/**
	 * Tells that a setting of one plot changed.
	 *
	 * @param plotIndex
	 *         the index of the plot
	 */
	default void firePlotChangedEvent(int plotIndex) {
		fireEvent(new ChartEvent(ChartEvent.EventType.PLOT_CHANGED, plotIndex));
	}

	default void fireEvent(ChartEvent event) {
		for (ChartEventListener listener : getEventListenerList().getListeners(ChartEventListener.class)) {
			listener.chartEventOccurred(event);
		}
	}
}
