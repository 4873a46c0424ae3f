// Stand-in for the SolreVex Studio core: text for a report, plain or already in the report's own markup.
package com.solrevex.report;

public interface Readable extends Reportable {

	/** Whether toString() is already in the target format (e.g. HTML) and goes into the report as it is. */
	boolean isInTargetEncoding();
}
