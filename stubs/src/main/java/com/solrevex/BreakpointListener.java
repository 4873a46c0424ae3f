// Stand-in for the SolreVex Studio core: is told when a process stops at an operator's breakpoint.
package com.solrevex;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;

public interface BreakpointListener {

	int BREAKPOINT_BEFORE = 0;
	int BREAKPOINT_AFTER = 1;

	void breakpointReached(Process process, Operator operator, IOContainer container, int location);

	/** The process goes on after a breakpoint. */
	void resume();
}
