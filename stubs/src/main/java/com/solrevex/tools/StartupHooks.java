// Stand-in for the SolreVex Studio core: work that runs once every extension has started (at once when that is past).
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.List;

public final class StartupHooks {

	private static final List<Runnable> HOOKS = new ArrayList<>();

	private static boolean started;

	private StartupHooks() {}

	public static void addStartupHook(Runnable hook) {
		synchronized (HOOKS) {
			if (!started) {
				HOOKS.add(hook);
				return;
			}
		}
		hook.run();
	}

	/** Runs the waiting hooks in the order added; later hooks run when added. */
	public static void runStartupHooks() {
		List<Runnable> waiting;
		synchronized (HOOKS) {
			started = true;
			waiting = new ArrayList<>(HOOKS);
			HOOKS.clear();
		}
		waiting.forEach(Runnable::run);
	}
}
