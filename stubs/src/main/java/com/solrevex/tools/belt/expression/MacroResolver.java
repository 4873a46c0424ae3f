// Stand-in for the SolreVex Studio core: resolves %{macro} references of expressions through a process's macros.
package com.solrevex.tools.belt.expression;

import com.solrevex.MacroHandler;
import com.solrevex.operator.Operator;

public class MacroResolver {

	private final MacroHandler macroHandler;

	public MacroResolver(MacroHandler macroHandler, Operator operator) {
		this.macroHandler = macroHandler;
	}

	/** The macro's value, null when it is not defined. */
	public String getMacro(String name) {
		return macroHandler.getMacro(name);
	}
}
