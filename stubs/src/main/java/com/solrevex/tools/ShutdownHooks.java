// Stand-in for the SolreVex Studio core: tasks run when the program ends.
package com.solrevex.tools;

public final class ShutdownHooks {

	private ShutdownHooks() {}

	public static void addShutdownHook(Runnable hook) {
		Runtime.getRuntime().addShutdownHook(new Thread(hook, "Shutdown hook"));
	}
}
