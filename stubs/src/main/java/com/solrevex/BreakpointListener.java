// Stand-in for the SolreVex Studio core: the breakpoint positions of an operator (the runner here stops at none).
package com.solrevex;

public interface BreakpointListener {

	int BREAKPOINT_BEFORE = 0;

	int BREAKPOINT_AFTER = 1;
}
