// Stand-in for com.altair.ks_engine, which no registry serves: how a tree model searches splits (the stand-in engine
// tries every split of a column, whichever is chosen).
package com.altair.ks_engine.models;

public enum KSTreeClusterMethod {
	CLUSTER, FORWARD_EXHAUSTIVE, EXHAUSTIVE
}
