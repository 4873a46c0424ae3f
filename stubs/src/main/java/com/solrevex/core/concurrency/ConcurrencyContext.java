// Stand-in for the SolreVex Studio core: where parallel work of an operator runs.
package com.solrevex.core.concurrency;

public interface ConcurrencyContext {
}
