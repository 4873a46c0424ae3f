// Stand-in for the SolreVex Studio core: a concurrency context that runs everything in the calling thread.
package com.solrevex.studio.concurrency.internal;

import com.solrevex.core.concurrency.ConcurrencyContext;

public class SequentialConcurrencyContext implements ConcurrencyContext {
}
