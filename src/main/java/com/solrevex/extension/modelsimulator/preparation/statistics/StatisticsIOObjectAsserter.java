/*
 * Checks in tests that two StatisticsIOObject results hold equal preparation statistics by
 * comparing the known attributes and roles first, then each statistics handler in turn: numerical,
 * date and distribution data per attribute, then missing counts, quality measures and nominal
 * value counts. Any mismatch fails through a JUnit assertion, which stops the check at the first
 * difference. The class keeps no state, so the single shared instance can be reused across tests.
 */
package com.solrevex.extension.modelsimulator.preparation.statistics;

import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObject;
import com.solrevex.test_utils.Asserter;

import org.junit.Assert;

/**
 * This is a specialized asserter for the {@link StatisticsIOObject}.
 */
public final class StatisticsIOObjectAsserter implements Asserter {

	/** The only reasonable instance. */
	public static final StatisticsIOObjectAsserter INSTANCE = new StatisticsIOObjectAsserter();

	/** Private constructor, use {@link #INSTANCE}. */
	private StatisticsIOObjectAsserter() {
		// hidden
	}

	@Override
	public void assertEquals(String message, Object expectedObj, Object actualObj) {
		// Both casts throw a ClassCastException if either object is not a StatisticsIOObject, so
		// callers must pass only objects of the type returned by getAssertable.
		StatisticsIOObject expected = (StatisticsIOObject) expectedObj;
		StatisticsIOObject actual = (StatisticsIOObject) actualObj;

		PreparationStatistics expectedStats = expected.getStatistics();
		PreparationStatistics actualStats = actual.getStatistics();

		// Comparing the attribute maps first means the loop below, which walks only the expected
		// keys, also covers every attribute of the actual statistics.
		Assert.assertEquals(expectedStats.getKnownAttributes(), actualStats.getKnownAttributes());
		Assert.assertEquals(expectedStats.getKnownRoles(), actualStats.getKnownRoles());

		NumericalStatisticsHandler expectedNumStats = expectedStats.getNumericalStatisticsHandler();
		NumericalStatisticsHandler actualNumStats = actualStats.getNumericalStatisticsHandler();
		NominalValueCountHandler expectedNomVal = expectedStats.getNominalValueCountHandler();
		NominalValueCountHandler actualNomVal = actualStats.getNominalValueCountHandler();
		DateStatisticsHandler expectedDateStats = expectedStats.getDateStatisticsHandler();
		DateStatisticsHandler actualDateStats = actualStats.getDateStatisticsHandler();
		MissingHandler expectedMissing = expectedStats.getMissingHandler();
		MissingHandler actualMissing = actualStats.getMissingHandler();
		DistributionHandler expectedDistribution = expectedStats.getDistributionHandler();
		DistributionHandler actualDistribution = actualStats.getDistributionHandler();
		QualityMeasurementsHandler expectedQuality = expectedStats.getQualityMeasurementsHandler();
		QualityMeasurementsHandler actualQuality = actualStats.getQualityMeasurementsHandler();

		// Uses the keySet of the known-attributes map, so each attribute name is checked once
		// against both handlers.
		for (String attribute : expectedStats.getKnownAttributes().keySet()) {
			Assert.assertEquals(expectedNumStats.getStatistics(attribute), actualNumStats.getStatistics(attribute));
			Assert.assertEquals(expectedDateStats.getStatistics(attribute), actualDateStats.getStatistics(attribute));

			Assert.assertEquals(expectedDistribution.getNominalDistribution(attribute), actualDistribution.getNominalDistribution(attribute));
			Assert.assertEquals(expectedDistribution.getNumericalDistribution(attribute), actualDistribution.getNumericalDistribution(attribute));
			// assertArrayEquals compares element by element, so two arrays with the same values
			// pass even if they are different instances.
			Assert.assertArrayEquals(expectedDistribution.getSamplingSelection(), actualDistribution.getSamplingSelection());
		}

		// Missing counts are compared as whole maps outside the loop, so entries for names outside
		// the known attributes must match as well.
		Assert.assertEquals(expectedMissing.getMissingCountsMap(), actualMissing.getMissingCountsMap());

		assertQualityEqual(expectedQuality, actualQuality);


		assertNomValuesEqual(expectedNomVal, actualNomVal);

	}

	/**
	 * Tells the asserter lookup which object type this class can compare.
	 */
	@Override
	public Class<?> getAssertable() {
		return StatisticsIOObject.class;
	}

	/**
	 * Compares each quality map as a whole, along with the extended-measures flag and the sampling
	 * selection used for these measures.
	 */
	private void assertQualityEqual(QualityMeasurementsHandler expectedQuality, QualityMeasurementsHandler actualQuality) {
		Assert.assertEquals(expectedQuality.getCorrelationsMap(), actualQuality.getCorrelationsMap());
		Assert.assertEquals(expectedQuality.getIdNessMap(), actualQuality.getIdNessMap());
		Assert.assertEquals(expectedQuality.getInfiniteNessMap(), actualQuality.getInfiniteNessMap());
		Assert.assertEquals(expectedQuality.getMissingNessMap(), actualQuality.getMissingNessMap());
		Assert.assertEquals(expectedQuality.getStabilityMap(), actualQuality.getStabilityMap());
		Assert.assertEquals(expectedQuality.getTextNessMap(), actualQuality.getTextNessMap());
		Assert.assertEquals(expectedQuality.isCalculateExtendedMeasures(), actualQuality.isCalculateExtendedMeasures());
		Assert.assertArrayEquals(expectedQuality.getSamplingSelection(), actualQuality.getSamplingSelection());
	}

	/**
	 * Checks the least and mode values with their counts, the non-missing and total sizes, and the
	 * full value counts, each as one map.
	 */
	private void assertNomValuesEqual(NominalValueCountHandler expectedNomVal, NominalValueCountHandler actualNomVal) {
		Assert.assertEquals(expectedNomVal.getLeastValuesMap(), actualNomVal.getLeastValuesMap());
		Assert.assertEquals(expectedNomVal.getLeastCountsMap(), actualNomVal.getLeastCountsMap());
		Assert.assertEquals(expectedNomVal.getModeValuesMap(), actualNomVal.getModeValuesMap());
		Assert.assertEquals(expectedNomVal.getModeCountsMap(), actualNomVal.getModeCountsMap());
		Assert.assertEquals(expectedNomVal.getNonMissingSizeMap(), actualNomVal.getNonMissingSizeMap());
		Assert.assertEquals(expectedNomVal.getTotalSizeMap(), actualNomVal.getTotalSizeMap());
		Assert.assertEquals(expectedNomVal.getValueCountsMap(), actualNomVal.getValueCountsMap());
	}
}
