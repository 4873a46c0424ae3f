// Stand-in for the SolreVex Studio core: the logs the log viewer offers.
package com.solrevex.gui.tools.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum LogModelRegistry {

	INSTANCE;

	private final List<LogModel> models = new CopyOnWriteArrayList<>();

	public void register(LogModel model) {
		if (!models.contains(model)) {
			models.add(model);
		}
	}

	public List<LogModel> getRegisteredObjects() {
		return new ArrayList<>(models);
	}
}
