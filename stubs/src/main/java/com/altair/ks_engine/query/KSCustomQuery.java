// Stand-in for com.altair.ks_engine, which no registry serves: a query given as text.
package com.altair.ks_engine.query;

public class KSCustomQuery {

	private final String query;

	public KSCustomQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
