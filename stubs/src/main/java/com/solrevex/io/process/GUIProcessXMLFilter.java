// Stand-in for the SolreVex Studio core: the filter that reads and writes GUI details of processes; set per thread, off.
package com.solrevex.io.process;

public final class GUIProcessXMLFilter {

	/** When true on a thread, processes read there skip their GUI details. */
	public static final ThreadLocal<Boolean> IGNORE_FILTERS = new ThreadLocal<>();

	private GUIProcessXMLFilter() {}
}
