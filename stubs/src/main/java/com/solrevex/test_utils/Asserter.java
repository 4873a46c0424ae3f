// Stand-in for the SolreVex Studio core: compares two objects of the classes it names, failing with an AssertionError where they differ.
package com.solrevex.test_utils;

public interface Asserter {

	/** The class (a Class) or classes (a List of Class) whose objects, subclasses included, this asserter compares. */
	Object getAssertable();

	void assertEquals(String message, Object expected, Object actual);
}
