// Stand-in for the SolreVex Studio core: the asserters, looked up by the class of the compared objects.
package com.solrevex.test_utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsserterRegistry {

	private final List<Asserter> asserters = new CopyOnWriteArrayList<>();

	public void registerAsserter(Asserter asserter) {
		asserters.add(asserter);
	}

	public void registerAllAsserters(List<Asserter> list) {
		list.forEach(this::registerAsserter);
	}

	/** The asserter registered last for the object's class or a super class, or null. */
	public Asserter getAsserterForObject(Object object) {
		if (object == null) {
			return null;
		}
		for (int i = asserters.size() - 1; i >= 0; i--) {
			for (Class<?> type : asserters.get(i).getAssertable()) {
				if (type.isInstance(object)) {
					return asserters.get(i);
				}
			}
		}
		return null;
	}
}
