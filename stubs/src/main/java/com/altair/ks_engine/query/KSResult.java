// Stand-in for com.altair.ks_engine, which no registry serves: the engine's answer to a query (the stand-in engine
// answers none, see KSEngineBridge).
package com.altair.ks_engine.query;

import com.solrevex.belt.table.Table;

public interface KSResult {

	String getResultID();

	String getResultAsString();

	/** The result as a table, or null where it is none. */
	Table getResultAsTable();
}
