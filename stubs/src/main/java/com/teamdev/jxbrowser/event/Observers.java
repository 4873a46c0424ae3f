// Stand-in for com.teamdev.jxbrowser, which no registry serves: the listeners of an engine, browser or navigation, by event class.
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Observers {

	private final List<Object[]> entries = new CopyOnWriteArrayList<>();

	public <E> Subscription on(Class<E> eventClass, Observer<? super E> observer) {
		Object[] entry = { eventClass, observer };
		entries.add(entry);
		return () -> entries.remove(entry);
	}

	@SuppressWarnings("unchecked")
	public void fire(Object event) {
		for (Object[] entry : entries) {
			if (((Class<?>) entry[0]).isInstance(event)) {
				((Observer<Object>) entry[1]).on(event);
			}
		}
	}
}
