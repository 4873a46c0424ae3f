// Stand-in for the SolreVex Studio core: an open report that sections, texts, pictures and tables are appended to.
package com.solrevex.report;

public interface ReportStream {

	String getName();

	void append(String name, Readable readable) throws ReportException;

	void append(String name, Renderable renderable, int desiredWidth, int desiredHeight) throws ReportException;

	void append(String name, Tableable tableable) throws ReportException;

	/** Starts a section at the level (0 the top), one deeper than the current at the most. */
	void startSection(String sectionName, int sectionLevel) throws ReportException;

	void addPageBreak();

	/** Writes what the report holds to its target. */
	void close() throws ReportException;
}
