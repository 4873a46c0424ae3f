package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.statistics.NumericalStatistics;

import java.io.Serializable;

/**
 * Checks whether the properties of the values ({@link NumericalStatistics#getStatistic(Statistics.StatisticType)} with
 * return type {@link Statistics.StatisticType#FREQUENCIES}) and/or the minimum and maximum value ({@link NumericalStatistics#getStatistic(Statistics.StatisticType)} with
 * return type {@link Statistics.StatisticType#MIN} or {@link Statistics.StatisticType#MAX})  of two given {@link NumericalStatistics} are as expected, depending on the {@link
 * StatisticsAcceptancePolicy}. Sanity checks for the statistics are performed in {@link AbstractStatisticsValidator}, before calling this class.
 *
 */
public class NumericalStatisticsValidator extends AbstractStatisticsValidator<NumericalStatistics> {

	@Override
	protected String getAttTypeDescr() {
		return "numerical";
	}

	@Override
	protected boolean checkMinMaxSubset(final Serializable min, final Serializable max, final Serializable minProp,
										final Serializable maxProp) {
		// Both bounds are inclusive: min 0.0 against an expected min of 0.0 returns true. All four
		// values must be Double, or the casts throw ClassCastException.
		return (Double) min >= (Double) minProp && (Double) max <= (Double) maxProp;
	}

}
