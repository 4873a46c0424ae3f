// Stand-in for the SolreVex Studio core: the expected cost of work per row.
package com.solrevex.belt.execution;

public enum Workload {
	DEFAULT, SMALL, MEDIUM, LARGE, HUGE
}
