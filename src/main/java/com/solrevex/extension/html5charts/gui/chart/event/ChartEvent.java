package com.solrevex.extension.html5charts.gui.chart.event;

/**
 * An event of the chart configuration panels.
 */
public class ChartEvent {

	/**
	 * The kinds of events. Each kind keeps the plot indices of its latest event, which the chart display reads when it
	 * redraws.
	 */
	public enum EventType {
		INIT_DONE, SETTING_CHANGED, PLOT_CHANGED, CONFIGURATION_CHANGED;

		private volatile int[] affectedPlotIndices = new int[0];

		/**
		 * @return the plots the latest event of this kind concerns; empty for all
		 */
		public int[] getAffectedPlotIndices() {
			return affectedPlotIndices;
		}
	}

	private final EventType eventType;

	public ChartEvent(EventType eventType, int... affectedPlotIndices) {
		this.eventType = eventType;
		eventType.affectedPlotIndices = affectedPlotIndices != null ? affectedPlotIndices.clone() : new int[0];
	}

	public EventType getEventType() {
		return eventType;
	}
}
