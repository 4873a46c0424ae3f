// Stand-in for the SolreVex Studio core: a named log that the log viewer can show.
package com.solrevex.gui.tools.logging;

import java.util.List;
import java.util.logging.LogRecord;

public interface LogModel {

	String getName();

	List<LogRecord> getLogEntries();
}
