// Stand-in for the SolreVex Studio core: entry to belt defaults.
package com.solrevex.belt.util;

import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.SequentialContext;

public final class Belt {

	private Belt() {
	}

	/** A context that runs work in the calling thread. */
	public static Context defaultContext() {
		return new SequentialContext();
	}
}
