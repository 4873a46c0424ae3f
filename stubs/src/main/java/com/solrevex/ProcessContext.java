// Stand-in for the SolreVex Studio core: what a process starts with; here its macros, set again at the start of each run.
package com.solrevex;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.tools.container.Pair;

public class ProcessContext {

	private final MacroHandler macros;

	private final List<Pair<String, String>> contextMacros = new ArrayList<>();

	ProcessContext(MacroHandler macros) {
		this.macros = macros;
	}

	/** Sets a macro (name, value) of the process, now and at the start of each run. */
	public void addMacro(Pair<String, String> macro) {
		contextMacros.add(macro);
		macros.addMacro(macro.getFirst(), macro.getSecond());
	}

	public List<Pair<String, String>> getMacros() {
		return new ArrayList<>(contextMacros);
	}

	public void setMacros(List<Pair<String, String>> macros) {
		contextMacros.clear();
		macros.forEach(this::addMacro);
	}
}
