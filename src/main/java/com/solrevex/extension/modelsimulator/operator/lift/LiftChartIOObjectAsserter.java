/*
 * Checks two lift chart result objects for equality in tests: both are cast to LiftChartIOObject,
 * their example sets compared through RapidAssert and their target class names through JUnit.
 */
package com.solrevex.extension.modelsimulator.operator.lift;

import com.solrevex.test_utils.Asserter;
import com.solrevex.test_utils.RapidAssert;

import org.junit.Assert;

/**
 * Asserter comparing two {@link LiftChartIOObject}s by their test data and target class.
 *
 */
public final class LiftChartIOObjectAsserter implements Asserter {

    public static final LiftChartIOObjectAsserter INSTANCE = new LiftChartIOObjectAsserter();

    private LiftChartIOObjectAsserter() {
    }

    @Override
    public void assertEquals(String message, Object expectedObj, Object actualObj) {
        // Either argument that is not a LiftChartIOObject throws ClassCastException here, before
        // any comparison.
        LiftChartIOObject expected = (LiftChartIOObject) expectedObj;
        LiftChartIOObject actual = (LiftChartIOObject) actualObj;
        // The test data is checked first, so a data mismatch fails before the target class is
        // compared.
        RapidAssert.assertEquals(expected.getTestData(), actual.getTestData());
        Assert.assertEquals(expected.getTargetClass(), actual.getTargetClass());
    }

    @Override
    public Class<?> getAssertable() {
        return LiftChartIOObject.class;
    }
}
