// Stand-in for the SolreVex Studio core: compares two objects of the classes it names, failing with an AssertionError where they differ.
package com.solrevex.test_utils;

import java.util.List;

public interface Asserter {

	/** The classes (and their subclasses) this asserter compares. */
	List<Class<?>> getAssertable();

	void assertEquals(String message, Object expected, Object actual);
}
