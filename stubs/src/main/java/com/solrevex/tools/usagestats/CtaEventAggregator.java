// Stand-in for the SolreVex Studio core: the usage events collected for calls to action (here only whether the system is live).
package com.solrevex.tools.usagestats;

public enum CtaEventAggregator {

	INSTANCE;

	private volatile boolean ctaSystemLive;

	public void setCtaSystemLive() {
		ctaSystemLive = true;
	}

	public boolean isCtaSystemLive() {
		return ctaSystemLive;
	}
}
