/*
 * Compares two explanation objects in tests: the example sets go through the shared RapidAssert
 * comparison, and the weights are compared by their string form.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.test_utils.Asserter;
import com.solrevex.test_utils.RapidAssert;

import java.util.Objects;

import org.junit.Assert;

/**
 * Asserter for {@link ExplainPredictionsIOObject}.
 */
public final class ExplainPredictionsIOObjectAsserter implements Asserter {

	public static final ExplainPredictionsIOObjectAsserter INSTANCE = new ExplainPredictionsIOObjectAsserter();

	private ExplainPredictionsIOObjectAsserter() {
	}

	@Override
	public void assertEquals(String message, Object expectedObj, Object actualObj) {
		// A ClassCastException is thrown if either argument is another type.
		ExplainPredictionsIOObject expected = (ExplainPredictionsIOObject) expectedObj;
		ExplainPredictionsIOObject actual = (ExplainPredictionsIOObject) actualObj;
		RapidAssert.assertEquals(expected.getData(), actual.getData());
		// Objects.toString turns null weights into "null", so two null weight lists count as
		// equal.
		Assert.assertEquals(Objects.toString(expected.getWeights()), Objects.toString(actual.getWeights()));
	}

	@Override
	public Class<?> getAssertable() {
		return ExplainPredictionsIOObject.class;
	}
}
