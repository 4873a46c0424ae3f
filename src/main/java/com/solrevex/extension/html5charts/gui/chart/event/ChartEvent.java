package com.solrevex.extension.html5charts.gui.chart.event;

/**
 * An event of the chart configuration panels.
 */
public class ChartEvent {

	/**
	 * The kinds of events.
	 */
	public enum EventType {
		INIT_DONE, SETTING_CHANGED, PLOT_CHANGED, CONFIGURATION_CHANGED;
	}

	private final EventType eventType;

	private final int[] affectedPlotIndices;

	public ChartEvent(EventType eventType, int... affectedPlotIndices) {
		this.eventType = eventType;
		this.affectedPlotIndices = affectedPlotIndices != null ? affectedPlotIndices.clone() : new int[0];
	}

	public EventType getEventType() {
		return eventType;
	}

	/**
	 * @return the plots this event concerns; empty for all
	 */
	public int[] getAffectedPlotIndices() {
		return affectedPlotIndices;
	}
}
