// Stand-in for the SolreVex Studio core: a sort order.
package com.solrevex.belt.util;

public enum Order {
	ASCENDING, DESCENDING
}
