package com.solrevex.extension.html5charts.charts.adapter;

import com.solrevex.extension.html5charts.charts.data.ChartData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Factory for {@link ChartData} implementations.<br>
 * Can register, create usages and check availability of adapters. Also catches cases where adapters malfunction.
 * <p>
 * An adapter can be registered for a specific class or interface.
 * The factory creates a {@link ChartData} by looping upwards through the class hierarchy, checking for the registered adapter classes.
 * The adapter functions are simple functions, which create a specific {@link ChartData} object.
 * </p>
 */
public enum ChartDataAdapterFactory {

	/** Singleton */
	INSTANCE;

	/**
	 * Keys are classes or interfaces. Each value was registered as Function<T, ChartData> for its
	 * key type. The map is not synchronized.
	 */
	private Map<Class<?>, Function<?, ChartData>> adapterMap;

	private ChartDataAdapterFactory() {
		this.adapterMap = new HashMap<>();
	}

	/**
	 * Creates a {@link ChartData} implementation for the given {@link Object}.
	 *
	 * @param obj
	 * 		the object to adapt. May be null, in which case {@code null} will be returned.
	 * @return a {@link ChartData}, which adapts the given object
	 * @throws UnsupportedOperationException
	 * 		if no adapter is registered or if the registered adapter fails.
	 */
	public <T> ChartData forObject(T obj) throws UnsupportedOperationException {
		if (obj == null) {
			return null;
		}

		// The hierarchy lookup runs here and again in getFunction on the next call, so each
		// adapted object is resolved twice.
		if (!hasAdapterFor(obj)) {
			throw new UnsupportedOperationException("No adapter found for " + obj.getClass().getSimpleName() + "!");
		}

		try {
			return getFunction(obj).apply(obj);
		} catch (RuntimeException e) {
			// Only RuntimeExceptions are wrapped, including IllegalArgumentException from an
			// adapter constructor. Errors pass through unchanged.
			throw new UnsupportedOperationException("Adapter malfunctioned!", e);
		}
	}

	/**
	 * @param obj
	 * 		the object to adapt
	 * @return {@code true}, if an adapter for the given Object could be found, {@code false} otherwise
	 */
	public <T> boolean hasAdapterFor(T obj) {
		return getFunction(obj) != null;
	}

	/**
	 * Registers the given adapter for the given {@code Class<T>}.
	 * The adapter will take any object of the given {@code Class<T>} and create a {@link ChartData} for it.
	 * If there is already an adapter registered for the same {@code Class<T>}, the method will have no effect.
	 *
	 * @param objectClass
	 * 		the {@code Class<T>} to which to assign an adapter
	 * @param adapter
	 * 		the adapter to be used for the {@code Class<T>}
	 */
	public <T> void registerAdapter(Class<T> objectClass, Function<T, ChartData> adapter) {
		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass must not be null!");
		}
		if (adapter == null) {
			throw new IllegalArgumentException("adapter must not be null!");
		}
		// The first registration for a class wins; later calls for the same class are silently
		// ignored.
		adapterMap.putIfAbsent(objectClass, adapter);
	}

	@SuppressWarnings("unchecked")
	private <T> Function<T, ChartData> getFunction(T obj) {
		if (obj == null) {
			return null;
		}
		Class<?> clazz = obj.getClass();
		// Search order is the class itself, then the interfaces it declares directly, then the
		// superclass, repeated upward. Superinterfaces of those interfaces are not searched.
		while (clazz != null) {
			// check current class
			if (adapterMap.containsKey(clazz)) {
				// The cast holds because registerAdapter pairs each key with a function over that
				// key's type, and obj is an instance of the key.
				return (Function<T, ChartData>) adapterMap.get(clazz);
			}

			// check interfaces
			for (Class<?> c : clazz.getInterfaces()) {
				if (adapterMap.containsKey(c)) {
					// If several direct interfaces have adapters, the order returned by
					// getInterfaces decides which one is used.
					return (Function<T, ChartData>) adapterMap.get(c);
				}
			}

			// continue with the superclass
			clazz = clazz.getSuperclass();
		}

		return null;
	}
}
