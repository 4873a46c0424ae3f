// Stand-in for the SolreVex Studio core: tells every listener, logging (not passing on) what one of them throws.
package com.solrevex.tools;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.logging.Level;

public final class ListenerTools {

	private ListenerTools() {}

	public static <L> void informAllAndLog(Collection<L> listeners, Consumer<L> call) {
		for (L listener : listeners) {
			try {
				call.accept(listener);
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Listener " + listener + " failed: " + e.getMessage(), e);
			}
		}
	}
}
