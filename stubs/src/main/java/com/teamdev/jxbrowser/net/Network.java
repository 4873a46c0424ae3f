// Stand-in for com.teamdev.jxbrowser, which no registry serves: an engine's network layer, holding its callbacks and listeners.
package com.teamdev.jxbrowser.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;

public final class Network {

	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
	private final Observers observers = new Observers();

	public <C> void set(Class<C> callbackClass, C callback) {
		callbacks.put(callbackClass, callback);
	}

	public <C> C get(Class<C> callbackClass) {
		return callbackClass.cast(callbacks.get(callbackClass));
	}

	public <E> Subscription on(Class<E> eventClass, Observer<? super E> observer) {
		return observers.on(eventClass, observer);
	}
}
