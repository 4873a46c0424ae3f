package com.solrevex.extension.test.tools.testing;

import com.solrevex.repository.ProcessEntry;

import java.util.List;

/**
 * Every callback has an empty default, so implementations override only the events they need.
 * Callbacks run on the thread executing the tests.
 */
public interface ProcessTestExecutorListener {


	/**
	 * called when Test execution starts
	 * @param locations
	 */
	default void started(List<ProcessEntry> locations){}

	/**
	 * called when entry is going to be executed
	 * @param entry
	 */
	default void executeTest(ProcessEntry entry) { }

	/**
	 * called when Test has been executed successfully
	 * @param entry
	 */
	default void success(ProcessEntry entry){}

	/**
	 * called when Test is a failure
	 * @param entry
	 * @param throwable
	 */
	default void failure(ProcessEntry entry, Throwable throwable){ }

	/**
	 * called when Test execution has been stopped
	 */
	default void stopped(){ }

}
