package com.solrevex.extension.cloud.connectivity.operator.google;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Google services that connections can give access to; extensions register theirs at start.
 */
public final class GoogleServiceRegistry {

	private static final CopyOnWriteArrayList<GoogleService> SERVICES = new CopyOnWriteArrayList<>();

	private GoogleServiceRegistry() {
		throw new IllegalStateException("Utility class");
	}

	/** Registers the service once. */
	public static void registerService(GoogleService service) {
		SERVICES.addIfAbsent(service);
	}

	/** The registered services, in order of registration. */
	public static List<GoogleService> getServices() {
		return new ArrayList<>(SERVICES);
	}
}
