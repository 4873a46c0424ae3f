package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.gui.tools.logging.LogModel;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The log of a background process run, for the log viewer.
 */
public class LogBackgroundProcessModel implements LogModel {

	private final ProcessBackgroundExecution process;
	private volatile List<LogRecord> entries = new ArrayList<>();

	public LogBackgroundProcessModel(ProcessBackgroundExecution process) {
		this.process = process;
	}

	/** Reads the run's log anew: the records of at least that level (null: all). */
	public void updateEntries(Level minimum) {
		List<LogRecord> read = new ArrayList<>();
		for (LogRecord record : process.getBackgroundExecutionState().getLogRecords()) {
			if (minimum == null || record.getLevel().intValue() >= minimum.intValue()) {
				read.add(record);
			}
		}
		entries = read;
	}

	@Override
	public String getName() {
		return ProcessListRenderer.createProcessDisplayString(process, false);
	}

	@Override
	public List<LogRecord> getLogEntries() {
		return new ArrayList<>(entries);
	}
}
