// Stand-in for the SolreVex Studio core: the main window's perspectives by name.
package com.solrevex.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerspectiveModel {

	private final Map<String, Perspective> perspectives = new ConcurrentHashMap<>();

	/** Adds a perspective of the name (or gives the one of that name). */
	public Perspective addPerspective(String name, boolean userDefined) {
		return perspectives.computeIfAbsent(name, n -> new Perspective(n, userDefined));
	}

	/** Told the perspective the main window switches to. */
	public interface PerspectiveChangeListener {
		void perspectiveChangedTo(Perspective perspective);
	}

	private final java.util.List<PerspectiveChangeListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	public void addPerspectiveChangeListener(PerspectiveChangeListener listener) {
		listeners.add(listener);
	}

	void fireChangedTo(Perspective perspective) {
		listeners.forEach(listener -> listener.perspectiveChangedTo(perspective));
	}

	public Perspective getPerspective(String name) {
		return perspectives.get(name);
	}

	/** Whether a new perspective may take the name: one not taken yet. */
	public boolean isValidName(String name) {
		return name != null && !name.isBlank() && !perspectives.containsKey(name);
	}
}
