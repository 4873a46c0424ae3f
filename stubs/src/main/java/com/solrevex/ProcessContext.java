// Stand-in for the SolreVex Studio core: what a process starts with; here its macros.
package com.solrevex;

import com.solrevex.tools.container.Pair;

public class ProcessContext {

	private final MacroHandler macros;

	ProcessContext(MacroHandler macros) {
		this.macros = macros;
	}

	/** Sets a macro (name, value) of the process. */
	public void addMacro(Pair<String, String> macro) {
		macros.addMacro(macro.getFirst(), macro.getSecond());
	}
}
