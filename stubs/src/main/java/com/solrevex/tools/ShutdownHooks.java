// Stand-in for the SolreVex Studio core: work run when the program ends (a JVM shutdown hook each).
package com.solrevex.tools;

public final class ShutdownHooks {

	private ShutdownHooks() {}

	public static void addShutdownHook(Runnable hook) {
		Runtime.getRuntime().addShutdownHook(new Thread(hook, "shutdown hook"));
	}
}
