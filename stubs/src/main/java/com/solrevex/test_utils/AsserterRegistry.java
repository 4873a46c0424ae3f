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
			Object assertable = asserters.get(i).getAssertable();
			for (Object type : assertable instanceof List ? (List<?>) assertable : List.of(assertable)) {
				if (((Class<?>) type).isInstance(object)) {
					return asserters.get(i);
				}
			}
		}
		return null;
	}
}
