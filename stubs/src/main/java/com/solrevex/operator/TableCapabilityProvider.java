// Stand-in for the SolreVex Studio core: an operator that says which kinds of table it handles and which it refuses.
package com.solrevex.operator;

import java.util.Set;

public interface TableCapabilityProvider {

	Set<TableCapability> supported();

	Set<TableCapability> unsupported();
}
