// Stand-in for the SolreVex Studio core: the assertions of process tests: compares results with the registered asserters (example sets, data tables, collections).
package com.solrevex.test_utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.ComparisonFailure;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;

public final class RapidAssert {

	public static final AsserterRegistry ASSERTER_REGISTRY = new AsserterRegistry();

	private static final double EPSILON = 1e-9;

	private RapidAssert() {}

	/** Whether the registered asserters can compare the objects with each other (one asserter covers all). */
	public static boolean comparable(Object... objects) {
		Asserter asserter = null;
		for (Object object : objects) {
			Asserter found = ASSERTER_REGISTRY.getAsserterForObject(object);
			if (found == null || asserter != null && found != asserter) {
				return false;
			}
			asserter = found;
		}
		return asserter != null;
	}

	public static void assertEquals(Object expected, Object actual) {
		assertEquals("", expected, actual);
	}

	/** Fails with a ComparisonFailure "Cannot compare" where no asserter covers both, else as the asserter finds. */
	public static void assertEquals(String message, Object expected, Object actual) {
		if (expected == null || actual == null) {
			Assert.assertEquals(message + "Objects are not equal", expected, actual);
			return;
		}
		if (!comparable(expected, actual)) {
			throw new ComparisonFailure(message + "Cannot compare objects of the classes", expected.getClass().getName(),
					actual.getClass().getName());
		}
		ASSERTER_REGISTRY.getAsserterForObject(expected).assertEquals(message, expected, actual);
	}

	/** Fails where the two lists of results differ in size. */
	public static void assertSize(List<?> expected, List<?> actual) {
		Assert.assertEquals("Number of results is not equal (expected results stored: " + expected.size() + ")", expected.size(),
				actual.size());
	}

	/** The asserters that the studio registers at start. */
	public static List<Asserter> defaultAsserters() {
		List<Asserter> asserters = new ArrayList<>();
		asserters.add(asserter(ExampleSet.class, (m, e, a) -> assertExampleSetEquals(m, (ExampleSet) e, (ExampleSet) a)));
		asserters.add(asserter(IOTable.class, (m, e, a) -> assertExampleSetEquals(m, BeltConverter.convertSequentially((IOTable) e),
				BeltConverter.convertSequentially((IOTable) a))));
		asserters.add(asserter(IOObjectCollection.class, (m, e, a) -> {
			List<?> expected = ((IOObjectCollection<?>) e).getObjects();
			List<?> actual = ((IOObjectCollection<?>) a).getObjects();
			Assert.assertEquals(m + "Collections are not equal: number of elements", expected.size(), actual.size());
			for (int i = 0; i < expected.size(); i++) {
				assertEquals(m + "element " + (i + 1) + ": ", expected.get(i), actual.get(i));
			}
		}));
		return asserters;
	}

	private interface Comparison {

		void compare(String message, Object expected, Object actual);
	}

	private static Asserter asserter(Class<?> type, Comparison comparison) {
		return new Asserter() {

			@Override
			public List<Class<?>> getAssertable() {
				return List.of(type);
			}

			@Override
			public void assertEquals(String message, Object expected, Object actual) {
				comparison.compare(message, expected, actual);
			}
		};
	}

	private static List<String> header(ExampleSet exampleSet) {
		List<String> header = new ArrayList<>();
		for (Iterator<AttributeRole> i = exampleSet.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			Attribute attribute = role.getAttribute();
			header.add(attribute.getName() + (role.getSpecialName() != null ? " (" + role.getSpecialName() + ")" : "") + ":"
					+ com.solrevex.tools.Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()));
		}
		return header;
	}

	/** Compares attributes (names, roles, value types), the number of examples and every value. */
	public static void assertExampleSetEquals(String message, ExampleSet expected, ExampleSet actual) {
		Assert.assertEquals(message + "ExampleSets are not equal: attributes", String.join(", ", header(expected)),
				String.join(", ", header(actual)));
		Assert.assertEquals(message + "ExampleSets are not equal: number of examples", expected.size(), actual.size());
		List<Attribute> expectedAttributes = new ArrayList<>();
		expected.getAttributes().allAttributes().forEachRemaining(expectedAttributes::add);
		List<Attribute> actualAttributes = new ArrayList<>();
		actual.getAttributes().allAttributes().forEachRemaining(actualAttributes::add);
		Iterator<Example> actualExamples = actual.iterator();
		int row = 1;
		for (Example expectedExample : expected) {
			Example actualExample = actualExamples.next();
			for (int c = 0; c < expectedAttributes.size(); c++) {
				Attribute e = expectedAttributes.get(c);
				Attribute a = actualAttributes.get(c);
				String what = message + "ExampleSets are not equal: value of attribute '" + e.getName() + "' in example " + row;
				if (e.isNominal()) {
					Assert.assertEquals(what, expectedExample.getValueAsString(e), actualExample.getValueAsString(a));
				} else {
					double ev = expectedExample.getValue(e);
					double av = actualExample.getValue(a);
					if (!(Double.isNaN(ev) && Double.isNaN(av)) && Math.abs(ev - av) > EPSILON * Math.max(1, Math.abs(ev))) {
						Assert.assertEquals(what, ev, av, 0);
					}
				}
			}
			row++;
		}
	}
}
