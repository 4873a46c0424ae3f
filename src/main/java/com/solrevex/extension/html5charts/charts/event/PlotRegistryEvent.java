package com.solrevex.extension.html5charts.charts.event;

/**
 * An event for the registration status of {@link PlotProvider}s in the {@link PlotRegistry}.
 */
public final class PlotRegistryEvent {

	/**
	 * Tells whether a provider was added to or removed from the registry; the provider itself is
	 * passed separately to the listener.
	 */
	public enum RegistrationEvent {
		PLOT_PROVIDER_REGISTERED, PLOT_PROVIDER_UNREGISTERED
	}

	/**
	 * The registration event type
	 */
	private final RegistrationEvent type;

	/**
	 * Constructs a new registration event.
	 *
	 * @param type
	 *            the type of the event
	 */
	public PlotRegistryEvent(final RegistrationEvent type) {
		this.type = type;
	}

	/**
	 * @return the event type
	 */
	public RegistrationEvent getEventType() {
		return type;
	}

}
